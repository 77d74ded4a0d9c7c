/*
 * Deferred task posted by EasyChaptersFragment after prepareOverlay(); if the fragment is still
 * added and the activity has no overlayDialog yet, it creates a HelperDialog for the section score
 * helper and stores it in that slot.
 */
package com.zalberio.completeeartrainer.fragments;

import trainer.BaseActivity;
import trainer.helper.HelperDialog;

// Opens the section score helper unless a helper dialog is already set
public class EasyChaptersFragment$2 implements Runnable {
  
  public final EasyChaptersFragment fragment;

  public EasyChaptersFragment$2(EasyChaptersFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    if (fragment.isAdded()) {
      BaseActivity activity = fragment.activity;
      String[] helpers = {"overlay_helper_section_score"};
      if (activity.overlayDialog == null) {
        activity.overlayDialog = new HelperDialog(activity, -1, helpers);
      }
    }
  }
}
