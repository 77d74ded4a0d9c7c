/*
 * Selection listener that pulls octave1Spinner down when it sits above the newly chosen position.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.view.View;
import android.widget.AdapterView;

class OptionsFragment$15
implements AdapterView.OnItemSelectedListener {
    public final OptionsFragment fragment;

    public OptionsFragment$15(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Choosing 2 while octave1 is at 4 moves octave1 to 2. An equal or lower octave1 is left
        // unchanged.
        if (this.fragment.octave1Spinner.getSelectedItemPosition() > position) {
            this.fragment.octave1Spinner.setSelection(position);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
