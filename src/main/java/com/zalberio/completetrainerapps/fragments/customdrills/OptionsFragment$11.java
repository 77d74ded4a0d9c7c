/*
 * Selection listener that decides whether the direction and speed rows are shown, and refreshes
 * the default description on every change. Once the fragment is rendered, a delayed transition
 * starts on contentLayout first, so the visibility changes below animate. The direction row is
 * only touched when directionSpinner is non-null.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.zalberio.completeeartrainer.R;

import unnamed.TransitionUtils;

class OptionsFragment$11
implements AdapterView.OnItemSelectedListener {
    public final OptionsFragment fragment;

    public OptionsFragment$11(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        this.fragment.refreshDefaultDescription();
        // Before the first render, visibility changes apply at once, without animation.
        if (this.fragment.rendered) {
            TransitionUtils.beginDelayedTransition(this.fragment.contentLayout, null);
        }
        // Position is zero-based, so choice 2 is the spinner's second entry.
        int choice = position + 1;
        Spinner directionSpinner = this.fragment.directionSpinner;
        // Choice 2 hides the direction and speed settings
        if (choice == 2) {
            if (directionSpinner != null) {
                this.fragment.contentLayout.findViewById(R.id.direction_layout).setVisibility(View.GONE);
            }
            this.fragment.contentLayout.findViewById(R.id.speed_layout).setVisibility(View.GONE);
            return;
        }
        // Any other choice shows both rows again, undoing an earlier hide.
        if (directionSpinner != null) {
            this.fragment.contentLayout.findViewById(R.id.direction_layout).setVisibility(View.VISIBLE);
        }
        this.fragment.contentLayout.findViewById(R.id.speed_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
