/*
 * Runs small deferred jobs on UI objects, such as fragments, sync and score tasks and an
 * achievement toast queue, each picked by an integer id passed to the constructor. A caller builds
 * TaskRunnable2 with an id and a target object and posts it, often to the main handler, and run()
 * casts the target to the type that id expects. The sync case resets the sync manager's flags,
 * runs its pending callbacks and notifies fragments. The toast case shows one queued achievement
 * at a time, at least 4000 ms apart, by reposting itself until that gap has passed.
 */
package unnamed;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.CustomProgramScoresTask;
import com.zalberio.completetrainerapps.api.DataSyncTask;
import com.zalberio.completetrainerapps.api.UserDrillScoresTask;
import com.zalberio.completetrainerapps.fragments.ArcadeFragment;
import com.zalberio.completetrainerapps.fragments.ChaptersFragment;
import com.zalberio.completetrainerapps.fragments.EasyChaptersFragment;
import com.zalberio.completetrainerapps.fragments.LeaderboardsFragment;
import com.zalberio.completetrainerapps.fragments.customdrills.ChordChooserFragment;
import com.zalberio.completetrainerapps.fragments.customdrills.CustomDrillFragment;
import com.zalberio.completetrainerapps.fragments.customdrills.IntervalChooserFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramLeaderboardFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.JoinCustomProgramFragment;
import com.zalberio.materialedittext.MaterialEditText;

import java.util.ArrayList;

// Runs one of several posted tasks, chosen by taskId, on the given target.
public final class TaskRunnable2 implements Runnable {
    /**
     * Selects the switch case in run(); ids without a case of their own fall through to the
     * leaderboard default.
     */
    public final int taskId;
    /**
     * Object the chosen case acts on; it is stored untyped and is only cast when run() executes,
     * so a wrong type fails there, not here.
     */
    public final Object target;

    public TaskRunnable2(int id, Object delegate) {
        this.taskId = id;
        this.target = delegate;
    }

    // Runs once the edited drill is saved (or needs no save): leaves the drill editor.
    private final void runIntervalChooserTask() {
        ((IntervalChooserFragment) this.target).unregisterFromBus();
    }

    /**
     * Puts the shared program uid into the join screen's code field and only then calls
     * joinCustomProgram, so the field already holds that uid when the join starts.
     */
    private final void setJoinCodeAndRefresh() {
        JoinCustomProgramFragment fragment = (JoinCustomProgramFragment) this.target;
        MaterialEditText code = (MaterialEditText) fragment.mainContentLayout.findViewById(R.id.code);
        String uid = fragment.shareUid;
        code.setText(uid);
        fragment.joinCustomProgram();
    }

    /**
     * Dispatches on taskId. The listed ids pick a case, and any other id treats the target as a
     * LeaderboardsFragment. The target must be of the type its case casts to.
     */
    @Override
    public final void run() {
        // Copied into locals once; the fields are final, so these copies always match them.
        int taskId = this.taskId;
        Object target = this.target;
        // Every throwable is rethrown unchanged through sneakyThrow, so a failed cast from a
        // mismatched target still reaches the poster as a ClassCastException.
        try {
            switch (taskId) {
                case 0:
                    ((CustomProgramScoresTask) target).callback.onFailure();
                    return;
                case 1:
                    ((UserDrillScoresTask) target).callback.onReady();
                    return;
                case 2: {
                    DataSyncTask dataSyncTask = (DataSyncTask) target;
                    CETActivity currentActivity = App.instance.currentActivity;
                    SyncManager syncManager = dataSyncTask.helper;
                    // Read before the reset below, because the dialog check needs the value from
                    // before this sync finished.
                    boolean wasPending = syncManager.pendingSync;
                    // The progress dialog is hidden only when a sync was pending, an activity
                    // exists and no further sync is queued.
                    if (wasPending && currentActivity != null && !syncManager.syncQueued) {
                        currentActivity.hideProgressDialog();
                    }
                    // The flags are reset before the callbacks run, so each callback already sees
                    // the sync as finished.
                    syncManager.pendingSync = false;
                    syncManager.syncWithDialog = true;
                    syncManager.syncQueued = false;
                    ArrayList callbacks = syncManager.pendingCallbacks;
                    if (callbacks != null) {
                        // The size is read once, so the loop visits only the callbacks present
                        // when it begins.
                        int callbackCount = callbacks.size();
                        int index = 0;
                        while (index < callbackCount) {
                            SyncListener callback = (SyncListener) callbacks.get(index);
                            index++;
                            try {
                                callback.onSuccess();
                            } catch (Exception e) {
                                // a failing callback must not stop the others
                            }
                        }
                    }
                    // The list is read again from the manager, and the clear empties whatever list
                    // it holds at this point.
                    ArrayList remainingCallbacks = syncManager.pendingCallbacks;
                    if (remainingCallbacks != null) {
                        remainingCallbacks.clear();
                    }
                    // The false argument is passed through as is; a null result just skips the
                    // selection cleanup.
                    CustomProgramManager userData = App.instance.getUserData(false);
                    if (userData != null) {
                        userData.clearInvalidSelection();
                    }
                    // Both notifications can fire for a single sync when the user data and the
                    // programs both changed.
                    if (dataSyncTask.dataChanged) {
                        if (currentActivity != null) {
                            currentActivity.notifyFragments(6);
                        }
                    }
                    if (dataSyncTask.customProgramsChanged) {
                        if (currentActivity != null) {
                            currentActivity.notifyFragments(7);
                            return;
                        }
                        return;
                    }
                    return;
                }
                case 3:
                    ((FinishListener) target).onSuccess();
                    return;
                case 5: {
                    // Toast queue: pendingToasts holds achievement id strings, and lastShown is
                    // the time in ms of the last toast shown.
                    ToastManager achievementToastTask = (ToastManager) target;
                    ArrayList queue = (ArrayList) achievementToastTask.pendingToasts;
                    // An empty queue ends the chain, because nothing is reposted.
                    if (queue.isEmpty()) {
                        return;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // Example: lastShown 10000 and now 12500 give nextShowTime 14000, so the task
                    // reposts itself with a delay of 1500 ms.
                    long nextShowTime = achievementToastTask.lastShown + 4000;
                    if (currentTimeMillis < nextShowTime) {
                        App.instance.getMainHandler().postDelayed(new TaskRunnable2(5, achievementToastTask), nextShowTime - currentTimeMillis);
                        return;
                    }
                    CETActivity currentActivity = App.instance.currentActivity;
                    // With no activity, or one that is finishing, the id stays queued, but this
                    // path posts no retry.
                    if (currentActivity != null && !currentActivity.isFinishing()) {
                        // The id is removed only once it is sure to be shown, and lastShown is
                        // stamped with this run's time.
                        String achievementId = (String) queue.remove(0);
                        achievementToastTask.lastShown = currentTimeMillis;
                        ViewGroup container = (ViewGroup) currentActivity.findViewById(R.id.achievement_unlock_toast_container);
                        ViewGroup toastView = (ViewGroup) currentActivity.getLayoutInflater().inflate(R.layout.achievement_unlock_toast, container, false);
                        int maxWidth = currentActivity.getResources().getDimensionPixelSize(R.dimen.achievement_unlock_toast_maxWidth);
                        // Example: a maxWidth of 400 px and a margin of 16 px give 432 px, so a
                        // 1080 px wide screen caps the toast at 400 px; narrower screens keep the
                        // layout's own width.
                        int requiredWidth = currentActivity.getResources().getDimensionPixelSize(R.dimen.achievement_unlock_toast_marginHorizontal) * 2 + maxWidth;
                        if (currentActivity.setupHelper.getWidth() > requiredWidth) {
                            ViewGroup.LayoutParams layoutParams = toastView.getLayoutParams();
                            layoutParams.width = maxWidth;
                            toastView.setLayoutParams(layoutParams);
                        }
                        AchievementManager instance = AchievementManager.getInstance();
                        // payload and extra are used as parallel arrays: the position of the
                        // public id in payload picks the internal id from extra, and a missing id
                        // gives an empty internal id.
                        int indexOf = ArrayUtils.indexOf((String[]) instance.payload, achievementId);
                        String internalId = indexOf == -1 ? "" : ((String[]) instance.extra)[indexOf];
                        int titleResId = AchievementManager.getTitleResId(internalId);
                        TextView textView = (TextView) toastView.findViewById(R.id.achievement_title);
                        try {
                            // If setting the title fails, the id and internal id are logged as
                            // breadcrumbs and the exception is recorded, and the toast is still
                            // added without a title.
                            textView.setText(titleResId);
                        } catch (Exception e) {
                            MiscUtils.logBreadcrumb("Achievement id: " + achievementId);
                            MiscUtils.logBreadcrumb("Achievement internal id: " + internalId);
                            MiscUtils.recordException(e);
                        }
                        // The image file name is the internal id followed by .png, so an unknown
                        // achievement asks for just ".png".
                        ImageLoader.load(internalId + ".png", (ImageView) toastView.findViewById(R.id.achievement_image));
                        container.addView(toastView);
                        // The toast starts transparent and 32 dp up, then fades and slides into
                        // place over 500 ms before ToastRunnable runs.
                        toastView.setAlpha(0.0f);
                        // dpToPx converts the offset, so the start position is 32 dp on any screen
                        // density.
                        toastView.setTranslationY(currentActivity.setupHelper.dpToPx(-32.0f));
                        toastView.animate().alpha(1.0f).translationY(0.0f).setDuration(500)
                                .withEndAction(new ToastRunnable(achievementToastTask, toastView, 0)).start();
                        return;
                    }
                    return;
                }
                case 9:
                    ((ArcadeFragment) target).activity.initHelper("overlay_helper_arcade_score");
                    return;
                case 11: {
                    ChaptersFragment chaptersFragment = (ChaptersFragment) target;
                    // The fragment is checked as still added before its activity is used, since
                    // the task may run after the fragment has been detached.
                    if (chaptersFragment.isAdded()) {
                        chaptersFragment.activity.initHelper("overlay_helper_section_score");
                        return;
                    }
                    return;
                }
                case 12:
                    // Like runIntervalChooserTask: leaves the drill editor after the save.
                    ((ChordChooserFragment) target).unregisterFromBus();
                    return;
                case 17:
                    ((CustomDrillFragment) target).onDrillSaved();
                    return;
                case 18:
                    ((TransportTarget) target).fragment.refresh();
                    return;
                case 19: {
                    CustomProgramLeaderboardFragment customProgramLeaderboardFragment = (CustomProgramLeaderboardFragment) target;
                    // The loading flag is cleared before the list is filled, so
                    // populateLeaderboard runs with loading already off.
                    customProgramLeaderboardFragment.isLoadingScores = false;
                    customProgramLeaderboardFragment.populateLeaderboard();
                    return;
                }
                case 22: {
                    EasyChaptersFragment easyChaptersFragment = (EasyChaptersFragment) target;
                    if (easyChaptersFragment.isAdded()) {
                        // Same as case 11, and it shows the same section-score overlay helper.
                        easyChaptersFragment.activity.initHelper("overlay_helper_section_score");
                        return;
                    }
                    return;
                }
                case 26:
                    runIntervalChooserTask();
                    return;
                case 27:
                    setJoinCodeAndRefresh();
                    return;
                default:
                    ((LeaderboardsFragment) target).populateScores();
                    return;
            }
        } catch (Throwable throwable) {
            // Written as a throw so the compiler accepts this as the end of the catch block;
            // sneakyThrow itself always throws and never returns.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable, checked or
        // not, propagates without a declaration or a wrapper.
        throw (T) thrown;
    }
}
