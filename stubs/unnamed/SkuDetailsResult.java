// Plain stand-in for the Play Billing library (com.android.billingclient:billing), whose
// internals the decompiled code calls under made-up names in package unnamed. The library is not
// served by Maven Central, so this small replacement answers "unpaid": no purchase is ever
// returned unless a test gives one (StoreBillingClient.grantTestPurchase).
package unnamed;

import java.util.List;

/** The product details a query returned (SkuDetail items). */
public final class SkuDetailsResult {
    public final List skuDetailsList;

    public SkuDetailsResult(List skuDetailsList) {
        this.skuDetailsList = skuDetailsList;
    }
}
