/*
 * Selection listener that only refreshes the fragment's default description whenever a new entry
 * is selected.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.view.View;
import android.widget.AdapterView;

class OptionsFragment$2
implements AdapterView.OnItemSelectedListener {
    public final OptionsFragment fragment;

    public OptionsFragment$2(OptionsFragment fragment) {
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
