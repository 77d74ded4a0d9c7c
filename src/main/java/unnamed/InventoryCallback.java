/*
 * Handles the results of a two-step purchase query. A type 0 callback takes the first result, adds
 * its purchases to a shared list, and starts a "subs" query whose callback is a new type 1
 * instance holding the same list. Any other type runs the final step over everything collected.
 * That step rebuilds provider.pendingPurchaseStates, acknowledges purchases, grants or removes the
 * full_app_unlock license, applies the subscription and restarts a pending purchase flow. Both
 * steps read and write fields of the shared GooglePlayStoreProvider.
 */
package unnamed;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.UserLicense;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public final class InventoryCallback {
    /**
     * Shared by reference between the first-step callback and the one it creates, so the final
     * step sees the purchases from both queries.
     */
    public final ArrayList purchases;
    public final int type;
    public final GooglePlayStoreProvider provider;

    public InventoryCallback(GooglePlayStoreProvider billingListener, ArrayList purchases, int type) {
        this.type = type;
        this.provider = billingListener;
        this.purchases = purchases;
    }

    public final void onInventoryResult(BillingResponse billingResult, List purchaseList) {
        switch (this.type) {
            case 0: {
                GooglePlayStoreProvider provider = this.provider;
                ArrayList purchases = this.purchases;
                // Without a billing client the result is dropped and no later step runs.
                if (provider.billingClient == null) break;
                if (billingResult.responseCode != 0) {
                    AppLogger.log("GooglePlayStoreProvider: Failed to query inventory: " + billingResult.responseCode);
                    int responseCode = billingResult.responseCode;
                    // Codes -1, 2 and 12 count as disconnects and every other code as unavailable;
                    // for example, code 3 gives REASON_UNAVAILABLE. On this path the subscription
                    // query and the final step are skipped.
                    provider.onStoreError("CONTEXT_LICENSE_CHECK", responseCode != -1 && responseCode != 2 && responseCode != 12 ? "REASON_UNAVAILABLE" : "REASON_DISCONNECTED", responseCode, provider.pendingSku);
                } else {
                    String packageName = AppConfig.packageName;
                    purchases.addAll(purchaseList);
                    // Subscriptions are queried next, collecting into the same list
                    StoreBillingClient billingClient = provider.billingClient;
                    InventoryCallback subscriptionCallback = new InventoryCallback(provider, purchases, 1);
                    // Passes a 30000 ms limit. If runWithTimeout returns null, the final step is
                    // called at once with the client's timeout result and an empty list, so it
                    // still processes the first query's purchases.
                    if (StoreBillingClient.runWithTimeout(new QueryPurchasesCallable(billingClient, subscriptionCallback, "subs"), 30000L, new BillingRunnable(12, billingClient, subscriptionCallback), billingClient.getHandler(), billingClient.getExecutorService()) == null) {
                        BillingResponse errorResult = billingClient.getTimeoutResult();
                        billingClient.logResult(25, 9, errorResult);
                        subscriptionCallback.onInventoryResult(errorResult, java.util.Collections.EMPTY_LIST);
                    }
                }
                break;
            }
            default: {
                GooglePlayStoreProvider provider2 = this.provider;
                ArrayList purchases2 = this.purchases;
                if (provider2.billingClient == null) {
                    break;
                }
                // A failed second query is only logged; the purchases from the first query are
                // still processed below.
                if (billingResult.responseCode == 0) {
                    String packageName2 = AppConfig.packageName;
                    purchases2.addAll(purchaseList);
                } else {
                    AppLogger.log("GooglePlayStoreProvider: Failed to query inventory: " + billingResult.responseCode);
                }
                // Rebuilt from scratch on every run. Only SKUs whose getPurchaseState() is not 1 are added.
                provider2.pendingPurchaseStates.clear();
                int size = purchases2.size();
                Purchase fullUnlockPurchase = null;
                Purchase cetSubscriptionPurchase = null;
                for (int i = 0; i < size; ++i) {
                    Purchase purchase = (Purchase) purchases2.get(i);
                    // Only the first product id of each purchase is checked, and if two purchases
                    // share an id, the later one in the list is kept.
                    String s = purchase.getProducts().get(0);
                    if (purchase.getPurchaseState() != 1) {
                        provider2.pendingPurchaseStates.put(s, true);
                    }
                    // Acknowledgement is requested for every purchase, whatever its state.
                    provider2.acknowledgePurchase(purchase);
                    if (s.equals("full_app_unlock")) {
                        fullUnlockPurchase = purchase;
                    } else if (s.equals("cloud_sync_and_web_access_cet")) {
                        cetSubscriptionPurchase = purchase;
                    }
                }
                boolean fullUnlockPurchased = fullUnlockPurchase != null && fullUnlockPurchase.getPurchaseState() == 1;
                // Pending here means the purchase was found with any state other than 1.
                boolean fullUnlockPending = fullUnlockPurchase != null && fullUnlockPurchase.getPurchaseState() != 1;
                if (fullUnlockPurchased || fullUnlockPending) {
                    LicenseManager licenseManager = provider2.licenseManager;
                    // A stored itemAlreadyOwnedTime above 0 is cleared as soon as the unlock is
                    // seen in either state, and the license state is then refreshed with false.
                    if (App.getEncryptedLongPref("full_app_unlock_itemAlreadyOwnedTime", -1L) > 0) {
                        String packageName3 = AppConfig.packageName;
                        App.removeEncryptedPref("full_app_unlock_itemAlreadyOwnedTime");
                        licenseManager.refreshLicenseState(false);
                    }
                }
                if (fullUnlockPurchased) {
                    String packageName4 = AppConfig.packageName;
                } else if (fullUnlockPending) {
                    String packageName5 = AppConfig.packageName;
                } else {
                    String packageName6 = AppConfig.packageName;
                }
                if (fullUnlockPurchased) {
                    provider2.handlePurchaseLicense("full_app_unlock", fullUnlockPurchase);
                } else if (!fullUnlockPending) {
                    LicenseManager mgr = provider2.licenseManager;
                    boolean removed;
                    synchronized (mgr.licenseLock) {
                        ListIterator<UserLicense> iterator = mgr.userLicenses.listIterator();
                        removed = false;
                        while (iterator.hasNext()) {
                            UserLicense license = iterator.next();
                            if (!TextUtils.equals(license.sku, "full_app_unlock")) {
                                continue;
                            }
                            String packageName7 = AppConfig.packageName;
                            iterator.remove();
                            removed = true;
                        }
                    }
                    mgr.refreshLicenseState(removed);
                }
                // The subscription is applied only when its getPurchaseState() is 1. Nothing here removes it.
                if (cetSubscriptionPurchase != null && cetSubscriptionPurchase.getPurchaseState() == 1) {
                    provider2.handlePurchaseLicense("cloud_sync_and_web_access_cet", cetSubscriptionPurchase);
                }
                // A set pendingSku starts its purchase flow only after the license state above has
                // been updated.
                if (provider2.pendingSku != null) {
                    provider2.launchPurchaseFlow(provider2.pendingSku);
                }
                provider2.purchaseFlowInProgress = false;
                break;
            }
        }
    }
}
