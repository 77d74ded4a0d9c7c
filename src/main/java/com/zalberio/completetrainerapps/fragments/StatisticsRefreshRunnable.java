/*
 * Reloads statistics only when the app's current activity exists and is showing an attached
 * StatisticsFragment; in any other case it does nothing.
 */
package com.zalberio.completetrainerapps.fragments;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.App;


public final class StatisticsRefreshRunnable implements Runnable {
    @Override
    public final void run() {
        CETActivity activity = App.instance.currentActivity;
        if (activity != null) {
            BaseFragment current = activity.currentFragment;
            if (current != null && (current instanceof StatisticsFragment) && current.isAdded()) {
                ((StatisticsFragment) activity.currentFragment).reloadStatistics();
            }
        }
    }
}
