package unnamed;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.APIUser;

import org.json.JSONArray;

import retrofit2.Response;

/**
 * Posts the leaderboard scores built by ImportTask for the signed-in user. Nothing to send counts
 * as success; no user, leaderboards off for a user outside a school, a transport error or a
 * non-zero status is a failure, and the flags stay for a later pass. The callback runs on the
 * main thread.
 */
public final class ImportThread extends Thread {
    public final ImportTask task;
    public final JSONArray scores;
    public final FinishListener callback;

    public ImportThread(ImportTask task, JSONArray scores, FinishListener callback) {
        this.task = task;
        this.scores = scores;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (scores.length() == 0) {
            task.onUploaded();
            finish(true);
            return;
        }
        SyncManager sync = App.instance.getSyncState();
        APIUser user = sync.user;
        if (user == null || !App.instance.appInfo.leaderboards && !user.isAStudent()) {
            task.abort(callback);
            return;
        }
        try {
            Response<API.Envelope<Object>> response = sync.api.submitLeaderboardScore(scores.toString(), user.getUID(), user.getSecret()).execute();
            if (response.isSuccessful() && response.body() != null && response.body().status == 0) {
                task.onUploaded();
                finish(true);
                return;
            }
            AppLogger.log("ImportThread: leaderboard upload refused");
        } catch (Exception e) {
            AppLogger.log("ImportThread: leaderboard upload failed: " + e);
        }
        task.abort(callback);
    }

    private void finish(boolean success) {
        if (callback == null) {
            return;
        }
        App.postToMainThread(success ? callback::onSuccess : callback::onFailure);
    }
}
