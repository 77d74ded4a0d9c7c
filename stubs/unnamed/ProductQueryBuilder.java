// Plain stand-in for the Play Billing library (com.android.billingclient:billing), whose
// internals the decompiled code calls under made-up names in package unnamed. The library is not
// served by Maven Central, so this small replacement answers "unpaid": no purchase is ever
// returned unless a test gives one (StoreBillingClient.grantTestPurchase).
package unnamed;

/** The library's QueryProductDetailsParams.Product.Builder. */
public final class ProductQueryBuilder {
    public String productId;
    public String productType;

    public final ProductQuery build() {
        if (productId == null) {
            throw new IllegalArgumentException("Product id must be provided.");
        }
        if (productType == null) {
            throw new IllegalArgumentException("Product type must be provided.");
        }
        return new ProductQuery(productId, productType);
    }
}
