/*
 * Deferred task posted by EasyDrillsFragment.onViewCreated; when run, it passes the pending helper
 * names, in the order they were collected, to the activity's showOverlayHelpers.
 */
package com.zalberio.completeeartrainer.fragments;

import java.util.ArrayList;

// Shows the pending overlay helpers
public class EasyDrillsFragment$3 implements Runnable {
  
  public final EasyDrillsFragment fragment;
  public final ArrayList items;

  public EasyDrillsFragment$3(EasyDrillsFragment fragment, ArrayList list) {
    this.fragment = fragment;
    this.items = list;
  }

  @Override
  public void run() {
    fragment.activity.showOverlayHelpers((String[]) items.toArray(new String[0]));
  }
}
