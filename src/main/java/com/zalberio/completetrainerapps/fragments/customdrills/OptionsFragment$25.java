/*
 * Selection listener for the description options. Entry 0 clears the description, entry 1 fills in
 * defaultDescription, and entry 2 focuses the field with the keyboard shown and its text selected.
 * It shares descriptionInitialized and previousDescriptionOption with the description text
 * watcher, so spinner changes made by the watcher are recorded without touching the text.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

class OptionsFragment$25
implements AdapterView.OnItemSelectedListener {
    public final OptionsFragment fragment;

    public OptionsFragment$25(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // This is a one-shot flag; clearing it here lets the next user selection act normally.
        if (this.fragment.descriptionInitialized) {
            this.fragment.descriptionInitialized = false;
            this.fragment.previousDescriptionOption = position;
            return;
        }
        // Skipping the recorded position stops a repeated event from wiping the user's edits.
        if (position == this.fragment.previousDescriptionOption) {
            return;
        }
        this.fragment.previousDescriptionOption = position;
        if (position == 0) {
            // Clearing the text fires the watcher, which finds empty text with entry 0 already
            // selected, so no further event follows.
            this.fragment.descriptionFeedback.setText("");
        } else if (position == 1) {
            this.fragment.descriptionFeedback.setText(this.fragment.defaultDescription);
            if (this.fragment.descriptionFeedback.hasFocus()) {
                this.fragment.descriptionFeedback.setSelection(this.fragment.defaultDescription.length());
            }
        } else if (position == 2) {
            this.fragment.descriptionFeedback.requestFocus();
            // "input_method" is Context.INPUT_METHOD_SERVICE, and flag 1 is
            // InputMethodManager.SHOW_IMPLICIT.
            InputMethodManager inputMethodManager = (InputMethodManager)this.fragment.activity.getSystemService("input_method");
            inputMethodManager.showSoftInput(this.fragment.descriptionFeedback, 1);
            this.fragment.descriptionFeedback.selectAll();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
