/*
 * Background thread that polls DownloadManager every 100 ms for the download whose ID and bank
 * index are held in the current activity's SoundBankDownloader. While the download is running,
 * paused or pending, it posts SoundBankTask updates to the main thread, but only when
 * SoundBanksFragment is the current fragment. On success it copies the downloaded file to the
 * bank's final path, clears the saved download prefs and the downloader fields, and dequeues the
 * next bank. On any error, status failure or missing row, it deletes files of the wrong size,
 * salvages a complete copy from the downloads folder, shows an error message and resumes the
 * queue. When the loop ends, it detaches itself from the current activity's downloader.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.SoundBanksFragment;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

final public class DownloadWatcher extends Thread {

    /**
     * Passed with the bank index to every SoundBankUtil call, so it selects which file size, name
     * and path this watcher checks.
     */
    final public int type;
    /**
     * Set by this thread, or by CETActivity.onPause (polling stops while paused; onResume starts
     * a new watcher); once true the loop ends after the current pass.
     */
    public volatile boolean finished = false;

    public DownloadWatcher(int type) {
        this.type = type;
    }

    @Override
    public final void run() {
        // Read once and refreshed only after a success or a failure, so every pass polls the same
        // activity's downloader; if it is null here, the loop never runs and only the final
        // cleanup happens.
        CETActivity activity = App.instance.currentActivity;
        while(activity != null && !this.finished) {
            SoundBankDownloader receiverManager = activity.receiverManager;
            final long downloadId = receiverManager.downloadId;
            final int soundBankIndex = receiverManager.currentSoundBank;
            // -1 in either field means no download is active. The pass then does no work and ends
            // without sleeping.
            if (downloadId == -1L || soundBankIndex == -1) {
                this.finished = true;
            }

            if (!this.finished) {
                // Computed before the try so the failure cleanup can compare file lengths against
                // it even when the try block throws.
                final long expectedSize = SoundBankUtil.getSoundBankFileSize(soundBankIndex, this.type);
                DownloadManager downloadManager = null;
                boolean errorHappened = false;
                Cursor cursor = null;
                String cacheFilePath = null;
                String filePath = null;

                try {
                    File downloadsDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    // Throws NullPointerException when the app's external downloads directory is
                    // unavailable; that is caught below as a download error.
                    Objects.requireNonNull(downloadsDir);
                    String downloadsPath = downloadsDir.getPath();
                    // The index is checked before it indexes SOUND_BANK_VERSIONS on the next line.
                    SoundBankUtil.checkSoundBankIndex(soundBankIndex);
                    cacheFilePath = downloadsPath + "/" +
                            SoundBankUtil.soundBankFileName(soundBankIndex, SoundBankUtil.SOUND_BANK_VERSIONS[soundBankIndex], this.type);

                    filePath = SoundBankUtil.soundBankFilePath(soundBankIndex, this.type, activity);

                    downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                } catch (IllegalArgumentException e) {
                    errorHappened = true;
                    AppLogger.log("Problem with the download: IllegalArgumentException");
                    MiscUtils.recordException(e);
                } catch (IllegalStateException e) {
                    errorHappened = true;
                    AppLogger.log("Problem with the download: IllegalStateException");
                    MiscUtils.recordException(e);
                } catch (NullPointerException e) {
                    errorHappened = true;
                    AppLogger.log("Problem with the download: NullPointerException");
                    MiscUtils.recordException(e);
                } catch (SQLiteException e) {
                    errorHappened = true;
                    AppLogger.log("Problem with the download: SQLiteException");
                    MiscUtils.recordException(e);
                }

                boolean shouldFinish = errorHappened;
                int lowFreeSpaceError = 0;
                // Entered on an error or when the query returned a row; a null or empty cursor
                // means DownloadManager no longer knows this ID and falls to the failure branch.
                if (errorHappened || (cursor != null && cursor.moveToFirst())) {
                    if (!errorHappened) {
                        // "status", "reason", "total_size", "bytes_so_far" and "local_uri" are the
                        // values of DownloadManager's COLUMN_ constants.
                        int columnIndex = cursor.getColumnIndex("status");
                        final int status = cursor.getInt(columnIndex);
                        columnIndex = cursor.getColumnIndex("reason");
                        final int reason = cursor.getInt(columnIndex);
                        if (status != DownloadManager.STATUS_SUCCESSFUL) {
                            if (status == DownloadManager.STATUS_RUNNING) {
                                columnIndex = cursor.getColumnIndex("total_size");
                                final long size = cursor.getLong(columnIndex);
                                // DownloadManager reports -1 while the total size is unknown, so
                                // no progress is posted until it is known.
                                if (size >= 0L) {
                                    columnIndex = cursor.getColumnIndex("bytes_so_far");
                                    final long downloadedBytes = cursor.getLong(columnIndex);
                                    // Percent as a float, multiplied in long before the float
                                    // division: 2,500,000 of 10,000,000 bytes gives 250,000,000 /
                                    // 10,000,000f = 25.0.
                                    final float progress = (downloadedBytes * 100L) / ((float) size);

                                    if (activity.currentFragment instanceof SoundBanksFragment) {
                                        App.postToMainThread(new SoundBankTask(soundBankIndex, 4, progress));
                                    }
                                }
                            } else if (status == DownloadManager.STATUS_PAUSED) {
                                if (activity.currentFragment instanceof SoundBanksFragment) {
                                    App.postToMainThread(new SoundBankTask(soundBankIndex, 2));
                                }
                            } else {
                                if (status == DownloadManager.STATUS_PENDING) {
                                    if (activity.currentFragment instanceof SoundBanksFragment) {
                                        App.postToMainThread(new SoundBankTask(soundBankIndex, 2));
                                    }
                                } else {
                                    // Any status other than successful, running, paused or pending
                                    // is treated as a failure; only an insufficient-space reason
                                    // selects the free-space message.
                                    AppLogger.log("Problem with the download. Status: " + status + " / Reason: " + reason);

                                    shouldFinish = true;
                                    if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                                        lowFreeSpaceError = 1;
                                    }
                                }
                            }
                        } else {
                            // Set before the copy, so the loop ends after this pass even if the
                            // copy throws and the failure path runs.
                            this.finished = true;

                            try {
                                // Move the downloaded file to its final location
                                AppUtils.copyFile(Uri.parse(cursor.getString(cursor.getColumnIndex("local_uri"))).getPath(), filePath);
                                App.removePref("currentDownloadID");
                                App.removePref("currentDownloadSoundBank");
                                try {
                                    // A failed removal is ignored because the file has already
                                    // been copied.
                                    downloadManager.remove(downloadId);
                                } catch (Exception e) {
                                }

                                // Re-read because the current activity may have changed during the
                                // download; the fields reset below belong to the new one.
                                activity = App.instance.currentActivity;
                                if (activity != null) {
                                    receiverManager = activity.receiverManager;
                                    // Restores the -1 values that the check at the top of the loop
                                    // treats as no active download.
                                    receiverManager.downloadId = -1L;
                                    receiverManager.currentSoundBank = -1;
                                    receiverManager.retryCount = 0;
                                    receiverManager.setStatus(soundBankIndex, -1);
                                    activity.receiverManager.requestDownload(soundBankIndex);
                                    App.postToMainThread(new SoundBankTask(soundBankIndex, 1));
                                    // The next queued bank starts once this one is installed.
                                    receiverManager.dequeueNext();
                                }
                            } catch (IOException e) {
                                // A failed copy sends the pass into the failure cleanup below;
                                // finished is already true.
                                shouldFinish = true;
                                AppLogger.log("Problem with the download: IO exception");
                            } catch (IllegalArgumentException e) {
                                shouldFinish = true;
                                AppLogger.log("Problem with the download: IllegalArgumentException");
                            } catch (SQLiteDiskIOException e) {
                                shouldFinish = true;
                                AppLogger.log("Problem with the download: SQLiteDiskIOException");
                            }
                        }
                    }

                    // The cursor is closed once per pass on both branches.
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    // No row for this ID is handled like a failed download.
                    shouldFinish = true;
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (shouldFinish) {
                    this.finished = true;

                    if (filePath != null) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // A file at the final path is kept only if its length exactly matches;
                            // for example, expected 5,000,000 bytes but 3,200,000 on disk means it
                            // is deleted.
                            if (file.length() != expectedSize) {
                                file.delete();
                            }
                        }
                    }

                    // Use the file left in the downloads folder if it is complete
                    if (cacheFilePath != null) {
                        // A leftover file of exactly the expected length is copied into the final
                        // location; if the copy fails, or the length differs, the leftover is
                        // deleted.
                        File cacheFile = new File(cacheFilePath);
                        if (cacheFile.exists()) {
                            if (cacheFile.length() == expectedSize) {
                                try {
                                    AppUtils.copyFile(cacheFilePath, filePath);
                                } catch (IOException e) {
                                    cacheFile.delete();
                                }
                            } else {
                                cacheFile.delete();
                            }
                        }
                    }

                    // Stored download prefs are cleared on failure as well as on success.
                    App.removePref("currentDownloadID");
                    App.removePref("currentDownloadSoundBank");
                    if (downloadManager != null) {
                        try {
                            downloadManager.remove(downloadId);
                        } catch (Exception e) {
                        }
                    }

                    App app = App.instance;
                    // When the failed bank is the selected one, the selection falls back to the
                    // built-in piano (bank 0).
                    if (app.appInfo.soundBank == soundBankIndex) {
                        ServiceNotifier.setSoundBank(0);
                    }

                    // Re-read so the message and the reset go to whichever activity is current
                    // now.
                    activity = app.currentActivity;
                    if (activity != null) {
                        MessageLogger.showMessage(lowFreeSpaceError != 0 ? R.string.sound_bank_free_space_error : R.string.sound_bank_download_error);

                        activity.receiverManager.setStatus(soundBankIndex, -1);
                        // Unlike the success path, which calls dequeueNext, the failure path calls
                        // resumeQueue after marking the bank's status -1.
                        activity.receiverManager.resumeQueue();
                        receiverManager = activity.receiverManager;
                        receiverManager.downloadId = -1L;
                        receiverManager.currentSoundBank = -1;
                        receiverManager.retryCount = 0;

                        receiverManager.requestDownload(soundBankIndex);
                        App.postToMainThread(new SoundBankTask(soundBankIndex, 3));
                    }
                }
            }

            // Sleeps only if another pass follows; interruptions are swallowed, so only finished
            // or a null activity ends the loop.
            if (!this.finished) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
        }


        // Uses whichever activity is current at exit, which may differ from the one polled, and
        // clears downloadStarted and downloadThread on its downloader.
        activity = App.instance.currentActivity;
        if (activity != null) {
            SoundBankDownloader state = activity.receiverManager;
            if (state != null) {
                state.downloadStarted = false;
                state.downloadThread = null;
            }
        }

    }
}
