// Plain stand-in for the Play Billing library (com.android.billingclient:billing), whose
// internals the decompiled code calls under made-up names in package unnamed. The library is not
// served by Maven Central, so this small replacement answers "unpaid": no purchase is ever
// returned unless a test gives one (StoreBillingClient.grantTestPurchase).
package unnamed;

/** One offer of a subscription: billing period ("p1m", "p1y") and its pricing phases. */
public final class SubscriptionOffer {
    public String billingPeriod;
    public final PricingPhases pricingPhases = new PricingPhases();

    /** The phases of an offer, first one is the regular price. */
    public static final class PricingPhases {
        public final java.util.ArrayList phaseList = new java.util.ArrayList();
    }
}
