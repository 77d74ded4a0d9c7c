/*
 * Finishes a fragment view animation when its Animator ends. The parent ViewGroup ends the view
 * transition for the animated view, and a pop also applies the operation's final state to that
 * view. The effect is then marked complete, and a verbose log line follows when FragmentLogger
 * allows level 2.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public final class FragmentAnimatorListener extends AnimatorListenerAdapter {
    public final FragmentOperation operation;
    public final AnimatorEffect animationInfo;
    public final View container;
    public final ViewGroup view;
    public final boolean isPop;

    public FragmentAnimatorListener(ViewGroup viewGroup, View view, boolean isPop, FragmentOperation columnAnimationState, AnimatorEffect animationInfo) {
        this.view = viewGroup;
        this.container = view;
        this.isPop = isPop;
        this.operation = columnAnimationState;
        this.animationInfo = animationInfo;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Per the constructor, the field view holds the parent ViewGroup and container holds the
        // animated child View.
        this.view.endViewTransition(this.container);
        boolean z = this.isPop;
        FragmentOperation columnAnimationState = this.operation;
        if (z) {
            StringFormatter.applyState(
                    this.container, columnAnimationState.finalState);
        }
        this.animationInfo.complete();
        if (FragmentLogger.isLoggable(2)) {
            Log.v("FragmentManager", "Animator from operation " + columnAnimationState + " has ended.");
        }
    }
}
