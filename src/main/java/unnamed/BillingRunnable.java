package unnamed;

/**
 * Two jobs of the store provider. Built with (provider, client): runs once the billing client is
 * connected, loads the product details and the purchases. Built with (12, client, callback): the
 * purchases query timed out, the callback gets the timeout result and no purchases.
 */
public final class BillingRunnable implements Runnable {
    public final int kind;
    public final GooglePlayStoreProvider provider;
    public final StoreBillingClient client;
    public final InventoryCallback callback;

    public BillingRunnable(GooglePlayStoreProvider provider, StoreBillingClient client) {
        this.kind = 0;
        this.provider = provider;
        this.client = client;
        this.callback = null;
    }

    public BillingRunnable(int kind, StoreBillingClient client, InventoryCallback callback) {
        this.kind = kind;
        this.provider = null;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            // A client replaced in the meantime is not used
            if (provider.billingClient != client) {
                return;
            }
            provider.queryProductDetails(false);
            provider.queryProductDetails(true);
            // initBillingClient set the busy flag for the time of the connection
            provider.purchaseFlowInProgress = false;
            provider.queryInAppPurchases();
            return;
        }
        BillingResponse result = client.getTimeoutResult();
        client.logResult(24, 9, result);
        callback.onInventoryResult(result, java.util.Collections.EMPTY_LIST);
    }
}
