/*
 * Runs once the client is ready and launches the purchase flow for the sku on the given activity,
 * unless that activity is finishing.
 */
package unnamed;

import com.zalberio.completeeartrainer.CETActivity;

/** Opens the store's purchase screen for sku (run once the client is connected). */
public final class PurchaseFlowTask implements Runnable {
    public final GooglePlayStoreProvider provider;
    public final StoreBillingClient client;
    public final CETActivity activity;
    public final String sku;

    public PurchaseFlowTask(GooglePlayStoreProvider provider, StoreBillingClient client, CETActivity activity, String sku) {
        this.provider = provider;
        this.client = client;
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public final void run() {
        // A finishing activity cannot host the purchase screen, so no flow starts and the
        // provider's in-progress flag is cleared here.
        if (activity.isFinishing()) {
            provider.purchaseFlowInProgress = false;
            return;
        }
        client.launchBillingFlow(activity, sku);
    }
}
