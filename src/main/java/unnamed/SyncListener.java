package unnamed;

/**
 * Told when the sync of SyncManager that it was queued on ends (SyncManager.requestSync, sync,
 * syncAndShow).
 */
public interface SyncListener {
    void onSuccess();

    void onFailure();
}
