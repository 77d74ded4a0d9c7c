package unnamed;

/**
 * Posted by CloudSyncManager.scheduleSync on the main thread: starts a requested sync as soon as
 * the manager is idle. While a sync runs, the request is left to it.
 */
public final class ScheduleRunnable implements Runnable {
    public final CloudSyncManager manager;
    public final boolean requested;
    public final int kind;

    public ScheduleRunnable(CloudSyncManager manager, boolean requested, int kind) {
        this.manager = manager;
        this.requested = requested;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (requested && manager.syncState == 0) {
            manager.sync(true, false);
        }
    }
}
