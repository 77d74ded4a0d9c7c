/*
 * Selection listener for the name options. Entry 0 restores defaultName; entry 1 focuses the name
 * field, opens the soft keyboard and selects the text for replacing. It shares ignoreNameSelection
 * and previousNameOption with the name text watcher.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

class OptionsFragment$23
implements AdapterView.OnItemSelectedListener {
    public final OptionsFragment fragment;

    public OptionsFragment$23(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // A flagged selection came from the text watcher. The flag is consumed once and only the
        // position is recorded, so typed text is not overwritten.
        if (this.fragment.ignoreNameSelection) {
            this.fragment.ignoreNameSelection = false;
            this.fragment.previousNameOption = position;
            return;
        }
        // A position equal to the last recorded one is ignored, so repeated events do not reset
        // the field.
        if (position == this.fragment.previousNameOption) {
            return;
        }
        this.fragment.previousNameOption = position;
        if (position == 0) {
            this.fragment.nameFeedback.setText(this.fragment.defaultName);
            if (this.fragment.nameFeedback.hasFocus()) {
                // Places the cursor after the default name when the field is focused.
                this.fragment.nameFeedback.setSelection(this.fragment.defaultName.length());
            }
        } else if (position == 1) {
            this.fragment.nameFeedback.requestFocus();
            // "input_method" is Context.INPUT_METHOD_SERVICE, and flag 1 is
            // InputMethodManager.SHOW_IMPLICIT.
            InputMethodManager inputMethodManager = (InputMethodManager)this.fragment.activity.getSystemService("input_method");
            inputMethodManager.showSoftInput(this.fragment.nameFeedback, 1);
            this.fragment.nameFeedback.selectAll();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
