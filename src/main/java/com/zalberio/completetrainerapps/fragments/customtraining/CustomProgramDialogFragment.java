/*
 * Full-screen dialog base for custom programs that loads the app's sync state and user data into
 * fields when its view is created.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completetrainerapps.fragments.FullScreenDialogFragment;

import unnamed.CustomProgramManager;
import unnamed.SyncManager;

public class CustomProgramDialogFragment extends FullScreenDialogFragment {

  public SyncManager programRepository;
  public CustomProgramManager programSettings;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    // Both fields are assigned before super.onCreateView runs.
    this.programRepository = app.getSyncState();
    this.programSettings = app.getUserData(true);
    return super.onCreateView(inflater, container, savedInstanceState);
  }
}
