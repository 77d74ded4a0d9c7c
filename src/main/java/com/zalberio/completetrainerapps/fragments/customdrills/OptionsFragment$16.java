/*
 * Seek bar listener that passes user drags of this slider to adjustMaxWrongAnswers with level 4.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.widget.SeekBar;

class OptionsFragment$16
implements SeekBar.OnSeekBarChangeListener {
    public final OptionsFragment fragment;

    public OptionsFragment$16(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls arrive with fromUser false and are ignored, so only drags
        // reach the fragment.
        if (fromUser) {
            // The slider is offset: with maxWrongAnswers4Stars at 2, progress 3 passes 5.
            this.fragment.adjustMaxWrongAnswers(4, progress + this.fragment.maxWrongAnswers4Stars);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
