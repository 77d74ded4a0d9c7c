package unnamed;

import com.zalberio.completetrainerapps.App;

/**
 * Delayed step of the SoundBankDownloader: kind 0 checks the download state again (start), kind 1
 * retries the download of the selected sound bank after a failure.
 */
public final class DownloaderRunnable implements Runnable {
    public final SoundBankDownloader downloader;
    public final int kind;

    public DownloaderRunnable(SoundBankDownloader downloader, int kind) {
        this.downloader = downloader;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            downloader.start();
            return;
        }
        // The activity may have been replaced meanwhile: only its own downloader retries.
        if (App.instance.currentActivity == null || App.instance.currentActivity.receiverManager != downloader
                || !downloader.waitingForStatus) {
            return;
        }
        downloader.waitingForStatus = false;
        downloader.download(App.instance.appInfo.soundBank);
    }
}
