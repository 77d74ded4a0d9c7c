package unnamed;

import android.app.Activity;

/**
 * A SoundBankUtil dialog asked for off the main thread, re-run on it: kind 1 the cloud sync
 * offer, 2 the subscription period choice, 3 the other apps.
 */
public final class ActivityDialogTask implements Runnable {
    public final Activity activity;
    public final int kind;

    public ActivityDialogTask(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                SoundBankUtil.showCloudSyncDialog(activity);
                break;
            case 2:
                SoundBankUtil.showSubscriptionPeriodDialog(activity);
                break;
            default:
                SoundBankUtil.showOtherAppsDialog(activity);
                break;
        }
    }
}
