package unnamed;

import com.zalberio.completetrainerapps.App;

/**
 * An arcade drill (numbers 1 to 21) and the arcade score totals. Drills 1-4 are interval
 * recognition (1 and 3 melodic, 2 and 4 harmonic), 5-10 chord recognition, 11-13 scale
 * recognition, 14-17 melodic dictation and 18-21 chord degree recognition; the drill fragments
 * pick the content from the number.
 */
public final class ArcadeDrill {

    public static final int DRILL_COUNT = 21;

    /** Sum of the stored arcade scores, or -1 when it must be recomputed. */
    private static volatile int cachedTotalScore = -1;

    public final int number;
    /** Drill type (NOTES numbering: 2, 5, 8, 10 or 11); 0 until set. */
    public int drillType;

    public ArcadeDrill(int number) {
        this.number = number;
        this.drillType = getDrillType(number);
    }

    /** The drill type of an arcade drill number, 0 for a number outside 1-21. */
    public static int getDrillType(int number) {
        if (number >= 1 && number <= 4) {
            return 2;
        } else if (number >= 5 && number <= 10) {
            return 5;
        } else if (number >= 11 && number <= 13) {
            return 8;
        } else if (number >= 14 && number <= 17) {
            return 10;
        } else if (number >= 18 && number <= 21) {
            return 11;
        }
        return 0;
    }

    /** Best stored score of the drill, 0 when never played. */
    public static int getScore(int number) {
        int score = App.getEncryptedIntPref("arcade_" + number + "_score", 0);
        return score < 0 ? 0 : score;
    }

    /** Sum of the best scores of all arcade drills. */
    public static int getTotalScore() {
        int total = cachedTotalScore;
        if (total < 0) {
            total = 0;
            for (int i = 1; i <= DRILL_COUNT; i++) {
                total += getScore(i);
            }
            cachedTotalScore = total;
        }
        return total;
    }

    /** Called after a score was stored, so the total is recomputed. */
    public static void notifyChanged() {
        cachedTotalScore = -1;
    }
}
