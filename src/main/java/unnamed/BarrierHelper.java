/*
 * A barrier widget for a constraint layout that exposes a single anchor and feeds constraints for
 * it into a LinearSystem. setBarrierSide chooses firstAnchor (side 1) or secondAnchor (any other
 * side) and points anchorList and every anchorArray slot at that one anchor. addConstraints ties
 * the anchor to the parent's edges using marginWidth, marginHeight or bias. When needsUpdate is
 * set and the anchor is already resolved, it instead fixes the anchor at its own margin and clears
 * needsUpdate. updateFromTarget reads the solved position back into posX or posY and gives the
 * barrier the parent's full length on the other axis.
 */
package unnamed;

public final class BarrierHelper extends WidgetBase {
  public int barrierSide = 0;
  
  /**
   * Starts as secondAnchor to match the initial barrierSide of 0; setBarrierSide always changes
   * the two together.
   */
  public WidgetLayout alignAnchor = this.secondAnchor;
  
  /**
   * Set by setMargin and reported by both isValid and isDirty; addConstraints clears it only on
   * its resolved path.
   */
  public boolean needsUpdate;
  
  /**
   * The value -1 means unset for bias, marginWidth and marginHeight. addConstraints checks
   * marginWidth first, then marginHeight, then bias, so only the first one that is set takes
   * effect.
   */
  public float bias = -1.0F;
  
  public int marginWidth = -1;
  
  public int marginHeight = -1;
  
  /**
   * Every slot of anchorArray refers to the single align anchor, so any index yields the same
   * anchor.
   */
  public BarrierHelper() {
    this.anchorList.clear();
    this.anchorList.add(this.alignAnchor);
    int i = this.anchorArray.length;
    for (int j = 0; j < i; j++)
      this.anchorArray[j] = this.alignAnchor; 
  }
  
  @Override
  public final boolean isValid() {
    return this.needsUpdate;
  }
  
  @Override
  public final boolean isDirty() {
    return this.needsUpdate;
  }
  
  @Override
  public final void updateFromTarget(LinearSystem system, boolean optimize) {
    if (this.parent == null)
      return; 
    // Side 1 places the barrier at x with the parent's height and zero width. Any other side
    // places it at y with the parent's width and zero height.
    int barrierPosition = LinearSystem.getObjectVariableValue(this.alignAnchor);
    if (this.barrierSide == 1) {
      posX = barrierPosition;
      posY = 0;
      setHeight(this.parent.getHeight());
      setWidth(0);
      return;
    } 
    posX = 0;
    posY = barrierPosition;
    setWidth(this.parent.getWidth());
    setHeight(0);
  }
  
  public final void setMargin(int margin) {
    this.alignAnchor.setMargin(margin);
    this.needsUpdate = true;
  }
  
  public final void setBarrierSide(int side) {
    // Returning early when the side is unchanged skips rebuilding the anchor list and array.
    if (this.barrierSide == side)
      return; 
    this.barrierSide = side;
    this.anchorList.clear();
    if (this.barrierSide == 1) {
      this.alignAnchor = this.firstAnchor;
    } else {
      this.alignAnchor = this.secondAnchor;
    } 
    this.anchorList.add(this.alignAnchor);
    WidgetLayout[] arrayOfWidgetLayout = this.anchorArray;
    int i = arrayOfWidgetLayout.length;
    for (int b = 0; b < i; b++)
      arrayOfWidgetLayout[b] = this.alignAnchor; 
  }
  
  @Override
  public final boolean isBarrier() {
    return true;
  }
  
  @Override
  public final WidgetLayout getAnchor(int anchorType) {
    // Types 1 and 3 return the anchor only on side 1, and types 2 and 4 only on side 0; any other
    // type, or the other side, gives null.
    int type = StringUtils.getType(anchorType);
    switch (type) {
    case 1:
    case 3:
      if (this.barrierSide == 1)
        return this.alignAnchor; 
      return null;
    case 2:
    case 4:
      if (this.barrierSide == 0)
        return this.alignAnchor; 
      return null;
    }
    
    return null;
  }
  
  @Override
  public final void addConstraints(LinearSystem system, boolean optimize) {
    // The parent must be a LayoutContainer or null, because this cast throws for any other widget
    // type.
    WidgetBase helper = (LayoutContainer) this.parent;
    if (helper == null)
      return; 
    // By default this reads parent anchors 2 and 4 with dimension behavior index 0; side 0
    // switches to anchors 3 and 5 and to index 1.
    WidgetLayout left = helper.getAnchor(2);
    WidgetLayout right = helper.getAnchor(4);
    WidgetBase arg = this.parent;
    // A parent behavior of 2 on that axis adds greater-than rows at strength 5 that keep the
    // barrier within the parent's edges.
    boolean isWrapperHorizontal = (arg != null && arg.dimensionBehaviors[0] == 2) ? true : false;
    if (this.barrierSide == 0) {
      left = helper.getAnchor(3);
      right = helper.getAnchor(5);
      isWrapperHorizontal = (arg != null && arg.dimensionBehaviors[1] == 2) ? true : false;
    } 
    if (this.needsUpdate && this.alignAnchor.resolved) {
      SolverVariable sp1 = system.createObjectVariable(this.alignAnchor);
      system.addEquality(sp1, this.alignAnchor.getMargin());
      if (this.marginWidth != -1) {
        if (isWrapperHorizontal)
          system.addGreaterThan(system.createObjectVariable(right), sp1, 0, 5);
      } else if (this.marginHeight != -1 && isWrapperHorizontal) {
        SolverVariable sp3 = system.createObjectVariable(right);
        system.addGreaterThan(sp1, system.createObjectVariable(left), 0, 5);
        system.addGreaterThan(sp3, sp1, 0, 5);
      } 
      this.needsUpdate = false;
      return;
    } 
    if (this.marginWidth != -1) {
      SolverVariable sp1 = system.createObjectVariable(this.alignAnchor);
      // The anchor is made equal to the left edge offset by marginWidth at strength 8; for
      // example, marginWidth 16 places it 16 past left.
      system.addEquality(sp1, system.createObjectVariable(left), this.marginWidth, 8);
      if (isWrapperHorizontal)
        system.addGreaterThan(system.createObjectVariable(right), sp1, 0, 5);
    } else if (this.marginHeight != -1) {
      SolverVariable sp1 = system.createObjectVariable(this.alignAnchor);
      SolverVariable sp2 = system.createObjectVariable(right);
      // The negated margin measures from the right edge: with marginHeight 16, the anchor sits 16
      // before right.
      system.addEquality(sp1, sp2, -this.marginHeight, 8);
      if (isWrapperHorizontal) {
        system.addGreaterThan(sp1, system.createObjectVariable(left), 0, 5);
        system.addGreaterThan(sp2, sp1, 0, 5);
      } 
    } else if (this.bias != -1.0F) {
      SolverVariable sp1 = system.createObjectVariable(this.alignAnchor);
      SolverVariable sp2 = system.createObjectVariable(right);
      float max = this.bias;
      // Builds a row with coefficient -1 on the anchor and bias on the right edge; with bias 0.5
      // the row is -anchor + 0.5 * right.
      LinearExpressionRow row1 = system.createRow();
      row1.variables.put(sp1, -1.0F);
      row1.variables.put(sp2, max);
      system.addConstraint(row1);
    } 
  }
}
