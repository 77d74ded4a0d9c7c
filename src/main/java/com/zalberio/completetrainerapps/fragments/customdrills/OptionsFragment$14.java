/*
 * Selection listener that keeps the octave range ordered and resets chord positions for higher
 * selections.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.view.View;
import android.widget.AdapterView;

class OptionsFragment$14
implements AdapterView.OnItemSelectedListener {
    public final OptionsFragment fragment;

    public OptionsFragment$14(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Positions above 1 reset chordPositionsSpinner to its first entry. The null check allows
        // layouts without that spinner.
        if (position > 1 && this.fragment.chordPositionsSpinner != null) {
            this.fragment.chordPositionsSpinner.setSelection(0);
        }
        // If octave2 is below the new position, it is raised to match. For example, position 3
        // with octave2 at 1 moves octave2 to 3.
        if (this.fragment.octave2Spinner.getSelectedItemPosition() < position) {
            this.fragment.octave2Spinner.setSelection(position);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
