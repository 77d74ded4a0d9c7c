package unnamed;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalberio.completeeartrainer.CETActivity;

/**
 * Sound bank download broadcasts, registered by CETActivity while it is in the foreground:
 * kind 0 a click on the download notification (opens the sound banks screen), kind 1 a finished
 * download (the tracked one is checked and moved into place by the status thread).
 */
public final class DownloadReceiver extends BroadcastReceiver {
    public final SoundBankDownloader downloader;
    public final int kind;

    public DownloadReceiver(SoundBankDownloader downloader, int kind) {
        this.downloader = downloader;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 0) {
            CETActivity activity = downloader.activity;
            if (activity != null && !activity.isFinishing()) {
                NavigationManager.getInstance().goToScreen2(Screen.SOUND_BANKS, null, null);
            }
            return;
        }
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        if (id != -1L && id == downloader.downloadId) {
            downloader.start();
        }
    }
}
