/*
 * Click listener that reads the fragment and drill uid from its QuickCustomDrillsFragment$3 owner
 * and passes them to undoDelete when clicked.
 */
package com.zalberio.completeeartrainer.fragments;

import android.view.View;

public class QuickCustomDrillsFragment$3$1 implements View.OnClickListener {
    public final QuickCustomDrillsFragment$3 owner;

    public QuickCustomDrillsFragment$3$1(QuickCustomDrillsFragment$3 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        QuickCustomDrillsFragment.undoDelete(owner.fragment, owner.drillUid);
    }
}
