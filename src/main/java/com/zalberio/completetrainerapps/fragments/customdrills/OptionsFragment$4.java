/*
 * Seek bar listener that shows the note count as progress plus 3 and refreshes the default
 * description after each change.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.widget.SeekBar;

class OptionsFragment$4
implements SeekBar.OnSeekBarChangeListener {
    public final OptionsFragment fragment;

    public OptionsFragment$4(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 shows 3 notes, and progress 5 shows 8.
        this.fragment.numberOfNotesFeedback.setText("" + (progress + 3));
        // With focus, reselecting the text lets the next keystroke replace it.
        if (this.fragment.numberOfNotesFeedback.hasFocus()) {
            this.fragment.numberOfNotesFeedback.selectAll();
        }
        // Runs for both drags and programmatic changes, since fromUser is not checked.
        this.fragment.refreshDefaultDescription();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
