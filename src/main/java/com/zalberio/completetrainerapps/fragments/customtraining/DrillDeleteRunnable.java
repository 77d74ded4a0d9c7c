/*
 * Runs after a quick custom drill is deleted. While drill UIDs remain, it removes the card at
 * drillCount with a DrillDeletionListener for undo. Otherwise it requests a cloud sync, goes to
 * the custom training screen and shows a drill-deleted snackbar with an undo action.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completeeartrainer.R;

import unnamed.CardListLayout;
import unnamed.DrillParser;
import unnamed.MessageLogger;
import unnamed.NavigationManager;
import unnamed.Screen;

public final class DrillDeleteRunnable implements Runnable {
    public final QuickCustomDrillsFragment fragment;
    public final String drillUid;
    public final boolean state;

    public DrillDeleteRunnable(QuickCustomDrillsFragment fragment, String drillUid, boolean state) {
        super();
        this.fragment = fragment;
        this.drillUid = drillUid;
        this.state = state;
    }

    public void run() {
            QuickCustomDrillsFragment fragment = this.fragment;
            fragment.activity.invalidateOptionsMenu();
            String[] drillUids = fragment.drillUids;
            // A null or empty drillUids array takes the second path: a sync request, navigation
            // away and the undo snackbar, with no card removed.
            if(drillUids != null && drillUids.length != 0) {
                CardListLayout cardList = fragment.reorderHelper;
                cardList.removeCard(fragment.drillCount, state, new QuickCustomDrillsFragment.DrillDeletionListener(fragment, drillUid));
                return;
            }

            DrillParser.requestCloudSyncIfNeeded();
            NavigationManager.getInstance().goToScreenWithEntries(Screen.CUSTOM_TRAINING, fragment.uuid, null, 1, null);
            MessageLogger.showSnack(R.string.snack_message_drill_deleted, R.string.snack_action_undo, fragment.createUndoDeletionListener(drillUid));
    }
}
