/*
 * After a reorder result, resets the scores of the edited program, marks a sync as needed and
 * starts a sync whose outcome goes to the fragment's retry listener. Kind 0 does this for the
 * chapters fragment, and any other kind does it for the drills fragment.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completetrainerapps.fragments.FlexibleEditableCardsFragment;

import unnamed.CustomDrillResult;
import unnamed.ResultCallback6;

public final class ReorderListener implements ResultCallback6 {
    public final int kind;
    public final FlexibleEditableCardsFragment fragment;

    public ReorderListener(FlexibleEditableCardsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onResult(CustomDrillResult result) {
        int kind = this.kind;
        FlexibleEditableCardsFragment baseFragment = this.fragment;
        switch(kind) {
        case 0: {
            CustomProgramChaptersFragment chaptersFragment = (CustomProgramChaptersFragment) baseFragment;
            // Both branches run the same three steps; only the fragment type and the field holding
            // the sync session (session or requestManager) differ.
            chaptersFragment.programManager.resetScores(chaptersFragment.programUID);
            chaptersFragment.session.markSyncNeeded();
            chaptersFragment.session.sync(9, chaptersFragment.activity, new CustomProgramChaptersFragment$3(chaptersFragment), false, null, true);
            return;
        }
        default: {
            CustomProgramDrillsFragment drillsFragment = (CustomProgramDrillsFragment) baseFragment;
            drillsFragment.programManager.resetScores(drillsFragment.programUid);
            drillsFragment.requestManager.markSyncNeeded();
            drillsFragment.requestManager.sync(9, drillsFragment.activity, new CustomProgramDrillsFragment$3(drillsFragment), false, null, true);
            return;
        }
        }
    }
}
