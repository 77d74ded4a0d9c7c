/*
 * Models easy-mode drills numbered chapter * 10 + lesson across 12 chapters and keeps their
 * progress in encrypted preferences. Per-lesson keys easy_<id>_stars, _score and _lastUpdated feed
 * per-chapter aggregates (completion, 5-star count, score), and these feed the easy_* totals. Each
 * update method rewrites a stored aggregate only when its recount differs, and only then unlocks
 * achievements, unlocks the next chapter or flags scores for upload. Callers pass updateTotal to
 * chain a chapter update into the matching total update.
 */
package unnamed;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

public final class EasyDrill {
    public static final int[][] ranges = new int[][]{};
    public static final int[][] grid = new int[][]{};
    // Lessons per easy chapter, as the drill fragments number them (chapter * 10 + lesson).
    public static final int[] chapterSizes = new int[]{3, 3, 6, 3, 4, 4, 5, 3, 3, 6, 6, 5};
    public static final int[][] layout = new int[][]{};
    public int number;
    public int chapter;
    public int lesson;
    /**
     * Cached result of getDrillType(number); 0 means not yet computed, a value the static method
     * never returns.
     */
    public int drillType;

    /**
     * Splits the number by decimal digits, so 32 gives chapter 3, lesson 2; the pair must pass
     * isValidDrill.
     */
    public EasyDrill(int number) {
        this.drillType = 0;
        this.number = number;
        this.chapter = number / 10;
        this.lesson = number % 10;
        if (!isValidDrill(this.chapter, this.lesson))
        {
            Logger2.fail(Sampling.concat(number, " is not a valid easy drill number"));
            throw null;
        }
    }

    /**
     * Builds the number from the pair, so (3, 2) gives 32, and rejects pairs outside the chapter
     * table.
     */
    public EasyDrill(int chapter, int lesson) {
        this.drillType = 0;
        this.chapter = chapter;
        this.lesson = lesson;
        this.number = toDrillId(chapter, lesson);
        if (isValidDrill(this.chapter, this.lesson))
        {
            return;
        }
        Logger2.fail(Sampling.concat(this.number, "is not a valid easy drill number"));
        throw null;
    }

    /**
     * Leaves every field 0, with no validity check.
     */
    public EasyDrill() {
    }

    /**
     * Returns the next lesson in the chapter, else lesson 1 of the next chapter, else null after
     * the last lesson of chapter 12. Example: 13 is chapter 1's last of 3 lessons, so it gives 21.
     */
    public EasyDrill next() {
        int chapter = this.chapter;
        int lesson = this.lesson;
        if (isValidDrill(chapter, lesson + 1)) {
            return new EasyDrill(chapter, lesson + 1);
        } else {
            ++chapter;
            return isValidDrill(chapter, 1) ? new EasyDrill(chapter, 1) : null;
        }
    }

    /**
     * Recounts lessons with exactly 5 stars. When the count changed, it stores it, unlocks the
     * perfection achievement once the chapter reaches 100 percent and optionally refreshes the
     * total; silent ^ true passes !silent on to AchievementManager.
     */
    public static void updateChapter5StarCompletion(int chapter, boolean updateTotal, boolean silent) {
        int size = getChapterSize(chapter);
        int stored = App.getEncryptedIntPref(StringFormatter.enclose(chapter, "easy_chapter_", "_5stars_completion"), 0);
        int count = 0;

        for(int lesson = 1; lesson <= size; ++lesson) {
            if (App.getEncryptedIntPref("easy_" + toDrillId(chapter, lesson) + "_stars", 0) == 5) {
                ++count;
            }
        }

        if (count != stored) {
            App.setEncryptedIntPref(StringFormatter.enclose(chapter, "easy_chapter_", "_5stars_completion"), count);
            if (getChapter5StarPercent(chapter) >= 100) {
                AchievementManager.unlock(R.string.achievement_perfection_is_of_this_world, silent ^ true);
            }

            if (updateTotal) {
                updateTotal5StarCompletion(silent);
            }
        }

    }

    /**
     * Counts lessons with at least 3 stars as complete. Example: chapter 1 has 3 lessons, so stars
     * 5, 3 and 2 give a count of 2, stored as is and worth 66 percent.
     */
    public static void updateChapterCompletion(int chapter, boolean updateTotal, boolean silent) {
        int size = getChapterSize(chapter);
        int stored = App.getEncryptedIntPref(StringFormatter.enclose(chapter, "easy_chapter_", "_completion"), 0);
        int count = 0;

        for(int lesson = 1; lesson <= size; ++lesson) {
            if (App.getEncryptedIntPref("easy_" + toDrillId(chapter, lesson) + "_stars", 0) >= 3) {
                ++count;
            }
        }

        if (stored != count) {
            App.setEncryptedIntPref(StringFormatter.enclose(chapter, "easy_chapter_", "_completion"), count);
            // Because this runs only when the count changes, the unlock and achievement fire when
            // a chapter first reaches full count, not on every update.
            if (getChapterCompletionPercent(chapter) >= 100) {
                // A completed chapter unlocks the following one, if there is one.
                int nextChapter = chapter + 1;
                if (isValidDrill(nextChapter, 1)) {
                    App.setEncryptedIntPref(StringFormatter.enclose(nextChapter, "easy_chapter_", "_unlocked"), 1);
                }

                AchievementManager.unlock(R.string.achievement_every_chapter_has_an_ending, silent ^ true);
            }

            if (updateTotal) {
                updateTotalCompletion(silent);
            }
        }

    }

    /**
     * Sums the chapter's positive lesson scores and keeps the largest lastUpdated among scored
     * lessons; a scored lesson with no timestamp gets the current time stored.
     */
    public static void updateChapterScore(int chapter, boolean updateTotal) {
        int size = getChapterSize(chapter);
        int stored = App.getEncryptedIntPref(StringFormatter.enclose(chapter, "easy_chapter_", "_score"), 0);
        int total = 0;
        long latest = 0L;

        for(int lesson = 1; lesson <= size; ++lesson) {
            int score = App.getEncryptedIntPref("easy_" + toDrillId(chapter, lesson) + "_score", 0);
            int newTotal = total;
            long newLatest = latest;
            if (score > 0) {
                newTotal = total + score;
                long lastUpdated = App.getEncryptedLongPref("easy_" + toDrillId(chapter, lesson) + "_lastUpdated", 0L);
                if (lastUpdated == 0L) {
                    App.setEncryptedLongPref("easy_" + toDrillId(chapter, lesson) + "_lastUpdated", System.currentTimeMillis());
                }

                newLatest = latest;
                if (lastUpdated > latest) {
                    newLatest = lastUpdated;
                }
            }

            total = newTotal;
            latest = newLatest;
        }

        // The chapter timestamp is written only alongside a changed score.
        if (stored != total) {
            App.setEncryptedIntPref(StringFormatter.enclose(chapter, "easy_chapter_", "_score"), total);
            App.setEncryptedLongPref("easy_chapter_" + chapter + "_lastUpdated", latest);
            if (updateTotal) {
                updateTotalScore();
            }
        }

    }

    /**
     * Sums the 12 chapter 5-star counts into easy_5stars_completion and, when that changed,
     * reports the new percentage to the easy-indeed achievement as progress.
     */
    public static void updateTotal5StarCompletion(boolean silent) {
        int total = 0;
        int stored = App.getEncryptedIntPref("easy_5stars_completion", 0);

        for(int chapter = 1; chapter <= 12; ++chapter) {
            total += App.getEncryptedIntPref("easy_chapter_" + chapter + "_5stars_completion", 0);
        }

        if (stored != total) {
            App.setEncryptedIntPref("easy_5stars_completion", total);
            AchievementManager.awardProgress(R.string.achievement_it_was_easy_indeed, silent ^ true, getTotal5StarPercent());
        }

    }

    /**
     * Same pattern for completed lessons, reporting progress to the easy rider achievement.
     */
    public static void updateTotalCompletion(boolean silent) {
        int total = 0;
        int stored = App.getEncryptedIntPref("easy_completion", 0);

        for(int chapter = 1; chapter <= 12; ++chapter) {
            total += App.getEncryptedIntPref("easy_chapter_" + chapter + "_completion", 0);
        }

        if (stored != total) {
            App.setEncryptedIntPref("easy_completion", total);
            AchievementManager.awardProgress(R.string.achievement_easy_rider, silent ^ true, getTotalCompletionPercent());
        }

    }

    /**
     * Mirrors updateChapterScore one level up over the 12 chapter scores; a changed total also
     * sets the easyScoresShouldBeUploaded flag on the ImportTask instance.
     */
    public static void updateTotalScore() {
        int total = 0;
        int stored = App.getEncryptedIntPref("easy_score", 0);
        long latest = 0L;

        for(int chapter = 1; chapter <= 12; ++chapter) {
            int score = App.getEncryptedIntPref("easy_chapter_" + chapter + "_score", 0);
            int newTotal = total;
            long newLatest = latest;
            if (score > 0) {
                newTotal = total + score;
                long lastUpdated = App.getEncryptedLongPref(StringFormatter.enclose(chapter, "easy_chapter_", "_lastUpdated"), 0L);
                if (lastUpdated == 0L) {
                    App.setEncryptedLongPref(StringFormatter.enclose(chapter, "easy_chapter_", "_lastUpdated"), System.currentTimeMillis());
                }

                newLatest = latest;
                if (lastUpdated > latest) {
                    newLatest = lastUpdated;
                }
            }

            total = newTotal;
            latest = newLatest;
        }

        if (stored != total) {
            App.setEncryptedIntPref("easy_score", total);
            App.setEncryptedLongPref("easy_lastUpdated", latest);
            ImportTask.getInstance().setFlag("easyScoresShouldBeUploaded");
        }

    }

    /**
     * Integer percentage, truncated: 2 of 3 lessons gives 66. A chapter outside 1..12 throws from
     * getChapterSize.
     */
    public static int getChapter5StarPercent(int chapter) {
        return App.getEncryptedIntPref(StringFormatter.enclose(chapter, "easy_chapter_", "_5stars_completion"), 0) * 100 / getChapterSize(chapter);
    }

    public static int getChapterCompletionPercent(int chapter) {
        return App.getEncryptedIntPref(StringFormatter.enclose(chapter, "easy_chapter_", "_completion"), 0) * 100 / getChapterSize(chapter);
    }

    public static int getChapterScore(int chapter) {
        return App.getEncryptedIntPref(StringFormatter.enclose(chapter, "easy_chapter_", "_score"), 0);
    }

    /**
     * The loop adds the 12 chapter sizes, 51 lessons in all, so 51 five-star lessons give 100 and
     * 25 give 49.
     */
    public static int getTotal5StarPercent() {
        int total = 0;

        for(int chapter = 1; chapter <= 12; ++chapter) {
            total += getChapterSize(chapter);
        }

        return App.getEncryptedIntPref("easy_5stars_completion", 0) * 100 / total;
    }

    public static int getTotalCompletionPercent() {
        int total = 0;

        for(int chapter = 1; chapter <= 12; ++chapter) {
            total += getChapterSize(chapter);
        }

        return App.getEncryptedIntPref("easy_completion", 0) * 100 / total;
    }

    public static int getTotalScore() {
        return App.getEncryptedIntPref("easy_score", 0);
    }

    /**
     * Scales base by level: 2 gives 12/32, 3 gives 6/32, 4 gives 3/32 and any other level 0,
     * rounded to nearest. Example: base 100 at level 2 gives round(37.5) = 38, and at level 3
     * round(18.75) = 19.
     */
    public static int computeBonus(int base, int level) {
        int factor;
        if (level != 2) {
            if (level != 3) {
                factor = level != 4 ? 0 : 3;
            } else {
                factor = 6;
            }
        } else {
            factor = 12;
        }

        return Math.round((float)factor * (float)base / 32.0F);
    }

    // Drill ids are built as chapter * 10 + lesson.
    public static int toDrillId(int chapter, int lesson) {
        return chapter * 10 + lesson;
    }

    /**
     * chapter is 1-based; values outside 1..12 throw ArrayIndexOutOfBoundsException, which
     * isValidDrill catches.
     */
    public static int getChapterSize(int chapter) {
        return chapterSizes[chapter - 1];
    }

    /**
     * Reads easy_<number>_score, 0 when unset, boxed to Integer on return.
     */
    public static Integer getDrillScore(int number) {
        return App.getEncryptedIntPref(StringFormatter.enclose(number, "easy_", "_score"), 0);
    }

    public static Integer getDrillStars(int number) {
        return App.getEncryptedIntPref(StringFormatter.enclose(number, "easy_", "_stars"), 0);
    }

    /**
     * Maps a drill number to a type by range: above 120 gives 8, 101–120 gives 5, 81–100 gives 2,
     * 71–80 gives 5, 51–70 gives 2, 41–50 gives 5 and 40 or below gives 2. Example: 43 gives 5,
     * and 62 gives 2.
     */
    public static int getDrillType(int number) {
        if (number > 120) {
            return 8;
        } else if (number > 100) {
            return 5;
        } else if (number > 80) {
            return 2;
        } else if (number > 70) {
            return 5;
        } else if (number > 50) {
            return 2;
        } else {
            return number > 40 ? 5 : 2;
        }
    }

    public int getDrillType() {
        if (this.drillType == 0) {
            this.drillType = getDrillType(this.number);
        }

        return this.drillType;
    }

    /**
     * Chapter 1 is always open; others need easy_chapter_<n>_unlocked above 0, which
     * updateChapterCompletion sets.
     */
    public static boolean isChapterUnlocked(int chapter) {
        boolean firstChapter;
        if (chapter == 1) {
            firstChapter = true;
        } else {
            firstChapter = false;
        }

        return firstChapter ? true : App.getEncryptedIntPref(StringFormatter.enclose(chapter, "easy_chapter_", "_unlocked"), 0) > 0;
    }

    /**
     * True for 43, 75, 103, 106, 113 and 116 and for the ranges 31–36, 61–64 and 91–93.
     */
    public static boolean isSpecialDrill(int number) {
        if (number == 43 || number == 75 || number == 103 || number == 106 || number == 113 || number == 116) {
            return true;
        } else {
            switch(number) {
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                    return true;
                default:
                    switch(number) {
                        case 61:
                        case 62:
                        case 63:
                        case 64:
                            return true;
                        default:
                            switch(number) {
                                case 91:
                                case 92:
                                case 93:
                                    return true;
                                default:
                                    return false;
                            }
                    }
            }
        }
    }

    /**
     * Returns column 0 of the first row whose column 1 equals value, or -1 if there is none; every
     * row needs at least two entries.
     */
    public static final int findKey(int[][] table, int value) {
        for (int[] row : table) {
            if (row[1] == value) {
                return row[0];
            }
        }
        return -1;
    }

    /**
     * True when the chapter is in the table and 0 <= lesson <= its size; an out-of-range chapter
     * is caught rather than thrown. Example: (1, 3) is valid, while (1, 4) and (13, 1) are not.
     */
    public static boolean isValidDrill(int chapter, int lesson) {
        boolean result;
        check: {
            int size = 0;

            int chapterSize;
            try {
                chapterSize = getChapterSize(chapter);
            } catch (Exception e) {
                result = false;
                break check;
            }

            size = chapterSize;

            boolean inRange;
            range: {
                if (chapter >= 1 && lesson >= 0 && size != 0) {
                    if (lesson <= size) {
                        inRange = true;
                        break range;
                    }
                }

                inRange = false;
            }

            result = inRange;
        }

        return result;
    }
}
