/*
 * Runnable that, when run, zeroes the fragment's completionBarTarget and starts a
 * CompletionBarAnimation of the stored duration on completionBar1, attaching a DrillFragment$6
 * listener built from the fragment and the stored QuestionState.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import unnamed.QuestionState;

public final class CompletionBarStarter implements Runnable {
  public final int duration;
  public final QuestionState listener;

  public CompletionBarStarter(DrillFragment drillFragment, int duration, QuestionState listener) {
    this.fragment = drillFragment;
    this.duration = duration;
    this.listener = listener;
  }

  public final DrillFragment fragment;

  @Override
  public final void run() {
    DrillFragment drillFragment = fragment;
    drillFragment.completionBarTarget = 0;
    Animation animation = drillFragment.new CompletionBarAnimation(duration);
    // Linear interpolation makes the bar advance at a constant rate over the whole duration.
    animation.setInterpolator(new LinearInterpolator());
    animation.setAnimationListener(new DrillFragment$6(drillFragment, listener));
    drillFragment.completionBar1.startAnimation(animation);
  }
}
