/*
 * Finishes showing a fragment once its content can be built: it fills the content through
 * onContentReady, marks the fragment rendered, then fades its container in over 50 ms. isAdded()
 * is checked before and after the content step and again when the fade ends, so a detached
 * fragment gets no further calls.
 */
package com.zalberio.completetrainerapps.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.SystemClock;
import android.view.ViewGroup;

public final class FragmentRevealTask implements Runnable
{
    public final BaseFragment fragment;
    public final int mode;

    public FragmentRevealTask(BaseFragment fragment, int mode)
    {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public final void run()
    {
        if (!fragment.isAdded())
            return;

        // isAdded() is checked again after onContentReady, because that call can end with isAdded()
        // false.
        fragment.onContentReady();

        if (mode > 0)
        {
            ((ViewGroup) fragment.fragmentLayoutContainer.getParent()).setBackgroundColor(0);
            ((ViewGroup) fragment.fragmentLayoutContainer.getParent()).invalidate();
        }

        if (!fragment.isAdded())
            return;

        fragment.rendered = true;
        fragment.onPreShow();

        // Keeps at least 200 ms between renderStartedWhen and the fade start: a render begun 120
        // ms ago waits 80 ms, while one begun 300 ms ago gives -100, clamped to 0.
        long minimalWarmUp = 200L - SystemClock.uptimeMillis() + fragment.renderStartedWhen;
        long warmUpDelay = Math.max(0L, minimalWarmUp);

        fragment.fragmentLayoutContainer
            .animate()
            .alpha(1.0f)
            .setDuration(50L)
            .setStartDelay(warmUpDelay)
            .setListener(new AnimatorListenerAdapter() {
                // The fragment is told its fade-in ended
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (fragment.isAdded()) {
                        fragment.onShowFinished();
                    }
                }
            })
            .start();
    }
}
