/*
 * Handles taps in the custom drill options screen, and kind selects the action. Kinds 1 to 3 and
 * the default each flip one switch of the fragment. Kind 4 asks the user to confirm a reset to
 * default values. Kind 0 toggles the chord degree whose button was tapped in the fragment's
 * chordDegrees list and updates that button's background.
 */
package unnamed;

import android.view.View;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.fragments.customdrills.OptionsFragment;
import com.zalberio.musictheory.Key;

import java.util.ArrayList;
import java.util.Collections;

public final class OptionsClickListener implements View.OnClickListener {
    public final int kind;
    public final OptionsFragment fragment;

    public OptionsClickListener(OptionsFragment optionsFragment, int n) {
        this.kind = n;
        this.fragment = optionsFragment;
    }

    @Override
    public final void onClick(View view) {
        int n = this.kind;
        OptionsFragment optionsFragment2 = this.fragment;
        // Kind 0 matches no action here and falls through to the chord degree code below the
        // switch.
        switch (n) {
            default: {
                optionsFragment2.forcedTimeLimitSwitch.setChecked(optionsFragment2.forcedTimeLimitSwitch.isChecked() ^ true);
                return;
            }
            case 4: {
                int n2 = R.string.dialog_reset;
                int n3 = R.string.dialog_reset_to_default_values;
                int n4 = R.string.dialog_reset;
                int n5 = R.string.dialog_cancel;
                HeaderClickListener headerClickListener = new HeaderClickListener(17, optionsFragment2);
                // Shows a dialog with the reset title, message, reset and cancel texts, handing
                // over a HeaderClickListener of kind 17 and null as the last argument.
                DialogHelper.showConfirmDialog(optionsFragment2.activity, n2, n3, n4, n5, headerClickListener, null);
                return;
            }
            case 3: {
                optionsFragment2.compoundSwitch.setChecked(optionsFragment2.compoundSwitch.isChecked() ^ true);
                return;
            }
            case 2: {
                optionsFragment2.withInversionsSwitch.setChecked(optionsFragment2.withInversionsSwitch.isChecked() ^ true);
                return;
            }
            case 1: {
                optionsFragment2.fixedRootSwitch.setChecked(optionsFragment2.fixedRootSwitch.isChecked() ^ true);
                return;
            }
            case 0: 
        }
        // A null list is first filled with every degree from 0 to count minus 1 for the fragment's
        // key mode, so the first tap removes a degree rather than adding one.
        if (optionsFragment2.chordDegrees == null) {
            optionsFragment2.chordDegrees = new ArrayList();
            int degreeCount = new Key(optionsFragment2.keyMode).getNumberOfChordDegrees();
            for (int i = 0; i < degreeCount; ++i) {
                optionsFragment2.chordDegrees.add(i);
            }
        }
        // chord degree buttons have ids starting at 711
        int degree = view.getId() - 711;
        // Example: button id 713 is degree 2. If 2 is in the list it is removed and the button
        // shown unselected; otherwise it is added, the list re-sorted, and the button shown
        // selected.
        if (optionsFragment2.chordDegrees.contains(degree)) {
            // The Object cast removes by value; an int argument would remove by index.
            optionsFragment2.chordDegrees.remove((Object)degree);
            optionsFragment2.setItemBackground(view, false);
        } else {
            optionsFragment2.chordDegrees.add(degree);
            Collections.sort(optionsFragment2.chordDegrees);
            optionsFragment2.setItemBackground(view, true);
        }
    }
}
