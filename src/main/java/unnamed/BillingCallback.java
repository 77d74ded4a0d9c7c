package unnamed;

/**
 * Result of acknowledging the purchase of sku. A failed acknowledgement forgets the sku, so the
 * next inventory query tries again.
 */
public final class BillingCallback {
    public final int kind;
    public final GooglePlayStoreProvider provider;
    public final String sku;

    public BillingCallback(int kind, GooglePlayStoreProvider provider, String sku) {
        this.kind = kind;
        this.provider = provider;
        this.sku = sku;
    }

    public final void onAcknowledgePurchaseResponse(BillingResponse result) {
        if (result.responseCode != 0) {
            AppLogger.log("GooglePlayStoreProvider: acknowledgePurchase failed, sku: " + sku + ", responseCode: " + result.responseCode);
            provider.acknowledgedPurchases.remove(sku);
        }
    }
}
