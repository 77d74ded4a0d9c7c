/*
 * Click handler for one row of the statistics overview list. It makes the row's item id the
 * selected item and reloads, so the fragment redraws with that item's time series.
 */
package com.zalberio.completetrainerapps.fragments;

import android.view.View;

public final class StatisticsIntervalClickListener implements View.OnClickListener {
    /**
     * The list builder sets this to 0 for intervals, 1 for chords, 2 for scales and 3 for key
     * chord degrees; every case below performs the same steps.
     */
    public final int listenerType;
    public final StatisticsFragment.loadDataTask task;
    /**
     * This is the item id the row stands for, not its position in the list.
     */
    public final int index;

    public StatisticsIntervalClickListener(StatisticsFragment.loadDataTask task, int index, int listenerType) {
        this.listenerType = listenerType;
        this.task = task;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        int listenerType = this.listenerType;
        int index = this.index;
        StatisticsFragment.loadDataTask task = this.task;
        switch (listenerType) {
            case 0: {
                StatisticsFragment fragment = task.fragment;
                fragment.selectedItem = index;
                // Resetting the inversion to 0 opens the item as a whole, so no inversion name is
                // added to the detail title, even if an inversion was selected before.
                fragment.selectedInversion = 0;
                fragment.reloadStatistics();
                return;
            }
            case 1: {
                StatisticsFragment fragment = task.fragment;
                fragment.selectedItem = index;
                fragment.selectedInversion = 0;
                fragment.reloadStatistics();
                return;
            }
            case 2: {
                StatisticsFragment fragment = task.fragment;
                fragment.selectedItem = index;
                fragment.selectedInversion = 0;
                fragment.reloadStatistics();
                return;
            }
            default: {
                StatisticsFragment fragment = task.fragment;
                fragment.selectedItem = index;
                fragment.selectedInversion = 0;
                fragment.reloadStatistics();
                return;
            }
        }
    }
}
