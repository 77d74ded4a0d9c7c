/*
 * Click handler for one sound bank in SoundBanksFragment, where the fixed action decides whether a
 * click cycles a preview, starts or cancels a download through the activity's SoundBankDownloader,
 * or deletes the bank. Queue state is kept in the string prefs currentDownloadQueue,
 * currentDownloadID and currentDownloadSoundBank. The cancel paths edit or clear these prefs
 * before the fragment redraws its views.
 */
package unnamed;

import android.app.DownloadManager;
import android.view.View;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.SoundBanksFragment;

import java.util.HashMap;

/**
 * One listener for three buttons. Action 0 previews, 1 starts or cancels a download, and any other
 * value deletes the downloaded bank (button_delete).
 */
public final class SoundBankClickListener implements View.OnClickListener {

    public final int action;
    public final SoundBanksFragment fragment;
    /**
     * Index into SoundBankUtil.SOUND_BANK_LEVELS, and the key used for previewIndexes and
     * downloader statuses.
     */
    public final int soundBank;

    public SoundBankClickListener(SoundBanksFragment soundBanksFragment, int soundBank, int action) {
        this.action = action;
        this.fragment = soundBanksFragment;
        this.soundBank = soundBank;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SoundBanksFragment soundBanksFragment = this.fragment;
                // Without a connection only a toast is shown and the preview index stays
                // unchanged.
                if (!AppUtils.isNetworkConnected(soundBanksFragment.activity)) {
                    MessageLogger.showToast(R.string.sound_bank_no_connection);
                    return;
                }
                // previewIndexes is created on the first preview of any bank.
                if (soundBanksFragment.previewIndexes == null) {
                    soundBanksFragment.previewIndexes = new HashMap<>();
                }
                // Cycles through the bank's preview levels, starting at 0 on the first click. With
                // 3 levels and a stored 2, the next index is (2 + 1) % 3 = 0. The bank index is
                // checked before the levels array is read.
                Integer num = (Integer) soundBanksFragment.previewIndexes.get(this.soundBank);
                int num2 = 0;
                if (num != null) {
                    int next = num.intValue() + 1;
                    SoundBankUtil.checkSoundBankIndex(this.soundBank);
                    num2 = next % SoundBankUtil.SOUND_BANK_LEVELS[this.soundBank];
                }
                // The progress indicator is shown and the new index stored before the background
                // DeferredAction (mode 2) loads that preview.
                soundBanksFragment.setPreviewProgressVisible(this.soundBank, true);
                soundBanksFragment.previewIndexes.put(this.soundBank, num2);
                App.postToBackgroundThread(new DeferredAction(soundBanksFragment, this.soundBank, num2, 2));
                return;
            case 1:
                SoundBanksFragment soundBanksFragment2 = this.fragment;
                int i = this.soundBank;
                SoundBankDownloader downloader = soundBanksFragment2.activity.receiverManager;
                // A status of -1 makes the click do nothing.
                if (downloader.getStatus(i) == -1) {
                    return;
                }
                // Statuses 2 and 3 turn this click into a cancel; any other status starts a
                // download.
                if (downloader.getStatus(i) == 2 || downloader.getStatus(i) == 3) {
                    if (downloader.downloadId == -1 || downloader.currentSoundBank != i) {
                        // Not the active download: drop it from the queue
                        downloader.setStatus(i, 0);
                        // The queue pref is a comma-separated list of bank ids, rebuilt from every
                        // id except i with the trailing comma trimmed. For example, removing 4
                        // from 1,4,2 leaves 1,2. The pref is removed when no id remains.
                        String stringPref = App.getStringPref("currentDownloadQueue", "");
                        if (!stringPref.isEmpty()) {
                            String[] split = stringPref.split(",");
                            if (split.length != 0) {
                                String str = "";
                                for (String str2 : split) {
                                    int parseInt = Integer.parseInt(str2);
                                    if (parseInt != i) {
                                        str = StringFormatter.enclose(parseInt, str, ",");
                                    }
                                }
                                if (str.endsWith(",")) {
                                    str = str.substring(0, str.length() - 1);
                                }
                                if (!str.isEmpty()) {
                                    App.setStringPref("currentDownloadQueue", str);
                                } else {
                                    App.removePref("currentDownloadQueue");
                                }
                            }
                        }
                    } else {
                        // Cancels the active download. It clears the saved prefs, removes the
                        // system download (errors ignored), resets the downloader, then moves on
                        // to the next queued bank.
                        DownloadManager downloadManager = (DownloadManager) downloader.activity.getSystemService("download");
                        App.removePref("currentDownloadID");
                        App.removePref("currentDownloadSoundBank");
                        int currentSoundBank = downloader.currentSoundBank;
                        // Status -1 is set for the bank and the downloader's id, bank and retry
                        // count are reset before the next queued bank is started.
                        if (currentSoundBank != -1) {
                            downloader.activity.receiverManager.setStatus(currentSoundBank, -1);
                            SoundBankDownloader activeDownloader = downloader.activity.receiverManager;
                            try {
                                downloadManager.remove(downloader.downloadId);
                            } catch (Exception unused) {
                            }
                            activeDownloader.downloadId = -1;
                            activeDownloader.currentSoundBank = -1;
                            activeDownloader.retryCount = 0;
                            // If the canceled bank is the one currently selected in appInfo, the
                            // selection falls back to bank 0.
                            if (App.instance.appInfo.soundBank == i) {
                                ServiceNotifier.setSoundBank(0);
                            }
                            downloader.activity.receiverManager.onDownloadStateChanged();
                            // After state changes are announced, BackgroundThread(2) is started
                            // and then dequeueNext picks the next bank from the queue.
                            new BackgroundThread(2).start();
                            downloader.dequeueNext();
                        }
                    }
                } else {
                    // Starting a download needs a connection; without one the toast returns before
                    // the views are refreshed.
                    if (!AppUtils.isNetworkConnected(soundBanksFragment2.activity)) {
                        MessageLogger.showToast(R.string.sound_bank_no_connection);
                        return;
                    }
                    downloader.download(i);
                }
                // Reached after a cancel or a started download, so the row reflects the new
                // status.
                soundBanksFragment2.updateSoundBankViews();
                return;
            default:
                SoundBanksFragment soundBanksFragment3 = this.fragment;
                // Every action value other than 0 and 1 deletes the bank.
                soundBanksFragment3.deleteSoundBank(this.soundBank);
                return;
        }
    }
}
