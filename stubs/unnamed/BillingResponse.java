// Plain stand-in for the Play Billing library (com.android.billingclient:billing), whose
// internals the decompiled code calls under made-up names in package unnamed. The library is not
// served by Maven Central, so this small replacement answers "unpaid": no purchase is ever
// returned unless a test gives one (StoreBillingClient.grantTestPurchase).
package unnamed;

/** The library's BillingResult: 0 OK, 1 user canceled, 7 already owned, negative/2/12 disconnected. */
public final class BillingResponse {
    public final int responseCode;
    public final String debugMessage;

    public BillingResponse(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
