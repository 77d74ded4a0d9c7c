package com.zalberio.completetrainerapps.fragments.customtraining;

import android.widget.SeekBar;

class CustomProgramFragment$1 implements SeekBar.OnSeekBarChangeListener {
   public final CustomProgramFragment fragment;

   public CustomProgramFragment$1(CustomProgramFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Seek bar position 0 means no required stars; any other position n means n+1 stars, so 1
      // star is never chosen. Position 2 gives 3 stars. The reverse mapping is in onCreateView.
      if(progress == 0) {
         progress = 0;
      } else {
         progress++;
      }

      // This rechecks which options are enabled, because free and display progression depend on
      // the required star count.
      CustomProgramFragment fragment = this.fragment;
      fragment.editedProgram.setRequiredStars(progress);
      fragment.updateRequiredStarsLabel();
      fragment.refreshOptionStates();
   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {}

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {}
}
