package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.CustomProgram;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.DialogHelper;

/**
 * Handles the join response. Status 0 and 1301 both start a sync. Status 1201 shows the "not
 * found" dialog. Any other status, an unsuccessful HTTP response, an empty body or a network
 * failure shows the general error.
 */
class JoinCustomProgramFragment$2 implements Callback<API.Envelope<Object>> {
  public final JoinCustomProgramFragment fragment;

  public JoinCustomProgramFragment$2(
      JoinCustomProgramFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onFailure(Call<API.Envelope<Object>> call, Throwable e) {
    if (fragment.isAdded()) {
      // The progress dialog is hidden only while no sync has been started from this dialog.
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
      if (response.body().status == 0 || response.body().status == 1301) {

        // Find the local copy of the shared program, if any
        CustomProgram customProgram = null;
        // Only for status 1301 is the local copy looked up, using the same skip of id "0" as
        // openSharedProgram. If no copy exists, nothing is changed before the sync.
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
          if (customProgram != null) {
            // Decrease the version so we can sync and get the new data
            customProgram.setVersion(customProgram.getVersion() - 1);
          }
        }

        // The version change above happens even if the fragment is gone, but no sync is started
        // then.
        if (fragment.isAdded()) {
          // Run the sync
          fragment.programRepository.sync(9, fragment.activity,
              new JoinCustomProgramFragment$2$1(this), false, null, false);
          // Set after starting the sync. From here on, errors keep the progress dialog, and a
          // recreated dialog resumes through the saved flag.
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
