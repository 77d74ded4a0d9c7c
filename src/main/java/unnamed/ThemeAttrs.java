package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the current theme for the tints CardListLayout builds, and the view state sets
 * those tints are keyed by.
 */
public abstract class ThemeAttrs {
    public static final int[] attributeIds = {2130970172};

    public static final int[] STATE_DISABLED = {-android.R.attr.state_enabled};
    public static final int[] STATE_FOCUSED = {android.R.attr.state_focused};
    public static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
    public static final int[] STATE_CHECKED = {android.R.attr.state_checked};
    // The last entry of a tint list: matches every state, so an enabled view that no earlier
    // entry caught gets it.
    public static final int[] STATE_ENABLED = new int[0];

    /** The colour the theme gives attr, 0 when the theme does not set it. */
    public static int getThemeColorAttr(int attr, Context context) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The colour list the theme gives attr, null when the theme does not set it. */
    public static ColorStateList getThemeColorStateList(int attr, Context context) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The disabled colour of attr: the disabled entry of a stateful theme list, otherwise the
     * plain colour with its alpha scaled by the theme's android:disabledAlpha.
     */
    public static int getThemeColor(int attr, Context context) {
        ColorStateList list = getThemeColorStateList(attr, context);
        if (list != null && list.isStateful()) {
            return list.getColorForState(STATE_DISABLED, list.getDefaultColor());
        }
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        float disabledAlpha = value.getFloat();
        int color = getThemeColorAttr(attr, context);
        return Color.argb(Math.round(Color.alpha(color) * disabledAlpha),
                Color.red(color), Color.green(color), Color.blue(color));
    }
}
