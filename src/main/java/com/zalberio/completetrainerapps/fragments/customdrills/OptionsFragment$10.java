/*
 * Seek bar listener that copies the speed slider into speedFeedback as the progress plus 40.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.widget.SeekBar;

class OptionsFragment$10
implements SeekBar.OnSeekBarChangeListener {
    public final OptionsFragment fragment;

    public OptionsFragment$10(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Math.round(40.0f) is 40, so progress 0 shows 40 and progress 80 shows 120.
        this.fragment.speedFeedback.setText("" + (Math.round(40.0f) + progress));
        // Selecting all text while the field has focus lets the next keystroke replace the whole
        // number.
        if (this.fragment.speedFeedback.hasFocus()) {
            this.fragment.speedFeedback.selectAll();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
