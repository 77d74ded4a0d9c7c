/*
 * Seek bar listener for the time limit that shows the value in timeLimitFeedback. On user drags,
 * it lowers the bonus points slider so that limit times bonus stays below 70000.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.widget.SeekBar;

class OptionsFragment$20
implements SeekBar.OnSeekBarChangeListener {
    public final OptionsFragment fragment;

    public OptionsFragment$20(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Steps of 500 from 1000: progress 0 is 1000, and progress 10 is 6000.
        int timeLimit = progress * 500 + 1000;
        this.fragment.timeLimitFeedback.setText("" + timeLimit);
        if (this.fragment.timeLimitFeedback.hasFocus()) {
            this.fragment.timeLimitFeedback.selectAll();
        }
        if (fromUser) {
            // Bonus slider progress is zero-based, so progress 0 means 1 point.
            int bonusPoints = this.fragment.bonusPointsSeekBar.getProgress() + 1;
            // Largest bonus that keeps time limit times bonus below 70000
            int maxBonusPoints;
            // With a 20000 limit, 5 and 4 give 100000 and 80000, so the loop stops at 3 (60000).
            // It never goes below 1.
            for (maxBonusPoints = 5; maxBonusPoints > 1 && timeLimit * maxBonusPoints > 69999; maxBonusPoints--) {
            }
            if (bonusPoints > maxBonusPoints) {
                // Progress is bonus minus 1, the inverse of the read above. The feedback text is
                // also set directly.
                this.fragment.bonusPointsSeekBar.setProgress(maxBonusPoints - 1);
                this.fragment.bonusPointsFeedback.setText("" + maxBonusPoints);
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
