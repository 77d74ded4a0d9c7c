/*
 * Collects the four corner styles, four corner sizes and four edge styles of a shape, and copies
 * them into a new ShapeModel on build. The no-argument constructor gives round corners, corner
 * sizes of 0 and edges built with 0.
 */
package unnamed;

public final class ShapeBuilder {
   public CornerStyle topLeftCorner;
   public CornerStyle topRightCorner;
   public CornerStyle bottomLeftCorner;
   public CornerStyle bottomRightCorner;
   public CornerExtent topLeftSize;
   public CornerExtent topRightSize;
   public CornerExtent bottomLeftSize;
   public CornerExtent bottomRightSize;
   public EdgeStyle topEdge;
   public EdgeStyle rightEdge;
   public EdgeStyle bottomEdge;
   public EdgeStyle leftEdge;

   public ShapeBuilder() {
      this.topLeftCorner = new RoundCornerStyle();
      this.topRightCorner = new RoundCornerStyle();
      this.bottomLeftCorner = new RoundCornerStyle();
      this.bottomRightCorner = new RoundCornerStyle();
      // Every corner starts with a fixed extent of 0.
      this.topLeftSize = new FixedCornerExtent(0.0F);
      this.topRightSize = new FixedCornerExtent(0.0F);
      this.bottomLeftSize = new FixedCornerExtent(0.0F);
      this.bottomRightSize = new FixedCornerExtent(0.0F);
      this.topEdge = new EdgeStyle(0);
      this.rightEdge = new EdgeStyle(0);
      this.bottomEdge = new EdgeStyle(0);
      this.leftEdge = new EdgeStyle(0);
   }

   /**
    * Leaves every field null, so any field not set before build reaches the model as null.
    */
   public ShapeBuilder(int marker) {
   }

   /**
    * Copies references, not the style objects, so the model and the builder share them.
    * Reassigning a builder field later does not change a model already built.
    */
   public final ShapeModel build() {
      ShapeModel model = new ShapeModel(0);
      model.topLeftCorner = this.topLeftCorner;
      model.topRightCorner = this.topRightCorner;
      model.bottomLeftCorner = this.bottomLeftCorner;
      model.bottomRightCorner = this.bottomRightCorner;
      model.topLeftSize = this.topLeftSize;
      model.topRightSize = this.topRightSize;
      model.bottomLeftSize = this.bottomLeftSize;
      model.bottomRightSize = this.bottomRightSize;
      model.topEdge = this.topEdge;
      model.rightEdge = this.rightEdge;
      model.bottomEdge = this.bottomEdge;
      model.leftEdge = this.leftEdge;
      return model;
   }
}
