/*
 * Static helper that sets all four edges of a View in one call.
 */
package unnamed;

import android.view.View;

public abstract class ViewLayoutUtils {
   public static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
      view.setLeftTopRightBottom(left, top, right, bottom);
   }
}
