/*
 * Sets a view's frame content velocity, and does nothing when the platform method cannot be
 * linked.
 */
package unnamed;

import android.view.View;

public abstract class FrameVelocityCompat {
    public static void setContentVelocitySafely(View view, float f) {
        try {
            view.setFrameContentVelocity(f);
        } catch (LinkageError unused) {
        }
    }
}
