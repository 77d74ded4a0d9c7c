package unnamed;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.SoundBanksFragment;

/**
 * Main-thread update of the sound banks screen from the download status thread: kind 1 a download
 * finished, 2 it waits (paused or pending: indeterminate progress), 3 it failed, 4 progress in
 * percent. Nothing happens when that screen is not shown.
 */
public final class SoundBankTask implements Runnable {
    public final int soundBankId;
    public final int kind;
    public final float progress;

    public SoundBankTask(int soundBankId, int kind) {
        this(soundBankId, kind, 0.0F);
    }

    public SoundBankTask(int soundBankId, int kind, float progress) {
        this.soundBankId = soundBankId;
        this.kind = kind;
        this.progress = progress;
    }

    @Override
    public void run() {
        CETActivity activity = App.instance.currentActivity;
        if (activity == null || !(activity.currentFragment instanceof SoundBanksFragment)) {
            return;
        }
        SoundBanksFragment fragment = (SoundBanksFragment) activity.currentFragment;
        if (kind == 2) {
            fragment.setDownloadProgress(0.0F, soundBankId, true);
        } else if (kind == 4) {
            fragment.setDownloadProgress(progress, soundBankId, false);
        } else {
            fragment.updateSoundBankViews();
        }
    }
}
