package unnamed;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * On every animator tick this rebuilds the insets between startingInsets and targetInsets for the
 * types in typeMask and dispatches them to targetView.
 */
public final class InsetsAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final InsetsAnimationState state;
    public final WindowInsetsCompat targetInsets;
    public final WindowInsetsCompat startingInsets;
    public final int typeMask;
    public final View targetView;

    public InsetsAnimationUpdateListener(InsetsAnimationState state, WindowInsetsCompat targetInsets, WindowInsetsCompat startingInsets, int typeMask, View targetView) {
        this.state = state;
        this.targetInsets = targetInsets;
        this.startingInsets = startingInsets;
        this.typeMask = typeMask;
        this.targetView = targetView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float animatedFraction = animation.getAnimatedFraction();
        Transition transition = state.transition;
        // The fraction goes into the transition first, so getInterpolatedFraction returns the
        // value for this frame.
        transition.setFraction(animatedFraction);
        float interpolatedFraction = transition.getInterpolatedFraction();

        InsetsBuilder insetsBuilder;
        // The builder class depends on the API level: one for 30 and up, one for 29, and a base
        // one for older levels.
        if (Build.VERSION.SDK_INT >= 30) {
            insetsBuilder = new InsetsBuilder30(targetInsets);
        } else if (Build.VERSION.SDK_INT >= 29) {
            insetsBuilder = new InsetsBuilder29(targetInsets);
        } else {
            insetsBuilder = new InsetsBuilderBase(targetInsets);
        }

        for (int i = 1; i <= 256; i <<= 1) { // iterate over every inset type bit
            // Types outside typeMask keep their target value for the whole animation.
            if ((typeMask & i) == 0) {
                insetsBuilder.setInsets(i, targetInsets.impl.getInsets(i));
            } else {
                ScreenInsets targetIn = targetInsets.impl.getInsets(i);
                ScreenInsets startingIn = startingInsets.impl.getInsets(i);

                // The remaining starting-to-target difference, taken off the target, shrinks to 0 as
                // the fraction reaches 1. For example, a left inset going from 40 to 100 at fraction
                // 0.25 gives 60 * 0.75 = 45, so 55.
                float left = (targetIn.left - startingIn.left) * (1.0f - interpolatedFraction);
                float top = (targetIn.top - startingIn.top) * (1.0f - interpolatedFraction);
                float right = (targetIn.right - startingIn.right) * (1.0f - interpolatedFraction);
                float bottom = (targetIn.bottom - startingIn.bottom) * (1.0f - interpolatedFraction);

                // Adding 0.5 before the int cast rounds non-negative values to the nearest
                // integer. Negative values are truncated toward zero.
                ScreenInsets sout = WindowInsetsCompat.insetInsets(targetIn, (int) (left + 0.5), (int) (top + 0.5), (int) (right + 0.5), (int) (bottom + 0.5));
                insetsBuilder.setInsets(i, sout);
            }
        }

        WindowInsetsCompat currentInsets = insetsBuilder.build();
        List<InsetsAnimationState> currentStateList = Collections.singletonList(state);
        InsetsAnimationHelper.dispatchInsets(targetView, currentInsets, currentStateList);
    }
}
