/*
 * Runs one of two background jobs on its own thread, chosen by the constructor: a cloud sync pass
 * for a CloudSyncManager, or a single HTTP ping built from a map of query parameters. The sync
 * pass instantiates the manager's provider and asks the server for sync status. It then marks
 * reported slots as known, keeps cached slots that pass a CRC32 check, downloads the rest and
 * decrypts them all into one JSON object, acknowledging the sync when the server requires it.
 * Depending on the result it uploads local data, or merges the cloud data and uploads. It ends by
 * posting a CloudSyncManagerTask to the main thread or by calling requestSync after a failure.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.APICloudSyncData;
import com.zalberio.completetrainerapps.api.data.APICloudSyncStatus;
import com.zalberio.completetrainerapps.api.data.APICloudSyncUid;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.cloudsync.APICloudSyncProvider;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public final class CloudSyncThread extends Thread {
    /**
     * 0 selects the sync pass with payload as a CloudSyncManager; any other value selects the ping
     * with payload as a String-to-String HashMap.
     */
    public final int taskType;
    public final Object payload;
    
    /**
     * Named thread for a sync pass; it must be started rather than run directly, or the blocking
     * network calls execute on the caller's thread.
     */
    public CloudSyncThread(CloudSyncManager manager) {
        super("CloudSyncThread");
        taskType = 0;
        payload = manager;
    }
    
    /**
     * Unnamed thread for one ping; each map entry becomes one query parameter.
     */
    public CloudSyncThread(HashMap params) {
        super();
        taskType = 1;
        payload = params;
    }
    
    @Override
    public final void run() {
        switch (taskType) {
            case 0:
            {
                CloudSyncManager mgr = (CloudSyncManager) payload;
                {
                    // Instantiate the provider class.
                    try {
                        // A failure here logs and ends the thread without calling requestSync, so
                        // no further sync is scheduled from this path.
                        mgr.provider = (CloudSyncProvider) mgr.providerClass.newInstance();
                    } catch (Exception e) {
                        AppLogger.error("Can't instantiate the cloud sync provider.");
                        return;
                    }
                    
                    while (true) { // Retry loop.
                        // The loop requires the instantiated provider to be an
                        // APICloudSyncProvider, because its syncStore and saveCloudData are used
                        // below.
                        APICloudSyncProvider provider = (APICloudSyncProvider) mgr.provider;
                        // Session state is read again on every pass, so each attempt uses the
                        // current user and API.
                        SyncManager session = App.instance.getSyncState();
                        APIUser user = session.user;
                        // Result codes: 1 = cloud data loaded, 2 = server status 1201, 9 = failure.
                        Pair<Integer, JSONObject> result;
                        fetch: {
                            // Without a signed-in user nothing is sent and the pass fails with
                            // code 9.
                            if (user == null) {
                                result = new Pair<>(9, null);
                                break fetch;
                            }
                            String androidId = Settings.Secure.getString(App.instance.getApplicationContext()
                                .getContentResolver(), "android_id");
                            // Sends the user's uid and secret together with the Android ID encoded
                            // by CloudSyncManager.encode.
                            Call<API.Envelope<APICloudSyncStatus>> statusCall = session.api.getCloudSyncStatus(
                                user.getUID(), user.getSecret(), CloudSyncManager.encode(androidId.getBytes()));
                            Response<API.Envelope<APICloudSyncStatus>> statusResponse;
                            try {
                                statusResponse = statusCall.execute();
                            } catch (IOException e) {
                                result = new Pair<>(9, null);
                                break fetch;
                            }
                            // Only body status 0 or 1201 goes on; an HTTP error, an empty body or
                            // any other status counts as failure.
                            if (!statusResponse.isSuccessful() || statusResponse.body() == null
                                || (statusResponse.body().status != 0 && statusResponse.body().status != 1201)) {
                                result = new Pair<>(9, null);
                                break fetch;
                            }
                            // With 1201 nothing is downloaded, and the caller goes straight to
                            // uploading local data.
                            if (statusResponse.body().status == 1201) {
                                result = new Pair<>(2, null);
                                break fetch;
                            }
                            // The user is read from the session again after the call, so a user
                            // cleared while the request ran ends the pass as a failure.
                            APIUser knownUser = session.user;
                            if (knownUser == null) {
                                result = new Pair<>(9, null);
                                break fetch;
                            }
                            APICloudSyncStatus syncStatus = statusResponse.body().data;
                            // Mark every slot reported by the server as known.
                            for (APICloudSyncUid uid : syncStatus.uids) {
                                // createNewFile leaves an existing marker untouched and I/O errors
                                // are ignored, so a marker that cannot be written does not stop
                                // the sync.
                                File knownFile = new File(APICloudSyncProvider.getCloudFilePath(knownUser, uid.slot, uid.uid)
                                    .concat(".known"));
                                try {
                                    knownFile.createNewFile();
                                } catch (IOException e) {}
                            }
                            
                            SyncManager dataSession = App.instance.getSyncState();
                            APIUser dataUser = dataSession.user;
                            JSONObject cloudData;
                            load: {
                                if (dataUser == null) {
                                    cloudData = null;
                                    break load;
                                }
                                // Makes sure the cache directory exists before slot files are read
                                // here or written later by saveCloudData.
                                AppUtils.makeDirectories(APICloudSyncProvider.getCloudCacheDir());
                                cloudData = new JSONObject();
                                HashMap<Integer, APICloudSyncData> slots = new HashMap<>();
                                // Read the locally stored slots whose checksum is valid.
                                for (APICloudSyncUid uid : syncStatus.uids) {
                                    File slotFile = new File(APICloudSyncProvider.getCloudFilePath(dataUser, uid.slot, uid.uid));
                                    if (slotFile.exists()) {
                                        APICloudSyncData slotData = null;
                                        try (okio.BufferedSource source = okio.Okio.buffer(okio.Okio.source(slotFile))) {
                                            com.squareup.moshi.JsonAdapter decoder = provider.syncStore;
                                            slotData = (APICloudSyncData) decoder.fromJson(source);
                                        } catch (Exception e) {}
                                        // A file that cannot be parsed is skipped, so it counts as
                                        // missing and is downloaded again.
                                        if (slotData == null) {
                                            continue;
                                        }
                                        // The stored checksum must equal the CRC32 of the UTF-8
                                        // bytes of the data string; a local copy that does not
                                        // match is dropped and likewise downloaded again.
                                        CRC32 crc = new CRC32();
                                        crc.update(slotData.data.getBytes(Charset.forName("UTF-8")));
                                        if (crc.getValue() == slotData.checksum) {
                                            slots.put(slotData.slot, slotData);
                                        }
                                    }
                                }
                                // Comma-separated list of the slots that are missing locally.
                                StringBuilder builder = new StringBuilder();
                                // For reported slots 0, 1 and 2 with only slot 1 valid locally,
                                // the list becomes "0,2"; the separator is empty only before the
                                // first entry.
                                String separator = "";
                                for (APICloudSyncUid uid : syncStatus.uids) {
                                    if (slots.get(uid.slot) == null) {
                                        builder.append(separator);
                                        builder.append(uid.slot);
                                        separator = ",";
                                    }
                                }
                                String missingSlots = builder.toString();
                                collect: {
                                    // When every slot is already cached, no download is made and
                                    // decryption starts at once.
                                    if (!TextUtils.isEmpty(missingSlots)) {
                                        APIUser downloadUser = dataSession.user;
                                        if (downloadUser == null) {
                                            break collect;
                                        }
                                        Call<API.Envelope<List<APICloudSyncData>>> dataCall = dataSession.api.getCloudSyncData(
                                            downloadUser.getUID(), downloadUser.getSecret(), syncStatus.syncId, missingSlots);
                                        Response<API.Envelope<List<APICloudSyncData>>> dataResponse;
                                        try {
                                            dataResponse = dataCall.execute();
                                        } catch (IOException e) {
                                            break collect;
                                        }
                                        if (!dataResponse.isSuccessful() || dataResponse.body() == null
                                            || dataResponse.body().status != 0) {
                                            break collect;
                                        }
                                        // The user is checked again after the download, as after
                                        // the status call.
                                        dataUser = dataSession.user;
                                        if (dataUser == null) {
                                            break collect;
                                        }
                                        // Each downloaded slot is verified the same way. Valid
                                        // slots are added and written to the cache. The first
                                        // invalid one is reported and ends the download, while
                                        // slots saved before it stay on disk.
                                        for (APICloudSyncData slotData : dataResponse.body().data) {
                                            CRC32 crc = new CRC32();
                                            crc.update(slotData.data.getBytes(Charset.forName("UTF-8")));
                                            if (crc.getValue() == slotData.checksum) {
                                                slots.put(slotData.slot, slotData);
                                                provider.saveCloudData(dataUser, slotData);
                                                continue;
                                            }
                                            CrashReporter.recordException(new RuntimeException("Slot data CRC checksum error. User: "
                                                + dataUser.getUID() + ", slot: " + slotData.slot
                                                + ", UID: " + slotData.uid));
                                            break collect;
                                        }
                                    }
                                    // Decrypt every slot into the resulting JSON object.
                                    Iterator<APICloudSyncData> iterator = slots.values().iterator();
                                    while (true) {
                                        if (!iterator.hasNext()) {
                                            break load;
                                        }
                                        APICloudSyncData slotData = iterator.next();
                                        try {
                                            // Each slot's data is decoded with
                                            // CloudSyncManager.decode, XORed with SLOT_KEY and
                                            // parsed as JSON, then stored under "Slot" plus its
                                            // number, such as "Slot2".
                                            JSONObject slotJson = new JSONObject(AppUtils.xorWithKey(
                                                new String(CloudSyncManager.decode(slotData.data)), CloudSyncManager.SLOT_KEY));
                                            cloudData.put("Slot" + slotData.slot, slotJson);
                                        } catch (Exception e) {
                                            AppLogger.logError("APICloudSyncProvider: Cannot decrypt cloud sync data into JSON. User: "
                                                + dataUser.getUID() + ", slot: " + slotData.slot
                                                + ", UID: " + slotData.uid);
                                            CrashReporter.recordException(e);
                                            break;
                                        }
                                    }
                                }
                                // Reached only after a failed download, a checksum error or a
                                // decryption error, so the pass later reports failure.
                                cloudData = null;
                            }
                            
                            // The acknowledgement is sent whether or not the data loaded; when the
                            // server requires it and it fails, the pass fails even if the data was
                            // valid.
                            if (syncStatus.needsToBeAcknowledged) {
                                boolean acknowledged = false;
                                SyncManager ackSession = App.instance.getSyncState();
                                APIUser ackUser = ackSession.user;
                                if (ackUser != null) {
                                    Context applicationContext = App.instance.getApplicationContext();
                                    String ackAndroidId = Settings.Secure.getString(applicationContext.getContentResolver(),
                                        "android_id");
                                    String deviceName = AppUtils.getDeviceName(applicationContext);
                                    // Sends the syncId along with the encoded Android ID and the
                                    // encoded device name.
                                    Call<API.Envelope<Object>> ackCall = ackSession.api.acknowledgeCloudSync(ackUser.getUID(),
                                        ackUser.getSecret(), syncStatus.syncId,
                                        CloudSyncManager.encode(ackAndroidId.getBytes()), CloudSyncManager.encode(deviceName.getBytes()));
                                    try {
                                        Response<API.Envelope<Object>> ackResponse = ackCall.execute();
                                        // Only HTTP success with body status 0 counts as
                                        // acknowledged; an IOException leaves the flag false.
                                        acknowledged = ackResponse.isSuccessful() && ackResponse.body() != null
                                            && ackResponse.body().status == 0;
                                    } catch (IOException e) {}
                                }
                                if (!acknowledged) {
                                    result = new Pair<>(9, null);
                                    break fetch;
                                }
                            }
                            if (cloudData == null) {
                                result = new Pair<>(9, null);
                            } else {
                                result = new Pair<>(1, cloudData);
                            }
                        }
                        
                        // The loop ends on every outcome except an upload that returns neither 1
                        // nor 9, which starts a fresh fetch.
                        int syncResult = result.first;
                        JSONObject resultData = result.second;
                        // On failure the manager is asked to schedule another sync, and this
                        // thread ends.
                        if (syncResult == 9) {
                            mgr.requestSync();
                            break;
                        }
                        if (syncResult == 4) {
                            GmsUtils.logMessage("APICloudSyncProvider doesn't need manual conflict resolution");
                            break;
                        }
                        if (syncResult == 2) {
                            // Status 1201 skipped the download, so local data is uploaded
                            // directly.
                            int uploadResult = CloudSyncManager.uploadData(mgr);
                            if (uploadResult == 9) {
                                mgr.requestSync();
                                break;
                            }
                            // Uploaded: the sync is over. A conflict (4) loops to fetch and merge again.
                            if (uploadResult == 1) {
                                App.postToMainThread(new CloudSyncManagerTask(mgr, 0));
                                break;
                            }
                        } else if (syncResult == 1) {
                            // Merge the first non-empty slot with the local data and wait for it.
                            int mergeResult = 1;
                            // Only slots 0 to 2 are checked. The whole cloud JSON goes to the
                            // merge task, not just that slot, and the first slot present ends the
                            // scan. If none is present, mergeResult stays 1 and the pass goes
                            // straight to upload.
                            for (int slot = 0; slot < 3; slot++) {
                                if (resultData.has("Slot" + slot) && !resultData.isNull("Slot" + slot)) {
                                    // The task reports its outcome through this counter; waitFor
                                    // blocks this thread until the task with that id finishes, and
                                    // only then is the outcome read.
                                    AtomicInteger mergeOutcome = new AtomicInteger(0);
                                    long taskId = TaskRunner.getInstance()
                                        .start("CloudSyncDataHelper.mergeCloudDataWithLocalData",
                                            new CloudSyncDataTask(new AtomicReference<>(resultData), mergeOutcome, 2));
                                    TaskRunner.getInstance().waitFor(taskId);
                                    mergeResult = mergeOutcome.get();
                                    break;
                                }
                            }
                            // Outcome 3 hands over to the main thread with a CloudSyncManagerTask
                            // in mode 1 and ends the loop without uploading.
                            if (mergeResult == 3) {
                                App.postToMainThread(new CloudSyncManagerTask(mgr, 1));
                                break;
                            }
                            // Any outcome other than 1 or 3 is treated as failure.
                            if (mergeResult != 1) {
                                mgr.requestSync();
                                break;
                            }
                            // After a successful merge, an IntEvent(8) is posted to the main
                            // thread before the upload begins.
                            App.postToMainThread(new IntEvent(8));
                            int uploadResult = CloudSyncManager.uploadData(mgr);
                            if (uploadResult == 9) {
                                mgr.requestSync();
                                break;
                            }
                            if (uploadResult == 1) {
                                App.postToMainThread(new CloudSyncManagerTask(mgr, 0));
                                break;
                            }
                        }
                    }
                }
                return;
            }
            default:
            {
                // Parameters are appended in HashMap key order, which is not fixed.
                HashMap<String, String> pings = (HashMap<String, String>) payload;
                Uri.Builder builder = Uri
                    .parse("https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps")
                    .buildUpon();
                for (String key : pings.keySet()) {
                    builder.appendQueryParameter(key, pings.get(key));
                }
                String url = builder.build().toString();
                HttpURLConnection connection;
                try {
                    // Reading the response code sends the request; the body is never read, and
                    // disconnect in finally runs on every path after the connection is opened.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        int responseCode = connection.getResponseCode();
                        if (responseCode < 200 || responseCode >= 300) {
                            // The capacity is the URL length plus 65: 54 characters of fixed text
                            // plus up to 11 for an int such as -2147483648. It only presizes the
                            // buffer.
                            Log.w("HttpUrlPinger", new StringBuilder(String.valueOf(url).length() + 65).append("Received non-success response code ")
                                .append(responseCode).append(" from pinging URL: ").append(url).toString());
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IndexOutOfBoundsException e) {
                    String message = e.getMessage();
                    // 32 counts the 30-character prefix plus the period and space; String.valueOf
                    // turns a null message into "null" for the length sum.
                    Log.w("HttpUrlPinger", new StringBuilder((String.valueOf(url).length() + 32) + String.valueOf(message).length())
                        .append("Error while parsing ping URL: ").append(url).append(". ")
                        .append(message).toString(), e);
                } catch (IOException | RuntimeException e) {
                    String message = e.getMessage();
                    // 27 likewise counts the 25-character prefix plus the separator.
                    Log.w("HttpUrlPinger", new StringBuilder((String.valueOf(url).length() + 27) + String.valueOf(message).length())
                        .append("Error while pinging URL: ").append(url).append(". ")
                        .append(message).toString(), e);
                }
                // Ping errors are only logged; nothing is retried or thrown to the caller.
                return;
            }
        }
    }
}
