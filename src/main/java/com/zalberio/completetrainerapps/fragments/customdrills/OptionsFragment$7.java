/*
 * Selection listener that calls refreshDefaultDescription on every selection. It ignores the
 * chosen position and does nothing when the selection is cleared.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.view.View;
import android.widget.AdapterView;

class OptionsFragment$7
implements AdapterView.OnItemSelectedListener {
    public final OptionsFragment fragment;

    public OptionsFragment$7(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        this.fragment.refreshDefaultDescription();
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
