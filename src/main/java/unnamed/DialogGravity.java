package unnamed;

import android.view.Gravity;

/**
 * Horizontal alignment of a part of a material dialog (title, content, buttons, list items), as
 * set by the md_*_gravity theme attributes (start, center, end).
 */
public enum DialogGravity {
    START(Gravity.START),
    CENTER(Gravity.CENTER_HORIZONTAL),
    END(Gravity.END);

    /** The android.view.Gravity value for the part's view. */
    public final int gravity;

    DialogGravity(int gravity) {
        this.gravity = gravity;
    }
}
