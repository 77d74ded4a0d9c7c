package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completeeartrainer.R;

import unnamed.DialogHelper;
import unnamed.SyncListener;

/**
 * Waits for a sync that was still running when the dialog was restored. On success it opens the
 * shared program; on error it shows the general error if still attached.
 */
class JoinCustomProgramFragment$1 implements SyncListener {
  public final JoinCustomProgramFragment fragment;

  public JoinCustomProgramFragment$1(
      JoinCustomProgramFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onFailure() {
    if (fragment.isAdded()) {
      // Only hides the progress dialog while no sync has been started by this dialog.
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
