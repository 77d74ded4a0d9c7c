package com.zalberio.completetrainerapps.fragments;

import com.zalberio.completeeartrainer.R;

import unnamed.FinishListener;
import unnamed.MessageLogger;
import unnamed.ServiceNotifier;
import unnamed.ImportTask;

/**
 * Result of the enable task. Failure resets the switch for another try. Success runs ImportTask,
 * which ends in LeaderboardFragment$5.
 */
class LeaderboardFragment$4 implements FinishListener {
    public final LeaderboardFragment fragment;

    public LeaderboardFragment$4(LeaderboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFailure() {
        LeaderboardFragment fragment = this.fragment;
        // After detach, the switch and dialog are left untouched.
        if (!fragment.isAdded()) {
            return;
        }
        fragment.enableSwitch.setChecked(false);
        fragment.enableSwitch.setEnabled(true);
        fragment.activity.hideProgressDialog();
        MessageLogger.show(R.string.error_api_general_short);
    }

    @Override
    public final void onSuccess() {
        LeaderboardFragment fragment = this.fragment;
        if (!fragment.isAdded()) {
            return;
        }
        ServiceNotifier.setLeaderboards(true);
        ImportTask.getInstance().reset();
        ImportTask.getInstance().start(new LeaderboardFragment$5(fragment));
    }
}
