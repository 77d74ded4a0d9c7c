/*
 * Lets the user join a shared custom program by typing or receiving a share code, then opens that
 * program once the local data is synced. joinCustomProgram sends the join request. JoinCallback
 * reads the envelope status and, on status 0 or 1301, starts a repository sync. JoinSyncListener
 * then calls openSharedProgram, which navigates to the local program whose share UID matches, or
 * falls back to custom training. shareUid and syncDataCallMade survive recreation, so a restored
 * fragment can open the program at once or wait for a running sync through PendingSyncListener.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.materialedittext.MaterialEditText;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AppConstants;
import unnamed.CustomProgramManager;
import unnamed.DialogHelper;
import unnamed.NavigationManager;
import unnamed.SyncListener;
import unnamed.TaskRunnable2;
import unnamed.ViewClickHandler;

public class JoinCustomProgramFragment extends CustomProgramDialogFragment {
  /**
   * Set to true only after the post-join sync has been requested. While it is true, the error
   * paths leave the progress dialog alone, and a restored fragment resumes by opening the program.
   */
  public boolean syncDataCallMade;

  /**
   * The share code being joined, taken from the text field, saved state or arguments.
   * openSharedProgram compares it against every local program's share UID, so it must be non-null
   * by then.
   */
  public String shareUid;

  @Override
  public final View createContentView(ViewGroup container) {
    return layoutInflater.inflate(R.layout.custom_program_dialog_join, container, false);
  }

  @Override
  public final void onCreateContent(Bundle savedInstanceState) {
    // Create a local reference to the tool
    CustomProgramManager customProgramManager = programSettings;

    customProgramManager.isUserAvailable(uuid);

    mainContentLayout.findViewById(R.id.button_join)
        .setOnClickListener(new ViewClickHandler(11,this));

    // Restoring after recreation puts the saved code back into the field and resumes any sync that
    // was started before.
    if (savedInstanceState != null) {
      shareUid = savedInstanceState.getString("shareUID", null);
      if (shareUid != null) {
        ((MaterialEditText) mainContentLayout.findViewById(R.id.code)).setText(shareUid);
      }

      syncDataCallMade = savedInstanceState.getBoolean("syncDataCallMade", false);
      if (syncDataCallMade) {
        // With no sync running, the program can be opened now; otherwise the queued listener opens
        // it, or shows the error, when the running sync reports.
        if (!programRepository.syncing) {
          openSharedProgram();
        } else {
          programRepository.queueCallback(new PendingSyncListener(this));
        }
      }
    } else {

      // Check if we have a share code to (try to) process
      if (getArguments() != null) {
        shareUid = getArguments().getString("shareUID", null);
        // A code passed in the arguments is not handled inline; the task is posted to fragmentView
        // so it runs later on the UI thread, after onCreateContent returns.
        if (shareUid != null) {
          String logTag = AppConstants.LOG_TAG;
          fragmentView.post(new TaskRunnable2(27,this));
        }
      }
    }
  }

  /**
   * Empty input is ignored without feedback. The text is not trimmed, so a code with spaces is
   * sent unchanged, and the license state is passed to the API as 1 or 0.
   */
  public final void joinCustomProgram() {
    shareUid = ((MaterialEditText) mainContentLayout.findViewById(R.id.code)).getText().toString();
    if (shareUid.isEmpty()) {
      return;
    }

    activity.showProgressDialog(true, R.string.joining_custom_program, false, null);

    // Make an async request to the API to join the Custom Program
    programRepository.api
        .joinGroup(shareUid, programRepository.user.getUID(), programRepository.user.getSecret(),
            app.activityTracker.licenseStateKnown ? 1 : 0)
        .enqueue(new JoinCallback(this));
  }

  /**
   * Scans the program ids in order, skips id "0", and opens the first program whose share UID
   * equals shareUid. For example, ids ["0","a","b"] where b's share UID is "XYZ" and shareUid is
   * "XYZ" opens b; if nothing matches, the user is sent back to custom training.
   */
  public final void openSharedProgram() {
    if (!isAdded()) {
      return;
    }

    CustomProgram customProgram = null;
    for (String programId : (List<String>) programSettings.getProgramIds()) {
      if (programId.equals("0")) {
        continue;
      }
      if (shareUid.equals(programSettings.getPrograms().get(programId).getShareUID())) {
        customProgram = programSettings.getPrograms().get(programId);
        break;
      }
    }

    if (customProgram != null) {

      // Open the program that matches the share code
      NavigationManager.getInstance().navigateToCustomProgram(customProgram, null, uuid);
    } else {
      NavigationManager.getInstance().resetAndGoToCustomTraining(uuid, false);
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a non-null code and a true flag are written, which matches the null and false defaults
    // used when reading them back.
    if (shareUid != null) {
      outState.putString("shareUID", shareUid);
    }

    if (syncDataCallMade) {
      outState.putBoolean("syncDataCallMade", true);
    }
  }

  @Override
  public final void onStateChanged(int item) {
    // Only state values 0 and 7, and only while attached, repeat the availability check made in
    // onCreateContent.
    if ((item == 0 || item == 7) && isAdded()) {
      // Create a local reference to the tool
      CustomProgramManager customProgramManager = programSettings;

      customProgramManager.isUserAvailable(uuid);
    }
  }

  /**
   * Queued on the repository when the fragment is recreated during the post-join sync. It behaves
   * like JoinSyncListener but holds the fragment directly.
   */
  private static class PendingSyncListener implements SyncListener {
    public final JoinCustomProgramFragment fragment;

    public PendingSyncListener(
        JoinCustomProgramFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public final void onFailure() {
      if (fragment.isAdded()) {
        if (!fragment.syncDataCallMade) {
          fragment.activity.hideProgressDialog();
        }
        DialogHelper.showAlertDialog(fragment.activity, R.string.error_title,
            R.string.error_api_general, 0, null);
      }
    }

    @Override
    public final void onSuccess() {
      fragment.openSharedProgram();
    }
  }

  /**
   * Retrofit callback for the join request. Every branch checks isAdded before touching the
   * activity, because the response can arrive after the fragment is detached.
   */
  private static class JoinCallback implements Callback<API.Envelope<Object>> {
    public final JoinCustomProgramFragment fragment;

    public JoinCallback(
        JoinCustomProgramFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public final void onFailure(Call<API.Envelope<Object>> call, Throwable e) {
      if (fragment.isAdded()) {
        if (!fragment.syncDataCallMade) {
          fragment.activity.hideProgressDialog();
        }
        DialogHelper.showAlertDialog(fragment.activity, R.string.error_title,
            R.string.error_api_general, 0, null);
      }
    }

    @Override
    public final void onResponse(Call<API.Envelope<Object>> call,
        Response<API.Envelope<Object>> response) {
      if (response.isSuccessful() && response.body() != null) {
        // Statuses 0 and 1301 both lead to a sync, and 1201 shows the not-found alert. Any other
        // status, a non-2xx response or an empty body shows the general error.
        if (response.body().status == 0 || response.body().status == 1301) {

          // Find the local copy of the shared program, if any
          CustomProgram customProgram = null;
          if (response.body().status == 1301) {
            for (String programId : (List<String>) fragment.programSettings.getProgramIds()) {
              if (programId.equals("0")) {
                continue;
              }
              if (fragment.shareUid.equals(fragment.programSettings.getPrograms().get(programId).getShareUID())) {
                customProgram = fragment.programSettings.getPrograms().get(programId);
                break;
              }
            }
            // A local copy at version 5 becomes version 4, so the sync sees it as older than the
            // server copy.
            if (customProgram != null) {
              // Decrease the version so we can sync and get the new data
              customProgram.setVersion(customProgram.getVersion() - 1);
            }
          }

          // When detached, no sync is started and the flag stays false, so nothing tries to open
          // the program later.
          if (fragment.isAdded()) {
            // Run the sync
            fragment.programRepository.sync(9, fragment.activity,
                new JoinSyncListener(this), false, null, false);
            fragment.syncDataCallMade = true;
          }
        } else if (response.body().status == 1201) {
          if (fragment.isAdded()) {
            if (!fragment.syncDataCallMade) {
              fragment.activity.hideProgressDialog();
            }
            DialogHelper.showAlertDialog(fragment.activity, R.string.custom_program_not_found_title,
                R.string.custom_program_not_found, 0, null);
          }
        } else {
          if (fragment.isAdded()) {
            if (!fragment.syncDataCallMade) {
              fragment.activity.hideProgressDialog();
            }
            DialogHelper.showAlertDialog(fragment.activity, R.string.error_title,
                R.string.error_api_general, 0, null);
          }
        }
      } else {
        if (fragment.isAdded()) {
          if (!fragment.syncDataCallMade) {
            fragment.activity.hideProgressDialog();
          }
          DialogHelper.showAlertDialog(fragment.activity, R.string.error_title,
              R.string.error_api_general, 0, null);
        }
      }
    }
  }

  /**
   * Reaches the fragment through the JoinCallback that created it. On success it opens the joined
   * program, and on failure it shows the general error.
   */
  private static class JoinSyncListener implements SyncListener {
    public final JoinCallback callback;

    public JoinSyncListener(
        JoinCallback callback) {
      this.callback = callback;
    }

    @Override
    public final void onFailure() {
      JoinCustomProgramFragment fragment = callback.fragment;
      if (fragment.isAdded()) {
        if (!fragment.syncDataCallMade) {
          fragment.activity.hideProgressDialog();
        }
        DialogHelper.showAlertDialog(fragment.activity, R.string.error_title,
            R.string.error_api_general, 0, null);
      }
    }

    @Override
    public final void onSuccess() {
      callback.fragment.openSharedProgram();
    }
  }
}
