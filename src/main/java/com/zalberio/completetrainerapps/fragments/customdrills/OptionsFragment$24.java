/*
 * Text watcher on the description field that selects the matching descriptionOptionsSpinner entry:
 * 0 for empty text, 1 when the text equals defaultDescription, and 2 for anything else. It sets
 * descriptionInitialized so the description option listener treats these changes as bookkeeping.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.text.Editable;
import android.text.TextWatcher;

class OptionsFragment$24
implements TextWatcher {
    public final OptionsFragment fragment;

    public OptionsFragment$24(OptionsFragment fragment) {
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
        if (charSequence.toString().isEmpty()) {
            // The spinner is changed only when it differs; setting the current entry fires no
            // event, so the flag would stay set and swallow the next real user choice.
            if (this.fragment.descriptionOptionsSpinner.getSelectedItemPosition() != 0) {
                // Raised before setSelection so the option listener records the position instead
                // of rewriting the text.
                this.fragment.descriptionInitialized = true;
                this.fragment.descriptionOptionsSpinner.setSelection(0);
            }
        } else if (charSequence.toString().equals(this.fragment.defaultDescription)) {
            if (this.fragment.descriptionOptionsSpinner.getSelectedItemPosition() != 1) {
                this.fragment.descriptionInitialized = true;
                this.fragment.descriptionOptionsSpinner.setSelection(1);
            }
        } else if (this.fragment.descriptionOptionsSpinner.getSelectedItemPosition() != 2) {
            this.fragment.descriptionInitialized = true;
            this.fragment.descriptionOptionsSpinner.setSelection(2);
        }
    }
}
