package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Theme lookups of MaterialDialogBuilder: colours and gravities that the dialog theme may set
 * through attributes, each with the value to use when the theme leaves the attribute out.
 */
public final class ThemeColors {
    // Disabled action text keeps 40% of the colour's alpha
    private static final float DISABLED_ALPHA = 0.4f;

    /** The colour the current theme gives attr, or fallback when the theme does not set it. */
    public static int getThemeColor(int attr, int fallback, Context context) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    /**
     * Text colours of a dialog action: color when enabled, color at 40% alpha when disabled.
     * A color of 0 (no accent found) falls back to the theme's primary text colour.
     */
    public static ColorStateList getColorStateList(int color, Context context) {
        if (color == 0) {
            color = getThemeColor(android.R.attr.textColorPrimary, 0, context);
        }
        int disabled = Color.argb(Math.round(Color.alpha(color) * DISABLED_ALPHA),
                Color.red(color), Color.green(color), Color.blue(color));
        int[][] states = {
                {-android.R.attr.state_enabled},
                {}
        };
        return new ColorStateList(states, new int[]{disabled, color});
    }

    /**
     * True when the colour is dark: its perceived brightness (0.299 R + 0.587 G + 0.114 B) is at
     * most half of full white. Black text (0xFF000000) is dark, white text is not.
     */
    public static boolean isDarkColor(int color) {
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        return 1.0 - brightness / 255.0 >= 0.5;
    }

    /**
     * The gravity the theme sets with the md_*_gravity attribute attr (enum start = 0,
     * center = 1, end = 2), or fallback when the theme does not set it.
     */
    public static DialogGravity getGravity(Context context, int attr, DialogGravity fallback) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            switch (a.getInt(0, fallback.ordinal())) {
                case 1:
                    return DialogGravity.CENTER;
                case 2:
                    return DialogGravity.END;
                default:
                    return DialogGravity.START;
            }
        } finally {
            a.recycle();
        }
    }
}
