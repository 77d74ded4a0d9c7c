package com.zalberio.completetrainerapps.fragments;

import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.LeaderboardEntry;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ObjectPool;

/**
 * Handles the user-rank reply. When the fragment is still attached, it always goes on to request
 * the first page.
 */
class LeaderboardFragment$2 implements Callback<API.Envelope<LeaderboardEntry>> {
    public final LeaderboardFragment fragment;

    public LeaderboardFragment$2(LeaderboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFailure(Call call, Throwable e) {
        LeaderboardFragment fragment = this.fragment;
        // The field is cleared only if it still refers to this call, since reload() may already
        // have stored a newer one.
        if (call == fragment.userRankCall) {
            fragment.userRankCall = null;
        }
        if (call.isCanceled()) {
            return;
        }
        LeaderboardFragment.handleLoadError(fragment);
    }

    @Override
    public final void onResponse(Call call, Response response) {
        LeaderboardFragment fragment = this.fragment;
        if (call == fragment.userRankCall) {
            fragment.userRankCall = null;
        }
        if (call.isCanceled()) {
            return;
        }
        // Status 1201 is accepted and leaves userEntry null. Any other non-zero status, a failed
        // response or an empty body counts as a load error.
        if (!response.isSuccessful() || response.body() == null
                || ((API.Envelope) response.body()).status != 0 && ((API.Envelope) response.body()).status != 1201) {
            LeaderboardFragment.handleLoadError(fragment);
            return;
        }
        LeaderboardEntry data;
        if (((API.Envelope) response.body()).status == 0) {
            data = (LeaderboardEntry) ((API.Envelope) response.body()).data;
        } else {
            data = null;
        }
        fragment.isLoadingUser = false;
        // After detach, the loading flag is still cleared, but no page request starts.
        if (fragment.isAdded()) {
            if (data != null) {
                ObjectPool.assignAvatarColor(data);
                fragment.userEntry = data;
            } else {
                fragment.userEntry = null;
            }
            fragment.loadNextPage();
        }
    }
}
