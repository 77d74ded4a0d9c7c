/*
 * Finishes a ScrollIndicator's show/hide animation by setting its state from where the animator
 * stopped, and ignores ends that follow a cancel.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimationEndListener extends AnimatorListenerAdapter {
   public boolean cancelled;
   public final ScrollIndicator owner;

   public AnimationEndListener(ScrollIndicator owner) {
      this.cancelled = false;
      this.owner = owner;
   }

   @Override
   public final void onAnimationCancel(Animator animator) {
      this.cancelled = true;
   }

   @Override
   public final void onAnimationEnd(Animator animator) {
      // Android calls onAnimationEnd after onAnimationCancel too, so a cancelled run is skipped
      // once and the flag reset.
      if (this.cancelled) {
         this.cancelled = false;
      } else {
         ScrollIndicator owner = this.owner;
         // A value of 0 means fully hidden and gives state 0; otherwise state 2 and a redraw.
         if (((Float) owner.showHideAnimator.getAnimatedValue()).floatValue() == 0.0F) {
            owner.animationState = 0;
            owner.setState(0);
         } else {
            owner.animationState = 2;
            owner.hostView.invalidate();
         }

      }
   }
}
