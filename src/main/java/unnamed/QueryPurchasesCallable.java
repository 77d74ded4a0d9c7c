package unnamed;

import java.util.concurrent.Callable;

/** Asks the billing client for the purchases of one product type ("inapp" or "subs"). */
public final class QueryPurchasesCallable implements Callable<Object> {
    public final StoreBillingClient client;
    public final InventoryCallback callback;
    public final String productType;

    public QueryPurchasesCallable(StoreBillingClient client, InventoryCallback callback, String productType) {
        this.client = client;
        this.callback = callback;
        this.productType = productType;
    }

    @Override
    public final Object call() {
        client.queryPurchases(productType, callback);
        return null;
    }
}
