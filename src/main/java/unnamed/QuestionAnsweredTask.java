/*
 * Keeps per-answer statistics in encrypted preferences. On a new drill type it sets that type's
 * flag in an 11-entry, pipe-separated string and reports the count of set flags. It then resets or
 * increments the correct-answer counters and reports tiered progress and streak achievements from
 * them.
 */
package unnamed;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

/**
 * Background job after each answered drill question: records the drill type as played
 * (drill_types_used), counts correct answers overall and in a row, and raises the matching
 * achievements (with notification).
 */
public final class QuestionAnsweredTask implements Runnable {
    /**
     * All 11 drill types are unplayed here; entry i stands for drill type i+1.
     */
    public static final String NO_TYPES_USED = "0|0|0|0|0|0|0|0|0|0|0";

    public final int drillType;
    public final boolean newDrillType;
    public final boolean correct;

    public QuestionAnsweredTask(int drillType, boolean newDrillType, boolean correct) {
        this.drillType = drillType;
        this.newDrillType = newDrillType;
        this.correct = correct;
    }

    @Override
    public final void run() {
        // Types outside 1 to 11 have no entry and are skipped.
        if (newDrillType && drillType >= 1 && drillType <= 11) {
            String[] flags = App.getEncryptedStringPref("drill_types_used", NO_TYPES_USED, false).split("\\|");
            // A stored value with the wrong number of entries is replaced by the default, which
            // drops earlier flags but keeps the index below in range.
            if (flags.length != 11) {
                flags = NO_TYPES_USED.split("\\|");
            }
            flags[drillType - 1] = "1";
            // For example, stored "1|0|0|..." with drillType 3 becomes "1|0|1|...", giving used =
            // 2.
            int used = 0;
            for (String flag : flags) {
                if (flag.equals("1")) {
                    used++;
                }
            }
            App.setEncryptedStringPref("drill_types_used", String.join("|", flags), false);
            AchievementManager.awardProgress(R.string.achievement_polygamous, true, used);
        }

        // A wrong answer resets only the streak; the total stays.
        if (!correct) {
            App.setEncryptedIntPref("questions_answered_correctly_in_a_row", 0);
            return;
        }
        // Each counter is read, incremented and written back, so a total of 9 becomes 10.
        int total = App.getEncryptedIntPref("questions_answered_correctly", 0).intValue() + 1;
        int inARow = App.getEncryptedIntPref("questions_answered_correctly_in_a_row", 0).intValue() + 1;
        App.setEncryptedIntPref("questions_answered_correctly", total);
        App.setEncryptedIntPref("questions_answered_correctly_in_a_row", inARow);

        // each tier gets the count capped at its own size, as in AchievementManager.unlockAchievements
        AchievementManager.awardProgress(R.string.achievement_practice, true, Math.min(total, 10));
        // For example, a total of 60 reports 10, 50, 60, 60 and 60 across the five tiers.
        AchievementManager.awardProgress(R.string.achievement_additional_practice, true, Math.min(total, 50));
        AchievementManager.awardProgress(R.string.achievement_further_practice, true, Math.min(total, 100));
        AchievementManager.awardProgress(R.string.achievement_and_even_further_practice, true, Math.min(total, 500));
        AchievementManager.awardProgress(R.string.achievement_makes_perfect, true, Math.min(total, 1000));
        if (inARow >= 10) {
            AchievementManager.unlock(R.string.achievement_this_is_not_luck, true);
        }
        if (inARow >= 50) {
            AchievementManager.unlock(R.string.achievement_two_headed_coin, true);
        }
    }
}
