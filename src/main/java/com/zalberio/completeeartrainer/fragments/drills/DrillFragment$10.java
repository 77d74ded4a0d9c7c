/*
 * Click listener bound to a fragment and an id: a click first calls DrillFragment.finishIfPending,
 * then passes the id minus 944 to onListItemSelected.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.view.View;

public class DrillFragment$10 implements View.OnClickListener {
  public final DrillFragment this$0;
  public final int val$id;
  
  public DrillFragment$10(DrillFragment paramDrillFragment, int paramInt) { this.this$0 = paramDrillFragment; this.val$id = paramInt; }
  
  @Override
  public void onClick(View paramView) {
    DrillFragment.finishIfPending(this$0);
    this$0.onListItemSelected(this.val$id - 944);
  }
}
