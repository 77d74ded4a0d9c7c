/*
 * Sends the user's leaderboard opt-in flag to the server, blocking in call.execute, so run it off
 * the main thread. Each run posts at most one of callback.onSuccess or onFailure to the main
 * thread, and none if callback is null. The sync state is fetched when the task is built, and its
 * user's uid and secret are read when run starts.
 */
package com.zalberio.completetrainerapps.api;

import com.zalberio.completetrainerapps.App;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AppLogger;
import unnamed.FinishListener;
import unnamed.SyncManager;

public final class LeaderboardsEnabledTask implements Runnable {

    public final boolean enabled;
    public final FinishListener callback;
    public final SyncManager apiHelper = App.instance.getSyncState();

    public LeaderboardsEnabledTask(final boolean enabled, final FinishListener callback) {
        this.enabled = enabled;
        this.callback = callback;
    }

    @Override
    public void run() {
        AppLogger.log("APIHelper: Setting the user leaderboards enabled value...");
        // setLeaderboardsEnabled takes an int body, so true becomes 1 and false becomes 0.
        Call<API.Envelope<Object>> call = apiHelper.api.setLeaderboardsEnabled(enabled ? 1 : 0,
                apiHelper.user.getUID(), apiHelper.user.getSecret());
        Response<API.Envelope<Object>> response = null;
        try {
            response = call.execute();
        } catch (final IOException ignored) {
            // response stays null and the error is reported below
        }
        // A network IOException, a non-2xx HTTP code, a missing body and any status other than 0
        // all end in notifyError, so the callback cannot tell them apart.
        if (response != null && response.isSuccessful() && response.body() != null) {
            if (response.body().status == 0) {
                AppLogger.log("APIHelper: User leaderboards enabled value set with success.");
                if (callback != null) {
                    App.postToMainThread(callback::onSuccess);
                }
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    public void notifyError() {
        String errorMessage = "Error setting leaderboards enabled value. Error code: 2";
        AppLogger.log("APIHelper: " + errorMessage);
        if (callback != null) {
            App.postToMainThread(() -> callback.onFailure());
        }
    }
}
