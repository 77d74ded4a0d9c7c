package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.APICloudSyncData;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.cloudsync.APICloudSyncProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The helper class that manages the server cloud syncing operations.
 */
public final class CloudSyncManager {

    /**
     * A singleton instance of the manager.
     */
    public static volatile CloudSyncManager instance = null;

    /**
     * The class of the actual provider that will perform the requested operations.
     */
    public final Class providerClass;

    /**
     * The provider that will perform the requested operations.
     */
    public CloudSyncProvider provider;

    /**
     * The sync state of the manager:
     * 0 - not syncing (the default)
     * 1 - a sync is scheduled or running
     */
    public int syncState = 0;

    /**
     * Used to avoid parallel syncing.
     */
    public final Object lock = new Object();

    /**
     * Slots whose reset was requested while the manager was not idle.
     */
    public final ArrayList<Integer> pendingSlots = new ArrayList<>();

    /**
     * Whether the current sync was requested as a forced one.
     */
    public boolean forceSync;

    /** True while a CloudSyncThread runs (from its start until CloudSyncManagerTask or SyncRunnable ends it). */
    public volatile boolean inProgress;

    /**
     * Key of the slot data xor layer. The sources do not hold the original key (an empty one,
     * which the xor cannot use), so the application id stands in for it.
     */
    public static final char[] SLOT_KEY = AppConfig.applicationId.toCharArray();

    /** Base64 without line breaks: the outer layer of slot data and the device query values. */
    public static String encode(byte[] bytes) {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
    }

    /**
     * Initialize the manager and its provider.
     */
    public CloudSyncManager() {
        providerClass = APICloudSyncProvider.class;
        try {
            provider = (CloudSyncProvider)providerClass.newInstance();
        } catch(Exception e) {
            Logger2.logError("Can't instantiate the cloud sync provider.");
            throw null;
        }
    }

    /**
     * Uploads the local data of all slots to the cloud, retrying up to 10 times.
     *
     * @return 1 on success, 4 if a conflict was detected, 9 on error.
     */
    public static int uploadData(CloudSyncManager manager) {
        AtomicInteger result = new AtomicInteger(0);
        AtomicReference reference = new AtomicReference<>();
        long taskId = TaskRunner.getInstance().start("CloudSyncDataHelper.getLocalData", new CloudSyncDataTask(reference, result, 0));
        TaskRunner.getInstance().waitFor(taskId);
        int status = 9;
        if(result.get() != 1) {
            AppLogger.logWarning("CloudSyncManager: Unable to get local data!");
            return 9;
        }
        int attempts = 0;
        while(true) {
            attempts++;
            JSONObject localData = (JSONObject)reference.get();
            APICloudSyncProvider provider = (APICloudSyncProvider)manager.provider;
            SyncManager apiManager = App.instance.getSyncState();
            APIUser user = apiManager.user;
            if(user != null) {
                ArrayList<APICloudSyncData> dataList = new ArrayList<>();
                boolean slotsRead = true;
                for(int slot = 0; slot < 3; slot++) {
                    try {
                        JSONObject slotJson = localData.getJSONObject("Slot" + slot);
                        APICloudSyncData data = new APICloudSyncData();
                        data.slot = slot;
                        data.uid = slotJson.getString("dataUID");
                        // The data is only attached when no ".known" marker file exists for it.
                        if(!new File(APICloudSyncProvider.getCloudFilePath(user, data.slot, data.uid).concat(".known")).exists()) {
                            data.data = encode(AppUtils.xorEncode(slotJson.toString(), SLOT_KEY).getBytes());
                            CRC32 crc = new CRC32();
                            crc.update(data.data.getBytes(Charset.forName("UTF-8")));
                            data.checksum = crc.getValue();
                        }
                        dataList.add(data);
                        if(!TextUtils.isEmpty(data.data)) {
                            provider.saveCloudData(user, data);
                        }
                    } catch(JSONException e) {
                        slotsRead = false;
                        break;
                    }
                }
                status = 9;
                if(slotsRead) {
                    Context applicationContext = App.instance.getApplicationContext();
                    String androidId = Settings.Secure.getString(applicationContext.getContentResolver(), "android_id");
                    String deviceDescription = AppUtils.getDeviceName(applicationContext);
                    long currentTimeMillis = System.currentTimeMillis();
                    Call<API.Envelope<Object>> call = apiManager.api.uploadCloudSyncData(dataList, user.getUID(), user.getSecret(),
                            currentTimeMillis, encode(androidId.getBytes()), encode(deviceDescription.getBytes()));
                    try {
                        Response<API.Envelope<Object>> response = call.execute();
                        if(response.isSuccessful() && response.body() != null
                                && (response.body().status == 0 || response.body().status == 1302)) {
                            // 1302 means the server detected a conflict.
                            status = response.body().status == 0 ? 1 : 4;
                        }
                    } catch(IOException e) {
                        status = 9;
                    }
                }
            }
            if(status != 1) {
                try {
                    Thread.sleep(1000L);
                } catch(InterruptedException e) {}
            }
            if(status != 9 || attempts >= 10) {
                break;
            }
            status = 9;
        }
        if(status == 9) {
            AppLogger.logError("CloudSyncManager: Error while trying to upload data the cloud.");
        } else if(status == 4) {
            AppLogger.logError("CloudSyncManager: Conflict detected while trying to upload data the cloud.");
        } else if(status == 1) {
            AtomicInteger updateResult = new AtomicInteger(0);
            long updateTaskId = TaskRunner.getInstance().start("CloudSyncDataHelper.onCloudUpdatedWith", new CloudSyncDataTask(reference, updateResult, 1));
            TaskRunner.getInstance().waitFor(updateTaskId);
            if(updateResult.get() != 1) {
                status = 9;
            }
        }
        return status;
    }

    /**
     * Returns the CloudSyncManager instance.
     * The instance will be created if it doesn't exist.
     */
    public static CloudSyncManager getInstance() {
        if(instance == null) {
            synchronized(CloudSyncManager.class) {
                if(instance == null) {
                    instance = new CloudSyncManager();
                }
            }
        }
        return instance;
    }

    /**
     * Checks if cloud syncing is available.
     */
    public static boolean isCloudSyncAvailable() {
        // The user must be a student or have the cloud sync feature enabled.
        if(
            ( App.instance.getSyncState().user != null && App.instance.getSyncState().user.isAStudent() ) ||
            App.instance.appInfo.cloudSync
        ) {
            // The user must also be logged in and cloud sync must be allowed.
            return App.instance.getSyncState().user != null && App.instance.activityTracker.cloudSyncAllowed;
        }
        return false;
    }

    /**
     * Enables the cloud syncing feature and starts syncing the data.
     */
    public static void enableCloudSync() {
        // Exit if the state of the user does not allow the use of the cloud sync feature.
        if(App.instance.getSyncState().user == null || !App.instance.activityTracker.cloudSyncAllowed) return;


        App.instance.appInfo.cloudSync = true;
        App.setBooleanPref("cloud_sync", true);

        // Start syncing the data.
        getInstance().sync(true, false);

        // Update the fragments.
        CETActivity CETA = App.instance.currentActivity;
        if(CETA != null) CETA.notifyFragments(2);
    }

    /**
     * Disables the cloud syncing feature.
     */
    public static void disableCloudSync() {

        App.instance.appInfo.cloudSync = false;
        App.setBooleanPref("cloud_sync", false);

        // Reset the cloud sync slots.
        for(int i = 0; i < 3; i++) {
            getInstance().resetSlot(i);
        }

        // Update the fragments.
        CETActivity CETA = App.instance.currentActivity;
        if(CETA != null) CETA.notifyFragments(2);
    }

    /**
     * Stores the "must reset" value of a slot.
     */
    public static void setMustReset(int slot, int value) {
        App.setEncryptedIntPref("mustReset_Slot" + slot, value);
    }

    /**
     * Resets the data UID of a specified slot.
     *
     * @param slot Holds the slot number that needs to be reset.
     */
    public void resetSlot(int slot) {
        // If we are not currently syncing, we can safely remove the data of the slot.
        // If we are syncing or we are only scheduled to sync,
        // save the slot number in the pending slots.
        if(syncState == 0) {
            // Remove the data uid of a slot.
            App.removeEncryptedPref("dataUID_Slot" + slot);
        } else {
            // Save the slot only if the slot is not in the pending slots.
            if(!pendingSlots.contains(slot)) {
                pendingSlots.add(slot);
            }
        }
    }

    /**
     * Starts a sync if one is due and possible, otherwise requests one.
     *
     * @param transition Whether the sync should happen even if the last one succeeded recently.
     * @param force Whether the sync should also be scheduled as a forced one.
     */
    public void sync(boolean transition, boolean force) {
        // Ensure the user is logged in and the cloud sync feature is enabled.
        if(!isCloudSyncAvailable()) return;

        boolean startThread = false;

        synchronized(lock) {
            boolean isItPossible = false;

            // Check if we should change state.
            if(shouldSync(transition)) {
                // Syncing needs a logged in user and an available network.
                isItPossible = App.instance.getSyncState().user != null && AppUtils.isNetworkConnected(App.instance.currentActivity);
            }

            if(isItPossible) {
                // Mark the new state of the manager.
                this.forceSync = force;
                syncState = 1;
                startThread = true;

                if(force) {
                    scheduleSync(true);
                }
            }
        }

        if(startThread) {
            // Start the thread immediately.
            inProgress = true;
            CloudSyncThread syncThread = new CloudSyncThread(this);
            syncThread.start();
        } else {
            // Syncing is not possible right now, so request a sync.
            if(transition && syncState == 0) {
                syncState = 1;
                requestSync();
            }
        }
    }

    /**
     * Asks the sync manager to sync so that cloud data are
     * updated and sent to the server as soon as possible.
     */
    public void requestSync() {

        App.postToMainThread(new SyncRunnable(this, 0));
    }

    /**
     * Forces the pending sync if there is one, otherwise starts a forced sync.
     */
    public void retrySync() {
        if(syncState == 1) {
            // A sync is already pending: force it unless it is forced already.
            if(syncState == 1 && !forceSync) {
                forceSync = true;
                scheduleSync(true);
            }
        } else if(syncState == 0) {
            sync(true, true);
        }
    }

    /**
     * Schedules a cloud sync.
     */
    public void scheduleSync(final boolean requested) {

        App.postToMainThread(new ScheduleRunnable(this, requested, 0));
    }

    /**
     * Checks if the sync has to take place depending on the current state
     * of the manager and the state of the sync.
     *
     * @param transition Whether the sync should happen even if the last one succeeded recently.
     * @return True if we should sync, otherwise False.
     */
    public boolean shouldSync(boolean transition) {
        // The only scenario in which syncing is allowed is when we are currently
        // not syncing and the cloud sync feature is enabled.
        if(syncState == 0 && isCloudSyncAvailable()) {
            // Sync if requested,
            // or if the last sync attempt didn't succeed,
            // or if the last successful sync happened more than 1 hour ago.
            if(transition ||
                    App.getIntPref("lastCloudSyncStatus", 9).intValue() != 1 ||
                    ((System.currentTimeMillis() / 1000L) - App.getLongPref("lastSuccessfulCloudSync", 0L)) > (60 * 60)) {
                return true;
            } else {
                // If we are not syncing because of the above rules, but we have slots
                // that don't have yet assigned data, we need to sync.
                for(int i = 0; i < 3; i++) {
                    // Get the UID of the data uploaded to the cloud for that slot on the last sync.
                    String dataUID = App.getEncryptedStringPref("dataUID_Slot" + i, "", false);
                    // If we don't have a data UID for this slot, then sync.
                    if(dataUID.isEmpty()) return true;
                }
            }
        }
        return false;
    }
}
