package unnamed;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.api.data.UserScoreEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Sends the drill results of students to the server (POST user/scoreEvents, the body is the JSON
 * list of UserScoreEvent). Events wait in the encrypted preference pendingUserScoreEvents until the
 * server accepted them, so a failed upload is retried with the next report.
 */
public final class ScoreReporter {
    public static final String PENDING_KEY = "pendingUserScoreEvents";

    private static ScoreReporter instance;

    public final Object lock = new Object();
    public final JsonAdapter<List<UserScoreEvent>> adapter = new Moshi.Builder().build()
            .adapter(Types.newParameterizedType(List.class, UserScoreEvent.class));

    public static synchronized ScoreReporter getInstance() {
        if (instance == null) {
            instance = new ScoreReporter();
        }
        return instance;
    }

    /**
     * section is an AppSection id (classic_mode, easy_mode, arcade_mode, custom_training);
     * drill is the drill's number within the section, e.g. "2.1.3".
     */
    public final void report(String section, String customProgramUid, String drill, int score, int stars,
            long datetime) {
        final UserScoreEvent event = new UserScoreEvent(section, customProgramUid, drill, score, stars, datetime);
        BackgroundTasks.getInstance().post("ScoreReporter.report", new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    List<UserScoreEvent> pending = readPending();
                    pending.add(event);
                    writePending(pending);
                }
                upload();
            }
        });
    }

    /** Blocking; sends every pending event in one request and drops them once accepted. */
    public final void upload() {
        SyncManager sync = App.instance.getSyncState();
        APIUser user = sync.user;
        if (user == null) {
            return;
        }
        List<UserScoreEvent> sent;
        synchronized (lock) {
            sent = readPending();
        }
        if (sent.isEmpty()) {
            return;
        }
        Response<API.Envelope<Object>> response;
        try {
            response = sync.api.addUserScoreEvents(adapter.toJson(sent), user.getUID(), user.getSecret()).execute();
        } catch (IOException | RuntimeException e) {
            AppLogger.log("ScoreReporter: upload failed: " + e);
            return;
        }
        if (response.isSuccessful() && response.body() != null && response.body().status == 0) {
            synchronized (lock) {
                // events reported during the upload stay pending
                List<UserScoreEvent> pending = readPending();
                List<UserScoreEvent> rest = new ArrayList<>(pending.subList(Math.min(sent.size(), pending.size()),
                        pending.size()));
                writePending(rest);
            }
        } else {
            AppLogger.log("ScoreReporter: server refused the score events");
        }
    }

    public final List<UserScoreEvent> readPending() {
        String json = App.getEncryptedStringPref(PENDING_KEY, "", true);
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            List<UserScoreEvent> list = adapter.fromJson(json);
            return list != null ? new ArrayList<>(list) : new ArrayList<UserScoreEvent>();
        } catch (IOException | RuntimeException e) {
            return new ArrayList<>();
        }
    }

    public final void writePending(List<UserScoreEvent> events) {
        App.setEncryptedStringPref(PENDING_KEY, events.isEmpty() ? "" : adapter.toJson(events), true);
    }
}
