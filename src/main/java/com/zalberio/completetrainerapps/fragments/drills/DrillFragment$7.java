/*
 * Animation listener that hands its question state to onQuestionReady when the animation ends. It
 * ignores repeat and start events and, unlike the similar listener above it, records no start
 * time.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.view.animation.Animation;

import unnamed.QuestionState;

class DrillFragment$7 implements Animation.AnimationListener {

    public final DrillFragment fragment;
    public final QuestionState task;

    public DrillFragment$7(DrillFragment fragment, QuestionState task) {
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
    }
}
