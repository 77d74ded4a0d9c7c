/*
 * Describes a shape by four corner treatments, four corner sizes and four edge treatments. The
 * static factories read theme attributes into a ShapeBuilder, where each corner's family and size
 * fall back to a shared value. toBuilder goes the other way and copies the model's parts into a
 * builder. isRoundRect tells whether the shape is a plain rounded rectangle for given bounds.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Corner treatments, corner sizes and edge treatments of a shape. */
public final class ShapeAppearanceModel {

    public CornerTreatment topLeftCorner;
    public CornerTreatment topRightCorner;
    public CornerTreatment bottomRightCorner;
    public CornerTreatment bottomLeftCorner;

    public CornerSize topLeftCornerSize;
    public CornerSize topRightCornerSize;
    public CornerSize bottomRightCornerSize;
    public CornerSize bottomLeftCornerSize;

    public EdgeTreatment topEdge;
    public EdgeTreatment rightEdge;
    public EdgeTreatment bottomEdge;
    public EdgeTreatment leftEdge;

    /**
     * Default shape: rounded treatments of size 0 and plain edges, which isRoundRect reports as a
     * round rect for any bounds because all sizes are 0.
     */
    public ShapeAppearanceModel() {
        topLeftCorner = new RoundedCornerTreatment();
        topRightCorner = new RoundedCornerTreatment();
        bottomRightCorner = new RoundedCornerTreatment();
        bottomLeftCorner = new RoundedCornerTreatment();
        topLeftCornerSize = new AbsoluteCornerSize(0.0F);
        topRightCornerSize = new AbsoluteCornerSize(0.0F);
        bottomRightCornerSize = new AbsoluteCornerSize(0.0F);
        bottomLeftCornerSize = new AbsoluteCornerSize(0.0F);
        topEdge = new EdgeTreatment(0);
        rightEdge = new EdgeTreatment(0);
        bottomEdge = new EdgeTreatment(0);
        leftEdge = new EdgeTreatment(0);
    }

    /**
     * Styles are read in a themed context where the overlay is applied over the base shape theme
     * with force true, so its values win.
     */
    public static ShapeBuilder createFromStyle(
            Context context, int shapeThemeResId,
            int shapeThemeOverlayResId, AbsoluteCornerSize borderRadius) {
        Context themedContext = new ContextThemeWrapper(context, shapeThemeResId);
        if (shapeThemeOverlayResId != 0) {
            themedContext.getTheme().applyStyle(shapeThemeOverlayResId, true);
        }
        TypedArray a = themedContext.obtainStyledAttributes(StyleableAttrs.shapeAppearance);

        try {
            // Index 0 holds the family for all corners, and indices 3, 4, 2 and 1 override it for
            // top-left, top-right, bottom-right and bottom-left. For example, with only index 0
            // set to 1, every corner gets family 1.
            int cornerFamily = a.getInt(0, 0);
            int cornerFamilyTopLeft = a.getInt(3, cornerFamily);
            int cornerFamilyTopRight = a.getInt(4, cornerFamily);
            int cornerFamilyBottomRight = a.getInt(2, cornerFamily);
            int cornerFamilyBottomLeft = a.getInt(1, cornerFamily);

            // The shared size at index 5 falls back to borderRadius, and the per-corner sizes at
            // 8, 9, 7 and 6 fall back to that shared size.
            CornerSize cornerSize = resolveCornerSize(a, 5, borderRadius);
            CornerSize cornerSizeTopLeft = resolveCornerSize(a, 8, cornerSize);
            CornerSize cornerSizeTopRight = resolveCornerSize(a, 9, cornerSize);
            CornerSize cornerSizeBottomRight = resolveCornerSize(a, 7, cornerSize);
            CornerSize cornerSizeBottomLeft = resolveCornerSize(a, 6, cornerSize);

            // Edges are not set here; the builder keeps the edges it starts with.
            ShapeBuilder builder = new ShapeBuilder();
            builder.topLeftCorner = BytesUtils.createCornerTreatment(cornerFamilyTopLeft);
            builder.topLeftSize = cornerSizeTopLeft;
            builder.topRightCorner = BytesUtils.createCornerTreatment(cornerFamilyTopRight);
            builder.topRightSize = cornerSizeTopRight;
            builder.bottomRightCorner = BytesUtils.createCornerTreatment(cornerFamilyBottomRight);
            builder.bottomRightSize = cornerSizeBottomRight;
            builder.bottomLeftCorner = BytesUtils.createCornerTreatment(cornerFamilyBottomLeft);
            builder.bottomLeftSize = cornerSizeBottomLeft;
            return builder;
        } finally {
            // Recycled on every exit, including a thrown exception.
            a.recycle();
        }
    }

    public static ShapeBuilder createFromAttributes(Context context, AttributeSet attrs,
                                                    int defStyleAttr, int defStyleRes) {
        // A corner size of 0 is the fallback when the style sets no shared size.
        AbsoluteCornerSize noCornerSize = new AbsoluteCornerSize(0.0F);
        TypedArray a = context.obtainStyledAttributes(
                attrs, StyleableAttrs.shapeAppearanceRef, defStyleAttr, defStyleRes);
        int shapeAppearanceResId = a.getResourceId(0, 0);
        int shapeAppearanceOverlayResId = a.getResourceId(1, 0);
        // Recycled before delegating, since only the two resource ids are needed; a missing
        // overlay yields 0, which createFromStyle skips.
        a.recycle();
        return createFromStyle(context, shapeAppearanceResId, shapeAppearanceOverlayResId,
                noCornerSize);
    }

    public static CornerSize resolveCornerSize(
            TypedArray a, int index, CornerSize defaultValue) {
        // A missing attribute, or a value that is neither a dimension nor a fraction, returns
        // defaultValue.
        TypedValue value = a.peekValue(index);
        if (value == null) {
            return defaultValue;
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
            // Dimensions become whole pixels for the display metrics, e.g. 8dp at density 2 gives
            // 16.
            return new AbsoluteCornerSize(
                    TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
        } else if (value.type == TypedValue.TYPE_FRACTION) {
            // Fractions stay relative with base 1, e.g. 50% gives 0.5.
            return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
        } else {
            return defaultValue;
        }
    }

    public final boolean hasOnlyRoundedCorners() {
        return topRightCorner instanceof RoundedCornerTreatment
                && topLeftCorner instanceof RoundedCornerTreatment
                && bottomRightCorner instanceof RoundedCornerTreatment
                && bottomLeftCorner instanceof RoundedCornerTreatment;
    }

    public final boolean isRoundRect(RectF bounds) {
        // Edges must be exactly EdgeTreatment; any subclass makes the shape not a round rect.
        boolean hasDefaultEdges =
                leftEdge.getClass().equals(EdgeTreatment.class)
                        && rightEdge.getClass().equals(EdgeTreatment.class)
                        && topEdge.getClass().equals(EdgeTreatment.class)
                        && bottomEdge.getClass().equals(EdgeTreatment.class);
        float cornerSize = topLeftCornerSize.getCornerSize(bounds);
        // Sizes are compared as exact floats for these bounds, so the result can change with the
        // bounds.
        boolean cornerSizesEqual = topRightCornerSize.getCornerSize(bounds) == cornerSize
                && bottomLeftCornerSize.getCornerSize(bounds) == cornerSize
                && bottomRightCornerSize.getCornerSize(bounds) == cornerSize;
        return hasDefaultEdges && cornerSizesEqual && hasOnlyRoundedCorners();
    }

    public final ShapeBuilder toBuilder() {
        // Copies references, so the builder shares its treatment and size objects with this model.
        ShapeBuilder builder = new ShapeBuilder(0);
        builder.topLeftCorner = topLeftCorner;
        builder.topRightCorner = topRightCorner;
        builder.bottomRightCorner = bottomRightCorner;
        builder.bottomLeftCorner = bottomLeftCorner;
        builder.topLeftSize = topLeftCornerSize;
        builder.topRightSize = topRightCornerSize;
        builder.bottomRightSize = bottomRightCornerSize;
        builder.bottomLeftSize = bottomLeftCornerSize;
        builder.topEdge = topEdge;
        builder.rightEdge = rightEdge;
        builder.bottomEdge = bottomEdge;
        builder.leftEdge = leftEdge;
        return builder;
    }

    @Override
    public final String toString() {
        // Lists only the four corner sizes, clockwise from top-left.
        StringBuilder out = new StringBuilder();
        out.append("[");
        out.append(topLeftCornerSize).append(", ");
        out.append(topRightCornerSize).append(", ");
        out.append(bottomRightCornerSize).append(", ");
        out.append(bottomLeftCornerSize);
        out.append("]");
        return out.toString();
    }

    /**
     * Leaves all twelve fields null; isRoundRect dereferences the edges and sizes, so they must be
     * set before it is called.
     */
    public ShapeAppearanceModel(int unused) {
    }
}
