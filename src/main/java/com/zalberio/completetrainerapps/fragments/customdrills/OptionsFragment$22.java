/*
 * Text watcher on the name field that keeps nameOptionsSpinner in step with the text: entry 0
 * while the text equals defaultName, entry 1 otherwise. It works with the name option listener
 * through ignoreNameSelection.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.text.Editable;
import android.text.TextWatcher;

class OptionsFragment$22
implements TextWatcher {
    public final OptionsFragment fragment;

    public OptionsFragment$22(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (charSequence.toString().equals(this.fragment.defaultName)) {
            // The spinner is set only when it differs; setting the same entry would fire no event
            // and leave the flag set.
            if (this.fragment.nameOptionsSpinner.getSelectedItemPosition() != 0) {
                // The flag is raised before setSelection, so the name option listener only records
                // the position and leaves the text being typed alone.
                this.fragment.ignoreNameSelection = true;
                this.fragment.nameOptionsSpinner.setSelection(0);
            }
        } else if (this.fragment.nameOptionsSpinner.getSelectedItemPosition() != 1) {
            this.fragment.ignoreNameSelection = true;
            this.fragment.nameOptionsSpinner.setSelection(1);
        }
    }
}
