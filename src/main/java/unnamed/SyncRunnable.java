package unnamed;

import com.zalberio.completetrainerapps.App;

/**
 * Posted by CloudSyncManager.requestSync when a cloud sync could not run or failed. Kind 0 (main
 * thread): records the failed status, makes the manager idle and posts kind 1 one minute later.
 * Kind 1: tries the sync again; if it still can't run, nothing more is scheduled until the next
 * request.
 */
public final class SyncRunnable implements Runnable {
    /** Delay before the one retry. */
    public static final long RETRY_DELAY_MS = 60000L;

    public final CloudSyncManager manager;
    public final int kind;

    public SyncRunnable(CloudSyncManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            App.setIntPref("lastCloudSyncStatus", 9);
            CloudSyncManagerTask.finish(manager);
            App.instance.getMainHandler().postDelayed(new SyncRunnable(manager, 1), RETRY_DELAY_MS);
        } else {
            manager.sync(false, false);
        }
    }
}
