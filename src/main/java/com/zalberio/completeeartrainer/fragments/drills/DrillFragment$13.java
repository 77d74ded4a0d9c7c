/*
 * Animation listener that acts only at the end, passing the question captured at construction to
 * the fragment's onCompletionBarAnimated; start and repeat do nothing.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.view.animation.Animation;

import lib.music.drill.DrillQuestion;

public class DrillFragment$13 implements Animation.AnimationListener {
  public final DrillFragment fragment;
  public final DrillQuestion question;
  
  public DrillFragment$13(DrillFragment paramDrillFragment, DrillQuestion paramQuestion) { this.fragment = paramDrillFragment; this.question = paramQuestion; }
  
  @Override
  public void onAnimationEnd(Animation paramAnimation) { this.fragment.onCompletionBarAnimated(this.question); }
  
  @Override
  public void onAnimationRepeat(Animation paramAnimation) {}
  
  @Override
  public void onAnimationStart(Animation paramAnimation) {}
}
