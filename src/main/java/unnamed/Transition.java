/*
 * Abstract base for a typed, timed animation step: it holds a type, an optional interpolator and a
 * duration, plus a mutable fraction that setFraction updates.
 */
package unnamed;

import android.view.animation.Interpolator;

public abstract class Transition {

    public final int type;

    public final Interpolator interpolator;

    public final long duration;

    public float fraction;

    public Transition(
            final int type,
            final Interpolator interpolator,
            final long duration) {
        this.type = type;
        this.interpolator = interpolator;
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public float getInterpolatedFraction() {
        final float fraction = this.fraction;
        // With no interpolator the stored fraction is returned unchanged, so 0.25 stays 0.25.
        return interpolator != null ? interpolator.getInterpolation(fraction) : fraction;
    }

    public int getType() {
        return type;
    }

    public void setFraction(final float fraction) {
        this.fraction = fraction;
    }
}
