package unnamed;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.SoundBanksFragment;

/**
 * Main-thread outcome of SoundBankDownloadThread: kind 0 the system download manager is disabled
 * (the download can't start: the user is told), kind 1 the download was enqueued (its progress is
 * followed and the sound banks screen shows it).
 */
public final class DownloadEventTask implements Runnable {
    public final App app;
    public final int kind;

    public DownloadEventTask(App app, int kind) {
        this.app = app;
        this.kind = kind;
    }

    @Override
    public void run() {
        CETActivity activity = app.currentActivity;
        if (activity == null) {
            return;
        }
        if (kind == 0) {
            SoundBankUtil.showAlertDialog(activity, R.string.error_title, R.string.sound_bank_download_error, 0, null);
        } else {
            activity.receiverManager.start();
        }
        if (activity.currentFragment instanceof SoundBanksFragment) {
            ((SoundBanksFragment) activity.currentFragment).updateSoundBankViews();
        }
    }
}
