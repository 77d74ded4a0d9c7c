/*
 * Two-step reload. Type 0 waits until dataLoaded is false, then posts a type 1 task that calls
 * reloadStatistics on the main thread.
 */
package unnamed;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.StatisticsFragment;

public final class StatisticsTask implements Runnable {

    public final int type;
    public final StatisticsFragment fragment;

    public StatisticsTask(StatisticsFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        int type = this.type;
        StatisticsFragment fragment = this.fragment;
        switch (type) {
            case 0:
                // Blocks this thread in 20 ms sleeps and quits without reloading once the fragment
                // is inactive. An interrupted sleep just continues the loop.
                while (fragment.dataLoaded) {
                    if (!fragment.isActive()) {
                        return;
                    }
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {
                    }
                }
                App.postToMainThread(new StatisticsTask(fragment, 1));
                break;
            default:
                fragment.reloadStatistics();
                break;
        }
    }
}
