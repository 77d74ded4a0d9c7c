// Plain stand-in for the Play Billing library (com.android.billingclient:billing), whose
// internals the decompiled code calls under made-up names in package unnamed. The library is not
// served by Maven Central, so this small replacement answers "unpaid": no purchase is ever
// returned unless a test gives one (StoreBillingClient.grantTestPurchase).
package unnamed;

import android.content.Context;

/** What a billing client is built from (the library's BillingClient.Builder). */
public final class BillingClientSettings {
    public final Context context;
    public Object purchasesListener;
    public Object purchaseOptions;

    public BillingClientSettings(Context context) {
        this.context = context;
    }

    /** The extended client is for alternative billing, which this app does not use. */
    public final boolean useExtendedClient() {
        return false;
    }
}
