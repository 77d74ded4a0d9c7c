package unnamed;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * On every animator tick this rebuilds the insets between startInsets and endInsets for the types
 * in typeMask and dispatches them to targetView.
 */
public final class InsetsAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final InsetsAnimationState state;
    public final WindowInsetsCompat startInsets;
    public final WindowInsetsCompat endInsets;
    public final int typeMask;
    public final View targetView;

    public InsetsAnimationUpdateListener(InsetsAnimationState state, WindowInsetsCompat startInsets, WindowInsetsCompat endInsets, int typeMask, View targetView) {
        this.state = state;
        this.startInsets = startInsets;
        this.endInsets = endInsets;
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
            insetsBuilder = new InsetsBuilder30(startInsets);
        } else if (Build.VERSION.SDK_INT >= 29) {
            insetsBuilder = new InsetsBuilder29(startInsets);
        } else {
            insetsBuilder = new InsetsBuilderBase(startInsets);
        }

        for (int i = 1; i <= 256; i <<= 1) { // iterate over every inset type bit
            // Types outside typeMask keep their start value for the whole animation.
            if ((typeMask & i) == 0) {
                insetsBuilder.setInsets(i, startInsets.impl.getInsets(i));
            } else {
                ScreenInsets sIn = startInsets.impl.getInsets(i);
                ScreenInsets eIn = endInsets.impl.getInsets(i);

                // The remaining start-to-end difference shrinks to 0 as the fraction reaches 1.
                // For example, a left inset going from 100 to 40 at fraction 0.25 gives 60 * 0.75
                // = 45.
                float left = (sIn.left - eIn.left) * (1.0f - interpolatedFraction);
                float top = (sIn.top - eIn.top) * (1.0f - interpolatedFraction);
                float right = (sIn.right - eIn.right) * (1.0f - interpolatedFraction);
                float bottom = (sIn.bottom - eIn.bottom) * (1.0f - interpolatedFraction);

                // Adding 0.5 before the int cast rounds non-negative values to the nearest
                // integer. Negative values are truncated toward zero.
                ScreenInsets sout = WindowInsetsCompat.insetInsets(sIn, (int) (left + 0.5), (int) (top + 0.5), (int) (right + 0.5), (int) (bottom + 0.5));
                insetsBuilder.setInsets(i, sout);
            }
        }

        WindowInsetsCompat currentInsets = insetsBuilder.build();
        List<InsetsAnimationState> currentStateList = Collections.singletonList(state);
        InsetsAnimationHelper.dispatchInsets(targetView, currentInsets, currentStateList);
    }
}
