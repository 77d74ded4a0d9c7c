/*
 * Seek bar listener that turns the question count slider into a number and passes it to
 * updateNumberOfQuestions.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.widget.SeekBar;

class OptionsFragment$26
implements SeekBar.OnSeekBarChangeListener {
    public final OptionsFragment fragment;

    public OptionsFragment$26(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Outside a program, position 0 stands for no fixed number of questions
        int numberOfQuestions = this.fragment.inProgram ? progress + 4 : progress == 0 ? 0 : progress + 3;
        this.fragment.updateNumberOfQuestions(numberOfQuestions);
        // Selecting all text when focused lets typing replace the value.
        if (this.fragment.numberOfQuestionsFeedback.hasFocus()) {
            this.fragment.numberOfQuestionsFeedback.selectAll();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
