package unnamed;

/**
 * Background jobs run when a screen goes away. kind 10 (a drill screen stopped): send the
 * progress changed by the drill (last drill slot, scores) to the cloud when cloud sync is on.
 */
public final class LifecycleTask implements Runnable {
    public final int kind;

    public LifecycleTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 10 && CloudSyncManager.isCloudSyncAvailable()) {
            CloudSyncManager.getInstance().sync(false, false);
        }
    }
}
