/*
 * Abstract Drawable base that adds constants for zero and the cosine of 45 degrees.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public abstract class DrawableConstants extends Drawable {
    public static final int ZERO = 0;
    public static final double COS_45 = Math.cos(Math.toRadians(45));
}
