/*
 * Saves a finished drill's score into encrypted preferences as one background task, then updates
 * progress, achievements and cloud sync. The caller sets result and drillNumber before run. Each
 * branch wraps its writes in a startTask/finishTask pair and a
 * beginEncryptedPrefsBatch/commitEncryptedPrefs batch. It resets cloud slot 1 before the commit
 * and starts sync(false, false) only after finishTask. Unlock and completion checks read state
 * before any write, so the code can tell whether this save is the one that unlocked the next drill
 * or completed everything.
 */
package unnamed;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

public final class ScoreSaveTask implements Runnable {
    public final int mode;
    public DrillScoreResult result;
    public int drillNumber;

    public ScoreSaveTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        // mode 0: arcade, mode 1: regular drill, otherwise: easy drill
        switch (mode) {
            case 0: {
                // The task id is handed back to finishTask after the commit.
                long taskId = BackgroundTasks.getInstance().startTask();
                App.beginEncryptedPrefsBatch();
                // The first key is built with StringUtils.appendToString on a builder that already
                // holds the prefix. The other keys use concatenation, giving names such as
                // arcade_7_numberOfQuestions.
                StringBuilder sb = new StringBuilder("arcade_");
                int drillNumber = this.drillNumber;

                App.setEncryptedIntPref(StringUtils.appendToString(sb, drillNumber, "_score"), this.result.score);
                App.setEncryptedIntPref("arcade_" + drillNumber + "_numberOfQuestions", this.result.numberOfQuestions);
                App.setEncryptedIntPref("arcade_" + drillNumber + "_numberOfCorrectQuestions", this.result.numberOfCorrectQuestions);
                App.setEncryptedIntPref("arcade_" + drillNumber + "_averageResponseTime", this.result.averageResponseTime);
                App.setEncryptedIntPref("arcade_" + drillNumber + "_minimumResponseTime", this.result.minimumResponseTime);
                App.setEncryptedIntPref("arcade_" + drillNumber + "_maximumResponseTime", this.result.maximumResponseTime);
                // The value is milliseconds since the epoch and marks when this drill's stats last
                // changed.
                App.setEncryptedLongPref("arcade_" + drillNumber + "_lastUpdated", System.currentTimeMillis());

                // This runs before commitEncryptedPrefs, while the batch is still open.
                ArcadeDrill.notifyChanged();

                // Slot 1 is reset before the commit, and the sync begins only after the task is
                // finished.
                CloudSyncManager.getInstance().resetSlot(1);
                App.commitEncryptedPrefs();
                BackgroundTasks.getInstance().finishTask(taskId);
                CloudSyncManager.getInstance().sync(false, false);
                break;
            }

            case 1: {
                final DrillScoreResult result = this.result;
                long taskId2 = BackgroundTasks.getInstance().startTask();
                final int drillNumber = this.drillNumber;

                // The number is split by digits. For 345, chapter is 3 and level is 5, since (345
                // % 100) % 10 is 5. The subchapter comes from DrillNumber.getTens.
                int chapter = drillNumber / 100;
                int subChapter = DrillNumber.getTens(drillNumber);
                int level = (drillNumber % 100) % 10;

                if (DrillNumber.isValidDrill(chapter, subChapter, level)) {
                    DrillNumber nextDrill;
                    // With chapter c and subchapter s, the next drill is (c, s + 1, 1) if valid,
                    // else (c + 1, 1, 1). It is null when neither is valid, meaning this was the
                    // last drill.
                    if (DrillNumber.isValidDrill(chapter, subChapter + 1, 1)) {
                        nextDrill = new DrillNumber(chapter, subChapter + 1, 1);
                    } else if (DrillNumber.isValidDrill(chapter + 1, 1, 1)) {
                        nextDrill = new DrillNumber(chapter + 1, 1, 1);
                    } else {
                        nextDrill = null;
                    }

                    // This is computed before any write, so it reflects the state before this
                    // score. It is true when there was no next drill and the game was already at
                    // 100%, or when the next drill was already unlocked.
                    boolean allNextDrillUnlocked = (nextDrill == null && DrillNumber.getTotalCompletionPercent() == 100) ||
                            (nextDrill != null &&
                                    DrillNumber.isUnlocked(nextDrill.chapter, nextDrill.level));

                    App.beginEncryptedPrefsBatch();

                    // This is read before the stars key is overwritten. It is true whenever the
                    // stored stars are below 3, including the default 0 for a drill never saved,
                    // and only then is completion updated.
                    boolean firstTime = App.getEncryptedIntPref(drillNumber + "_stars", 0) < 3;

                    // All stats replace the stored values whatever the earlier result was.
                    App.setEncryptedIntPref(drillNumber + "_stars", result.stars);
                    App.setEncryptedIntPref(drillNumber + "_score", result.score);
                    App.setEncryptedIntPref(drillNumber + "_timeBonus", result.timeBonus);
                    App.setEncryptedIntPref(drillNumber + "_numberOfQuestions", result.numberOfQuestions);
                    App.setEncryptedIntPref(drillNumber + "_numberOfCorrectQuestions", result.numberOfCorrectQuestions);
                    App.setEncryptedIntPref(drillNumber + "_averageResponseTime", result.averageResponseTime);
                    App.setEncryptedIntPref(drillNumber + "_minimumResponseTime", result.minimumResponseTime);
                    App.setEncryptedIntPref(drillNumber + "_maximumResponseTime", result.maximumResponseTime);
                    App.setEncryptedLongPref(drillNumber + "_lastUpdated", System.currentTimeMillis());

                    DrillNumber.updateScore(chapter, true, DrillNumber.getTens(drillNumber));

                    if (firstTime) {
                        DrillNumber.updateCompletion(chapter, DrillNumber.getTens(drillNumber), true, false);
                    }

                    // Five-star completion is updated on every five-star save, not just the first.
                    if (result.stars == 5) {
                        DrillNumber.updateFiveStarCompletion(chapter, DrillNumber.getTens(drillNumber), true, false);
                    }

                    // These are compared with the state captured earlier. If this save just
                    // brought completion to 100% with no next drill, savedNightMode and
                    // savedUiFlag become 0. If it just unlocked the next drill, they take that
                    // drill's chapter and level.
                    if (nextDrill == null &&
                            !allNextDrillUnlocked &&
                            DrillNumber.getTotalCompletionPercent() == 100) {

                        App.instance.savedNightMode = 0;
                        App.instance.savedUiFlag = 0;
                    } else if (nextDrill != null) {
                        DrillNumber finalNextDrill = nextDrill;
                        if (!allNextDrillUnlocked &&
                                DrillNumber.isUnlocked(finalNextDrill.chapter, finalNextDrill.level)) {

                            App.instance.savedNightMode = finalNextDrill.chapter;
                            App.instance.savedUiFlag = finalNextDrill.level;
                        }
                    }

                    // This achievement is unlocked on every valid save. The next two also need
                    // every answer correct, or a timeBonus of at least 2000.
                    AchievementManager.unlock(R.string.achievement_every_journey_has_a_beginning, true);

                    if (result.numberOfCorrectQuestions == result.numberOfQuestions) {
                        AchievementManager.unlock(R.string.achievement_to_err_is_human_im_not, true);
                    }
                    if (result.timeBonus >= 2000) {
                        AchievementManager.unlock(R.string.achievement_lucky_luke, true);
                    }

                    CloudSyncManager.getInstance().resetSlot(1);
                    App.commitEncryptedPrefs();
                    BackgroundTasks.getInstance().finishTask(taskId2);
                    CloudSyncManager.getInstance().sync(false, false);
                } else {
                    // An invalid number is only logged, and no stats, progress or sync change
                    // happens.
                    Logger2.log(drillNumber + " is not a valid drill number");
                }
                break;
            }

            default: {
                final DrillScoreResult result = this.result;
                long taskId = BackgroundTasks.getInstance().startTask();
                final int drillNumber = this.drillNumber;

                // Easy drills use two digits: 47 gives chapter 4 and level 7.
                int chapter = drillNumber / 10;
                int level = drillNumber % 10;

                if (EasyDrill.isValidDrill(chapter, level)) {
                    EasyDrill nextDrill = null;

                    // The only successor tried is level 1 of the next chapter; no later level in
                    // the same chapter is considered.
                    if (EasyDrill.isValidDrill(chapter + 1, 1)) {
                        nextDrill = new EasyDrill(chapter + 1, 1);
                    }

                    // This is captured before the writes, as in the regular branch. Here only the
                    // next chapter's unlock state matters.
                    boolean allNextDrillUnlocked = (nextDrill == null && EasyDrill.getTotalCompletionPercent() == 100) ||
                            (nextDrill != null && EasyDrill.isChapterUnlocked(nextDrill.chapter));

                    App.beginEncryptedPrefsBatch();

                    // Easy keys carry the easy_ prefix, so easy_47_stars never clashes with the
                    // regular key 47_stars.
                    boolean firstTime = App.getEncryptedIntPref("easy_" + drillNumber + "_stars", 0) < 3;

                    App.setEncryptedIntPref("easy_" + drillNumber + "_stars", result.stars);
                    App.setEncryptedIntPref("easy_" + drillNumber + "_score", result.score);
                    App.setEncryptedIntPref("easy_" + drillNumber + "_timeBonus", result.timeBonus);
                    App.setEncryptedIntPref("easy_" + drillNumber + "_numberOfQuestions", result.numberOfQuestions);
                    App.setEncryptedIntPref("easy_" + drillNumber + "_numberOfCorrectQuestions", result.numberOfCorrectQuestions);
                    App.setEncryptedIntPref("easy_" + drillNumber + "_averageResponseTime", result.averageResponseTime);
                    App.setEncryptedIntPref("easy_" + drillNumber + "_minimumResponseTime", result.minimumResponseTime);
                    App.setEncryptedIntPref("easy_" + drillNumber + "_maximumResponseTime", result.maximumResponseTime);
                    App.setEncryptedLongPref("easy_" + drillNumber + "_lastUpdated", System.currentTimeMillis());

                    EasyDrill.updateChapterScore(chapter, true);

                    if (firstTime) {
                        EasyDrill.updateChapterCompletion(chapter, true, false);
                    }

                    if (result.stars == 5) {
                        EasyDrill.updateChapter5StarCompletion(chapter, true, false);
                    }

                    // Unlike the regular branch, only savedUiFlag changes here, to 0 or to the
                    // next chapter.
                    if (nextDrill == null &&
                            !allNextDrillUnlocked &&
                            EasyDrill.getTotalCompletionPercent() == 100) {

                        App.instance.savedUiFlag = 0;
                    } else if (nextDrill != null) {
                        EasyDrill finalNextDrill = nextDrill;
                        if (!allNextDrillUnlocked &&
                                EasyDrill.isChapterUnlocked(finalNextDrill.chapter)) {

                            App.instance.savedUiFlag = finalNextDrill.chapter;
                        }
                    }
                    App.beginEncryptedPrefsBatch();

                    AchievementManager.unlock(R.string.achievement_every_journey_has_a_beginning, true);

                    if (result.numberOfCorrectQuestions == result.numberOfQuestions) {
                        AchievementManager.unlock(R.string.achievement_to_err_is_human_im_not, true);
                    }
                    if (result.timeBonus >= 2000) {
                        AchievementManager.unlock(R.string.achievement_lucky_luke, true);
                    }

                    CloudSyncManager.getInstance().resetSlot(1);
                    App.commitEncryptedPrefs();
                    BackgroundTasks.getInstance().finishTask(taskId);
                    CloudSyncManager.getInstance().sync(false, false);
                } else {
                    Logger2.log(drillNumber + " is not a valid easy drill number");
                }
                break;
            }
        }
    }
}
