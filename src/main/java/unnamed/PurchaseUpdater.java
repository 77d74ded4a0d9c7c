package unnamed;

import com.zalberio.completetrainerapps.App;

/**
 * Run after sign-in: asks the store again for the purchases, so that those made while signed out
 * are uploaded to the new account, and recomputes the licence state.
 */
public final class PurchaseUpdater {
    public final LicenseManager licenseManager;

    public PurchaseUpdater(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public final void update() {
        GooglePlayStoreProvider store = licenseManager.paddleHelper;
        if (store != null) {
            if (store.billingClient == null && App.instance.currentActivity != null) {
                store.initBillingClient(App.instance.currentActivity);
            }
            store.queryInAppPurchases();
        }
        licenseManager.refreshLicenseState(true);
    }
}
