/*
 * Keeps a view shifted vertically by a target offset from a recorded base top, and returns its
 * left edge to the recorded base.
 */
package unnamed;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewOffsetHelper {
    public int baseTop;
    public int baseLeft;
    public int targetOffset;
    public final View view;

    public ViewOffsetHelper(final View view) {
        this.view = view;
    }

    public final void applyOffsets() {
        // The offset calls move the view relative to where it is now, so the current shift is
        // subtracted. With base 10, top 15 and target 8: 8 - 5 = 3, and top becomes 18.
        final int n = this.targetOffset - (this.view.getTop() - this.baseTop);
        final View view = this.view;
        ViewCompat.offsetTopAndBottom(view, n);
        ViewCompat.offsetLeftAndRight(view, 0 - (view.getLeft() - this.baseLeft));
    }

    /**
     * Returns true only when the target changed and the new offset was applied.
     */
    public final boolean setVerticalOffset(final int targetOffset) {
        if (this.targetOffset != targetOffset) {
            this.targetOffset = targetOffset;
            this.applyOffsets();
            return true;
        }
        return false;
    }
}
