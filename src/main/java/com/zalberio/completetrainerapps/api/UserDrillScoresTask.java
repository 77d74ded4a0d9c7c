/*
 * Fetches one user's drill scores for a custom program, blocking in call.execute, so run it off
 * the main thread. On success the string-keyed score map goes to callback.onDataChanged on the
 * main thread. Every failure instead posts callback.onReady with no data, and nothing is posted
 * when callback is null.
 */
package com.zalberio.completetrainerapps.api;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrillScore;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AppLogger;
import unnamed.StateListener;
import unnamed.SyncManager;

public final class UserDrillScoresTask implements Runnable {

    public final int userUid;
    public final String customProgramUid;

    public final SyncManager apiHelper = App.instance.getSyncState();
    public final StateListener callback;

    public UserDrillScoresTask(final int userUid, final String customProgramUid,
                               final StateListener callback) {
        this.userUid = userUid;
        this.customProgramUid = customProgramUid;
        this.callback = callback;
    }

    @Override
    public void run() {
        AppLogger.log("APIHelper: Getting user scores...");
        // userUid selects whose scores are read, while apiHelper.user's uid and secret identify
        // the caller.
        Call<API.Envelope<Map<String, CustomProgramDrillScore>>> call;
        // Custom program user scores
        call = apiHelper.api.getUserDrillScores(customProgramUid, userUid,
                apiHelper.user.getUID(), apiHelper.user.getSecret());
        Response<API.Envelope<Map<String, CustomProgramDrillScore>>> response = null;
        try {
            response = call.execute();
        } catch (final IOException ignored) {
            // response stays null and the error is reported below
        }
        // Statuses 1201 and 1104 only add a specific log line before the shared notifyError. A
        // null response from an IOException, a non-2xx code or a missing body goes straight to
        // notifyError.
        if (response != null && response.isSuccessful() && response.body() != null) {
            if (response.body().status == 0) {
                AppLogger.log("APIHelper: Scores retrieved with success.");
                // The map is read here on the worker thread and captured, so the lambda run on the
                // main thread does not touch response.
                final Map<String, CustomProgramDrillScore> scores = response.body().data;
                if (callback != null) {
                    App.postToMainThread(() -> callback.onDataChanged(scores));
                }
            } else if (response.body().status == 1201) {
                AppLogger.log("APIHelper: Data not found on the server.");
                notifyError();
            } else if (response.body().status == 1104) {
                AppLogger.log("APIHelper: User doesn't have the rights to do this.");
                notifyError();
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    /**
     * Every failure path ends here and posts onReady, carrying no error detail.
     */
    public void notifyError() {
        AppLogger.log("APIHelper: Error getting scores. Error code: 2");
        if (callback != null) {
            App.postToMainThread(() -> callback.onReady());
        }
    }
}
