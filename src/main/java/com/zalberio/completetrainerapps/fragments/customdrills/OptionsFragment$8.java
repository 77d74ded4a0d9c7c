/*
 * Selection listener that refreshes the default description and, when entry 1 is chosen, caps
 * octave1Spinner at position 1.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.view.View;
import android.widget.AdapterView;

class OptionsFragment$8
implements AdapterView.OnItemSelectedListener {
    public final OptionsFragment fragment;

    public OptionsFragment$8(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        this.fragment.refreshDefaultDescription();
        // This only lowers: octave1 at 3 drops to 1, while 0 or 1 stays put.
        if (position == 1 && this.fragment.octave1Spinner.getSelectedItemPosition() > 1) {
            this.fragment.octave1Spinner.setSelection(1);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
