/*
 * Tracks download status for each sound bank id and decides which bank the audio session plays.
 * statusList is indexed by id: 1 once a file exists with its expected size, 2 for the bank
 * matching currentSoundBank, 3 for a bank in the saved queue, 0 otherwise and -1 when unknown. The
 * queue (comma-separated ids), the download id and its bank are kept in preferences, so they
 * survive a restart. onDownloadStateChanged picks the bank to play and retries with growing delays
 * while a needed bank is missing.
 */
package unnamed;

import android.os.Bundle;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public final class SoundBankDownloader {
    /** Picks the random sound bank. */
    private static final Random RANDOM = new Random();
    public boolean downloadStarted;
    public DownloadWatcher downloadThread;
    /** Registered by CETActivity while it is resumed. */
    public DownloadReceiver downloadCompleteReceiver;
    public DownloadReceiver notificationClickedReceiver;
    public CETActivity activity;
    public long downloadId;
    public int currentSoundBank;
    /**
     * Passed as the second argument to the file path and size helpers and to both download
     * threads.
     */
    public final int soundBank;
    /**
     * Counts the retries scheduled by onDownloadStateChanged and selects the next delay.
     */
    public int retryCount;
    /**
     * Null until the first setStatus; ids past its end read as -1.
     */
    public ArrayList statusList;
    /**
     * -1 means no bank has been chosen yet. The value is restored from the saved bundle and keeps
     * a new random pick different from the last one.
     */
    public int currentRandomSoundBank;
    /**
     * Set when onDownloadStateChanged falls back to bank 0 because the configured bank is not
     * ready.
     */
    public boolean waitingForStatus;

    public SoundBankDownloader(CETActivity activityIn, int soundBankIn, Bundle bundle) {
        this.downloadStarted = false;
        this.downloadThread = null;
        this.retryCount = 0;
        this.statusList = null;
        this.currentRandomSoundBank = -1;
        this.waitingForStatus = false;
        this.activity = activityIn;
        this.soundBank = soundBankIn;
        if (bundle != null) {
            this.currentRandomSoundBank = bundle.getInt("currentRandomSoundBank", -1);
        }
        this.downloadId = App.getLongPref("currentDownloadID", -1L);
        this.currentSoundBank = App.getIntPref("currentDownloadSoundBank", -1);
    }

    public static void showError(int errorId, String message, Exception exception) {
        App.postToMainThread(new ErrorRunnable(errorId, 7, message));
        if (exception != null) {
            MiscUtils.recordException(exception);
        }
    }

    /**
     * True when the id appears in the comma-separated appInfo.randomExcludedSoundBanks; for
     * example, "3,5" contains 5. An empty list gives false, and an entry that is not a plain
     * integer, such as " 5", makes parseInt throw.
     */
    public static boolean isInSavedQueue(int soundBankId) {
        boolean found = false;
        String excluded = App.instance.appInfo.randomExcludedSoundBanks;
        if (!excluded.isEmpty()) {
            String[] ids = excluded.split(",");
            int count = ids.length;
            int index = 0;
            while (index < count) {
                if (Integer.parseInt(ids[index]) == soundBankId) {
                    found = true;
                    break;
                }
                ++index;
            }
        }
        return found;
    }

    /**
     * The first call starts the watcher thread. Later calls do nothing while it runs; once it has
     * finished, each call posts DownloaderRunnable(this, 0) after 3 seconds.
     */
    public final void start() {
        if (!this.downloadStarted) {
            this.downloadStarted = true;
            this.downloadThread = new DownloadWatcher(this.soundBank);
            this.downloadThread.start();
        } else if (this.downloadThread != null && this.downloadThread.finished) {
            App.instance.getMainHandler().postDelayed(new DownloaderRunnable(this, 0), 3000L);
        }
    }

    public final void requestDownload(int soundBankId) {
        // Works out only a status that is still unknown (-1). The current download bank gets 2, a
        // queued id gets 3, and any other id gets 1 or 0 from the file check, which may delete a
        // file of the wrong size.
        if (this.getStatus(soundBankId) == -1) {
            int status;
            if (this.currentSoundBank == soundBankId) {
                status = 2;
            } else {
                String queue = App.getStringPref("currentDownloadQueue", "");
                if (!queue.isEmpty()) {
                    String[] queued = queue.split(",");
                    int count = queued.length;
                    int index = 0;
                    while (index < count) {
                        if (Integer.parseInt(queued[index]) != soundBankId) {
                            ++index;
                        } else {
                            this.setStatus(soundBankId, 3);
                            return;
                        }
                    }
                }
                status = this.checkFileStatus(soundBankId);
            }
            this.setStatus(soundBankId, status);
        }
    }

    /**
     * Marks every queued id as 0 and deletes the saved queue. A queue made only of commas splits
     * to an empty array, which leaves the preference in place.
     */
    public final void resumeQueue() {
        String queue = App.getStringPref("currentDownloadQueue", "");
        if (!queue.isEmpty()) {
            String[] queued = queue.split(",");
            if (queued.length != 0) {
                int count = queued.length;
                int index = 0;
                while (index < count) {
                    this.setStatus(Integer.parseInt(queued[index]), 0);
                    ++index;
                }
                App.removePref("currentDownloadQueue");
            }
        }
    }

    public final void download(int soundBankId) {
        // -2, the value chooseRandomSoundBank treats as the random setting, is never downloaded.
        if (soundBankId == -2) {
            return;
        }
        String queue = AppConfig.packageName;
        // While a download id is stored, the current bank is only marked 2. Any other id is marked
        // 3 and appended to the queue: an empty queue becomes "7", and "5" becomes "5,7". Without
        // a stored id, a new SoundBankDownloadThread starts at once.
        if (this.downloadId != -1) {
            if (soundBankId != this.currentSoundBank) {
                this.setStatus(soundBankId, 3);
                queue = App.getStringPref("currentDownloadQueue", "");
                if (!queue.isEmpty()) {
                    queue += ",";
                }
                App.setStringPref("currentDownloadQueue", queue + soundBankId);
            } else {
                this.setStatus(soundBankId, 2);
                return;
            }
        } else {
            new SoundBankDownloadThread(soundBankId, this.soundBank).start();
        }
    }

    public final int getStatus(int soundBankId) {
        int status = -1;
        // Bank 0 always reports 1, with no file check.
        if (soundBankId == 0) {
            status = 1;
        } else if (this.statusList != null && soundBankId < this.statusList.size()) {
            status = ((Integer) this.statusList.get(soundBankId)).intValue();
        }
        return status;
    }

    public final void dequeueNext() {
        String queue = App.getStringPref("currentDownloadQueue", "");
        if (!queue.isEmpty()) {
            String[] queued = queue.split(",");
            if (queued.length != 0) {
                // The head is removed from the preference before download() runs, so a requeued
                // head goes to the back. For example, "4,6,7" leaves "6,7", and with a download id
                // still stored it becomes "6,7,4".
                if (queued.length > 1) {
                    App.setStringPref("currentDownloadQueue", queue.substring(queued[0].length() + 1));
                } else {
                    App.removePref("currentDownloadQueue");
                }
                this.download(Integer.parseInt(queued[0]));
            }
        }
    }

    public final void chooseRandomSoundBank() {
        // Acts only when the configured bank is -2. The candidates are the eight SOUND_BANK_IDS
        // that are not excluded and are either 0 or marked 1.
        if (App.instance.appInfo.soundBank == -2) {
            ArrayList candidates = new ArrayList();
            int index = 0;
            while (index < 8) {
                int id = SoundBankUtil.SOUND_BANK_IDS[index];
                if (!SoundBankDownloader.isInSavedQueue(id) && (id == 0 || this.getStatus(id) == 1)) {
                    candidates.add(Integer.valueOf(id));
                }
                ++index;
            }
            int soundbank;
            if (!candidates.isEmpty()) {
                Random random = RANDOM;
                // Redraws until the pick differs from the previous one, unless there is only one
                // candidate. With [0, 3] and a previous pick of 3, the loop ends only on 0.
                do {
                    soundbank = ((Integer) candidates.get(random.nextInt(candidates.size()))).intValue();
                } while (candidates.size() > 1 && soundbank == this.currentRandomSoundBank);
            } else {
                soundbank = 0;
                AppLogger.log("No available sound bank, using the piano sound bank");
            }
            this.currentRandomSoundBank = soundbank;
            // The exercise's bank, which App.getAudioSession plays while the setting is random.
            if (this.activity != null) {
                this.activity.exerciseState.soundBank = soundbank;
            }
            AudioEngine audioSession = App.instance.audioSession;
            if (audioSession != null) {
                audioSession.soundBank = soundbank;
            }
        }
    }

    public final void onDownloadStateChanged() {
        int delaySeconds;
        App app = App.instance;
        this.waitingForStatus = false;
        // Settings 0 and -2 need no download. For -2 the last random pick is replayed if there is
        // one; otherwise bank 0 plays without a new random choice.
        if (app.appInfo.soundBank == 0 || app.appInfo.soundBank == -2) {
            if (app.appInfo.soundBank == -2 && this.currentRandomSoundBank != -1) {
                int randomSoundBank = this.currentRandomSoundBank;
                this.setSoundBankForPlay(randomSoundBank);
            } else {
                this.setSoundBankForPlay(0);
            }
        } else if (this.getStatus(app.appInfo.soundBank) == 1 || this.checkFileStatus(app.appInfo.soundBank) == 1) {
            this.setStatus(app.appInfo.soundBank, 1);
            this.setSoundBankForPlay(app.appInfo.soundBank);
        } else {
            // Banks marked 2 or 3 get no retry. Both paths play bank 0 in the meantime and set
            // waitingForStatus.
            if (this.getStatus(app.appInfo.soundBank) != 2 && this.getStatus(app.appInfo.soundBank) != 3) {
                this.setStatus(app.appInfo.soundBank, 0);

                int retries = this.retryCount;
                // The delay grows with earlier retries: 0, 2, 10 and 60 seconds for counts 0 to 3,
                // then 300 seconds per extra retry, so count 5 waits 600 seconds.
                switch (retries) {
                    case 1:
                        delaySeconds = 2;
                        break;
                    case 2:
                        delaySeconds = 10;
                        break;
                    case 3:
                        delaySeconds = 60;
                        break;
                    default:
                        if (retries > 3) {
                            delaySeconds = 300 * (retries - 3);
                        } else {
                            delaySeconds = 0;
                        }
                        break;
                }

                this.retryCount = retries + 1;
                App.instance.getMainHandler().postDelayed(new DownloaderRunnable(this, 1), delaySeconds * 1000);
                this.waitingForStatus = true;
                this.setSoundBankForPlay(0);
            } else {
                this.waitingForStatus = true;
                this.setSoundBankForPlay(0);
            }
        }
    }

    public final int checkFileStatus(int soundBankId) {
        String path = SoundBankUtil.soundBankFilePath(soundBankId, this.soundBank, App.instance);
        long expectedSize = SoundBankUtil.getSoundBankFileSize(soundBankId, this.soundBank);
        File file = new File(path);
        // Returns 1 only for an existing file of exactly the expected length. A file of any other
        // length is deleted and reported as 0.
        if (file.exists()) {
            if (file.length() == expectedSize) {
                return 1;
            }

            AppLogger.log("Wrong file size (" + file.length() + " instead of " + expectedSize + "), deleting file.");
            file.delete();
        }

        return 0;
    }

    public final void setSoundBankForPlay(int soundBankId) {
        // -2 is handed to chooseRandomSoundBank, which changes nothing unless the configured bank
        // is also -2. Any other id goes straight to the audio session when one exists.
        if (soundBankId != -2) {
            AudioEngine audioSession = App.instance.audioSession;
            if (audioSession != null) {
                audioSession.soundBank = soundBankId;
            }
        } else {
            this.chooseRandomSoundBank();
        }

    }

    public final void setStatus(int soundBankId, int status) {
        if (this.statusList == null) {
            this.statusList = new ArrayList();
        }

        // Pads the list with -1 up to the id, so setStatus(3, 2) on an empty list gives [-1, -1,
        // -1, 2].
        for (int size = this.statusList.size(); size <= soundBankId; ++size) {
            this.statusList.add(size, -1);
        }

        this.statusList.set(soundBankId, status);
    }

}
