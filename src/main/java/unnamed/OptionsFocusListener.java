package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.customdrills.OptionsFragment;

/**
 * Leaving a typed number field of the drill options validates it (clamps it to its range and moves
 * its seek bar): 0 number of questions, 1 number of notes, 2 number of chords, 3 speed, 4/5/6 the
 * most wrong answers for 4/3/2 stars, 7 points per answer, 8 time limit, 9 bonus points.
 */
public final class OptionsFocusListener implements View.OnFocusChangeListener {
    public final OptionsFragment fragment;
    public final int kind;

    public OptionsFocusListener(OptionsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            return;
        }
        switch (kind) {
            case 0:
                fragment.validateNumberOfQuestions();
                return;
            case 1:
                fragment.validateNumberOfNotes();
                return;
            case 2:
                fragment.validateNumberOfChords();
                return;
            case 3:
                fragment.validateSpeed();
                return;
            case 4:
                fragment.validateMaxWrongAnswers(4);
                return;
            case 5:
                fragment.validateMaxWrongAnswers(3);
                return;
            case 6:
                fragment.validateMaxWrongAnswers(2);
                return;
            case 7:
                fragment.validatePointsPerAnswer();
                return;
            case 8:
                fragment.validateTimeLimit();
                return;
            case 9:
                fragment.validateBonusPoints();
                return;
            default:
        }
    }
}
