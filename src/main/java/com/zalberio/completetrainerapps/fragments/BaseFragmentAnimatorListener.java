/*
 * Ends a BaseFragment's enter animation. When the animator from onCreateAnimator finishes, it sets
 * the fragment's animationFinished flag and calls onEnterAnimationEnd; start, repeat and cancel
 * events do nothing.
 */
package com.zalberio.completetrainerapps.fragments;

import android.animation.Animator;

class BaseFragmentAnimatorListener implements Animator.AnimatorListener {

	public final BaseFragment fragment;

	public BaseFragmentAnimatorListener(BaseFragment fragment_) {
		this.fragment = fragment_;
	}

	@Override
	public final void onAnimationCancel(Animator animation) {

	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		fragment.animationFinished = true;
		fragment.onEnterAnimationEnd();
	}

	@Override
	public final void onAnimationRepeat(Animator animation) {

	}

	@Override
	public final void onAnimationStart(Animator animation) {

	}

}
