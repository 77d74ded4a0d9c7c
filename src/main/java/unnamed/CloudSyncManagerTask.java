package unnamed;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.App;

import java.util.ArrayList;

/**
 * Posted on the main thread when a cloud sync thread ends. Kind 0: the data was uploaded, so the
 * success time and status are stored. Kind 1: the sync stopped without a result. Either way the
 * manager becomes idle, the slot resets asked for meanwhile are applied, and the screens refresh.
 */
public final class CloudSyncManagerTask implements Runnable {
    public final CloudSyncManager manager;
    public final int kind;

    public CloudSyncManagerTask(CloudSyncManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            App.setIntPref("lastCloudSyncStatus", 1);
            App.setLongPref("lastSuccessfulCloudSync", System.currentTimeMillis() / 1000L);
        } else {
            App.setIntPref("lastCloudSyncStatus", 9);
        }
        finish(manager);
    }

    /** Returns the manager to idle and applies the pending slot resets. */
    public static void finish(CloudSyncManager manager) {
        ArrayList<Integer> slots;
        synchronized (manager.lock) {
            manager.syncState = 0;
            manager.inProgress = false;
            manager.forceSync = false;
            slots = new ArrayList<>(manager.pendingSlots);
            manager.pendingSlots.clear();
        }
        for (Integer slot : slots) {
            manager.resetSlot(slot);
        }
        CETActivity activity = App.instance.currentActivity;
        if (activity != null) {
            activity.notifyFragments(2);
        }
    }
}
