/*
 * Forwards wheel taps to the fragment: note and number taps first call
 * DrillFragment.finishIfPending, then onNoteSelected or onNumberAnswer, while a center tap calls
 * startDrillIfReady.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import lib.music.drill.wheel.Wheel;

public class DrillFragment$8 implements Wheel.Listener {
  public final DrillFragment this$0;
  
  public DrillFragment$8(DrillFragment paramDrillFragment) { this.this$0 = paramDrillFragment; }
  
  @Override
  public void onNoteClicked(int paramInt) {
    DrillFragment.finishIfPending(this$0);
    this$0.onNoteSelected(paramInt);
  }
  
  @Override
  public void onCenterClicked() { this$0.startDrillIfReady(); }
  
  @Override
  public void onNumberClicked(int paramInt) {
    DrillFragment.finishIfPending(this$0);
    this$0.onNumberAnswer(paramInt);
  }
}
