/*
 * Seek bar listener for bonus points that shows the value in bonusPointsFeedback. On user drags,
 * it lowers the time limit slider so that limit times bonus stays below 70000.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.widget.SeekBar;

class OptionsFragment$21
implements SeekBar.OnSeekBarChangeListener {
    public final OptionsFragment fragment;

    public OptionsFragment$21(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 is 1 bonus point.
        int bonusPoints = progress + 1;
        this.fragment.bonusPointsFeedback.setText("" + bonusPoints);
        if (this.fragment.bonusPointsFeedback.hasFocus()) {
            this.fragment.bonusPointsFeedback.selectAll();
        }
        if (fromUser) {
            int timeLimit = this.fragment.timeLimitSeekBar.getProgress() * 500 + 1000;
            // Largest time limit that keeps time limit times bonus below 70000
            int maxTimeLimit;
            // Searches down from 60000 in steps of 500. With 3 points, 23500 gives 70500 and 23000
            // gives 69000, so the cap is 23000; the search never goes below 1000.
            for (maxTimeLimit = 60000; maxTimeLimit > 1000 && maxTimeLimit * bonusPoints > 69999; maxTimeLimit -= 500) {
            }
            if (timeLimit > maxTimeLimit) {
                // This inverts progress*500+1000, so 23000 becomes progress 44.
                this.fragment.timeLimitSeekBar.setProgress((maxTimeLimit - 1000) / 500);
                this.fragment.timeLimitFeedback.setText("" + maxTimeLimit);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
