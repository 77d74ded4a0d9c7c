package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

/**
 * Checks storage and free space, then enqueues one sound bank download. After that it persists the
 * download id and the sound bank index.
 */
public final class SoundBankDownloadThread extends Thread {
  public final int soundBankIndex;
  
  public final int variant;
  
  public SoundBankDownloadThread(int soundBankIndex, int variant) {
    super();
    this.soundBankIndex = soundBankIndex;
    this.variant = variant;
  }

  @Override
  public final void run() {
    if (!Environment.getExternalStorageState().equals("mounted")) {
      SoundBankDownloader.showError(this.soundBankIndex, "Unable to write to external storage directory, please be sure your SD card is" + "mounted and restart the app", new RuntimeException("External storage is not available"));
      return;
    }
    App app = App.instance;
    CETActivity activity = app.currentActivity;
    // Without a current activity the thread stops silently.
    if (activity == null)
      return;
    SoundBankUtil.checkSoundBankIndex(this.soundBankIndex);
    SoundBankUtil.checkSoundBankIndex(this.soundBankIndex);
    Uri uri = Uri.parse(System.getProperty("soundBanks.baseUrl", "https://downloads.example/").concat(SoundBankUtil.soundBankFileName(this.soundBankIndex, SoundBankUtil.SOUND_BANK_VERSIONS[this.soundBankIndex], this.variant)));
    DownloadManager downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request request = new DownloadManager.Request(uri);
    try {
      SoundBankUtil.checkSoundBankIndex(this.soundBankIndex);
      request.setDestinationInExternalFilesDir((Context)activity, Environment.DIRECTORY_DOWNLOADS, SoundBankUtil.soundBankFileName(this.soundBankIndex, SoundBankUtil.SOUND_BANK_VERSIONS[this.soundBankIndex], this.variant));
    } catch (Exception e) {
      SoundBankDownloader.showError(this.soundBankIndex, "Unable to get access to the external storage directory, please check your filesystem and restart the app", e);
      return;
    } 
    StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
    long blockSize = statFs.getBlockSizeLong();
    long availableBlocks = statFs.getAvailableBlocksLong();
    // Needs twice the file size plus 1 MiB free on the data partition. For example, a 50 MiB file
    // needs 101 MiB.
    if (availableBlocks * blockSize < SoundBankUtil.getSoundBankFileSize(this.soundBankIndex, this.variant) * 2L + 1048576L) {
      SoundBankDownloader.showError(this.soundBankIndex, activity.getResources().getString(R.string.sound_bank_free_space_error), null);
      return;
    } 
    // Index 0 passes all the checks above but is never enqueued.
    if (this.soundBankIndex == 0) {
      return;
    } 
    String key = SoundBankUtil.getSoundBankKey(this.soundBankIndex);
    request.setTitle(String.format(activity.getResources().getString(R.string.downloader_soundbank_title), new Object[] { key }));
    request.setDescription(String.format(activity.getResources().getString(R.string.downloader_soundbank_text), new Object[] { key }));
    boolean disabled = false;
    int enabledFlag = 0;
    try {
      // This call throws IllegalArgumentException when the package is absent. The values 2, 3 and
      // 4 are PackageManager's disabled states.
      enabledFlag = activity.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
    } catch (IllegalArgumentException e) {
      disabled = true;
    } 
    if (disabled || enabledFlag == 2 || enabledFlag == 3 || enabledFlag == 4) {
      App.postToMainThread(new DownloadEventTask(app, 0));
      return;
    } 
    // The current activity is read again because it may have changed during the checks above.
    CETActivity activity2 = app.currentActivity;
    if (activity2 == null)
      return; 
    // Status 2 is set before enqueueing and set back to 0 if the enqueue fails.
    activity2.receiverManager.setStatus(this.soundBankIndex, 2);
    try {
      activity2.receiverManager.downloadId = downloadManager.enqueue(request);
    } catch (SecurityException|IllegalArgumentException|NullPointerException e) {
      activity2.receiverManager.setStatus(this.soundBankIndex, 0);
      SoundBankDownloader.showError(this.soundBankIndex, "Unable to get access to the external storage directory, please check your filesystem and restart the app", e);
      return;
    } 
    activity2.receiverManager.currentSoundBank = this.soundBankIndex;
    // Saved to preferences only after a successful enqueue.
    App.setLongPref("currentDownloadID", activity2.receiverManager.downloadId);
    App.setIntPref("currentDownloadSoundBank", activity2.receiverManager.currentSoundBank);
    App.postToMainThread(new DownloadEventTask(app, 1));
  }
}
