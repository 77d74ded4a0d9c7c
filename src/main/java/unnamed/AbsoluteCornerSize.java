/*
 * Supplies one fixed corner size whatever bounds are passed in, with equality based on that float
 * value and a text form ending in px.
 */
package unnamed;

import android.graphics.RectF;

import com.google.android.material.shape.CornerSize;

import java.util.Arrays;

/** A CornerSize with a fixed absolute value. */
public final class AbsoluteCornerSize implements CornerSize {
    public final float size;

    public AbsoluteCornerSize(final float size) {
        this.size = size;
    }

    @Override
    public final float getCornerSize(final RectF rectF) {
        // The rectangle is ignored, so the same size applies to any shape bounds.
        return this.size;
    }

    @Override
    public final boolean equals(final Object o) {
        return this == o || (o instanceof AbsoluteCornerSize && this.size == ((AbsoluteCornerSize)o).size);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[] { this.size });
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.size);
        sb.append("px");
        // For example, a size of 12 gives "12.0px".
        return sb.toString();
    }
}
