package unnamed;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * The local-data side of a cloud sync, run through TaskRunner. The result is 1 on success and 9
 * on failure.
 * Mode 0: builds the local Slot0..Slot2 JSON into data (MiscHelpers.getDataJsonString).
 * Mode 1: after an upload, stores the data UIDs of the uploaded slots (MiscHelpers.onSlotsSynced).
 * Mode 2: merges each downloaded slot held in data into the local preferences
 * (MiscHelpers.mergeSlotData).
 */
public final class CloudSyncDataTask implements Runnable {
    public final AtomicReference data;
    public final AtomicInteger result;
    public final int mode;

    public CloudSyncDataTask(AtomicReference data, AtomicInteger result, int mode) {
        this.data = data;
        this.result = result;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            switch (mode) {
                case 0:
                    data.set(MiscHelpers.getDataJsonString());
                    break;
                case 1:
                    MiscHelpers.onSlotsSynced((JSONObject) data.get());
                    break;
                default: {
                    JSONObject cloudData = (JSONObject) data.get();
                    for (int slot = 0; slot < 3; slot++) {
                        String key = "Slot" + slot;
                        if (cloudData.has(key) && !cloudData.isNull(key)) {
                            MiscHelpers.mergeSlotData(slot, cloudData.getJSONObject(key));
                        }
                    }
                    break;
                }
            }
            result.set(1);
        } catch (Exception e) {
            AppLogger.logError("CloudSyncDataTask: mode " + mode + " failed: " + e);
            result.set(9);
        }
    }
}
