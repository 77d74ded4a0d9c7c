/*
 * Encodes a drill as a three-digit number (chapter in the hundreds, level in the tens, exercise in
 * the units), checks it against a per-chapter table of exercise counts, and keeps score, star and
 * completion totals in encrypted preferences. Per-drill results roll up in stages: the level
 * update methods recompute a level total from its drills, then, when their boolean flag is true,
 * the chapter total from its levels, and the chapter methods in turn recompute the global total
 * from the four chapters. Each stage writes and cascades only when the recomputed sum differs from
 * the stored one. Keys are prefixed with the drill id, the two-digit level id, the chapter number,
 * or nothing for global totals.
 */
package unnamed;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

public final class DrillNumber {

    /**
     * The decoded digits of number; all stay 0 when the no-argument constructor is used.
     */
    public int chapter;
    public int level;
    public int exercise;
    /**
     * The three-digit id, e.g. 235 for chapter 2, level 3, exercise 5.
     */
    public int number;
    /**
     * 0 means the type has not been looked up yet; getType fills it in.
     */
    public int cachedType = 0;

    /**
     * Row chapter-1 lists, per level, how many exercises that level has, so a row's length is the
     * chapter's level count. Every count and every row length stays below 10, so each fits in one
     * digit of a drill number. All lookups subtract 1, so chapter or level 0, or one past the end,
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final int[][] drillCounts = {
            { 4, 6, 4, 6, 8, 6, 4 }, // chapter 1
            { 7, 4, 7, 8, 5, 8, 4, 8 }, // chapter 2
            { 5, 4, 4, 4, 4, 4, 4 }, // chapter 3
            { 4, 6, 6, 6, 6, 8 } // chapter 4
    };

    public static int getLevelCount(int chapter) {
        return DrillNumber.drillCounts[chapter - 1].length;
    }

    public static int getExerciseCount(int chapter, int level) {
        return DrillNumber.drillCounts[chapter - 1][level - 1];
    }

    /**
     * Two-digit level id used as a preference key prefix, e.g. chapter 2, level 3 gives 23.
     */
    public static int getLevelId(int chapter, int level) {
        return (chapter * 10) + level;
    }

    /**
     * E.g. (2, 3, 5) gives 235; a level or exercise above 9 would spill into the next digit.
     */
    public static int makeDrillId(int c, int l, int e) {
        return (c * 100) + (l * 10) + e;
    }

    /**
     * Splits the number into digits, e.g. 245 gives chapter 2, level 4, exercise 5, then validates
     * them.
     */
    public DrillNumber(int drillNumber) {
        number = drillNumber;
        chapter = drillNumber / 100;
        level = DrillNumber.getTens(drillNumber);
        exercise = drillNumber % 100 % 10;
        if (!DrillNumber.isValidDrill(chapter, level, exercise)) {
            AppLogger.error(StringFormatter.concat(drillNumber, " is not a valid drill number"));
            // throw null raises a NullPointerException, so an invalid number never yields an
            // object.
            throw null;
        }
    }

    /**
     * Builds the number from its parts, then validates it the same way as the int constructor.
     */
    public DrillNumber(int c, int l, int e) {
        chapter = c;
        level = l;
        exercise = e;
        number = DrillNumber.makeDrillId(c, l, e);
        if (!DrillNumber.isValidDrill(chapter, level, exercise)) {
            AppLogger.error(StringFormatter.concat(number, " is not a valid drill number"));
            throw null;
        }
    }

    /**
     * Leaves every field 0 with no validation; getType on such an object looks up drill 0, which
     * is unknown.
     */
    public DrillNumber() {
    }

    /**
     * Looks the type up once and caches it. An unknown drill yields 0, which leaves the cache
     * empty, so each later call repeats the lookup and its report.
     */
    public int getType() {
        if (cachedType == 0) {
            cachedType = DrillNumber.getDrillType(number);
        }
        return cachedType;
    }

    /**
     * Reads the drill's encrypted score preference, 0 if it was never set.
     */
    public static Integer getScore(int drillNumber) {
        return App.getEncryptedIntPref(StringFormatter.concat(drillNumber, "_score"), 0);
    }

    public static Integer getStars(int drillNumber) {
        return App.getEncryptedIntPref(StringFormatter.concat(drillNumber, "_stars"), 0);
    }

    public static int getTens(int drillNumber) {
        return (drillNumber % 100) / 10;
    }

    /**
     * Maps the drill type to a score ceiling. Type 10 splits by number: 351-354 give 24000 and
     * 361-364 give 40000. Drills 285 and 286 (type 2) give 3000, and every other type, including 0
     * for unknown drills, falls through to 4000.
     */
    public static int getMaxScore(int drillNumber) {
        int type = getDrillType(drillNumber);
        return type == 1 ? 6000 :
                type == 4 ? 10000 :
                type == 6 ? 8000 :
                type == 7 ? 14000 :
                type == 9 ? 10000 :
                type == 10 ? (drillNumber < 360 ? 24000 : 40000) :
                drillNumber == 285 || drillNumber == 286 ? 3000 :
                4000;
    }

    public static int getLevelScore(int chapter, int level) {
        return App.getEncryptedIntPref(getLevelId(chapter, level) + "_score", 0);
    }

    /**
     * The stored count of five-star exercises in the level, times 100, over the level's exercise
     * count, with integer division: 3 of 8 gives 37. No table entry is 0, so the guard does not
     * fire with the current table, and an invalid chapter or level throws before reaching it.
     */
    public static int getFiveStarPercent(int chapter, int level) {
        int exerciseCount = DrillNumber.getExerciseCount(chapter, level);
        if (exerciseCount == 0) {
            return 0;
        }
        return (App.getEncryptedIntPref(DrillNumber.getLevelId(chapter, level) + "_5stars_completion", 0).intValue() * 100) / exerciseCount;
    }

    /**
     * Same formula, using the count of exercises with at least 3 stars that updateCompletion
     * stores.
     */
    public static int getCompletionPercent(int chapter, int level) {
        int exerciseCount = DrillNumber.getExerciseCount(chapter, level);
        if (exerciseCount == 0) {
            return 0;
        }
        return (App.getEncryptedIntPref(DrillNumber.getLevelId(chapter, level) + "_completion", 0).intValue() * 100) / exerciseCount;
    }

    public static int getChapterScore(int chapter) {
        return App.getEncryptedIntPref(StringFormatter.concat(chapter, "_score"), 0);
    }

    public static int getTotalScore() {
        return App.getEncryptedIntPref("score", 0);
    }

    /**
     * Sums every level's exercise count over chapters 1 to 4, which is 154 with the current table,
     * and divides the global five-star count by it: 77 five-star exercises give 50.
     */
    public static int getTotalFiveStarPercent() {
        // Must match the number of rows in drillCounts; a fifth row would not be counted here.
        int chapters = 4;
        int exercises = 0;
        for (int chapter = 1; chapter <= chapters; ++chapter) {
            int levels = DrillNumber.getLevelCount(chapter);
            for (int level = 1; level <= levels; ++level) {
                exercises = exercises + DrillNumber.getExerciseCount(chapter, level);
            }
        }
        if (exercises == 0) {
            return 0;
        }
        return (App.getEncryptedIntPref("5stars_completion", 0).intValue() * 100)
                / exercises;
    }

    /**
     * Same ratio for a single chapter, using that chapter's summed five-star count.
     */
    public static int getChapterFiveStarPercent(int chapter) {
        int exercises = 0;
        int levels = DrillNumber.getLevelCount(chapter);
        for (int level = 1; level <= levels; ++level) {
            exercises = exercises + DrillNumber.getExerciseCount(chapter, level);
        }
        if (exercises == 0) {
            return 0;
        }
        return (App.getEncryptedIntPref(StringFormatter.concat(chapter, "_5stars_completion"), 0).intValue() * 100) / exercises;
    }

    /**
     * Like getTotalFiveStarPercent, but with the global completion count.
     */
    public static int getTotalCompletionPercent() {
        int chapters = 4;
        int exercises = 0;
        for (int chapter = 1; chapter <= chapters; ++chapter) {
            int levels = DrillNumber.getLevelCount(chapter);
            for (int level = 1; level <= levels; ++level) {
                exercises = exercises + DrillNumber.getExerciseCount(chapter, level);
            }
        }
        if (exercises == 0) {
            return 0;
        }
        return (App.getEncryptedIntPref("completion", 0).intValue() * 100)
                / exercises;
    }

    public static int getChapterCompletionPercent(int chapter) {
        int exercises = 0;
        int levels = DrillNumber.getLevelCount(chapter);
        for (int level = 1; level <= levels; ++level) {
            exercises = exercises + DrillNumber.getExerciseCount(chapter, level);
        }
        if (exercises == 0) {
            return 0;
        }
        return (App.getEncryptedIntPref(StringFormatter.concat(chapter, "_completion"), 0).intValue() * 100) / exercises;
    }

    /**
     * Level 1-1 is always open. Any other level needs its _unlocked flag, which updateCompletion
     * sets when the previous level reaches 100%.
     */
    public static boolean isUnlocked(int chapter, int level) {
        return (chapter == 1 && level == 1) || (App
                .getEncryptedIntPref(DrillNumber.getLevelId(chapter, level) + "_unlocked", 0).intValue() > 0);
    }

    /**
     * Exercise 0 passes the exercise >= 0 test. For example, 245 is valid because level 2-4 has 8
     * exercises, while 259 is not because level 2-5 has 5.
     */
    public static boolean isValidDrill(int chapter, int level, int exercise) {
        int exerciseCount = 0;
        try {
            exerciseCount = DrillNumber.getExerciseCount(chapter, level);
        } catch (Exception e) {
            // an out-of-range chapter or level leaves the count at 0
        }
        // exerciseCount != 0 rejects every chapter or level whose lookup threw.
        if (chapter >= 1 && level >= 1 && exercise >= 0 && exerciseCount != 0 && exercise <= exerciseCount) {
            return true;
        }
        return false;
    }

    /**
     * True for every exercise of level 1-1 and for drills 351 and 371.
     */
    public static boolean isSpecialDrill(int drillNumber) {
        int chapter = drillNumber / 100;
        int level = DrillNumber.getTens(drillNumber);
        int exercise = drillNumber % 100 % 10;
        if (chapter == 1 && level == 1) {
            return true;
        }
        if (chapter == 3 && level == 5 && exercise == 1) {
            return true;
        }
        return chapter == 3 && level == 7 && exercise == 1 ? true : false;
    }

    /**
     * A fixed list for chapters 1 and 2, then two ranges: anything from 371 to 399, and every even
     * number above 400 (412 yes, 413 no). The ranges do not consult isValidDrill, so 399 also
     * returns true.
     */
    public static boolean isTimedDrill(int drillNumber) {
        switch (drillNumber) {
            case 114:
            case 124:
            case 126:
            case 134:
            case 144:
            case 146:
            case 154:
            case 156:
            case 158:
            case 164:
            case 166:
            case 172:
            case 174:
            case 215:
            case 217:
            case 224:
            case 235:
            case 237:
            case 246:
            case 248:
            case 253:
            case 255:
            case 264:
            case 266:
            case 268:
            case 272:
            case 274:
            case 286:
            case 288:
                return true;
            default:
                if (drillNumber > 370 && drillNumber < 400)
                    return true;
                if (drillNumber > 400 && drillNumber % 2 == 0)
                    return true;
        }
        return false;
    }

    // Returns the drill type id, or 0 for an unknown drill number.
    public static int getDrillType(int drillNumber) {
        // Every number in chapters 1 to 3 that is not listed below ends in the default branch.
        switch (drillNumber) {
            case 111:
            case 112:
            case 121:
            case 122:
            case 141:
            case 142:
            case 161:
            case 162:
            case 211:
            case 212:
            case 213:
            case 231:
            case 232:
            case 233:
            case 281:
                return 1;
            case 113:
            case 114:
            case 123:
            case 124:
            case 125:
            case 126:
            case 143:
            case 144:
            case 145:
            case 146:
            case 163:
            case 164:
            case 165:
            case 166:
            case 214:
            case 215:
            case 216:
            case 217:
            case 234:
            case 235:
            case 236:
            case 237:
            case 271:
            case 272:
            case 273:
            case 274:
            case 285:
            case 286:
                return 2;
            case 282:
                return 3;
            case 131:
            case 132:
            case 151:
            case 152:
            case 221:
            case 222:
            case 241:
            case 242:
            case 243:
            case 244:
            case 251:
            case 261:
            case 262:
            case 283:
                return 4;
            case 133:
            case 134:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 171:
            case 172:
            case 173:
            case 174:
            case 223:
            case 224:
            case 245:
            case 246:
            case 247:
            case 248:
            case 252:
            case 253:
            case 254:
            case 255:
            case 263:
            case 264:
            case 265:
            case 266:
            case 267:
            case 268:
            case 287:
            case 288:
                return 5;
            case 284:
                return 6;
            case 311:
            case 312:
            case 313:
            case 314:
            case 321:
            case 322:
            case 331:
            case 332:
            case 341:
            case 342:
                return 7;
            case 315:
            case 323:
            case 324:
            case 333:
            case 334:
            case 344:
                return 8;
            case 343:
                return 9;
            case 351:
            case 352:
            case 353:
            case 354:
            case 361:
            case 362:
            case 363:
            case 364:
                return 10;
            case 371:
            case 372:
            case 373:
            case 374:
                return 11;
            default:
                // Every valid chapter 4 drill with a non-zero last digit is type 5, e.g. 436. A
                // number such as 410, or any other unlisted number, is reported and returns 0.
                if (drillNumber > 400 && drillNumber % 10 != 0
                        && DrillNumber.isValidDrill(drillNumber / 100, DrillNumber.getTens(drillNumber), drillNumber % 100 % 10)) {
                    return 5;
                }
                Diagnostics.reportUnknownDrill();
                return 0;
        }
    }

    /**
     * Parameters come in the order chapter, flag, level. Recomputes a level's score as the sum of
     * its drills' positive scores, so drill scores 4000, 0 and 3500 give 7500. A drill that has a
     * score but no timestamp is stamped with the current time. It still adds 0 to lastUpdated on
     * this pass, because the value read before stamping is the one used.
     */
    public static void updateScore(int chapter, boolean silent, int level) {
        int exerciseCount, id;
        exerciseCount = DrillNumber.getExerciseCount(chapter, level);
        id = 0;
        int storedValue = App.getEncryptedIntPref(DrillNumber.getLevelId(chapter, level) + "_score", 0);
        long lastUpdated = 0;
        for (int i = 1; i <= exerciseCount; ++i) {
            int score = App.getEncryptedIntPref(DrillNumber.makeDrillId(chapter, level, i) + "_score", 0);
            if (score > 0) {
                id = id + score;
                long newLastUpdated =
                        App.getEncryptedLongPref(DrillNumber.makeDrillId(chapter, level, i) + "_lastUpdated", 0L);
                if (newLastUpdated == 0) {
                    App.setEncryptedLongPref(DrillNumber.makeDrillId(chapter, level, i) + "_lastUpdated",
                            System.currentTimeMillis());
                }
                if (newLastUpdated > lastUpdated) {
                    lastUpdated = newLastUpdated;
                }
            }
        }
        // Writes only on change, so an unchanged level keeps its timestamp and leaves the chapter
        // total alone. When the flag is true, the chapter score is recomputed, and through it the
        // global score.
        if (storedValue != id) {
            App.setEncryptedIntPref(DrillNumber.getLevelId(chapter, level) + "_score", id);
            App.setEncryptedLongPref(DrillNumber.getLevelId(chapter, level) + "_lastUpdated", lastUpdated);
            if (silent) {
                DrillNumber.updateChapterScore(chapter, silent);
            }
        }
    }

    /**
     * Counts the exercises with at least 3 stars. When the count changes and the level is fully
     * done, it sets the next level's _unlocked flag. If this was the chapter's last level, it sets
     * the flag for level 1 of the next chapter instead, so finishing 1-7 unlocks 2-1. After level
     * 4-6 there is nothing to unlock, but the achievement call still runs.
     */
    public static void updateCompletion(int chapter, int level, boolean silent, boolean silent2) {
        int exerciseCount;
        exerciseCount = DrillNumber.getExerciseCount(chapter, level);
        int storedValue = App.getEncryptedIntPref(DrillNumber.getLevelId(chapter, level) + "_completion", 0);
        int id = 0;
        for (int i = 1; i <= exerciseCount; ++i) {
            if (App.getEncryptedIntPref(DrillNumber.makeDrillId(chapter, level, i) + "_stars", 0).intValue() >= 3) {
                ++id;
            }
        }
        if (storedValue != id) {
            App.setEncryptedIntPref(DrillNumber.getLevelId(chapter, level) + "_completion", id);
            int id2;
            int nextChapter = chapter;
            // Reads the count written just above, so that write must come first.
            if (DrillNumber.getCompletionPercent(chapter, level) >= 100) {
                id2 = level + 1;
                if (!DrillNumber.isValidDrill(chapter, id2, 1)) {
                    nextChapter = chapter + 1;
                    id2 = 1;
                }
                if (DrillNumber.isValidDrill(nextChapter, id2, 1)) {
                    App.setEncryptedIntPref(DrillNumber.getLevelId(nextChapter, id2) + "_unlocked", 1);
                }
                // Runs on every count change while the level is complete, with the second flag
                // passed in negated.
                AchievementManager.unlock(R.string.achievement_every_chapter_has_an_ending, !silent2);
            }
            if (silent) {
                DrillNumber.updateChapterCompletion(chapter, silent, silent2);
            }
        }
    }

    /**
     * Same pattern as updateCompletion, but counting exercises with exactly 5 stars and unlocking
     * nothing.
     */
    public static void updateFiveStarCompletion(int chapter, int level, boolean silent, boolean silent2) {
        int exerciseCount, stars, id;
        exerciseCount = DrillNumber.getExerciseCount(chapter, level);
        int storedValue = App.getEncryptedIntPref(DrillNumber.getLevelId(chapter, level) + "_5stars_completion", 0);
        id = 0;
        for (int i = 1; i <= exerciseCount; ++i) {
            stars = App.getEncryptedIntPref(DrillNumber.makeDrillId(chapter, level, i) + "_stars", 0);
            if (stars == 5) {
                ++id;
            }
        }
        if (storedValue != id) {
            App.setEncryptedIntPref(DrillNumber.getLevelId(chapter, level) + "_5stars_completion", id);
            if (DrillNumber.getFiveStarPercent(chapter, level) >= 100) {
                AchievementManager.unlock(R.string.achievement_perfection_is_of_this_world, !silent2);
            }
            if (silent) {
                DrillNumber.updateChapterFiveStars(chapter, silent, silent2);
            }
        }
    }

    /**
     * Sums the four chapter scores with the same timestamp handling as updateScore; nothing
     * further is cascaded from here.
     */
    public static void updateGlobalScore() {
        int id;
        int storedValue = App.getEncryptedIntPref("score", 0);
        id = 0;
        int i = 1;
        long lastUpdated = 0;
        for (; i <= 4; ++i) {
            int select2 = App.getEncryptedIntPref(i + "_score", 0);
            if (select2 > 0) {
                id = id + select2;
                long newLastUpdated = App.getEncryptedLongPref(StringFormatter.concat(i, "_lastUpdated"), 0L);
                if (newLastUpdated == 0) {
                    App.setEncryptedLongPref(StringFormatter.concat(i, "_lastUpdated"), System.currentTimeMillis());
                }
                if (newLastUpdated > lastUpdated) {
                    lastUpdated = newLastUpdated;
                }
            }
        }
        if (storedValue != id) {
            App.setEncryptedIntPref("score", id);
            App.setEncryptedLongPref("score_lastUpdated", lastUpdated);
        }
    }

    /**
     * Totals the chapter completion counts. On change, it reports the new overall percentage as
     * achievement progress, passing its flag negated.
     */
    public static void updateGlobalCompletion(boolean silent) {
        int id;
        int storedValue = App.getEncryptedIntPref("completion", 0);
        id = 0;
        int i = 1;
        for (; i <= 4; ++i) {
            id = id + App.getEncryptedIntPref(i + "_completion", 0).intValue();
        }
        if (storedValue != id) {
            App.setEncryptedIntPref("completion", id);
            AchievementManager.awardProgress(R.string.achievement_complete_ear_trainer_master, !silent, DrillNumber.getTotalCompletionPercent());
        }
    }

    /**
     * Mirrors updateGlobalCompletion for the five-star counts and their achievement.
     */
    public static void updateGlobalFiveStars(boolean silent) {
        int storedValue, id;
        storedValue = App.getEncryptedIntPref("5stars_completion", 0);
        id = 0;
        int i = 1;
        for (; i <= 4; ++i) {
            id = id + App.getEncryptedIntPref(i + "_5stars_completion", 0).intValue();
        }
        if (storedValue != id) {
            App.setEncryptedIntPref("5stars_completion", id);
            AchievementManager.awardProgress(R.string.achievement_chuck_norris, !silent, DrillNumber.getTotalFiveStarPercent());
        }
    }

    /**
     * Sums the level scores into the chapter total. On change, it also sets the chapter's upload
     * flag on the ImportTask instance, whether or not the flag cascades on to the global score.
     */
    public static void updateChapterScore(int chapter, boolean silent) {
        int levelCount, id;
        levelCount = DrillNumber.getLevelCount(chapter);
        int storedValue = App.getEncryptedIntPref(StringFormatter.concat(chapter, "_score"), 0);
        id = 0;
        int i = 1;
        long lastUpdated = 0;
        for (; i <= levelCount; ++i) {
            int select = App.getEncryptedIntPref(DrillNumber.getLevelId(chapter, i) + "_score", 0);
            if (select > 0) {
                id = id + select;
                long newLastUpdated = App.getEncryptedLongPref(DrillNumber.getLevelId(chapter, i) + "_lastUpdated", 0L);
                if (newLastUpdated == 0) {
                    App.setEncryptedLongPref(DrillNumber.getLevelId(chapter, i) + "_lastUpdated", System.currentTimeMillis());
                }
                if (newLastUpdated > lastUpdated) {
                    lastUpdated = newLastUpdated;
                }
            }
        }
        if (storedValue != id) {
            App.setEncryptedIntPref(StringFormatter.concat(chapter, "_score"), id);
            App.setEncryptedLongPref(chapter + "_lastUpdated", lastUpdated);
            if (silent) {
                DrillNumber.updateGlobalScore();
            }
            // The flag name embeds the chapter, e.g. classicScoresLevel2ShouldBeUploaded.
            ImportTask.getInstance().setFlag("classicScoresLevel" + chapter + "ShouldBeUploaded");
        }
    }

    /**
     * Sums the level completion counts into the chapter total and reports the chapter percentage
     * as progress on that chapter's achievement.
     */
    public static void updateChapterCompletion(int chapter, boolean silent, boolean silent2) {
        int levelCount, id;
        levelCount = DrillNumber.getLevelCount(chapter);
        int storedValue = App.getEncryptedIntPref(StringFormatter.concat(chapter, "_completion"), 0);
        id = 0;
        int i = 1;
        for (; i <= levelCount; ++i) {
            id = id + App.getEncryptedIntPref(DrillNumber.getLevelId(chapter, i) + "_completion", 0).intValue();
        }
        if (storedValue != id) {
            App.setEncryptedIntPref(StringFormatter.concat(chapter, "_completion"), id);
            // id is reused for the achievement resource. getLevelCount above throws for chapters
            // outside 1 to 4, so one case always matches.
            id = 0;
            switch (chapter) {
                case 1:
                    id = R.string.achievement_level_1_master;
                    break;
                case 2:
                    id = R.string.achievement_level_2_master;
                    break;
                case 3:
                    id = R.string.achievement_level_3_master;
                    break;
                case 4:
                    id = R.string.achievement_level_4_master;
                    break;
            }
            AchievementManager.awardProgress(id, !silent2, DrillNumber.getChapterCompletionPercent(chapter));
            if (silent) {
                // silent2 becomes updateGlobalCompletion's own flag, which that method negates
                // again for its achievement call.
                DrillNumber.updateGlobalCompletion(silent2);
            }
        }
    }

    /**
     * Same as updateChapterCompletion, but for five-star counts and the chapter's five-star
     * achievement.
     */
    public static void updateChapterFiveStars(int chapter, boolean silent, boolean silent2) {
        int levelCount, id;
        levelCount = DrillNumber.getLevelCount(chapter);
        int storedValue = App.getEncryptedIntPref(StringFormatter.concat(chapter, "_5stars_completion"), 0);
        id = 0;
        int i = 1;
        for (; i <= levelCount; ++i) {
            id = id + App.getEncryptedIntPref(DrillNumber.getLevelId(chapter, i) + "_5stars_completion", 0).intValue();
        }
        if (id != storedValue) {
            App.setEncryptedIntPref(StringFormatter.concat(chapter, "_5stars_completion"), id);
            id = 0;
            switch (chapter) {
                case 1:
                    id = R.string.achievement_too_easy;
                    break;
                case 2:
                    id = R.string.achievement_got_something_harder;
                    break;
                case 3:
                    id = R.string.achievement_nope_that_was_still_easy;
                    break;
                case 4:
                    id = R.string.achievement_where_is_the_challenge;
                    break;
            }
            AchievementManager.awardProgress(id, !silent2, DrillNumber.getChapterFiveStarPercent(chapter));
            if (silent) {
                DrillNumber.updateGlobalFiveStars(silent2);
            }
        }
    }

    /**
     * Grades a finished drill into result. The error count (questions minus correct) sets the
     * stars against four ascending thresholds, and the base score is correct answers times
     * spreadBonus. basePoints minus the average response time is a time margin. A negative margin
     * caps a 3-to-5-star run at 2 stars and cuts the score to what a run with expertThreshold + 1
     * errors earns, never below 0. On a 5-star run, the margin becomes the time bonus.
     */
    public static void updateRating(DrillScoreResult result, int basePoints, int spreadBonus,
                                    int begThreshold, int minExpThreshold, int expertThreshold, int absoluteThreshold) {
        int min = result.numberOfCorrectQuestions;
        int max = result.numberOfQuestions;
        int newStatsInfo = max - min;
        int progressionInfo = basePoints - result.averageResponseTime;
        result.score = result.numberOfCorrectQuestions * spreadBonus;
        if (newStatsInfo <= begThreshold) {
            result.stars = 5;
        } else if (newStatsInfo <= minExpThreshold)
            result.stars = 4;
        else if (newStatsInfo <= expertThreshold)
            result.stars = 3;
        else if (newStatsInfo <= absoluteThreshold)
            result.stars = 2;
        else
            result.stars = 1;
        // Example: 20 questions, 18 correct, spreadBonus 100, thresholds 1/2/4/6, basePoints 3000,
        // average 3500. Two errors give 4 stars, the margin of -500 drops them to 2, and
        // minimumScore is (20-4-1)*100 = 1500. A timeBonus of -300 then brings 1800 down to 1500.
        if (progressionInfo < 0 && result.stars >= 3) {
            result.stars = 2;
            int minimumScore = (result.numberOfQuestions - expertThreshold - 1) * spreadBonus;
            // When the score is already at or below minimumScore, timeBonus keeps whatever value
            // result already held.
            if (result.score > minimumScore)
                result.timeBonus = minimumScore - result.score;
            if (result.score + result.timeBonus < 0)
                result.timeBonus = -result.score;
        }
        // Reaching 5 stars here means the margin is not negative, since a negative margin would
        // have lowered the stars to 2.
        if (result.stars == 5)
            result.timeBonus = progressionInfo;
        result.score = result.score + result.timeBonus;
        String tag = AppLogger.TAG;
    }

    /**
     * Scales a score by a difficulty factor over 32: difficulty 2 uses 8, 3 uses 4 and 4 uses 2,
     * while 1 or any other value uses 0. So 4000 at difficulty 2 gives 1000, and at difficulty 4
     * gives 250. The result is computed in float and rounded to the nearest int.
     */
    public static int getWeightedScore(int score, int difficulty) {
        int exponent = 0;
        switch (difficulty) {
            case 1:
                exponent = 0;
                break;
            case 4:
                exponent = 2;
                break;
            case 3:
                exponent = 4;
                break;
            case 2:
                exponent = 8;
        }
        return Math.round(((float) score * exponent) / 32);
    }

    /**
     * Encrypted lastDrill preference, 0 when it was never stored.
     */
    public static int getLastDrill() {
        return App.getEncryptedIntPref("lastDrill", 0);
    }

    /**
     * Tries the next exercise, then exercise 1 of the next level, then exercise 1 of the next
     * chapter, else returns null. 174 goes to 211, because level 1-7 has 4 exercises and chapter 1
     * has no level 8. 468 returns null.
     */
    public DrillNumber nextDrill() {
        DrillNumber nextDrill = null;
        if (DrillNumber.isValidDrill(chapter, level, exercise + 1)) {
            nextDrill = new DrillNumber(chapter, level, exercise + 1);
        } else if (DrillNumber.isValidDrill(chapter, level + 1, 1)) {
            nextDrill = new DrillNumber(chapter, level + 1, 1);
        } else if (DrillNumber.isValidDrill(chapter + 1, 1, 1)) {
            nextDrill = new DrillNumber(chapter + 1, 1, 1);
        }
        return nextDrill;
    }

    // Each 3-bit group of the number selects the allowed relations (1 greater, 2 equal, 4 less).
    public boolean matchesMask() {
        // The drill number itself is the mask. 235 is binary 1110 1011, which puts 3 (greater or
        // equal) in the first group, 6 (equal or less) in the second, and no bits in the higher
        // groups.
        int mask = number;
        // Stays 2 (equal) unless one of the branches below changes it.
        int relation = 2;
        if ((mask & 7) != 0) {
            // A zero group imposes no condition. Continuing with 235: exercise 5 is greater than
            // chapter 2, which 3 allows, but it is also greater than level 3, which 6 does not
            // allow, so the next test returns false.
            if (((exercise > chapter ? 1 : exercise == chapter ? 2 : 4) & mask) == 0) {
                return false;
            }
        }
        if ((mask & 0x70) != 0) {
            if (((exercise > level ? 1 : exercise == level ? 2 : 4) << 4 & mask) == 0) {
                return false;
            }
        }
        if ((mask & 0x700) != 0) {
            // The last two groups compare the cachedType field rather than getType(), so they see
            // 0 unless getType was called first.
            if (((cachedType > chapter ? 1 : cachedType == chapter ? 2 : 4) << 8 & mask) == 0) {
                return false;
            }
        }
        if ((mask & 0x7000) != 0) {
            if (cachedType > level) {
                relation = 1;
            } else if (cachedType != level) {
                relation = 4;
            }
            if ((mask & relation << 12) == 0) {
                return false;
            }
        }
        return true;
    }
}
