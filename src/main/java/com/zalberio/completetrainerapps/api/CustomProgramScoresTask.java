package com.zalberio.completetrainerapps.api;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgramSimpleScore;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AppLogger;
import unnamed.ScoresCallback;
import unnamed.SyncManager;

/**
 * Blocking Runnable, because call.execute() waits for the network, so run it off the main thread.
 * Each run posts at most one of onScoresLoaded or onFailure to the main thread, and none if callback is
 * null.
 */
public final class CustomProgramScoresTask implements Runnable {

    public final String customProgramUid;
    public final String chapterUid;
    public final String drillUid;

    /**
     * The sync manager is captured when the task is built, but user credentials are read from it
     * only when run() executes.
     */
    public final SyncManager apiHelper = App.instance.getSyncState();
    public final ScoresCallback callback;

    public CustomProgramScoresTask(final String customProgramUid,
                                   final String chapterUid, final String drillUid,
                                   final ScoresCallback callback) {
        this.customProgramUid = customProgramUid;
        this.chapterUid = chapterUid;
        this.drillUid = drillUid;
        this.callback = callback;
    }

    @Override
    public void run() {
        AppLogger.log("APIHelper: Getting scores...");
        Call<API.Envelope<List<CustomProgramSimpleScore>>> call;
        // The branch order matters. The third branch runs only when both uids are set, because the
        // second has already taken drillUid == null. Both null fetches the whole program.
        if (chapterUid == null && drillUid != null) {
            // Drill scores
            call = apiHelper.api.getProgramDrillScores(customProgramUid, drillUid,
                    apiHelper.user.getUID(), apiHelper.user.getSecret());
        } else if (chapterUid != null && drillUid == null) {
            // Chapter scores
            call = apiHelper.api.getCustomProgramChapterScores(customProgramUid, chapterUid,
                    apiHelper.user.getUID(), apiHelper.user.getSecret());
        } else if (chapterUid != null) {
            // Drill scores
            call = apiHelper.api.getDrillScores(customProgramUid, chapterUid, drillUid,
                    apiHelper.user.getUID(), apiHelper.user.getSecret());
        } else {
            // Entire program scores
            call = apiHelper.api.getCustomProgramScores(customProgramUid,
                    apiHelper.user.getUID(), apiHelper.user.getSecret());

        }
        Response<API.Envelope<List<CustomProgramSimpleScore>>> response = null;
        try {
            response = call.execute();
        } catch (final IOException ignored) {
            // response stays null and the error is reported below
        }
        // Retrofit returns a null body for non-2xx responses, so isSuccessful() is checked before
        // body() is used.
        if (response != null && response.isSuccessful() && response.body() != null) {
            if (response.body().status == 0) {
                AppLogger.log("APIHelper: Scores retrieved with success.");
                // Copied to a final local so the posted lambda sees this response's data.
                final List<CustomProgramSimpleScore> scores = response.body().data;
                if (callback != null) {
                    App.postToMainThread(() -> callback.onScoresLoaded(scores));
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
     * Every failure, including network errors, 1201 and 1104, ends here with the same log text and
     * a plain onFailure.
     */
    public void notifyError() {
        AppLogger.log("APIHelper: Error getting scores. Error code: 2");
        if (callback != null) {
            App.postToMainThread(() -> callback.onFailure());
        }
    }
}
