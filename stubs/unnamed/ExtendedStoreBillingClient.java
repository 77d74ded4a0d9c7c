// Plain stand-in for the Play Billing library (com.android.billingclient:billing), whose
// internals the decompiled code calls under made-up names in package unnamed. The library is not
// served by Maven Central, so this small replacement answers "unpaid": no purchase is ever
// returned unless a test gives one (StoreBillingClient.grantTestPurchase).
package unnamed;

import android.content.Context;

/** The client variant the library picks for some settings; same behaviour here. */
public final class ExtendedStoreBillingClient extends StoreBillingClient {
    public ExtendedStoreBillingClient(PurchaseOptions options, Context context, GooglePlayStoreProvider listener, BillingClientSettings settings) {
        super(options, context, listener, settings);
    }

    public ExtendedStoreBillingClient(PurchaseOptions options, Context context, BillingClientSettings settings) {
        super(options, context, settings);
    }
}
