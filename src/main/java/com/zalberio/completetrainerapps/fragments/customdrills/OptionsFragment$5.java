/*
 * Seek bar listener that shows the chord count in numberOfChordsFeedback as the progress plus one.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.widget.SeekBar;

class OptionsFragment$5
implements SeekBar.OnSeekBarChangeListener {
    public final OptionsFragment fragment;

    public OptionsFragment$5(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 shows 1, so the slider never offers zero chords, and progress 3 shows 4.
        this.fragment.numberOfChordsFeedback.setText("" + (progress + 1));
        // Selecting all while focused lets typing replace the number.
        if (this.fragment.numberOfChordsFeedback.hasFocus()) {
            this.fragment.numberOfChordsFeedback.selectAll();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
