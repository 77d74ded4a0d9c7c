/*
 * Click listener that keeps a fragment and a drill uid. A click asks
 * QuickCustomDrillsFragment.undoDelete to restore that drill, which does nothing unless it was the
 * latest deletion.
 */
package com.zalberio.completeeartrainer.fragments;

import android.view.View;

public class QuickCustomDrillsFragment$2 implements View.OnClickListener {
    public final QuickCustomDrillsFragment fragment;
    public final String drillUid;

    public QuickCustomDrillsFragment$2(QuickCustomDrillsFragment fragment, String drillUid) {
        this.fragment = fragment;
        this.drillUid = drillUid;
    }

    @Override
    public void onClick(View view) {
        QuickCustomDrillsFragment.undoDelete(fragment, drillUid);
    }
}
