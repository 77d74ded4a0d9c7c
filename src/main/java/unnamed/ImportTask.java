package unnamed;

import com.zalberio.completetrainerapps.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Uploads the classic and easy scores to the leaderboards. A changed level total marks its level
 * with a flag "classicScoresLevel<level>ShouldBeUploaded" (DrillNumber.updateChapterScore, which
 * calls the UI level "chapter"), a changed easy total sets "easyScoresShouldBeUploaded". start()
 * builds the scores of every flagged board on a background thread (TaskRunnable kind 26) and hands
 * them to an ImportThread, which posts them and clears the flags on success. Fragments start a
 * pass when they pause or resume, and so does the account sync when the account becomes a
 * student's or its leaderboards get turned on.
 */
public final class ImportTask {
    public static final String FLAG_PREFIX = "classicScoresLevel";
    public static final String FLAG_SUFFIX = "ShouldBeUploaded";
    public static final String EASY_FLAG = "easyScoresShouldBeUploaded";
    // Leaderboard sections (node0) and the scoring version the app shows (CETActivity.submitLeaderboardScore)
    public static final int CLASSIC = 1, EASY = 2, SCORING_VERSION = 1;

    private static ImportTask instance;

    // Flag names included in the JSON built by the last toJson()
    public final ArrayList<String> items = new ArrayList<>();
    // Flag names set again since the last toJson() read them
    private final ArrayList<String> resetFlags = new ArrayList<>();
    public boolean running;

    public static synchronized ImportTask getInstance() {
        if (instance == null) {
            instance = new ImportTask();
        }
        return instance;
    }

    public final synchronized void setFlag(String flag) {
        App.setEncryptedIntPref(flag, 1);
        if (!resetFlags.contains(flag)) {
            resetFlags.add(flag);
        }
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

    /**
     * One object {node0, node1, node2, node3, scoringVersion, score, datetime} per board of each
     * flagged part: a classic level gives its own board, its chapters' boards and the classic
     * total; the easy flag gives the easy total and its 12 chapters' boards.
     */
    public final synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        resetFlags.clear();
        boolean classic = false;
        for (int level = 1; level <= 4; level++) {
            String flag = FLAG_PREFIX + level + FLAG_SUFFIX;
            if (App.getEncryptedIntPref(flag, 0) != 1) {
                continue;
            }
            array.put(entry(CLASSIC, level, 0, level + "_score", level + "_lastUpdated"));
            for (int chapter = 1; chapter <= DrillNumber.getLevelCount(level); chapter++) {
                int id = DrillNumber.getLevelId(level, chapter);
                array.put(entry(CLASSIC, level, chapter, id + "_score", id + "_lastUpdated"));
            }
            items.add(flag);
            classic = true;
        }
        if (classic) {
            array.put(entry(CLASSIC, 0, 0, "score", "score_lastUpdated"));
        }
        if (App.getEncryptedIntPref(EASY_FLAG, 0) == 1) {
            array.put(entry(EASY, 0, 0, "easy_score", "easy_lastUpdated"));
            for (int chapter = 1; chapter <= 12; chapter++) {
                array.put(entry(EASY, chapter, 0, "easy_chapter_" + chapter + "_score", "easy_chapter_" + chapter + "_lastUpdated"));
            }
            items.add(EASY_FLAG);
        }
        return array;
    }

    private static JSONObject entry(int section, int node1, int node2, String scoreKey, String dateKey) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("node0", section);
        entry.put("node1", node1);
        entry.put("node2", node2);
        entry.put("node3", 0);
        entry.put("scoringVersion", SCORING_VERSION);
        entry.put("score", App.getEncryptedIntPref(scoreKey, 0));
        entry.put("datetime", App.getEncryptedLongPref(dateKey, 0L));
        return entry;
    }

    /** Called by ImportThread after the server accepted the scores. */
    public final synchronized void onUploaded() {
        for (String flag : items) {
            if (!resetFlags.contains(flag)) {
                App.removeEncryptedPref(flag);
            }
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
