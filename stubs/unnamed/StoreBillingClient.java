// Plain stand-in for the Play Billing library (com.android.billingclient:billing), whose
// internals the decompiled code calls under made-up names in package unnamed. The library is not
// served by Maven Central, so this small replacement answers "unpaid": no purchase is ever
// returned unless a test gives one (StoreBillingClient.grantTestPurchase).
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The billing client (stand-in). Connecting always succeeds; the purchase list holds only what a
 * test granted; a purchase flow ends with "user canceled" (1) unless a test granted that product.
 */
public class StoreBillingClient {
    /** Purchases a test gave the store, for every client. */
    private static final List<Purchase> TEST_PURCHASES = Collections.synchronizedList(new ArrayList<>());
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public final Context context;
    public final GooglePlayStoreProvider listener;
    public final BillingClientSettings settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    private int connectionState;

    public StoreBillingClient(PurchaseOptions options, Context context, GooglePlayStoreProvider listener, BillingClientSettings settings) {
        this.context = context;
        this.listener = listener;
        this.settings = settings;
    }

    public StoreBillingClient(PurchaseOptions options, Context context, BillingClientSettings settings) {
        this(options, context, null, settings);
    }

    /** For tests: the store reports this purchase from now on. */
    public static void grantTestPurchase(Purchase purchase) {
        TEST_PURCHASES.add(purchase);
    }

    /** For tests: the store forgets every granted purchase. */
    public static void clearTestPurchases() {
        TEST_PURCHASES.clear();
    }

    public final int getConnectionState() {
        return connectionState;
    }

    public final void startConnection(final ConnectionCallback callback) {
        connectionState = 2;
        handler.post(() -> callback.onBillingSetupFinished(new BillingResponse(0, "")));
    }

    public final void endConnection() {
        connectionState = 3;
    }

    public final Handler getHandler() {
        return handler;
    }

    public final ExecutorService getExecutorService() {
        return EXECUTOR;
    }

    public final BillingResponse getTimeoutResult() {
        return new BillingResponse(-3, "Timeout communicating with service.");
    }

    /** Logs a billing result (reason, operation). */
    public final void logResult(int reason, int operation, BillingResponse result) {
        AppLogger.log("Billing: result " + result.responseCode + " (reason " + reason + ", operation " + operation + ")");
    }

    public final void acknowledgePurchase(AcknowledgeRequest request, BillingCallback callback) {
        handler.post(() -> callback.onAcknowledgePurchaseResponse(connectionState == 2 ? new BillingResponse(0, "") : new BillingResponse(-1, "Service disconnected.")));
    }

    /** The stand-in store knows no product: an empty list. */
    public final void queryProductDetailsAsync(ProductDetailsQuery query, SkuDetailsResponseHandler responseHandler) {
        handler.post(() -> responseHandler.onSkuDetailsResponse2(new BillingResponse(0, ""), new SkuDetailsResult(new ArrayList<>())));
    }

    /** Purchases of productType ("inapp" or "subs") granted by tests, on the main thread. */
    public final void queryPurchases(String productType, InventoryCallback callback) {
        ArrayList<Purchase> result = new ArrayList<>();
        synchronized (TEST_PURCHASES) {
            for (Purchase purchase : TEST_PURCHASES) {
                if (productType.equals(purchase.getProductType())) {
                    result.add(purchase);
                }
            }
        }
        handler.post(() -> callback.onInventoryResult(new BillingResponse(connectionState == 2 ? 0 : -1, ""), result));
    }

    /** The purchase screen: cancelled by the user unless a test granted the product. */
    public final void launchBillingFlow(Activity activity, String productId) {
        final Purchase granted = findGranted(productId);
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (granted != null) {
                listener.onPurchasesUpdated2(new BillingResponse(0, ""), Collections.singletonList(granted));
            } else {
                listener.onPurchasesUpdated2(new BillingResponse(1, "User canceled."), null);
            }
        });
    }

    private static Purchase findGranted(String productId) {
        synchronized (TEST_PURCHASES) {
            for (Purchase purchase : TEST_PURCHASES) {
                if (purchase.getProducts().contains(productId)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * Runs task on executor; if it has not finished after timeoutMs, onTimeout runs on handler.
     * Returns the task's future.
     */
    public static Future<?> runWithTimeout(Callable<?> task, long timeoutMs, Runnable onTimeout, Handler handler, ExecutorService executor) {
        final Future<?> future = executor.submit(task);
        handler.postDelayed(() -> {
            if (!future.isDone() && !future.isCancelled()) {
                future.cancel(true);
                onTimeout.run();
            }
        }, (long) (timeoutMs * 0.95d));
        return future;
    }
}
