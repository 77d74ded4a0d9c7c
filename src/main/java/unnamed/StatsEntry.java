package unnamed;

import android.content.ContentValues;

/**
 * One answered question, as a row of the stats table {@code entry} (GlobalStatsDb,
 * EntryDatabaseHelper). key is the item id (interval, chord type, scale type or chord degree id);
 * the is* flags give the item kind and the drill operation that GlobalStatsDb filters on.
 */
public final class StatsEntry {

    public int key;
    public boolean isInterval;
    public boolean isChord;
    public int inversion;
    public boolean isScale;
    public boolean isChordDegree;
    public boolean isSpelling;
    public boolean isRecognition;
    public boolean isSpellingRecognition;
    public boolean isAscending;
    public boolean isDescending;
    public boolean isHarmonic;
    public boolean isCorrect;
    public int drillType;
    public int drillNumber;
    /** In ms; a negative value keeps the row out of the response-time averages. */
    public int responseTime = -1;
    /** System.currentTimeMillis() of the answer. */
    public long dateTime;

    public StatsEntry() {
    }

    /** The row for table {@code entry}; _id is left to SQLite. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("isInterval", isInterval ? 1 : 0);
        values.put("isChord", isChord ? 1 : 0);
        values.put("inversion", inversion);
        values.put("isScale", isScale ? 1 : 0);
        values.put("isChordDegree", isChordDegree ? 1 : 0);
        values.put("isSpelling", isSpelling ? 1 : 0);
        values.put("isRecognition", isRecognition ? 1 : 0);
        values.put("isSpellingRecognition", isSpellingRecognition ? 1 : 0);
        values.put("isAscending", isAscending ? 1 : 0);
        values.put("isDescending", isDescending ? 1 : 0);
        values.put("isHarmonic", isHarmonic ? 1 : 0);
        values.put("isCorrect", isCorrect ? 1 : 0);
        values.put("drillType", drillType);
        values.put("drillNumber", drillNumber);
        values.put("responseTime", responseTime);
        values.put("dateTime", dateTime);
        return values;
    }
}
