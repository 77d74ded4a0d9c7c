package com.zalberio.completetrainerapps.fragments;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.App;

import unnamed.ScreenFragment;

/**
 * Reloads statistics only when the current activity shows an attached StatisticsFragment. With no
 * activity or another screen, it does nothing.
 */
public final class StatisticsRefreshRunnable implements Runnable {
    @Override
    public final void run() {
        // Read only; the value is not used.
        int discarded = StatisticsFragment.ImportDatabaseThread.discardedResultsIds;
        CETActivity activity = App.instance.currentActivity;
        if (activity != null) {
            ScreenFragment current = activity.currentFragment;
            if (current != null && (current instanceof StatisticsFragment) && current.isAttached()) {
                ((StatisticsFragment) activity.currentFragment).reloadStatistics();
            }
        }
    }
}
