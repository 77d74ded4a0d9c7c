/*
 * Tells the owner's controller when an animation starts or ends through setAnimating, depending on
 * kind. A kind-0 listener sets it true on start and passes end events to the adapter. A kind-1
 * listener sets it false on end and passes start events on. Any other kind only forwards both.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimationVisibilityListener extends AnimatorListenerAdapter {

    /**
     * 0 reports the start of an animation to the controller, 1 reports its end.
     */
    public final int kind;

    public final AnimationHost owner;

    public AnimationVisibilityListener(AnimationHost owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (kind) {
            case 0:
                owner.controller.setAnimating(true);
                break;
            default:
                super.onAnimationStart(animation);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 1:
                owner.controller.setAnimating(false);
                break;
            default:
                super.onAnimationEnd(animation);
        }
    }
}
