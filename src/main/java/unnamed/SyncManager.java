/*
 * Coordinates syncing app data with the remote API. It owns the Retrofit client, the signed-in
 * user read from and written to encrypted preferences, and the avatar and custom-image cache
 * folders. Requests arrive through requestSync, sync and syncIfStale, and every one that begins a
 * sync calls startSync, which sets syncing and runs a DataSyncTask on a new thread. While a sync
 * runs, listeners are queued, and a type 9 request during a different sync sets forceSync and
 * pendingSyncType, which upgrades the next sync to type 9.
 */
package unnamed;

import android.os.Build;
import android.text.TextUtils;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.DataSyncTask;
import com.zalberio.completetrainerapps.api.data.APIUser;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public final class SyncManager {
    /**
     * Built once in the constructor; every request passes through an ApiKeyInterceptor that is
     * given this manager.
     */
    public final API api;
    /**
     * Polled by waitWhileBusy; within this class only loadUser writes it.
     */
    public boolean busy;
    /**
     * When forceSync is true and pendingSyncType is 9, startSync turns any request into type 9 and
     * then clears forceSync.
     */
    public boolean forceSync;
    public JsonAdapter jsonAdapter;
    public boolean pendingSync;
    /**
     * Created on first use by queueCallback, and it may contain null listeners.
     */
    public ArrayList pendingCallbacks;
    public int pendingSyncType;
    public boolean syncQueued;
    public int syncRequestType;
    public boolean syncWithDialog;
    public boolean syncing;
    public APIUser user;
    /**
     * The device model normalized to Unicode NFD form, computed once per manager.
     */
    public final String deviceModel = Normalizer.normalize(Build.MODEL, Normalizer.Form.NFD);
    /**
     * Maps each sync type to a millisecond timestamp; syncIfStale reads both maps and loadUser
     * clears them.
     */
    public final HashMap lastSyncTimes = new HashMap();
    public final HashMap lastAttemptTimes = new HashMap();

    /**
     * loadUser resets forceSync to false, so forceSync must be set after it. As a result,
     * construction leaves a forced type 1 request pending for the first sync.
     */
    public SyncManager() {
        AppUtils.makeDirectories(getAvatarCacheDir());
        AppUtils.makeDirectories(getCustomCacheDir());
        loadUser();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ApiKeyInterceptor(this)).build();
        this.api = new Retrofit.Builder().baseUrl(API.baseUrl()).addConverterFactory(MoshiConverterFactory.create()).client(client)
                // Callbacks run on the main thread, as Retrofit does by itself only when it detects a Dalvik VM.
                .callbackExecutor(App::postToMainThread).build().create(API.class);
        this.forceSync = true;
        this.pendingSyncType = 1;
    }

    /**
     * Checks every 100 ms until busy is false. An interrupt does not end the wait, so the call
     * returns only after another thread clears busy.
     */
    public static void waitWhileBusy(SyncManager syncManager) {
        while (syncManager.busy) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException unused) {
            }
        }
    }

    /**
     * Returns true only when the file was downloaded by this call. An already cached file, or a
     * failed download (which is logged), gives false.
     */
    public static boolean downloadCustomImage(String str) {
        String customImagePath = getCustomImagePath(str);
        if (new File(customImagePath).exists()) {
            return false;
        }
        try {
            StringBuilder sb = new StringBuilder();
            // The customImages.baseUrl system property can override the base URL, and the image
            // name is appended as is.
            sb.append(System.getProperty("customImages.baseUrl", "https://api.app.example/custom/"));
            sb.append(str);
            AppUtils.downloadFile(sb.toString(), getCustomImagePath(str));
            return true;
        } catch (IOException e) {
            AppLogger.logError("APIHelper: Unable to download custom program custom image '" + str + "' locally: " + e.getMessage());
            return false;
        }
    }

    // Inverse of scramble()
    public static String unscramble(String str) {
        // Undoes scramble's steps in reverse order: decode, shift every char down by 4, reverse,
        // then decode again. Both String conversions use the platform default charset.
        String source = new String(BytesUtils.decode(str));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            sb.append((char) (source.charAt(i) - 4));
        }
        String reverse = new StringBuffer(sb.toString()).reverse().toString();
        return new String(BytesUtils.decode(reverse));
    }

    /**
     * The trailing slash lets callers append a file name directly, as getCustomImagePath does.
     */
    public static String getCustomCacheDir() {
        StringBuilder sb = new StringBuilder();
        sb.append(App.instance.getApplicationContext().getCacheDir());
        sb.append("/custom/");
        return sb.toString();
    }

    public static String getCustomImagePath(String str) {
        StringBuilder sb = new StringBuilder();
        sb.append(getCustomCacheDir());
        sb.append(str);
        return sb.toString();
    }

    // Encodes, reverses, shifts each char by 4 and encodes again
    public static String scramble(String str) {
        // getBytes uses the platform default charset, so unscramble restores the text only when it
        // runs with the same charset.
        String encoded = BytesUtils.encode(str.getBytes());
        String reverse = new StringBuffer(encoded).reverse().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < reverse.length(); i++) {
            sb.append((char) (reverse.charAt(i) + 4));
        }
        return BytesUtils.encode(sb.toString().getBytes());
    }

    public static String getAvatarCacheDir() {
        StringBuilder sb = new StringBuilder();
        sb.append(App.instance.getApplicationContext().getCacheDir());
        sb.append("/avatar/");
        return sb.toString();
    }

    /**
     * The avatar file of this name in the avatar cache ("automatic_avatar", "picked_avatar"),
     * Base64-encoded for the avatarData field of the user calls.
     */
    public static String getAvatarData(String fileName) throws IOException {
        // Reads the whole file into memory; a missing file reaches the caller as an IOException.
        byte[] bytes = java.nio.file.Files.readAllBytes(new File(getAvatarCacheDir() + fileName).toPath());
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }

    /**
     * Returns null when the user has no avatar UID. Otherwise, for example, UID 42 with avatar
     * "abc" gives <avatar cache>/42-abc.
     */
    public static String getAvatarPath(APIUser apiUser) {
        if (TextUtils.isEmpty(apiUser.getAvatarUid())) {
            return null;
        }
        String avatarCacheDir = getAvatarCacheDir();
        String avatarUid = apiUser.getAvatarUid();
        StringBuilder sb = new StringBuilder();
        sb.append(apiUser.getUID());
        sb.append("-");
        sb.append(avatarUid);
        return avatarCacheDir.concat(sb.toString());
    }

    /**
     * If a sync is running, the listener is queued, and a type 9 request during a non-9 sync is
     * recorded as a forced follow-up. Otherwise a type i sync starts at once with mode 0.
     */
    public final void requestSync(int i, SyncListener listener) {
        if (this.syncing) {
            if (i == 9 && this.syncRequestType != 9) {
                this.forceSync = true;
                this.pendingSyncType = 9;
            }
            queueCallback(listener);
            return;
        }
        startSync(i, listener, 0);
    }

    /**
     * Works like requestSync but also manages the progress dialog. When idle, it shows the dialog
     * and starts the sync. During a sync, it updates the pending dialog settings, shows the dialog
     * again if needed, and queues the listener.
     */
    public final void sync(int i, CETActivity activity, SyncListener listener, boolean queued, TaskRunnable2 taskRunnable2, boolean withDialog) {
        if (this.syncing) {
            if (i == 9 && this.syncRequestType != 9) {
                this.forceSync = true;
                this.pendingSync = this.pendingSync;
                this.pendingSyncType = 9;
            }
            // The dialog is shown again when no sync is pending yet, or when a task is given and a
            // dialog is wanted.
            if (!this.pendingSync || (taskRunnable2 != null && withDialog)) {
                this.pendingSync = true;
                this.syncWithDialog = withDialog;
                this.syncQueued = queued;
                activity.showProgressDialog(true, R.string.syncing_data_please_wait, withDialog, withDialog ? new SyncCancelAction(this, listener, taskRunnable2, activity, 0) : null);
            } else if (withDialog != this.syncWithDialog) {
                this.syncQueued = queued;
                this.pendingSync = true;
                this.syncWithDialog = withDialog;
                activity.showProgressDialog(true, R.string.syncing_data_please_wait, withDialog, withDialog ? new SyncCancelAction(this, listener, taskRunnable2, activity, 0) : null);
            } else {
                this.syncQueued = queued;
            }
            queueCallback(listener);
            return;
        }
        this.pendingSync = true;
        this.syncQueued = queued;
        this.syncWithDialog = withDialog;
        // A cancel action is created only when a dialog is requested; its last argument is 1 here
        // and 0 for calls made during a running sync.
        activity.showProgressDialog(true, R.string.syncing_data_please_wait, withDialog, withDialog ? new SyncCancelAction(this, listener, taskRunnable2, activity, 1) : null);
        startSync(i, listener, 0);
    }

    public final void syncAndShow(CETActivity activity, SyncListener listener) {
        // Requests type 9, not queued, with no task, shown in a cancellable dialog.
        sync(9, activity, listener, false, null, true);
    }

    /**
     * Starts a background sync of type i, with no listener, only when a user is signed in, the
     * sync is stale, and the network is connected.
     */
    public final void syncIfStale(int i, CETActivity activity, int syncMode) {
        if (this.user != null) {
            long currentTimeMillis = System.currentTimeMillis();
            Integer valueOf = Integer.valueOf(i);
            long lastSync = 0;
            long longValue = this.lastAttemptTimes.containsKey(valueOf) ? ((Long) this.lastAttemptTimes.get(Integer.valueOf(i))).longValue() : 0;
            // If an attempt for this type was made within the last 5 minutes (300000 ms), nothing
            // further is checked.
            if (currentTimeMillis - longValue >= 300000) {
                if (this.lastSyncTimes.containsKey(9)) {
                    lastSync = ((Long) this.lastSyncTimes.get(9)).longValue();
                }
                // The last sync is whichever is newer: the type 9 sync time or this type's own
                // sync time.
                if (i != 9 && this.lastSyncTimes.containsKey(valueOf)) {
                    lastSync = Math.max(lastSync, ((Long) this.lastSyncTimes.get(valueOf)).longValue());
                }
                // Syncs when forced for this type or for type 9, when the last sync is at least 15
                // minutes (900000 ms) old, or when an attempt is newer than it. For example, an
                // attempt 6 minutes ago and a sync 10 minutes ago trigger a sync through the last
                // test.
                if ((this.forceSync && (this.pendingSyncType == i || this.pendingSyncType == 9)) || currentTimeMillis - lastSync >= 900000 || lastSync < longValue) {
                    if (AppUtils.isNetworkConnected(activity)) {
                        startSync(i, (SyncListener) null, syncMode);
                    }
                }
            }
        }
    }

    /**
     * Reloads the user from the encrypted apiUser preference ({} by default) and resets all sync
     * state; a parse failure is recorded and leaves user null.
     */
    public final void loadUser() {
        this.user = null;
        this.jsonAdapter = new Moshi.Builder().build().adapter(APIUser.class);
        String encryptedStringPref = App.getEncryptedStringPref("apiUser", "{}", true);
        try {
            this.user = (APIUser) this.jsonAdapter.fromJson(encryptedStringPref);
        } catch (Exception e) {
            MiscUtils.recordException(e);
        }
        APIUser apiUser = this.user;
        // A user with a UID of 0 or less counts as signed out.
        if (apiUser != null && apiUser.getUID() <= 0) {
            this.user = null;
        }
        // When there is no user but custom programs are stored, the last custom drill preference
        // and every preference matching customProgram.+ are removed.
        if (this.user == null && !App.getEncryptedStringPref("customPrograms", "[]", true).equals("[]")) {
                App.removeEncryptedPref("lastCustomProgramDrill");
            App.instance.removePrefsMatching("customProgram.+", null);
        }
        this.syncing = false;
        this.pendingSync = false;
        this.syncWithDialog = true;
        this.syncQueued = false;
        this.forceSync = false;
        this.busy = false;
        this.lastSyncTimes.clear();
        this.lastAttemptTimes.clear();
    }

    /**
     * Does nothing unless a sync is running, so a listener passed while idle is not kept.
     */
    public final void queueCallback(SyncListener listener) {
        if (!this.syncing) {
            return;
        }
        if (this.pendingCallbacks == null) {
            this.pendingCallbacks = new ArrayList();
        }
        this.pendingCallbacks.add(listener);
    }

    /**
     * Always ends with forceSync true and pendingSyncType 9, whatever they were before.
     */
    public final void markSyncNeeded() {
        if (!this.forceSync || this.pendingSyncType != 9) {
            this.pendingSyncType = 9;
        }
        this.forceSync = true;
    }

    /**
     * Saves the user as JSON through the adapter that loadUser creates, so loadUser must have run
     * first.
     */
    public final void saveUser(APIUser apiUser) {
        this.user = apiUser;
        App.setEncryptedStringPref("apiUser", this.jsonAdapter.toJson(apiUser), true);
    }

    /**
     * If a sync is already running, the listener's onSuccess is called at once and the listener is
     * not queued. Otherwise the request becomes type 9 when a forced type 9 is pending.
     */
    public final void startSync(int i, SyncListener listener, int syncMode) {
        if (this.syncing) {
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }
        this.syncing = true;
        if (!this.forceSync || this.pendingSyncType != 9) {
            i = i;
        } else {
            i = 9;
        }
        this.syncRequestType = i;
        // Clearing forceSync uses up the forced request, so it upgrades only this one sync.
        this.forceSync = false;
        if (listener != null) {
            queueCallback(listener);
        }
        DataSyncTask dataSyncTask = new DataSyncTask();
        // syncMode is stored in the task's delayMillis field. Each sync runs on its own new
        // thread, and within this class only loadUser sets syncing back to false.
        dataSyncTask.delayMillis = syncMode;
        dataSyncTask.helper = App.instance.getSyncState();
        new Thread(dataSyncTask).start();
    }
}
