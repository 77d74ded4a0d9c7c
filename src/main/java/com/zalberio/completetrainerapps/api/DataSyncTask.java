/*
 * Synchronises the signed-in account with the server over blocking calls, then hands the outcome
 * to the main thread through App.postToMainThread. run first refreshes the user record, license
 * state and avatar; only when the SyncManager's syncRequestType is 9 does it go on to reconcile
 * custom programs: deletions, sort order, downloads, uploads, content updates, images and drill
 * scores. All shared state lives on the SyncManager: user, api client, the syncing flag, request
 * type, force flags and timestamp maps. Every failure goes through onSyncError, which clears
 * helper.syncing, and run checks that flag between stages and stops early. Success goes through
 * onSyncSuccess.
 */
package com.zalberio.completetrainerapps.api;

import android.app.Activity;
import android.text.TextUtils;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrillScore;
import com.zalberio.completetrainerapps.api.data.LightCustomProgram;
import com.zalberio.completetrainerapps.api.data.UserLicense;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.AppConfig;
import unnamed.ServiceNotifier;
import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.ArrayUtils;
import unnamed.CustomProgramManager;
import unnamed.ErrorRunnable;
import unnamed.EventStoreTask;
import unnamed.ImportTask;
import unnamed.LicenseManager;
import unnamed.MiscUtils;
import unnamed.MultiTypeHolder;
import unnamed.SoundBankUtil;
import unnamed.SyncManager;
import unnamed.TaskRunnable2;

public final class DataSyncTask implements Runnable {
  /**
   * Shared sync state that is read and written throughout. Its syncing flag is the stop signal
   * checked between stages.
   */
  public SyncManager helper;

  /**
   * Set when the stored user record changes or an avatar file is downloaded. It is handed on with
   * this task to the runnables posted to the main thread.
   */
  public boolean dataChanged;

  /**
   * Set by any local add, delete, reorder, content or score change to custom programs. Like
   * dataChanged, it is never reset here, so a chained second pass adds to it.
   */
  public boolean customProgramsChanged;

  /**
   * Milliseconds slept at the start of run. It is cleared before a chained full-sync rerun so the
   * second pass starts at once.
   */
  public int delayMillis;

  /**
   * Records the success time under the current request type. If a partial sync finishes while a
   * full sync (type 9) was requested with forceSync, it switches to type 9 and calls run again on
   * the same thread. Otherwise it ends the sync by clearing syncing and posting to the main
   * thread.
   */
  public final void onSyncSuccess() {
    AppLogger.log("APIHelper: Data sync finished with success.");
    this.helper.lastSyncTimes.put(this.helper.syncRequestType, System.currentTimeMillis());
    // Type 9 is the full sync that includes custom programs. forceSync is cleared before the
    // rerun, so this chaining happens at most once per request.
    if (this.helper.syncRequestType != 9 && this.helper.forceSync && this.helper.pendingSyncType == 9) {
      AppLogger.log("APIHelper: We had an incentive to do a full sync while "
          + "syncing. Syncing again.");
      this.helper.syncRequestType = 9;
      this.helper.forceSync = false;
      this.delayMillis = 0;
      run();
    } else {
      this.helper.syncing = false;
      App.postToMainThread(new TaskRunnable2(2, this));
    }
  }

  /**
   * Ends the sync with a failure. It records an attempt time, leaving lastSyncTimes untouched.
   * Codes used in run: 9 means no user, 10 means server status 1102, 3 means a program was
   * re-identified after status 1203, and 2 covers every other failure.
   */
  public final void onSyncError(int errorCode) {
    AppLogger.log("APIHelper: Data sync error. Error code: " + errorCode);
    // Clearing syncing makes every later syncing check in run return, which is how a failure stops
    // the remaining stages.
    this.helper.syncing = false;
    this.helper.lastAttemptTimes.put(this.helper.syncRequestType, System
        .currentTimeMillis());
    App.postToMainThread(new ErrorRunnable(errorCode, 0, this));
  }

  /**
   * Runs the stages in order: account, avatar, then for type 9 only custom programs. Each stage
   * must see helper.syncing still true, or run returns without calling onSyncSuccess.
   */
  @Override public final void run() {
    AppLogger.log("APIHelper: Starting data sync (type: " + this.helper.syncRequestType
        + ")...");
    if (this.delayMillis > 0) {
      try {
        // An interrupt only cuts the delay short; the sync still proceeds.
        Thread.sleep(this.delayMillis);
      } catch(InterruptedException e) {
      }
    }

    if (this.helper.user == null) {
      onSyncError(9);
      return;
    }
    
    Call<API.Envelope<APIUser>> call = this.helper.api.getUserData(this.helper.user.getUID(),
        this.helper.user.getSecret());
    Response<API.Envelope<APIUser>> response = null;
    
    try {
      response = call.execute();
    } catch(IOException e) {
      onSyncError(2);
    }
    
    // Status 0 means success. Any other status, an HTTP error or a missing body ends the account
    // stage through onSyncError.
    if (response != null && response.isSuccessful() && response.body() != null) {
      if (response.body().status == 0) {
        APIUser localUser = this.helper.user;
        APIUser remoteUser = response.body().data;
        boolean teacherToStudent = false;
        // The remote record is copied into the existing local object rather than replacing it, so
        // other holders of helper.user see the new values. It is then persisted as encrypted JSON
        // under the "apiUser" preference.
        if (!localUser.equals(remoteUser)) {
          if (!localUser.isAStudent() && remoteUser.isAStudent()) {
            teacherToStudent = true;
          }
          remoteUser.cloneInto(localUser);
          App.setEncryptedStringPref("apiUser", this.helper.jsonAdapter.toJson(this.helper.user),
              true);
          this.dataChanged = true;
        }

        if (localUser.hasLeaderboardsEnabled() != App.instance.appInfo.leaderboards) {
          ServiceNotifier.setLeaderboards(localUser.hasLeaderboardsEnabled());
          if (App.instance.appInfo.leaderboards) {
            teacherToStudent = true;
          }
        }

        // Set when the account turns from non-student to student, or by the leaderboard check
        // above. The leaderboard upload is then reset and run again.
        if (teacherToStudent) {
          ImportTask.getInstance().reset();
          ImportTask.getInstance().start(null);
        }
        
        // A successful account call counts as a license check: the timestamp is stored in seconds
        // and both error counters are removed.
        App.setEncryptedLongPref("lastSuccessfulAPIAccountSync",
            System.currentTimeMillis() / 1000L);
        App.removeEncryptedPref("apiLicenseCheck_ErrorCount");
        App.removeEncryptedPref("apiLicenseCheck_LastErrorCount");
        LicenseManager licenseManager = App.instance.activityTracker;
        String newLicenseData = remoteUser.getLicenseData();
        boolean wasApiAccessBlocked = licenseManager.apiAccessBlocked;
        // A successful call proves API access works, so the block is lifted. Changed license data
        // is re-parsed. If the data is unchanged but access had been blocked, the license state is
        // refreshed instead.
        licenseManager.apiAccessBlocked = false;
        if (!TextUtils.equals(newLicenseData, licenseManager.licenseData)) {
          licenseManager.parseLicenseData(newLicenseData);
        } else if (wasApiAccessBlocked) {
          licenseManager.refreshLicenseState(true);
        }
        
        // Warn about a problem with a Google subscription when no cloud sync license is active
        LicenseManager licenseManager2 = App.instance.activityTracker;
        boolean lostSubscription = true;
        for (String sku : AppConfig.cloudSyncFeatureKeys) {
          if (licenseManager2.hasActiveLicense(sku,
              licenseManager2.verifiedLicenses)) {
            lostSubscription = false;
            break;
          }
        }
        Activity currentActivity = App.instance.currentActivity;
        if (lostSubscription && currentActivity != null
            && !currentActivity.isFinishing()) {
          String canceledSKU = null;
          // The verified license list is scanned under licenseLock. The first Google license for a
          // cloud sync key with status 4 is picked for the dialog.
          synchronized(licenseManager2.licenseLock) {
            for (UserLicense license : licenseManager2.verifiedLicenses) {
              if (license.status == 4 && ArrayUtils.indexOf(AppConfig.cloudSyncFeatureKeys,
                  license.sku) != -1 && license.provider.equals("google")) {
                canceledSKU = license.sku;
                break;
              }
            }
          }
          if (canceledSKU != null) {
            // The dialog is shown only while an activity is open and not finishing. It appears
            // only if no cloud sync key has an active verified license.
            SoundBankUtil.showConfirmDialog(currentActivity,
                R.string.subscription_problem_title,
                R.string.subscription_problem_text, R.string.dialog_ok,
                R.string.dialog_cancel,
                new EventStoreTask(licenseManager2, canceledSKU, currentActivity, 4), null);
          }
        }
      } else if (response.body().status == 1102) {
        onSyncError(10);
      } else {
        onSyncError(2);
      }
    } else {
      onSyncError(2);
    }

    // If syncing is false here, either an error above cleared it or it was never set, and the run
    // ends with no success callback.
    if (!this.helper.syncing) {
      return;
    }

    boolean downloadedAvatar = false;
    if (this.helper.user.getAvatarUid() != null) {
      String avatarPath = SyncManager.getAvatarPath(this.helper.user);
      // An existing avatar file is not downloaded again. A download failure is only logged and
      // does not fail the sync.
      if (avatarPath == null || !new File(avatarPath).exists()) {
        try {
          AppUtils.downloadFile(this.helper.user.getAvatarUrl(),
              SyncManager.getAvatarPath(this.helper.user));
          downloadedAvatar = true;
        } catch(IOException e) {
          AppLogger.logError("APIHelper: Unable to download avatar locally: "
              + e.getMessage());
        }
      }
    }
    if (downloadedAvatar) {
      this.dataChanged = true;
    }
    // Every request type other than 9 ends here as a success, after only the account and avatar
    // stages.
    if (this.helper.syncRequestType != 9) {
      onSyncSuccess();
      return;
    }

    // From here on, only the id list copy localCasmpIds is iterated. The manager's programs, id
    // list and stored preferences are changed only after SyncManager.waitWhileBusy returns.
    CustomProgramManager localCasmp = App.instance.getUserData(true);
    
    List<LightCustomProgram> remoteCasmps = null;
    Call<API.Envelope<List<LightCustomProgram>>> remoteCasmpsCall = this.helper.api.getCustomPrograms(
        this.helper.user.getUID(), this.helper.user.getSecret());
    Response<API.Envelope<List<LightCustomProgram>>> remoteCasmpsResponse = null;

    try {
      remoteCasmpsResponse = remoteCasmpsCall.execute();
    } catch(IOException e) {
      onSyncError(2);
    }

    if (remoteCasmpsResponse != null && remoteCasmpsResponse.isSuccessful() && remoteCasmpsResponse.body() != null) {
      if (remoteCasmpsResponse.body().status == 0) {
        remoteCasmps = new ArrayList<>(remoteCasmpsResponse.body().data);
      } else {
        onSyncError(2);
      }
    } else {
      onSyncError(2);
    }
    // An empty fallback list keeps the code below free of null checks. After any error syncing is
    // already false, so the next check returns anyway.
    if (remoteCasmps == null) {
      remoteCasmps = new ArrayList<>();
    }

    if (!this.helper.syncing) {
      return;
    }

    List<String> localCasmpIds = new ArrayList<>(localCasmp.getProgramIds());
    Iterator<String> lcasmpIterator = localCasmpIds.iterator();
    while (lcasmpIterator.hasNext()) {
      if (!this.helper.syncing) {
        return;
      }
      String lcasmpId = lcasmpIterator.next();
      // Program id "0" is skipped in every pass below and is never uploaded, deleted, reordered by
      // content or score-synced.
      if (lcasmpId.equals("0")) {
        continue;
      }
      CustomProgram lcasmp = localCasmp.getPrograms().get(lcasmpId);
      if (lcasmp.isMarkedForDeletion()) {
        // The server delete runs first. Status 1201 is accepted like 0, so the local delete still
        // happens when the program is already gone remotely.
        Call<API.Envelope<Object>> deleteCasmpCall = this.helper.api.deleteCustomProgram(lcasmpId,
            this.helper.user.getUID(), this.helper.user.getSecret());
        Response<API.Envelope<Object>> deleteCasmpResponse = null;

        try {
          deleteCasmpResponse = deleteCasmpCall.execute();
        } catch(IOException e) {
          onSyncError(2);
        }

        if (deleteCasmpResponse != null && deleteCasmpResponse.isSuccessful() && deleteCasmpResponse.body() != null) {
          if (deleteCasmpResponse.body().status == 0) {
          } else if (deleteCasmpResponse.body().status == 1201) {
          } else {
            onSyncError(2);
          }
        } else {
          onSyncError(2);
        }

        if (!this.helper.syncing) {
          return;
        }
        SyncManager.waitWhileBusy(this.helper);
        localCasmp.deleteProgram(lcasmpId);
        this.customProgramsChanged = true;
        // The program is dropped from the working id list and from the remote list. Without this,
        // later passes would download it again or send it in the sort order.
        lcasmpIterator.remove();

        int remoteCasmpIndex = -1;
        for (int a = 0; a < remoteCasmps.size(); a++) {
          if (remoteCasmps.get(a).customProgramUid.equals(lcasmpId)) {
            remoteCasmpIndex = a;
            break;
          }
        }
        if (remoteCasmpIndex >= 0) {
          remoteCasmps.remove(remoteCasmpIndex);
        }
        continue;
      }

      // A program that was synced before but is gone remotely has been deleted elsewhere
      if (lcasmp.getSyncedVersion() > 0) {
        boolean foundProgram = false;
        for (LightCustomProgram casmp : remoteCasmps) {
          if (casmp.customProgramUid.equals(lcasmpId)) {
            foundProgram = true;
            break;
          }
        }
        if (!foundProgram) {
          SyncManager.waitWhileBusy(this.helper);
          localCasmp.deleteProgram(lcasmpId);
          this.customProgramsChanged = true;
          lcasmpIterator.remove();
        }
      }
    }

    // Each side's last-modified value is the largest version or scoresSyncId among its programs.
    // Example: local versions 5 and 7 with scoresSyncId 9 give 9; remote versions 8 and 10 give
    // 10; so the remote order wins.
    long remoteCasmpLastModify = 0;
    long localCasmpLastModify = 0;

    for (String lcasmpId : localCasmpIds) {
      if (lcasmpId.equals("0")) {
        continue;
      }
      CustomProgram lcasmp = localCasmp.getPrograms().get(lcasmpId);
      if (lcasmp.getVersion() > localCasmpLastModify) {
        localCasmpLastModify = lcasmp.getVersion();
      }
      if (lcasmp.getScoresSyncId() > localCasmpLastModify) {
        localCasmpLastModify = lcasmp.getScoresSyncId();
      }
    }
    for (LightCustomProgram rcasmp : remoteCasmps) {
      if (rcasmp.customProgramUid.equals("0")) {
        continue;
      }
      if (rcasmp.version > remoteCasmpLastModify) {
        remoteCasmpLastModify = rcasmp.version;
      }
      if (rcasmp.scoresSyncId > remoteCasmpLastModify) {
        remoteCasmpLastModify = rcasmp.scoresSyncId;
      }
    }
    // On a tie, the local order wins if it changed since the last sync
    if (remoteCasmpLastModify == localCasmpLastModify) {
      // The current program list JSON is compared with the snapshot saved at the end of the last
      // successful full sync. If they match, local is set to -1 so remote wins; otherwise remote
      // is set to -1 so local wins.
      String programsJson = App.getEncryptedStringPref("customPrograms", "", true);
      String lastSyncProgramsJson = App.getEncryptedStringPref("apiHelper_lastSync_customPrograms", "", true);
      if (programsJson.equals(lastSyncProgramsJson)) {
        localCasmpLastModify = -1;
      } else {
        remoteCasmpLastModify = -1;
      }
    }

    // The winning side's ids come first, then ids found only on the other side are appended.
    // Example: local [a,b,c] and remote [c,a,d] with remote winning give [c,a,d,b]; with local
    // winning they give [a,b,c,d].
    List<String> casmpSortOrder = new ArrayList<>();
    if (remoteCasmpLastModify > localCasmpLastModify) {

      for (LightCustomProgram rcasmp : remoteCasmps) {
        casmpSortOrder.add(rcasmp.customProgramUid);
      }
      for (String lcasmpId : localCasmpIds) {
        if (!casmpSortOrder.contains(lcasmpId)) {
          casmpSortOrder.add(lcasmpId);
        }
      }

    } else {

      casmpSortOrder.addAll(localCasmpIds);
      for (LightCustomProgram casmp : remoteCasmps) {
        if (!casmpSortOrder.contains(casmp.customProgramUid)) {
          casmpSortOrder.add(casmp.customProgramUid);
        }
      }

    }

    // Only ids that are already local are written back, in merged order, over the existing slots.
    // Example: [c,a,d,b] writes c, a and b into slots 0 to 2, while d waits for the download pass.
    // The count c should equal the list size; a mismatch is reported, not thrown.
    if (!casmpSortOrder.equals(localCasmpIds)) {
      SyncManager.waitWhileBusy(this.helper);
      int c = 0;
      for (String casmpId : casmpSortOrder) {
        if (localCasmpIds.contains(casmpId)) {
          localCasmp.getProgramIds().set(c, casmpId);
          c++;
        }
      }
      if (c != localCasmp.getProgramIds().size()) {
        MiscUtils.recordException(new RuntimeException("Different list size! ("
            + c + "/" + localCasmp.getProgramIds().size() + ")"));
      }
      localCasmp.savePrograms();
      this.customProgramsChanged = true;
      localCasmpIds = new ArrayList<>(localCasmp.getProgramIds());
    }

    // Remote programs missing locally are downloaded in remote-list order.
    for (LightCustomProgram rcasmp : remoteCasmps) {
      if (!this.helper.syncing) {
        return;
      }
      if (rcasmp.customProgramUid.equals("0")) {
        continue;
      }

      boolean foundProgram = false;
      for (String lcasmpId : localCasmpIds) {
        if (rcasmp.customProgramUid.equals(lcasmpId)) {
          foundProgram = true;
          break;
        }
      }
      if (!foundProgram) {
        Call<API.Envelope<CustomProgram>> getCasmpCall = this.helper.api.getCustomProgram(rcasmp.customProgramUid,
            this.helper.user.getUID(), this.helper.user.getSecret());

        Response<API.Envelope<CustomProgram>> getCasmpResponse = null;
        try {
          getCasmpResponse = getCasmpCall.execute();
        } catch(IOException e) {
          onSyncError(2);
        }

        if (getCasmpResponse != null && getCasmpResponse.isSuccessful() && getCasmpResponse.body() != null) {
          if (getCasmpResponse.body().status == 0) {
            this.customProgramsChanged = true;
            CustomProgram casmp = getCasmpResponse.body().data;
            // The downloaded copy counts as synced at its own version. A scoresSyncId of -1 makes
            // the scores pass see a mismatch and fetch its scores, unless the remote value is also
            // -1.
            casmp.setSyncedVersion(casmp.getVersion());
            casmp.setScoresSyncId(-1);
            SyncManager.waitWhileBusy(this.helper);
            localCasmp.getPrograms().put(casmp.getUID(), casmp);
            // The program is inserted at its index in the merged order. Entries before it are
            // either local or fetched earlier in this loop, so the index is valid.
            int casmpPasmpIndex = casmpSortOrder.indexOf(casmp.getUID());
            localCasmp.getProgramIds().add(casmpPasmpIndex, casmp.getUID());
            localCasmpIds.add(casmpPasmpIndex, casmp.getUID());
            localCasmp.updateProgramCaches(casmp.getUID(), false);
            localCasmp.savePrograms();
          } else if (getCasmpResponse.body().status == 1201) {
            MiscUtils.recordException(new RuntimeException("Custom Program not found: "
                + rcasmp.customProgramUid));
            // An id the server cannot find is removed from the merged order, so later indexOf
            // positions and the order sent to the server stay aligned with the real list.
            casmpSortOrder.remove(rcasmp.customProgramUid);
          } else {
            onSyncError(2);
          }
        } else {
          onSyncError(2);
        }
      }
    }

    // Local programs missing from the remote list are uploaded as new programs.
    for (String lcasmpId : localCasmpIds) {
      if (!this.helper.syncing) {
        return;
      }
      if (lcasmpId.equals("0")) {
        continue;
      }
      boolean found = false;
      for (LightCustomProgram casmp : remoteCasmps) {
        if (casmp.customProgramUid.equals(lcasmpId)) {
          found = true;
          break;
        }
      }
      if (!found) {
        CustomProgram lcasmp = localCasmp.getPrograms().get(lcasmpId);
        Call<API.Envelope<String>> createCasmpCall = this.helper.api.createCustomProgram(lcasmp,
            this.helper.user.getUID(), this.helper.user.getSecret());

        Response<API.Envelope<String>> createCasmpResponse = null;
        try {
          createCasmpResponse = createCasmpCall.execute();
        } catch(IOException e) {
          onSyncError(2);
        }

        if (createCasmpResponse != null && createCasmpResponse.isSuccessful() && createCasmpResponse.body() != null) {
          if (createCasmpResponse.body().status == 0) {
            // On success the returned string is stored as the share UID. A matching entry is added
            // to the remote list with the same version, so the content pass skips it. Its
            // scoresSyncId of 0 lets the scores pass compare and upload its scores.
            lcasmp.setShareUID(createCasmpResponse.body().data);
            lcasmp.setSyncedVersion(lcasmp.getVersion());
            this.customProgramsChanged = true;
            localCasmp.updateProgramCaches(lcasmp.getUID(), false);
            LightCustomProgram rcasmp = new LightCustomProgram();
            rcasmp.customProgramUid = lcasmp.getUID();
            rcasmp.version = lcasmp.getVersion();
            rcasmp.scoresSyncId = 0;
            rcasmp.scoresResetId = 0;
            remoteCasmps.add(rcasmp);
            CustomProgramManager.updateDynamicShortcut(lcasmp, this.helper,
                App.instance.getApplicationContext());
          } else if (createCasmpResponse.body().status == 1203) {
            // The program gets a fresh UID and its old stored entries are dropped
            SyncManager.waitWhileBusy(this.helper);
            // For status 1203, the program gets a new short id that is not already in the id list.
            // Preferences stored under the old id are removed, the list is saved and reloaded, and
            // the sync ends with error 3.
            CustomProgramManager.clearProgramText(lcasmp);
            String newUID;
            do {
              newUID = MultiTypeHolder.getInstance().createShortId();
            } while (localCasmp.programIds.contains(newUID));
            lcasmp.setUID(newUID);
            localCasmp.getProgramIds().set(localCasmp.getProgramIds().indexOf(lcasmpId),
                lcasmp.getUID());
            App.removeEncryptedPref("customProgram_".concat(lcasmpId));
            App.removeEncryptedPref("customProgram_" + lcasmpId + "_scores");
            localCasmp.updateProgramCaches(lcasmp.getUID(), true);
            localCasmp.savePrograms();
            localCasmp.loadPrograms();
            this.customProgramsChanged = true;
            onSyncError(3);
          } else if (createCasmpResponse.body().status == 1104) {
            // Status 1104 deletes the program locally before ending the sync with a failure.
            // Status 1202 only reports and fails, keeping the program.
            SyncManager.waitWhileBusy(this.helper);
            localCasmp.deleteProgram(lcasmpId);
            this.customProgramsChanged = true;
            MiscUtils.recordException(new RuntimeException("STATUS_RESTRICTED while trying to upload a custom program ("
                + lcasmpId + ")"));
            onSyncError(2);
          } else if (createCasmpResponse.body().status == 1202) {
            MiscUtils.recordException(new RuntimeException("STATUS_INVALID_INPUT_DATA while trying to upload a custom program ("
                + lcasmpId + ")"));
            onSyncError(2);
          } else {
            onSyncError(2);
          }
        } else {
          onSyncError(2);
        }
      }
    }

    if (!this.helper.syncing) {
      return;
    }
    boolean mustUpdateOrder = false;

    // The order is sent when the remote list, now including newly uploaded programs appended at
    // its end, differs from the merged order in length or at any position.
    if (remoteCasmps.size() != casmpSortOrder.size()) {
      mustUpdateOrder = true;
    } else {
      for (int i = 0; i < remoteCasmps.size(); i++) {
        if (!remoteCasmps.get(i).customProgramUid.equals(casmpSortOrder.get(i))) {
          mustUpdateOrder = true;
          break;
        }
      }
    }
    if (mustUpdateOrder) {
      Call<API.Envelope<Object>> updateCasmpOrderCall = this.helper.api.setCustomProgramSortOrder(
          casmpSortOrder, this.helper.user.getUID(), this.helper.user.getSecret());
      Response<API.Envelope<Object>> updateCasmpOrderResponse = null;
      try {
        updateCasmpOrderResponse = updateCasmpOrderCall.execute();
      } catch(IOException e) {
        onSyncError(2);
      }

      if (updateCasmpOrderResponse != null && updateCasmpOrderResponse.isSuccessful() && updateCasmpOrderResponse.body() != null) {
        if (updateCasmpOrderResponse.body().status == 0) {
        } else {
          onSyncError(2);
        }
      } else {
        onSyncError(2);
      }
    }

    // Versions are compared per program; a program absent from the remote list is treated as
    // version 0. The lower side is brought up to date, and equal versions need no call.
    for (String lcasmpId : localCasmpIds) {
      if (!this.helper.syncing) {
        return;
      }
      if (lcasmpId.equals("0")) {
        continue;
      }
      CustomProgram lcasmp = localCasmp.getPrograms().get(lcasmpId);
      long casmpVersion = 0;
      for (LightCustomProgram casmp : remoteCasmps) {
        if (casmp.customProgramUid.equals(lcasmpId)) {
          casmpVersion = casmp.version;
          break;
        }
      }
      if (lcasmp.getVersion() < casmpVersion) {
        Call<API.Envelope<CustomProgram>> getCasmpCall = this.helper.api.getCustomProgram(lcasmpId,
            this.helper.user.getUID(), this.helper.user.getSecret());
        Response<API.Envelope<CustomProgram>> getCasmpResponse = null;
        try {
          getCasmpResponse = getCasmpCall.execute();
        } catch(IOException e) {
          onSyncError(2);
        }

        if (getCasmpResponse != null && getCasmpResponse.isSuccessful() && getCasmpResponse.body() != null) {
          if (getCasmpResponse.body().status == 0) {
            CustomProgram casmp = getCasmpResponse.body().data;
            casmp.setSyncedVersion(casmp.getVersion());
            // Local score ids are carried over to the downloaded copy, so the content download
            // does not disturb score syncing. Outdated scores are pruned, and the prune result is
            // passed to the cache update.
            casmp.setScoresResetId(lcasmp.getScoresResetId());
            casmp.setScoresSyncId(lcasmp.getScoresSyncId());
            SyncManager.waitWhileBusy(this.helper);
            localCasmp.getPrograms().put(lcasmpId, casmp);
            localCasmp.updateProgramCaches(lcasmpId,
                localCasmp.pruneOutdatedScores(lcasmpId));
            this.customProgramsChanged = true;
            CustomProgramManager.updateDynamicShortcut(casmp, this.helper,
                App.instance.getApplicationContext());
          } else if (getCasmpResponse.body().status == 1201) {
            MiscUtils.recordException(new RuntimeException("Custom Program not found: "
                .concat(lcasmpId)));
          } else {
            onSyncError(2);
          }
        } else {
          onSyncError(2);
        }
      } else if (lcasmp.getVersion() > casmpVersion) {
        // A newer local version is pushed. Statuses 1201, 1104 and 1202 are tolerated (the latter
        // two only reported) and do not stop the sync. On those statuses the synced version stays
        // unchanged.
        Call<API.Envelope<Object>> updateCasmpCall = this.helper.api.updateCustomProgram(lcasmp,
            lcasmpId, this.helper.user.getUID(), this.helper.user.getSecret());
        Response<API.Envelope<Object>> updateCasmpResponse = null;
        try {
          updateCasmpResponse = updateCasmpCall.execute();
        } catch(IOException e) {
          onSyncError(2);
        }

        if (updateCasmpResponse != null && updateCasmpResponse.isSuccessful() && updateCasmpResponse.body() != null) {
          if (updateCasmpResponse.body().status == 0) {
            lcasmp.setSyncedVersion(lcasmp.getVersion());
            localCasmp.updateProgramCaches(lcasmp.getUID(), false);
            CustomProgramManager.updateDynamicShortcut(lcasmp, this.helper,
                App.instance.getApplicationContext());
          } else if (updateCasmpResponse.body().status == 1201) {
          } else if (updateCasmpResponse.body().status == 1104) {
            MiscUtils.recordException(new RuntimeException("STATUS_RESTRICTED while trying to update a custom program ("
                + lcasmpId + ")"));
          } else if (updateCasmpResponse.body().status == 1202) {
            MiscUtils.recordException(new RuntimeException("STATUS_INVALID_INPUT_DATA while trying to update a custom program ("
                + lcasmpId + ")"));
          } else {
            onSyncError(2);
          }
        } else {
          onSyncError(2);
        }
      }
    }

    // This pass has no syncing check. Custom images are fetched for every remaining program, and
    // customProgramsChanged is set when downloadCustomImage returns true.
    for (String lcasmpId : localCasmpIds) {
      if (lcasmpId.equals("0")) {
        continue;
      }
      CustomProgram lcasmp = localCasmp.getPrograms().get(lcasmpId);
      
      if (lcasmp.isCustomImage()) {
        if (SyncManager.downloadCustomImage(lcasmp.getImage())) {
          this.customProgramsChanged = true;
        }
      }
    }

    for (String lcasmpId : localCasmpIds) {
      if (!this.helper.syncing) {
        return;
      }
      if (lcasmpId.equals("0")) {
        continue;
      }
      CustomProgram lcasmp = localCasmp.getPrograms().get(lcasmpId);
      long remoteScoresSyncId = 0;
      long remoteScoresResetId = 0;
      for (LightCustomProgram casmp : remoteCasmps) {
        if (casmp.customProgramUid.equals(lcasmpId)) {
          remoteScoresSyncId = casmp.scoresSyncId;
          remoteScoresResetId = casmp.scoresResetId;
          break;
        }
      }
      // Scores are merged only when the sync or reset id differs from the remote value. A higher
      // remote reset id is adopted first, so the filtering below uses it.
      if (lcasmp.getScoresSyncId() != remoteScoresSyncId
          || lcasmp.getScoresResetId() != remoteScoresResetId) {
        if (remoteScoresResetId > lcasmp.getScoresResetId()) {
          lcasmp.setScoresResetId(remoteScoresResetId);
        }
        Call<API.Envelope<Map<String, CustomProgramDrillScore>>> getScoresCall = this.helper.api.getUserScores(
            lcasmpId, this.helper.user.getUID(), this.helper.user.getSecret());

        Response<API.Envelope<Map<String, CustomProgramDrillScore>>> getScoresResponse = null;

        try {
          getScoresResponse = getScoresCall.execute();
        } catch(IOException e) {
          onSyncError(2);
        }

        Hashtable<String, CustomProgramDrillScore> globalScores = null;
        if (getScoresResponse != null && getScoresResponse.isSuccessful() && getScoresResponse.body() != null) {
          if (getScoresResponse.body().status == 0) {
            if (getScoresResponse.body().data != null) {
              globalScores = new Hashtable<>(getScoresResponse.body().data);
            }
          } else {
            onSyncError(2);
          }
        } else {
          onSyncError(2);
        }
        if (globalScores == null) {
          globalScores = new Hashtable<>();
        }
        Map<String, CustomProgramDrillScore> localScores = localCasmp.getOrCreateScores(
            lcasmpId).getScores();
        List<List<CustomProgramDrill>> allDrills = new ArrayList<>();
        // Drills are gathered from every chapter, or from the flat drill list, so each drill UID
        // is checked once against both score maps.
        if (lcasmp.isWithChapters()) {
          for (CustomProgramChapter casmpc : lcasmp.getChapters()) {
            allDrills.add(casmpc.getDrills());
          }
        } else {
          allDrills.add(lcasmp.getDrills());
        }
        boolean scoresChanged = false;
        SyncManager.waitWhileBusy(this.helper);
        for (List<CustomProgramDrill> drills : allDrills) {
          for (CustomProgramDrill drill : drills) {
            CustomProgramDrillScore globalScore = globalScores.get(drill.getUID());
            CustomProgramDrillScore localScore = localScores.get(drill.getUID());
            // Local scores from before the last reset are discarded
            if (localScore != null
                && (localScore.getDatetime() <= lcasmp.getScoresResetId())) {
              localScores.remove(drill.getUID());
              localScore = null;
              scoresChanged = true;
            }
            if (localScore == null && globalScore == null) {
              continue;
            }
            // A pair with equal score and datetime is already in sync. Any other pair marks the
            // scores as changed, even when the local score is kept, because then it must be
            // uploaded.
            if (localScore != null
                && globalScore != null
                && (localScore.getScore() == globalScore.getScore()
                && localScore.getDatetime() == globalScore.getDatetime())) {
              continue;
            }
            // The remote score wins if it is higher, or equal with a faster response time
            if (globalScore != null
                && globalScore.getDatetime() > lcasmp.getScoresResetId()
                && (localScore == null
                || (globalScore.getScore() > localScore.getScore())
                || (globalScore.getScore() == localScore.getScore()
                && globalScore.getAverageResponseTime() < localScore.getAverageResponseTime()))) {
              localCasmp.getOrCreateScores(lcasmpId).setScore(drill.getUID(),
                  globalScores.get(drill.getUID()));
            }
            scoresChanged = true;
          }
        }
        // With nothing to merge, the remote sync id is adopted and no upload is made.
        if (!scoresChanged) {
          lcasmp.setScoresSyncId(remoteScoresSyncId);
          localCasmp.updateProgramCaches(lcasmpId, true);
          continue;
        }

        this.customProgramsChanged = true;

        // After a merge, the current time becomes the new sync id. The whole local score map is
        // uploaded with it and the reset id.
        lcasmp.setScoresSyncId(System.currentTimeMillis());
        localCasmp.updateProgramCaches(lcasmpId, true);
        Call<API.Envelope<Object>> saveScoresCall = this.helper.api.saveUserDrillScores(
            localCasmp.getOrCreateScores(lcasmpId).getScores(), lcasmpId, this.helper.user.getUID(),
            this.helper.user.getSecret(), lcasmp.getScoresSyncId(),
            lcasmp.getScoresResetId());
        Response<API.Envelope<Object>> saveScoresResponse = null;
        try {
          saveScoresResponse = saveScoresCall.execute();
        } catch(IOException e) {
          onSyncError(2);
        }

        if (saveScoresResponse != null && saveScoresResponse.isSuccessful() && saveScoresResponse.body() != null) {
          if (saveScoresResponse.body().status == 0) {
          } else {
            onSyncError(2);
          }
        } else {
          onSyncError(2);
        }
      }
    }

    if (!this.helper.syncing) {
      return;
    }

    // This snapshot is what the tie-break on the next full sync compares against. It is saved only
    // when every stage has finished.
    App.setEncryptedStringPref("apiHelper_lastSync_customPrograms",
        App.getEncryptedStringPref("customPrograms", "", true), true);
    onSyncSuccess();
  }
}
