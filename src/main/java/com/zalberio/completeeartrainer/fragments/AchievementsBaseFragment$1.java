/*
 * Dialog button callback that calls onBackPressed on the given achievements fragment, unless that
 * fragment's isRefreshing flag is set.
 */
package com.zalberio.completeeartrainer.fragments;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class AchievementsBaseFragment$1 implements MaterialDialog.SingleButtonCallback {

  public final AchievementsBaseFragment fragment;

  public AchievementsBaseFragment$1(AchievementsBaseFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(MaterialDialog dialog, DialogAction which) {
    if (!fragment.isRefreshing) {
      fragment.onBackPressed();
    }
  }
}
