/*
 * Listener for the completion bar animation started by DrillFragment$12: the start time goes into
 * arcadeAnimationStartTime, and the end hands the captured question to onCompletionBarAnimated.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.os.SystemClock;
import android.view.animation.Animation;

public class DrillFragment$12$1 implements Animation.AnimationListener {
  public final DrillFragment$12 outer;
  
  public DrillFragment$12$1(DrillFragment$12 param12) { this.outer = param12; }
  
  @Override
  public void onAnimationEnd(Animation param1Animation) { this.outer.fragment.onCompletionBarAnimated(this.outer.val$question); }
  
  @Override
  public void onAnimationRepeat(Animation param1Animation) {}
  
  @Override
  public void onAnimationStart(Animation param1Animation) { this.outer.fragment.arcadeAnimationStartTime = SystemClock.uptimeMillis(); }
}
