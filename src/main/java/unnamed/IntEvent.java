package unnamed;

import android.os.StatFs;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.SoundBanksFragment;

/**
 * A small posted action chosen by kind. 8: cloud data was merged into the local data, so the
 * screens refresh. 19: the sound bank download is paused or pending, shown as an indeterminate
 * bar. 20: a failed download was queued again, so the bank list refreshes. 22 (background):
 * measures the storage that holds the banks and posts the free-space line.
 */
public final class IntEvent implements Runnable {
    public final int kind;

    public IntEvent(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        App app = App.instance;
        CETActivity activity = app != null ? app.currentActivity : null;
        switch (kind) {
            case 8:
                if (activity != null) {
                    activity.notifyFragments(2);
                }
                return;
            case 19: {
                SoundBanksFragment fragment = soundBanksFragment(activity);
                if (fragment != null && activity.receiverManager != null) {
                    fragment.setDownloadProgress(0f, activity.receiverManager.currentSoundBank, true);
                }
                return;
            }
            case 20: {
                SoundBanksFragment fragment = soundBanksFragment(activity);
                if (fragment != null) {
                    fragment.updateSoundBankViews();
                }
                return;
            }
            case 22: {
                if (app == null) {
                    return;
                }
                StatFs stat = new StatFs(app.getFilesDir().getAbsolutePath());
                long total = stat.getBlockCountLong() * stat.getBlockSizeLong();
                long free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                App.postToMainThread(new FreeSpaceUpdater(total, free));
                return;
            }
            default:
                AppLogger.logWarning("IntEvent: unknown kind " + kind);
        }
    }

    private static SoundBanksFragment soundBanksFragment(CETActivity activity) {
        if (activity == null) {
            return null;
        }
        BaseFragment fragment = activity.currentFragment;
        return fragment instanceof SoundBanksFragment && fragment.isActive() ? (SoundBanksFragment) fragment : null;
    }
}
