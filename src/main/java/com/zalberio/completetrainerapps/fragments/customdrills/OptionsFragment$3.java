/*
 * Selection listener that refreshes the default description and, when keyMode changes, clears
 * chordDegrees and rebuilds the degree buttons.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.view.View;
import android.widget.AdapterView;

class OptionsFragment$3
implements AdapterView.OnItemSelectedListener {
    public final OptionsFragment fragment;

    public OptionsFragment$3(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        this.fragment.refreshDefaultDescription();
        // Comparing with the stored keyMode means reselecting the same mode keeps the chosen
        // chordDegrees. Only a real change discards them.
        if (this.fragment.keyMode != position) {
            this.fragment.keyMode = position;
            // Cleared before buildDegreeButtons runs, so the rebuild starts without the previous
            // mode's degrees.
            this.fragment.chordDegrees = null;
            this.fragment.buildDegreeButtons();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
