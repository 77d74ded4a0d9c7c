package unnamed;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The running result of one drill session: counts, response times (ms), score, stars and time
 * bonus. DrillFragment fills it per answer; DrillNumber.updateRating / CustomDrill.calculateScore
 * turn it into a score; ScoreSaveTask stores it. Kept in the saved instance state, so Serializable.
 */
public final class DrillScoreResult implements Serializable {

    public int stars;
    public int score;
    /** Bonus (or penalty when negative) already included in score. */
    public int timeBonus;
    public int numberOfQuestions;
    public int numberOfCorrectQuestions;
    public int averageResponseTime;
    public int minimumResponseTime;
    public int maximumResponseTime;
    /** Per-item counters: item key -> map of "name", "sortOrder" and counter names to values. */
    public HashMap items = new HashMap<>();

    public DrillScoreResult() {
    }
}
