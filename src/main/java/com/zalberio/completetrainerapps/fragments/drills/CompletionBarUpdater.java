/*
 * Sizes two completion bars in a DrillFragment and starts or restores their animations, doing
 * nothing once the fragment is detached. completionBar0 gets a width from the drill mode.
 * completionBar1 and the fragment's completionBarProgress and completionBarTarget fields follow
 * either the arcade timer (status, start time, duration) or the share of correct answers in
 * drillStats.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import unnamed.QuestionState;

public final class CompletionBarUpdater implements Runnable {

	public final DrillFragment fragment;
	/**
	 * Count of questions that sizes completionBar0 in a normal drill; infinite custom and arcade
	 * drills ignore it.
	 */
	public final int progress;

	public CompletionBarUpdater(DrillFragment fragment, int progress) {
		this.fragment = fragment;
		this.progress = progress;
	}

	@Override
	public final void run() {
		if(!fragment.isAdded()) {
			return;
		}

		// The maximum is reread from the hatching bar on every run, so every width below scales to
		// its current size.
		fragment.completionBarMax = fragment.completionHatchingBar.getWidth();
		ViewGroup.LayoutParams completionBar1LayoutParams = fragment.completionBar0.getLayoutParams();
		if(fragment.isCustomDrill && fragment.isInfiniteCustomDrill) {
			completionBar1LayoutParams.width = fragment.drillStats.numberOfQuestions > 0 ? fragment.completionBarMax : 0;
		} else if(fragment.isArcadeDrill) {
			completionBar1LayoutParams.width = fragment.drillStats.numberOfQuestions > 0 || fragment.status > -1 ?
					fragment.completionBarMax
					:
					0;
		} else {
			// Integer division with fragment.numberOfQuestions as divisor, so it must be nonzero;
			// max 300 and progress 4 of 10 gives 120 px.
			completionBar1LayoutParams.width = fragment.completionBarMax * progress
					/ fragment.numberOfQuestions;
		}
		fragment.completionBar0.setLayoutParams(completionBar1LayoutParams);
		if(fragment.isArcadeDrill) {
			// A status of -1 zeroes both progress fields and skips any animation.
			if(fragment.status == -1) {
				fragment.completionBarProgress = 0;
				fragment.completionBarTarget = 0;
				return;
			} else if(fragment.status < 6) {
				if(fragment.resumeCompletionBarAnimation) {
					fragment.resumeCompletionBarAnimation = false;
					// Resumes the countdown where it stood: with max 300, duration 6000 and 1500
					// ms elapsed, progress restarts at 300 - 75 = 225 and the animation runs the
					// remaining 4500 ms. Within the last 100 ms the question is handed on at once.
					int elapsed = (int)(SystemClock.uptimeMillis() - fragment.arcadeAnimationStartTime);
					final QuestionState question = fragment.currentQuestion;
					if(elapsed < fragment.arcadeAnimationDuration - 100) {
						fragment.completionBarProgress = fragment.completionBarMax
								- fragment.completionBarMax * elapsed / fragment.arcadeAnimationDuration;
						Animation ani = fragment.new CompletionBarAnimation(fragment.arcadeAnimationDuration - elapsed);
						ani.setInterpolator(new LinearInterpolator());
						ani.setAnimationListener(new DrillFragment$7(fragment, question));
						fragment.completionBar1.startAnimation(ani);
					} else {
						fragment.onQuestionReady(question);
					}
				} else {
					// Without a pending resume the bar is simply shown full.
					fragment.completionBar1.clearAnimation();
					completionBar1LayoutParams = fragment.completionBar1.getLayoutParams();
					fragment.completionBarProgress = fragment.completionBarMax;
					completionBar1LayoutParams.width = fragment.completionBarMax;
					fragment.completionBar1.setLayoutParams(completionBar1LayoutParams);
				}
			} else {
				fragment.completionBar1.clearAnimation();
				// A positive percentage is applied once and then reset; 40 on a 300 px bar gives
				// 120 px.
				if (fragment.completionBarAnimationPercentage > 0) {
					completionBar1LayoutParams = fragment.completionBar1.getLayoutParams();
					fragment.completionBarProgress = (int)(
							fragment.completionBarAnimationPercentage * fragment.completionBarMax / 100.0F
					);
					completionBar1LayoutParams.width = fragment.completionBarProgress;
					fragment.completionBar1.setLayoutParams(completionBar1LayoutParams);
					fragment.completionBarAnimationPercentage = 0;
				}
			}
		} else {
			if(fragment.isCustomDrill && fragment.isInfiniteCustomDrill) {
				if(fragment.drillStats.numberOfQuestions > 0) {
					// Share of correct answers, so 3 of 4 on a 300 px bar targets 225 px; the
					// guard keeps a fresh drill from dividing by zero.
					fragment.completionBarTarget = fragment.completionBarMax
							* fragment.drillStats.numberOfCorrectQuestions / fragment.drillStats.numberOfQuestions;
				} else {
					fragment.completionBarTarget = 0;
				}
			} else {
				fragment.completionBarTarget = fragment.completionBarMax * fragment.drillStats.numberOfCorrectQuestions
						/ fragment.numberOfQuestions;
			}
			// A 200 ms CompletionBarAnimation runs only when the target differs from the current
			// progress.
			if(fragment.completionBarProgress != fragment.completionBarTarget) {
				fragment.completionBar1.setVisibility(View.VISIBLE);
				Animation ani = fragment.new CompletionBarAnimation(200);
				fragment.completionBar1.startAnimation(ani);
			}
		}
	}
}
