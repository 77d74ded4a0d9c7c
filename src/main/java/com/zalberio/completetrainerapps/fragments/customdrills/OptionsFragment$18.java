/*
 * Seek bar listener that passes user drags to adjustMaxWrongAnswers with level 2, offset by
 * minWrongAnswers2Stars.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.widget.SeekBar;

class OptionsFragment$18
implements SeekBar.OnSeekBarChangeListener {
    public final OptionsFragment fragment;

    public OptionsFragment$18(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags count; programmatic progress updates are ignored here.
        if (fromUser) {
            // With minWrongAnswers2Stars at 4, progress 0 passes 4 and progress 2 passes 6.
            this.fragment.adjustMaxWrongAnswers(2, progress + this.fragment.minWrongAnswers2Stars);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
