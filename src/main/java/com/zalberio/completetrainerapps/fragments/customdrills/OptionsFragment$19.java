/*
 * Seek bar listener that shows points per answer in pointsPerAnswerFeedback, in steps of ten
 * starting at ten.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.widget.SeekBar;

class OptionsFragment$19
implements SeekBar.OnSeekBarChangeListener {
    public final OptionsFragment fragment;

    public OptionsFragment$19(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 shows 10, and progress 4 shows 50.
        this.fragment.pointsPerAnswerFeedback.setText("" + (progress * 10 + 10));
        // Reselecting the text on focus lets typing overwrite the shown value.
        if (this.fragment.pointsPerAnswerFeedback.hasFocus()) {
            this.fragment.pointsPerAnswerFeedback.selectAll();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
