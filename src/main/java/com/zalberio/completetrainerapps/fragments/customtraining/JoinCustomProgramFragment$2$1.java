package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completeeartrainer.R;

import unnamed.DialogHelper;
import unnamed.SyncListener;

/**
 * Listener for the sync started after a successful join. On success it opens the shared program;
 * on error it alerts only while the fragment is still attached.
 */
class JoinCustomProgramFragment$2$1 implements SyncListener {
  public final JoinCustomProgramFragment$2 callback;

  public JoinCustomProgramFragment$2$1(
      JoinCustomProgramFragment$2 callback) {
    this.callback = callback;
  }

  @Override
  public final void onFailure() {
    JoinCustomProgramFragment fragment = callback.fragment;
    if (fragment.isAdded()) {
      // Once the flag is set, the progress dialog is left as it is.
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
