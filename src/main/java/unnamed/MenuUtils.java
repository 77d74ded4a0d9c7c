/*
 * Static helper that turns group dividers on or off for a menu.
 */
package unnamed;

import android.view.Menu;

public abstract class MenuUtils {

	public static void setGroupDividerEnabled(Menu menu, boolean groupDividerEnabled) {
		menu.setGroupDividerEnabled(groupDividerEnabled);
	}

}
