/*
 * Static wrappers for PopupWindow's setEpicenterBounds and setIsClippedToScreen, which are public
 * only from API level 29, so callers must check the SDK level first.
 */
package unnamed;

import android.graphics.Rect;
import android.widget.PopupWindow;

public abstract class PopupWindowApi29Helper {
  public static void setEpicenterBounds(PopupWindow popupWindow, Rect rect) {
    popupWindow.setEpicenterBounds(rect);
  }

  public static void setClippedToScreen(PopupWindow popupWindow, boolean clippedToScreen) {
    popupWindow.setIsClippedToScreen(clippedToScreen);
  }
}
