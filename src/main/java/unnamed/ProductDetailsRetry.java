package unnamed;

/** Asks the store again for the product details of one type (posted after a failed answer). */
public final class ProductDetailsRetry implements Runnable {
    public final GooglePlayStoreProvider provider;
    public final boolean subscriptions;

    public ProductDetailsRetry(GooglePlayStoreProvider provider, boolean subscriptions) {
        this.provider = provider;
        this.subscriptions = subscriptions;
    }

    @Override
    public final void run() {
        provider.queryProductDetails(subscriptions);
    }
}
