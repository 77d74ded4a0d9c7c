/*
 * Handles a cancelled end-date dialog opened by StatisticsFragment$6 and reselects spinner
 * position period minus one.
 */
package com.zalberio.completeeartrainer.fragments;

import android.content.DialogInterface;

public class StatisticsFragment$9 implements DialogInterface.OnCancelListener {
    public final StatisticsFragment fragment;

    public StatisticsFragment$9(StatisticsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.fragment.periodSpinner.setSelection(this.fragment.period - 1);
    }
}
