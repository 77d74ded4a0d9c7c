package unnamed;

import android.app.Activity;

import com.zalberio.completetrainerapps.App;

/**
 * Posted on the main thread by GooglePlayStoreProvider.onStoreError: tells the user that buying sku
 * failed. kind 0: the store could not be reached before the purchase; 1: the purchase itself
 * failed; 2: the store could not be set up or check the licence while buying.
 */
public final class LicenseRunnable implements Runnable {
    public final LicenseManager licenseManager;
    public final String sku;
    public final int kind;

    public LicenseRunnable(LicenseManager licenseManager, String sku, int kind) {
        this.licenseManager = licenseManager;
        this.sku = sku;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Nothing was being bought: no message
        if (sku == null) {
            return;
        }
        Activity activity = App.instance.currentActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String text;
        if (kind == 0) {
            text = "The store could not be reached. Please check your connection and try again.";
        } else if (kind == 1) {
            text = "The purchase could not be completed. You have not been charged.";
        } else {
            text = "The store is not available right now. Please try again later.";
        }
        SoundBankUtil.showMessageDialog(activity, "Purchase failed", text);
    }
}
