/*
 * Clears targetBarWidth, then starts a CompletionBarAnimation over the given tick count on
 * completionBar1, with DrillFragment$12$1 listening for its start and end.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import lib.music.drill.DrillQuestion;

public class DrillFragment$12 implements Runnable {
  public final DrillFragment fragment;
  public final int val$numberOfTicks;
  public final DrillQuestion val$question;
  
  public DrillFragment$12(DrillFragment paramDrillFragment, int paramInt, DrillQuestion paramQuestion) {
    this.fragment = paramDrillFragment;
    this.val$numberOfTicks = paramInt;
    this.val$question = paramQuestion;
  }
  
  @Override
  public void run() {
    this.fragment.targetBarWidth = 0;
    Animation animation = this.fragment.new CompletionBarAnimation(this.val$numberOfTicks);
    // A linear interpolator moves the bar at a constant rate across all ticks.
    animation.setInterpolator(new LinearInterpolator());
    animation.setAnimationListener(new DrillFragment$12$1(this));
    this.fragment.completionBar1.startAnimation(animation);
  }
}
