/*
 * Builds a button wheel for chord answers: chords become main buttons, and either overflow chords
 * or a row of numbered buttons become secondary buttons. Each button id encodes its meaning, chord
 * type plus 844 or number plus 888, and onButtonClicked decodes the range and subtracts its base
 * before calling the listener. createButtons sets mainButtonCount and secondaryButtonCount before
 * adding any buttons.
 */
package unnamed;

import android.content.Context;
import android.widget.TextView;

import com.zalberio.musictheory.Chord;

import java.util.ArrayList;

public final class ChordButtonsView extends BaseWheelView {
    public ArrayList chords;
    public int extraButtonCount;

    @Override
    public final void createButtons() {
        int longTextSize = getResources().getDimensionPixelSize(com.zalberio.completeeartrainer.R.dimen.drill_wheelButton_longTextSize);
        int ultraLongTextSize = getResources().getDimensionPixelSize(com.zalberio.completeeartrainer.R.dimen.drill_wheelButton_ultraLongTextSize);
        this.mainButtonCount = this.chords.size();
        this.secondaryButtonCount = 0;
        // With no extra buttons and more than 12 chords, about two thirds go on the main wheel:
        // for 13 chords, ceil(13 * 0.667) = 9 main and 4 secondary.
        if (this.extraButtonCount <= 0 && this.chords.size() > 12) {
            this.mainButtonCount = (int) Math.ceil(this.chords.size() * 0.6666667f);
            this.secondaryButtonCount = this.chords.size() - this.mainButtonCount;
        }
        for (int index = 0; index < this.mainButtonCount; index++) {
            Chord chord = (Chord) this.chords.get(index);
            TextView button = addWheelButton(chord.getType() + 844, chord.getName("{", "}", true), 0.0f);
            String label = button.getText().toString();
            // Labels of 5 or more characters get the ultra-long text size, and shorter labels
            // containing add or sus get the long size.
            if (label.length() >= 5) {
                button.setTextSize(0, ultraLongTextSize);
            } else if (label.contains("add") || label.contains("sus")) {
                button.setTextSize(0, longTextSize);
            }
        }
        int extraCount = this.extraButtonCount;
        if (extraCount > 0) {
            // An extra count of n yields n + 1 number buttons labelled 0 through n, so n = 3 gives
            // buttons 0, 1, 2 and 3 with ids 888 to 891; this replaces the overflow chord buttons.
            this.secondaryButtonCount = extraCount + 1;
            for (int number = 0; number < this.secondaryButtonCount; number++) {
                addSecondaryButton(number + 888, "" + number);
            }
            return;
        }
        if (this.secondaryButtonCount > 0) {
            for (int index = 0; index < this.secondaryButtonCount; index++) {
                // Overflow chords continue in list order after the main ones.
                Chord chord = (Chord) this.chords.get(this.mainButtonCount + index);
                String name = chord.getName("{", "}", true);
                TextView button = addSecondaryButton(chord.getType() + 844, name);
                String label = button.getText().toString();
                if (label.length() >= 5) {
                    button.setTextSize(0, ultraLongTextSize);
                } else if (label.contains("add") || label.contains("sus")) {
                    button.setTextSize(0, longTextSize);
                }
            }
        }
    }

    @Override
    public final void onButtonClicked(int id) {
        // Ids from 844 are chord types, ids from 888 are numbers.
        if (id >= 844 && id < 888) {
            WheelCallback wheelCallback = this.listener;
            if (wheelCallback != null) {
                ((ChordAnswerHandler) wheelCallback).onChordSelected(id - 844);
                return;
            }
            return;
        }
        // Number ids have no upper bound, so any id of 888 or more maps to a number.
        if (id >= 888) {
            WheelCallback wheelCallback = this.listener;
            if (wheelCallback != null) {
                ((ChordAnswerHandler) wheelCallback).onNumberSelected(id - 888);
            }
        }
    }

    public ChordButtonsView(Context context) {
        super(context);
    }
}
