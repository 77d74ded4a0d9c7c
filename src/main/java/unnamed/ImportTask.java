package unnamed;

import com.zalberio.completetrainerapps.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Uploads the classic-mode chapter scores to the leaderboards. A changed score marks its chapter
 * with a flag "classicScoresLevel<chapter>ShouldBeUploaded" in the encrypted prefs; start()
 * builds one JSON entry per flagged chapter on a background thread (TaskRunnable kind 26) and
 * hands it to an ImportThread, which posts it and clears the flags on success.
 */
public final class ImportTask {
    public static final String FLAG_PREFIX = "classicScoresLevel";
    public static final String FLAG_SUFFIX = "ShouldBeUploaded";
    // Classic chapter numbers as stored in the "<chapter>_score" prefs
    public static final int MAX_CHAPTER_KEY = 100;

    private static ImportTask instance;

    // Flag names included in the JSON built by the last toJson()
    public final ArrayList<String> items = new ArrayList<>();
    public boolean running;

    public static synchronized ImportTask getInstance() {
        if (instance == null) {
            instance = new ImportTask();
        }
        return instance;
    }

    public final void setFlag(String flag) {
        App.setEncryptedIntPref(flag, 1);
    }

    /** Forgets the entries of a previous pass; the upload flags stay set. */
    public final synchronized void reset() {
        items.clear();
        running = false;
    }

    public final synchronized void start(FinishListener callback) {
        running = true;
        App.postToBackgroundThread(new TaskRunnable(26, this, callback));
    }

    /** One object {"chapter", "score", "lastUpdated"} per flagged chapter. */
    public final synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (int chapter = 0; chapter <= MAX_CHAPTER_KEY; chapter++) {
            String flag = FLAG_PREFIX + chapter + FLAG_SUFFIX;
            if (App.getEncryptedIntPref(flag, 0) != 1) {
                continue;
            }
            JSONObject entry = new JSONObject();
            entry.put("chapter", chapter);
            entry.put("score", App.getEncryptedIntPref(chapter + "_score", 0));
            entry.put("lastUpdated", App.getEncryptedLongPref(chapter + "_lastUpdated", 0L));
            array.put(entry);
            items.add(flag);
        }
        return array;
    }

    /** Called by ImportThread after the server accepted the scores. */
    public final synchronized void onUploaded() {
        for (String flag : items) {
            App.removeEncryptedPref(flag);
        }
        items.clear();
        running = false;
    }

    public final void abort(FinishListener callback) {
        synchronized (this) {
            running = false;
        }
        if (callback != null) {
            App.postToMainThread(callback::onFailure);
        }
    }
}
