package com.zalberio.completetrainerapps.fragments.customtraining;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.materialedittext.MaterialEditText;

import java.util.List;

import unnamed.AppConstants;
import unnamed.CustomProgramManager;
import unnamed.NavigationManager;
import unnamed.TaskRunnable2;
import unnamed.ViewClickHandler;

/**
 * Dialog that joins a custom program by share code, typed in or passed as the "shareUID" argument,
 * then syncs and opens the matching local program.
 */
public class JoinCustomProgramFragment extends CustomProgramDialogFragment {
  /**
   * Set once a join succeeded and its sync was started. It is saved across recreation so the
   * dialog resumes opening the program instead of joining again. Error paths then leave the
   * progress dialog alone.
   */
  public boolean syncDataCallMade;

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

    if (savedInstanceState != null) {
      shareUid = savedInstanceState.getString("shareUID", null);
      if (shareUid != null) {
        ((MaterialEditText) mainContentLayout.findViewById(R.id.code)).setText(shareUid);
      }

      syncDataCallMade = savedInstanceState.getBoolean("syncDataCallMade", false);
      // The join already went through before recreation. Open the program now if no sync is
      // running, otherwise wait for the running sync to finish.
      if (syncDataCallMade) {
        if (!programRepository.syncing) {
          openSharedProgram();
        } else {
          programRepository.queueCallback(new JoinCustomProgramFragment$1(this));
        }
      }
    } else {

      // Check if we have a share code to (try to) process
      if (getArguments() != null) {
        shareUid = getArguments().getString("shareUID", null);
        if (shareUid != null) {
          String logTag = AppConstants.LOG_TAG;
          // Posted to the view's queue, so it runs after onCreateContent has returned.
          fragmentView.post(new TaskRunnable2(27,this));
        }
      }
    }
  }

  public final void joinCustomProgram() {
    shareUid = ((MaterialEditText) mainContentLayout.findViewById(R.id.code)).getText().toString();
    // An empty code sends nothing and shows no progress dialog.
    if (shareUid.isEmpty()) {
      return;
    }

    activity.showProgressDialog(true, R.string.joining_custom_program, false, null);

    // Make an async request to the API to join the Custom Program
    programRepository.api
        .joinGroup(shareUid, programRepository.user.getUID(), programRepository.user.getSecret(),
            app.activityTracker.licenseStateKnown ? 1 : 0)
        .enqueue(new JoinCustomProgramFragment$2(this));
  }

  /**
   * Looks for a local program whose share UID equals shareUid, skipping id "0". If none matches,
   * it falls back to the custom training screen. shareUid must be non-null here.
   */
  public final void openSharedProgram() {
    // Sync callbacks can arrive after the fragment is detached.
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
    // Only set values are stored; on restore the defaults null and false stand for "absent".
    if (shareUid != null) {
      outState.putString("shareUID", shareUid);
    }

    if (syncDataCallMade) {
      outState.putBoolean("syncDataCallMade", true);
    }
  }

  @Override
  public final void onStateChanged(int item) {
    if ((item == 0 || item == 7) && isAdded()) {
      // Create a local reference to the tool
      CustomProgramManager customProgramManager = programSettings;

      customProgramManager.isUserAvailable(uuid);
    }
  }
}
