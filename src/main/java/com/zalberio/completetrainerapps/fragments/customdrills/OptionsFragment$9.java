/*
 * Selection listener that reacts to every new entry only by refreshing the fragment's default
 * description.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.view.View;
import android.widget.AdapterView;

class OptionsFragment$9
implements AdapterView.OnItemSelectedListener {
    public final OptionsFragment fragment;

    public OptionsFragment$9(OptionsFragment fragment) {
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
