package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen size and orientation of an activity, read from its current configuration and display
 * metrics (so the values follow rotations). "Large" layouts are those with a smallest width of at
 * least 600 dp (tablets).
 */
public final class ActivitySetupHelper {
    /** Smallest width, in dp, from which the large (tablet) layouts are used. */
    public static final int LARGE_WIDTH_DP = 600;

    public final Activity activity;

    public ActivitySetupHelper(Activity activity) {
        this.activity = activity;
    }

    private Configuration config() {
        return activity.getResources().getConfiguration();
    }

    private DisplayMetrics metrics() {
        return activity.getResources().getDisplayMetrics();
    }

    public boolean isLandscape() {
        return config().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isPortrait() {
        return !isLandscape();
    }

    public int getScreenWidthDp() {
        return config().screenWidthDp;
    }

    public int getSmallestWidthDp() {
        return config().smallestScreenWidthDp;
    }

    /** Large screen (smallest width 600 dp or more). */
    public boolean isLargeScreen() {
        return getSmallestWidthDp() >= LARGE_WIDTH_DP;
    }

    public boolean isTablet() {
        return isLargeScreen();
    }

    public boolean isLargeLayout() {
        return isLargeScreen();
    }

    /** The current width (in this orientation) is 600 dp or more. */
    public boolean isWideScreen() {
        return getScreenWidthDp() >= LARGE_WIDTH_DP;
    }

    /** Lists are laid out in two columns on wide screens, in one otherwise. */
    public boolean isDualColumn() {
        return isWideScreen();
    }

    public boolean isSingleColumn() {
        return !isDualColumn();
    }

    /** Phone-sized screen, where texts use the compact (recycler) presentation. */
    public boolean isEasyMode() {
        return !isLargeScreen();
    }

    public int getScreenWidthPx() {
        return metrics().widthPixels;
    }

    public int getScreenWidth() {
        return getScreenWidthPx();
    }

    public int getWidth() {
        return getScreenWidthPx();
    }

    public int getViewportWidth() {
        return getScreenWidthPx();
    }

    public int getContentWidth() {
        return getScreenWidthPx();
    }

    public int getAvailableWidth() {
        return getScreenWidthPx();
    }

    public int getViewportHeight() {
        return metrics().heightPixels;
    }

    public int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics()));
    }

    public int toPx(float dp) {
        return dpToPx(dp);
    }

    /** Height of the action bar in the activity's theme, in pixels. */
    public int getActionBarHeight() {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, metrics());
        }
        return 0;
    }
}
