package unnamed;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.App;

/**
 * A one-shot worker thread. kind 0 signs the user out (the saved user is removed and the sync
 * state reloaded, which also clears the user's stored custom programs); kind 2 checks which sound
 * banks are on disk and refreshes the sound banks screen. Built with a group and a
 * name it is a plain named thread with no work of its own.
 */
public final class BackgroundThread extends Thread {
    public final int kind;

    public BackgroundThread(int kind) {
        this.kind = kind;
    }

    public BackgroundThread(ThreadGroup group, String name) {
        super(group, name);
        this.kind = -1;
    }

    @Override
    public final void run() {
        App app = App.instance;
        switch (kind) {
            case 0: {
                if (app == null) {
                    return;
                }
                App.removeEncryptedPref("apiUser");
                SyncManager sync = app.getSyncState();
                if (sync != null) {
                    sync.loadUser();
                }
                // The programs in memory follow the stored ones, which went with the user.
                CustomProgramManager programs = app.getUserData(false);
                if (programs != null) {
                    programs.loadPrograms();
                }
                return;
            }
            case 2: {
                if (app == null) {
                    return;
                }
                CETActivity activity = app.currentActivity;
                if (activity == null) {
                    return;
                }
                // Fills the statuses still unknown (the file sizes are read here, off the main
                // thread), which the random choice and the sound banks screen need.
                SoundBankDownloader downloader = activity.receiverManager;
                for (int id : SoundBankUtil.SOUND_BANK_IDS) {
                    downloader.requestDownload(id);
                }
                App.postToMainThread(new SoundBankTask(0, 1));
                return;
            }
            default:
                super.run();
        }
    }
}
