package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;

/** Puts the system window insets on top of a view's own margins. */
public final class InsetsApplier {
    /** the insets applied by default: all four sides */
    public static final int defaultMode = 15;

    private InsetsApplier() {}

    /** Sets the view's margins to its initial margins plus the insets. */
    public static void applyMargins(View view, Margins initial, Insets insets) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
        int left = initial.left + insets.left;
        int top = initial.top + insets.top;
        int right = initial.right + insets.right;
        int bottom = initial.bottom + insets.bottom;
        if (params.leftMargin != left || params.topMargin != top || params.rightMargin != right || params.bottomMargin != bottom) {
            params.setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }
}
