/*
 * Animation listener that holds a question state and hands it to onQuestionReady when the
 * animation ends. It also stamps arcadeAnimationStartTime with the uptime clock when the animation
 * starts.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.os.SystemClock;
import android.view.animation.Animation;

import unnamed.QuestionState;

class DrillFragment$6 implements Animation.AnimationListener {

    public final DrillFragment fragment;
    public final QuestionState task;

    public DrillFragment$6(DrillFragment fragment, QuestionState task) {
        this.fragment = fragment;
        this.task = task;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        fragment.onQuestionReady(task);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        // The uptime clock is not affected by wall-clock changes, so the stored start time remains
        // valid for measuring elapsed time.
        fragment.arcadeAnimationStartTime = SystemClock.uptimeMillis();
    }
}
