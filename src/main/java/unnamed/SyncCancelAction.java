package unnamed;

import android.content.DialogInterface;

import com.zalberio.completeeartrainer.CETActivity;

/**
 * The user cancelled the "syncing" progress dialog. The sync itself goes on in the background;
 * the screen stops waiting for it: the listener is no longer told, and cancelAction (if any) runs.
 * kind 0: the dialog was for a sync already running; 1: for the sync just started.
 */
public final class SyncCancelAction implements DialogInterface.OnCancelListener {
    public final SyncManager syncManager;
    public final SyncListener listener;
    public final TaskRunnable2 cancelAction;
    public final CETActivity activity;
    public final int kind;

    public SyncCancelAction(SyncManager syncManager, SyncListener listener, TaskRunnable2 cancelAction, CETActivity activity, int kind) {
        this.syncManager = syncManager;
        this.listener = listener;
        this.cancelAction = cancelAction;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        syncManager.syncWithDialog = false;
        if (listener != null && syncManager.pendingCallbacks != null) {
            syncManager.pendingCallbacks.remove(listener);
        }
        if (cancelAction != null) {
            cancelAction.run();
        }
    }
}
