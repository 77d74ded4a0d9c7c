/*
 * Seek bar listener that passes user drags to adjustMaxWrongAnswers with level 3, offset by
 * minWrongAnswers3Stars.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.widget.SeekBar;

class OptionsFragment$17
implements SeekBar.OnSeekBarChangeListener {
    public final OptionsFragment fragment;

    public OptionsFragment$17(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made with setProgress have fromUser false and are skipped.
        if (fromUser) {
            // Progress 0 maps to minWrongAnswers3Stars itself. With a minimum of 1, progress 2
            // passes 3.
            this.fragment.adjustMaxWrongAnswers(3, progress + this.fragment.minWrongAnswers3Stars);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
