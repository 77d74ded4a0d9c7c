/*
 * Passes the touch-modal flag straight to the PopupWindow.
 */
package unnamed;

import android.widget.PopupWindow;

public abstract class PopupWindowCompat {
    public static void setWindowTouchModal(PopupWindow window, boolean modal) {
        window.setTouchModal(modal);
    }
}
