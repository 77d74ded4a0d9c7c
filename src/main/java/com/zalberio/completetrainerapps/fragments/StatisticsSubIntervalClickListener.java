/*
 * Click handler for an inversion row in the statistics overview. It selects both the item id and
 * the inversion, then reloads so that the inversion's own time series is drawn.
 */
package com.zalberio.completetrainerapps.fragments;

import android.view.View;

public final class StatisticsSubIntervalClickListener implements View.OnClickListener {
    /**
     * This is 0 for chord rows and 1 for key chord degree rows; both cases set the same fields.
     */
    public final int listenerType;
    public final StatisticsFragment.loadDataTask task;
    public final int index;
    /**
     * The inversion number, 1 to 3, which is stored as selectedInversion. A value above 0 makes
     * the detail title carry the inversion name.
     */
    public final int subIndex;

    public StatisticsSubIntervalClickListener(StatisticsFragment.loadDataTask task, int index, int subIndex, int listenerType) {
        this.listenerType = listenerType;
        this.task = task;
        this.index = index;
        this.subIndex = subIndex;
    }

    @Override
    public final void onClick(View view) {
        int listenerType = this.listenerType;
        int subIndex = this.subIndex;
        int index = this.index;
        StatisticsFragment.loadDataTask task = this.task;
        switch (listenerType) {
            case 0: {
                StatisticsFragment fragment = task.fragment;
                fragment.selectedItem = index;
                fragment.selectedInversion = subIndex;
                fragment.reloadStatistics();
                return;
            }
            default: {
                StatisticsFragment fragment = task.fragment;
                fragment.selectedItem = index;
                fragment.selectedInversion = subIndex;
                fragment.reloadStatistics();
                return;
            }
        }
    }
}
