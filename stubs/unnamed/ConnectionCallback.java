// Plain stand-in for the Play Billing library (com.android.billingclient:billing), whose
// internals the decompiled code calls under made-up names in package unnamed. The library is not
// served by Maven Central, so this small replacement answers "unpaid": no purchase is ever
// returned unless a test gives one (StoreBillingClient.grantTestPurchase).
package unnamed;

/** The library's BillingClientStateListener: runs onConnected once the client is set up. */
public final class ConnectionCallback {
    public final Runnable onConnected;

    public ConnectionCallback(Runnable onConnected) {
        this.onConnected = onConnected;
    }

    public final void onBillingSetupFinished(BillingResponse result) {
        if (result.responseCode == 0) {
            onConnected.run();
        } else {
            AppLogger.log("GooglePlayStoreProvider: billing setup failed, responseCode: " + result.responseCode);
        }
    }
}
