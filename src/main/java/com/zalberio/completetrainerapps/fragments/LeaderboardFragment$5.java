package com.zalberio.completetrainerapps.fragments;

import com.zalberio.completeeartrainer.R;

import unnamed.FinishListener;
import unnamed.MessageLogger;

/**
 * Runs when the import started after enabling leaderboards finishes. Success reloads the whole
 * leaderboard; failure closes the dialog and shows an error.
 */
class LeaderboardFragment$5 implements FinishListener {
    public final LeaderboardFragment fragment;

    public LeaderboardFragment$5(LeaderboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFailure() {
        LeaderboardFragment fragment = this.fragment;
        if (!fragment.isAdded()) {
            return;
        }
        fragment.activity.hideProgressDialog();
        MessageLogger.show(R.string.error_loading_data);
    }

    @Override
    public final void onSuccess() {
        LeaderboardFragment fragment = this.fragment;
        if (!fragment.isAdded()) {
            return;
        }
        fragment.reload();
    }
}
