/*
 * Runs one main-thread step chosen by kind, casting target to the type that kind expects, so a
 * mismatched kind and target fails with a ClassCastException. A sync failure resets the
 * SyncManager flags and drains its waiting callbacks, a bank failure builds a dialog title from
 * the bank id, and a wizard page marks the page selected and notifies its live fragment. Unknown
 * kinds only log a warning.
 */
package unnamed;

import android.app.Activity;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.activities.WizardActivity;
import com.zalberio.completetrainerapps.api.DataSyncTask;
import com.zalberio.completetrainerapps.fragments.WizardFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Main-thread follow-up of a background result. kind 0: a data sync failed (value = error code,
 * target = the DataSyncTask): hides the sync dialog and tells every waiting listener. kind 7: a
 * sound bank download failed (value = bank id, target = message): shows the message. kind 9: a
 * wizard page became visible (value = page, target = the WizardActivity): selects its fragment.
 */
public final class ErrorRunnable implements Runnable {
    public final int value;
    public final int kind;
    public final Object target;

    public ErrorRunnable(int value, int kind, Object target) {
        this.value = value;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SyncManager syncManager = ((DataSyncTask) target).helper;
                CETActivity currentActivity = App.instance.currentActivity;
                // The dialog is hidden only when a sync was pending and no other sync is queued,
                // so this check must read the flags before they are reset below.
                if (syncManager.pendingSync && currentActivity != null && !syncManager.syncQueued) {
                    currentActivity.hideProgressDialog();
                }
                syncManager.pendingSync = false;
                syncManager.syncWithDialog = true;
                syncManager.syncQueued = false;
                ArrayList callbacks = syncManager.pendingCallbacks;
                if (callbacks != null) {
                    // The list is copied and cleared before any listener runs, so a callback
                    // registered during onFailure is kept for the next result and cannot disturb
                    // this loop.
                    ArrayList copy = new ArrayList(callbacks);
                    callbacks.clear();
                    for (Object callback : copy) {
                        try {
                            ((SyncListener) callback).onFailure();
                        } catch (Exception e) {
                            // one failing listener must not stop the others
                        }
                    }
                }
                return;
            }
            case 7: {
                Activity activity = App.instance.currentActivity;
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                String title = "";
                // For example, value 3 looks up a string named sound_bank_3; getIdentifier gives 0
                // when none exists, and the title stays empty.
                int titleId = activity.getResources().getIdentifier("sound_bank_" + value, "string", activity.getPackageName());
                if (titleId != 0) {
                    title = activity.getString(titleId);
                }
                SoundBankUtil.showMessageDialog(activity, title, (String) target);
                return;
            }
            case 9: {
                WizardActivity activity = (WizardActivity) target;
                // value is the page index; an index past the reference list is ignored.
                if (activity.fragmentRefs == null || value >= activity.fragmentRefs.size()) {
                    return;
                }
                WeakReference ref = activity.fragmentRefs.get(value);
                // The fragment is held weakly and may already be gone, in which case nothing
                // happens.
                Object fragment = ref != null ? ref.get() : null;
                if (fragment instanceof WizardFragment) {
                    // Bounds are checked separately because this list may be shorter than
                    // fragmentRefs.
                    if (activity.onSelectedCalled != null && value < activity.onSelectedCalled.size()) {
                        activity.onSelectedCalled.set(value, true);
                    }
                    ((WizardFragment) fragment).onSelected2(0, false);
                }
                return;
            }
            default:
                AppLogger.logWarning("ErrorRunnable: unknown kind " + kind);
        }
    }
}
