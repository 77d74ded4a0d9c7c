// Plain stand-in for the Play Billing library (com.android.billingclient:billing), whose
// internals the decompiled code calls under made-up names in package unnamed. The library is not
// served by Maven Central, so this small replacement answers "unpaid": no purchase is ever
// returned unless a test gives one (StoreBillingClient.grantTestPurchase).
package unnamed;

import java.util.ArrayList;

/** The library's ProductDetails: an in-app product (one-time offer) or a subscription (offers). */
public final class SkuDetail {
    public String sku;
    /** "inapp" or "subs". */
    public String productType;
    public OneTimeOffer oneTimePurchaseOffer;
    public ArrayList subscriptionOfferDetails;

    public final OneTimeOffer getOneTimePurchaseOffer() {
        return oneTimePurchaseOffer;
    }
}
