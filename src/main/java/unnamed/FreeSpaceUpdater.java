/*
 * Runnable that writes a free/total storage message into the free_space view of the sound banks
 * screen. It does this only when that fragment is the current, active fragment of the current
 * activity, and does nothing otherwise.
 */
package unnamed;

import android.widget.TextView;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.SoundBanksFragment;

final public class FreeSpaceUpdater implements Runnable {

    public final long totalSpace;
    public final long freeSpace;

    public FreeSpaceUpdater(long totalSpace, long freeSpace) {
        this.totalSpace = totalSpace;
        this.freeSpace = freeSpace;
    }

    @Override
    public void run() {
        CETActivity activity = App.instance.currentActivity;
        if (activity != null) {
            BaseFragment fragment = activity.currentFragment;
            // A null activity, any other fragment or an inactive one skips the update.
            if (fragment instanceof SoundBanksFragment && fragment.isActive()) {
                String freeSpaceMessage;
                // 1073741824 bytes is 2^30. Above it, both values are shown in GB after
                // AppUtils.roundTo with 2, e.g. a total of 2147483648 gives 2.0. Exactly 2^30 or
                // less uses whole MB via Math.round, e.g. 524288000 gives 500.
                if (totalSpace > 1073741824L) // If we have more than 1GB of total space...
                    freeSpaceMessage = String.format(
                            activity.getResources().getString(R.string.free_space_gb), String.valueOf(AppUtils.roundTo(((double) freeSpace / 1024 / 1024 / 1024), 2)),
                            String.valueOf(AppUtils.roundTo(((double) totalSpace / 1024 / 1024 / 1024), 2))
                    );
                else
                    freeSpaceMessage = String.format(
                            activity.getResources().getString(R.string.free_space_mb), String.valueOf(Math.round(((double) freeSpace / 1024 / 1024))),
                            String.valueOf(Math.round(((double) totalSpace / 1024 / 1024)))
                    );
                ((TextView) activity.currentFragment.fragmentView.findViewById(R.id.free_space)).setText(freeSpaceMessage);
            }
        }
    }
}
