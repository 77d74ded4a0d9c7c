/*
 * Connects the app to Play billing through StoreBillingClient and turns purchase results into
 * licenses held by LicenseManager. initBillingClient drops the clients of other activities and
 * makes a new client the current billingClient. launchPurchaseFlow, acknowledgePurchase and
 * queryInAppPurchases work through that client, and onPurchasesUpdated2 records pending skus,
 * acknowledges completed purchases and hands the two known skus to handlePurchaseLicense.
 * purchaseFlowInProgress is a busy flag shared by all these paths: while it is set, new purchase
 * requests only store pendingSku and inventory queries return at once. Failures go to
 * onStoreError, which clears that flag and reports to LicenseManager on the main thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.api.data.UserLicense;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


public final class GooglePlayStoreProvider {

    public final LicenseManager licenseManager;

    /**
     * Maps each activity to the StoreBillingClient made for it. initBillingClient disconnects and
     * removes the entry of every other activity, so after it runs only the given activity's client
     * remains.
     */
    public final HashMap billingClientsByActivity;
    public StoreBillingClient billingClient;
    public long lastReconnectTime;
    public long reconnectDelay;

    public int connectionRetryCount;
    public int maxRetryCount;

    /**
     * Product details by product id, read by getPrice with the key from stripYearlySuffix;
     * subscriptionDetailsById is searched when this map has no entry.
     */
    public final HashMap productDetailsById;
    public final HashMap subscriptionDetailsById;
    /**
     * Maps a sku to TRUE while its purchase is reported with getPurchaseState() other than 1. During that time
     * launchPurchaseFlow shows a pending dialog instead of buying again.
     */
    public final HashMap pendingPurchaseStates;
    /**
     * Sku to TRUE once acknowledgePurchase has handled a purchased item of that sku; nothing here
     * removes entries, so an acknowledgement request goes out at most once per sku.
     */
    public final HashMap acknowledgedPurchases;
    /**
     * Sku requested while a flow was busy; it is cleared when a purchase flow starts and by
     * onStoreError.
     */
    public String pendingSku;
    /**
     * Last sku passed to launchPurchaseFlow, named in the error report when a purchase update
     * fails.
     */
    public String lastPurchaseSku;
    /**
     * Busy flag set by initBillingClient, launchPurchaseFlow and queryInAppPurchases. It is
     * cleared by onPurchasesUpdated2, by onStoreError and when the current client is disconnected.
     */
    public boolean purchaseFlowInProgress;
    /**
     * Set by onStoreError together with errorTimestamp in epoch milliseconds; queryInAppPurchases
     * resets both when it starts a query.
     */
    public boolean hasPendingError;
    public long errorTimestamp;

    public GooglePlayStoreProvider(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
        billingClientsByActivity = new HashMap();
        connectionRetryCount = 0;
        maxRetryCount = 0;
        productDetailsById = new HashMap();
        subscriptionDetailsById = new HashMap();
        pendingPurchaseStates = new HashMap();
        acknowledgedPurchases = new HashMap();
        pendingSku = null;
        lastPurchaseSku = null;
        purchaseFlowInProgress = false;
        hasPendingError = false;
        errorTimestamp = 0L;
    }

    public final void initBillingClient(CETActivity activity) {
        String tag = AppConfig.packageName;

        // Disconnects and drops the client of every other activity; the entry for this activity
        // stays and is overwritten by the put below.
        Iterator iterator = billingClientsByActivity.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (entry.getKey() != activity) {
                disconnectBillingClient((CETActivity) entry.getKey());
                iterator.remove();
            }
        }

        // Marks the provider busy while connecting: launchPurchaseFlow calls made meanwhile only
        // store pendingSku, and queryInAppPurchases returns at once.
        purchaseFlowInProgress = true;
        String beginTag = AppConfig.packageName;

        Context applicationContext = activity.getApplicationContext();
        BillingClientSettings settings = new BillingClientSettings(applicationContext);
        settings.purchasesListener = this;
        settings.purchaseOptions = new PurchaseOptions(8);

        if (applicationContext == null) {
            Logger2.log("Please provide a valid Context.");
            return;
        }
        if ((GooglePlayStoreProvider) settings.purchasesListener == null) {
            Logger2.log("Please provide a valid listener for purchases updates.");
            return;
        }
        if ((PurchaseOptions) settings.purchaseOptions == null) {
            Logger2.log("Pending purchases for one-time products must be supported.");
            return;
        }
        GooglePlayStoreProvider listener = (GooglePlayStoreProvider) settings.purchasesListener;
        PurchaseOptions options = (PurchaseOptions) settings.purchaseOptions;
        StoreBillingClient newClient;
        if (listener != null) {
            GooglePlayStoreProvider currentListener = (GooglePlayStoreProvider) settings.purchasesListener;
            // useExtendedClient only chooses the client subclass; both variants get the same
            // options, context, listener and settings.
            if (settings.useExtendedClient()) {
                newClient = new ExtendedStoreBillingClient(options, applicationContext, currentListener, settings);
            } else {
                newClient = new StoreBillingClient(options, applicationContext, currentListener, settings);
            }
        } else if (settings.useExtendedClient()) {
            newClient = new ExtendedStoreBillingClient(options, applicationContext, settings);
        } else {
            newClient = new StoreBillingClient(options, applicationContext, settings);
        }
        billingClient = newClient;

        billingClientsByActivity.put(activity, newClient);

        BillingRunnable connectionListener = new BillingRunnable(this, billingClient);

        StoreBillingClient client = billingClient;
        if (client == null) {
            return;
        }

        // A synchronous failure of startConnection is only recorded; billingClient stays set and
        // purchaseFlowInProgress stays true.
        try {
            client.startConnection(new ConnectionCallback(connectionListener));
        } catch (Exception ex) {
            MiscUtils.recordException(ex);
        }
    }

    public final void launchPurchaseFlow(String sku) {
        AppLogger.log("GooglePlayStoreProvider: Launching purchase flow for SKU: " + sku);
        // Recorded before any early return, so a later failed purchase update reports the sku the
        // user tried to buy.
        lastPurchaseSku = sku;
        // While busy, the sku is only remembered; queryInAppPurchases checks pendingSku before it
        // queries the inventory.
        if (purchaseFlowInProgress) {
            pendingSku = sku;
            return;
        }

        // Both a missing entry and FALSE count as not pending.
        Boolean pendingState = (Boolean) pendingPurchaseStates.get(sku);
        if (pendingState != null && pendingState) {
            Activity activity = App.instance.currentActivity;
            if (activity != null && !activity.isFinishing()) {
                SoundBankUtil.showMessageDialog(
                        activity,
                        "Purchase pending",
                        "Your purchase is currently pending.\n\nPlease follow the instructions you have received to complete the purchase"
                );
            }
        } else if (billingClient != null) {
            CETActivity activity = App.instance.currentActivity;
            // With no live activity nothing happens, and the busy flag stays clear.
            if (activity != null && !activity.isFinishing()) {
                pendingSku = null;
                // Cleared again only in onPurchasesUpdated2, in onStoreError or when the current
                // client is disconnected.
                purchaseFlowInProgress = true;

                PurchaseFlowTask purchaseAction = new PurchaseFlowTask(this, billingClient, activity, sku);

                StoreBillingClient client = billingClient;
                if (client != null) {
                    // run right away when connected, otherwise once the connection is set up
                    if (client.getConnectionState() == 2) {
                        purchaseAction.run();
                        return;
                    }

                    StoreBillingClient currentClient = billingClient;
                    if (currentClient == null) {
                        return;
                    }

                    try {
                        // When not connected, the same task is wrapped in ConnectionCallback and
                        // handed to a new startConnection call.
                        currentClient.startConnection(new ConnectionCallback(purchaseAction));
                    } catch (Exception ex) {
                        MiscUtils.recordException(ex);
                    }
                }
            }
        }
    }

    public final void acknowledgePurchase(Purchase purchase) {
        // Only the first product of the purchase is used as the key.
        String str = purchase.getProducts().get(0);

        HashMap map = acknowledgedPurchases;
        // Only purchases in state 1 are handled. The mark is set before the checks below, so any
        // later call for this sku returns here.
        if (map.get(str) == null && purchase.getPurchaseState() == 1) {
            map.put(str, Boolean.TRUE);
            if (purchase.isAcknowledged()) {
                String tag = AppConfig.packageName;
                return;
            }
            StoreBillingClient currentBillingClient = billingClient;
            // Acknowledging needs connection state 2, the same state launchPurchaseFlow requires
            // to run its task immediately.
            if (currentBillingClient != null && currentBillingClient.getConnectionState() == 2) {
                String tag = AppConfig.packageName;
                String purchaseToken = purchase.getPurchaseToken();
                if (purchaseToken != null) {
                    AcknowledgeRequest ackRequest = new AcknowledgeRequest();
                    ackRequest.purchaseToken = purchaseToken;
                    // The outcome arrives in BillingCallback, which is given this provider and the
                    // sku.
                    billingClient.acknowledgePurchase(ackRequest, new BillingCallback(6, this, str));
                    return;
                }
                Logger2.log("Purchase token must be set");
                return;
            }
            AppLogger.logWarning("GooglePlayStoreProvider: Service is not connected, cannot acknowledge purchase");
        }
    }

    public final void onPurchasesUpdated2(BillingResponse billingResult, List list) {
        int responseCode = billingResult.responseCode;
        String tag = AppConfig.packageName;

        StoreBillingClient client = billingClient;
        // With no current client the update is dropped, and purchaseFlowInProgress keeps its
        // value.
        if (client == null) {
            return;
        }

        HashMap map = pendingPurchaseStates;
        if (responseCode == 0) {
            if (list != null) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    Purchase purchase = (Purchase) iterator.next();
                    String sku = purchase.getProducts().get(0);
                    // Purchases in another state than PURCHASED (1) are recorded as pending and
                    // not licensed yet.
                    if (purchase.getPurchaseState() != 1) {
                        map.put(sku, Boolean.TRUE);
                    } else {
                        map.remove(sku);
                        // Acknowledged before licensing; acknowledgePurchase itself skips skus it
                        // has already handled.
                        acknowledgePurchase(purchase);
                        // Only these two skus become licenses; any other purchased sku is
                        // acknowledged and nothing more.
                        if (sku.equals("full_app_unlock")) {
                            String unlockTag = AppConfig.packageName;
                            handlePurchaseLicense(sku, purchase);
                        }
                        if (sku.equals("cloud_sync_and_web_access_cet")) {
                            String syncTag = AppConfig.packageName;
                            handlePurchaseLicense(sku, purchase);
                        }
                    }
                }
            }
            // The flag must be cleared first; otherwise queryInAppPurchases would return at once
            // without reloading the inventory.
            purchaseFlowInProgress = false;
            queryInAppPurchases();
        } else {
            purchaseFlowInProgress = false;
            // Code 1 only clears the flag, with no error report and no inventory reload.
            if (responseCode == 1) {
                return;
            }

            // Code 7 tells LicenseManager that full_app_unlock is already owned, unless that sku
            // is recorded as pending, and then reloads the inventory.
            if (responseCode == 7) {
                Boolean pending = (Boolean) map.get("full_app_unlock");
                if (pending == null || !pending) {
                    licenseManager.onItemAlreadyOwned("full_app_unlock");
                }
                queryInAppPurchases();
                return;
            }

            AppLogger.log(StringFormatter.enclose(responseCode, "GooglePlayStoreProvider: onPurchasesUpdated() error, responseCode: ", ", message: ") + billingResult.debugMessage);
            int responseCode2 = billingResult.responseCode;
            // Codes -1, 2 and 12 are reported as REASON_DISCONNECTED and every other code as
            // REASON_UNAVAILABLE; e.g. code 3 gives REASON_UNAVAILABLE.
            String reason = (responseCode2 == -1 || responseCode2 == 2 || responseCode2 == 12) ? "REASON_DISCONNECTED" : "REASON_UNAVAILABLE";
            onStoreError("CONTEXT_POST_PURCHASE", reason, responseCode2, lastPurchaseSku);
        }
    }

    public final void queryProductDetails(boolean subscriptions) {
        if (billingClient == null) {
            return;
        }

        String tag = AppConfig.packageName;

        LicenseManager manager = licenseManager;
        ArrayList unlockSkus = manager.unlockSkus;
        ArrayList cloudSkus = manager.cloudSkus;
        // Sized for both sku lists, though each call uses only one of them.
        ArrayList queryProductList = new ArrayList(cloudSkus.size() + unlockSkus.size());

        // false queries the unlock skus as inapp products and true queries the cloud skus as subs,
        // so one call never mixes the two types.
        if (!subscriptions) {
            for (Object sku : manager.unlockSkus) {
                ProductQueryBuilder productBuilder = new ProductQueryBuilder();
                productBuilder.productId = (String) sku;
                productBuilder.productType = "inapp";
                queryProductList.add(productBuilder.build());
            }
        } else {
            for (Object sku : cloudSkus) {
                ProductQueryBuilder productBuilder = new ProductQueryBuilder();
                productBuilder.productId = (String) sku;
                productBuilder.productType = "subs";
                queryProductList.add(productBuilder.build());
            }
        }

        ProductDetailsQuery globalStats = new ProductDetailsQuery();
        // When no skus are configured for the chosen type, the query is skipped after logging.
        if (queryProductList.isEmpty()) {
            Logger2.log("Product list cannot be empty.");
            return;
        }

        // Collects product types, ignoring play_pass_subs; more than one type aborts the query.
        // With the lists built above, the set holds one type.
        HashSet productTypes = new HashSet();
        Iterator iterator = queryProductList.iterator();
        while (iterator.hasNext()) {
            ProductQuery product = (ProductQuery) iterator.next();
            if (!"play_pass_subs".equals(product.productType)) {
                productTypes.add(product.productType);
            }
        }
        if (productTypes.size() > 1) {
            Logger2.log("All products should be of the same product type.");
            return;
        }

        // The query gets its own copy of the product list.
        globalStats.delegate = queryProductList.isEmpty() ? null : new ArrayList(queryProductList);
        if (globalStats.delegate == null) {
            Logger2.log("Product list must be set to a non empty list.");
            return;
        }

        ProductDetailsQuery queryParams = globalStats;
        try {
            // The answer goes to SkuDetailsResponseHandler together with the same subscriptions
            // flag; a synchronous exception is only logged.
            billingClient.queryProductDetailsAsync(
                    queryParams,
                    new SkuDetailsResponseHandler(this, subscriptions)
            );
        } catch (Exception ex) {
            AppLogger.log("GooglePlayStoreProvider: billingClient.queryProductDetailsAsync() failed, e: " + ex);
        }
    }

    public final void queryInAppPurchases() {
        // Returns while another flow or query is busy, or before any client exists.
        if (purchaseFlowInProgress || billingClient == null) {
            return;
        }

        // Sets the busy flag and clears the error state left by onStoreError before anything else
        // happens.
        purchaseFlowInProgress = true;
        hasPendingError = false;
        errorTimestamp = 0L;

        // A stored pendingSku takes the place of the inventory query: launchPurchaseFlow is called
        // and no purchases are queried.
        String sku = pendingSku;
        if (sku != null) {
            launchPurchaseFlow(sku);
            return;
        }

        String tag = AppConfig.packageName;

        ArrayList purchasesList = new ArrayList();
        StoreBillingClient client = billingClient;
        InventoryCallback callback = new InventoryCallback(this, purchasesList, 0);

        // Queries inapp purchases through QueryPurchasesCallable with a 30000 ms limit;
        // InventoryCallback gathers the results into purchasesList, and a BillingRunnable with the
        // same client and callback is passed alongside.
        if (StoreBillingClient.runWithTimeout(
                new QueryPurchasesCallable(client, callback, "inapp"),
                30000L,
                new BillingRunnable(12, client, callback),
                client.getHandler(),
                client.getExecutorService()
        ) == null) {
            // On a null return, the callback is answered at once with the client's timeout result
            // and an empty list.
            BillingResponse result = client.getTimeoutResult();
            client.logResult(25, 9, result);
            callback.onInventoryResult(result, java.util.Collections.EMPTY_LIST);
        }
    }

    public final void disconnectBillingClient(CETActivity activity) {
        String tag = AppConfig.packageName;

        // An activity without a client makes this a no-op.
        StoreBillingClient client = (StoreBillingClient) billingClientsByActivity.get(activity);
        if (client != null) {
            try {
                client.endConnection();
            } catch (Exception ex) {
                // failures while closing the connection are ignored
            }
            // Only the current client resets billingClient and the busy flag. The map entry stays,
            // so callers such as initBillingClient remove it themselves.
            if (client == billingClient) {
                billingClient = null;
                purchaseFlowInProgress = false;
            }
        }
        String endTag = AppConfig.packageName;
    }

    public final String getPrice(String str) {
        // The lookup uses the key returned by stripYearlySuffix, while the full str still decides
        // below whether a yearly or a monthly period is wanted.
        String strippedSku = LicenseManager.stripYearlySuffix(str);
        SkuDetail skuDetail = (SkuDetail) productDetailsById.get(strippedSku);
        // One-time product details are tried first, then subscription details; a sku in neither
        // map gives null.
        if (skuDetail == null) {
            skuDetail = (SkuDetail) subscriptionDetailsById.get(strippedSku);
        }

        if (skuDetail == null) {
            return null;
        }
        // Inapp products use the formatted price of their one-time offer, or null when they have
        // none.
        if (skuDetail.productType.equals("inapp")) {
            OneTimeOffer oneTimePurchaseOffer = skuDetail.getOneTimePurchaseOffer();
            if (oneTimePurchaseOffer != null) {
                return oneTimePurchaseOffer.formattedPrice;
            }
            return null;
        }

        ArrayList subscriptionOfferDetails = skuDetail.subscriptionOfferDetails;
        if (subscriptionOfferDetails == null) {
            return null;
        }
        Iterator iterator = subscriptionOfferDetails.iterator();
        while (iterator.hasNext()) {
            SubscriptionOffer offer = (SubscriptionOffer) iterator.next();
            String billingPeriod = offer.billingPeriod;
            // Yearly skus take the first offer billed p1y and all others the first offer billed
            // p1m, priced by that offer's first pricing phase. For example, a monthly sku with
            // offers p1y then p1m gets the p1m offer's price; no match gives null.
            if (str.endsWith("_yearly") && billingPeriod.equals("p1y") ||
                    !str.endsWith("_yearly") && billingPeriod.equals("p1m")) {
                return ((PricingPhase) offer.pricingPhases.phaseList.get(0)).formattedPrice;
            }
        }
        return null;
    }

    public final void handlePurchaseLicense(String sku, Purchase purchase) {
        UserLicense license = new UserLicense();
        license.sku = sku;
        // Builds a google license from the purchase: an empty order id becomes null, the expiry
        // stays 0 and the status is 1.
        license.provider = "google";
        license.purchaseToken = purchase.getPurchaseToken();

        license.linkedPurchaseToken = "";
        String orderId = purchase.getOrderId();
        license.orderId = TextUtils.isEmpty(orderId) ? null : orderId;

        license.storeUserId = "";
        license.purchaseTime = purchase.getPurchaseTime();
        license.expirationTime = 0L;
        license.autoRenewing = purchase.isAutoRenewing();
        license.isAcknowledged = purchase.isAcknowledged();
        license.status = 1;

        LicenseManager manager = licenseManager;
        String tag = AppConfig.packageName;
        // The license is merged into pendingLicenses, and the boolean result is passed to every
        // refreshLicenseState call in this method.
        boolean triggerListener = manager.mergeLicense(license, manager.pendingLicenses);
        if (license.sku.equals("full_app_unlock")) {
            int status = license.status;
            // For full_app_unlock, status 10 removes the three license check prefs. Status 1
            // stores the check time in epoch seconds, the device android_id and an error count of
            // 0, which onStoreError later reads for its 21-day check.
            if (status == 10) {
                App.removeEncryptedPref("lastLicenseCheck");
                App.removeEncryptedPref("lastLicenceCheck_AndroidID");
                App.removeEncryptedPref("licenseCheck_ErrorCount");
            } else if (status == 1) {
                App.setEncryptedLongPref("lastLicenseCheck", System.currentTimeMillis() / 1000L);
                App.setEncryptedStringPref("lastLicenceCheck_AndroidID", Settings.Secure.getString(App.instance.getApplicationContext().getContentResolver(), "android_id"), false);
                App.setEncryptedIntPref("licenseCheck_ErrorCount", 0);
            }
        }

        APIUser syncUser = App.instance.getSyncState().user;
        String licenseSku = license.sku;
        // Without a signed-in sync user the license stays local: an active unlock is applied
        // directly, then the state is refreshed.
        if (syncUser == null) {
            if (licenseSku.equals("full_app_unlock") && license.status == 1) {
                manager.applyLocalLicense(license);
            }
            manager.refreshLicenseState(triggerListener);
            return;
        }

        String strippedSku = LicenseManager.stripYearlySuffix(licenseSku);

        // Compares against verified licenses by stripped sku, provider and purchase token.
        UserLicense existingLicense = manager.findLicense(strippedSku, license.provider, license.purchaseToken, manager.verifiedLicenses);
        if (existingLicense == null) {
            boolean duplicate = false;
            Object lock = manager.licenseLock;
            synchronized (lock) {
                ArrayList pendingPurchases = manager.pendingPurchases;
                // The pending list is scanned under licenseLock, and any entry with the same order
                // id marks this purchase as a duplicate.
                for (int i = 0; i < pendingPurchases.size(); i++) {
                    if (((UserLicense) pendingPurchases.get(i)).orderId.equals(license.orderId)) {
                        String duplicateTag = AppConfig.packageName;
                        duplicate = true;
                        break;
                    }
                }
            }

            // a purchase already waiting for the backend is not sent again
            if (!duplicate) {
                manager.pendingPurchases.add(license);

                UserLicense snapshotLicense = license;
                SyncManager syncManager = App.instance.getSyncState();
                // The upload carries the sync user's UID and secret, and LicenseUploadCallback
                // gets the manager and this license to handle the backend answer.
                syncManager.api.addUserLicense(
                        snapshotLicense,
                        syncManager.user.getUID(),
                        syncManager.user.getSecret()
                ).enqueue(new LicenseUploadCallback(manager, license));
            }

            manager.refreshLicenseState(triggerListener);
            return;
        }

        // For a license that is already verified, only full_app_unlock changing to status 1
        // triggers checkLicenseValidity; other skus are just refreshed.
        if (!licenseSku.equals("full_app_unlock")) {
            manager.refreshLicenseState(triggerListener);
            return;
        }

        int newStatus = license.status;
        if (newStatus != existingLicense.status && newStatus == 1) {
            manager.checkLicenseValidity(license);
        }

        manager.refreshLicenseState(triggerListener);
    }

    public final void onStoreError(String eventType, String eventReason, int errorCode, String wasTryingToBuyThisSKU) {
        // Every error clears the busy flag and any stored sku, so the next purchase or inventory
        // query can start.
        purchaseFlowInProgress = false;
        hasPendingError = true;
        errorTimestamp = System.currentTimeMillis();
        pendingSku = null;

        LicenseManager manager = licenseManager;
        AppLogger.log("LicenseManager: onStoreProviderError, context: " + eventType + ", reason: " + eventReason + ", errorCode: " + errorCode + ", wasTryingToBuyThisSKU: " + wasTryingToBuyThisSKU);

        // Pre-purchase errors post LicenseRunnable with 0, and purchase and post-purchase errors
        // with 1, both on the main thread. Only setup and license check errors continue past this
        // point; others are ignored.
        if (eventType.equals("CONTEXT_PRE_PURCHASE")) {
            App.postToMainThread(new LicenseRunnable(manager, wasTryingToBuyThisSKU, 0));
            return;
        }

        if (eventType.equals("CONTEXT_PURCHASE") || eventType.equals("CONTEXT_POST_PURCHASE")) {
            App.postToMainThread(new LicenseRunnable(manager, wasTryingToBuyThisSKU, 1));
            return;
        }

        if (!eventType.equals("CONTEXT_SETUP") && !eventType.equals("CONTEXT_LICENSE_CHECK")) {
            return;
        }

        // A stored value of 0 means no check time was ever saved, and the 21-day logic is skipped.
        long lastLicenseCheckTime = App.getEncryptedLongPref("lastLicenseCheck", 0L);
        if (lastLicenseCheckTime > 0) {
            long currentTimeSeconds = System.currentTimeMillis() / 1000;
            if (currentTimeSeconds - lastLicenseCheckTime >= 1814400) { // 21 days in seconds
                // Example: for a check saved 22 days ago (1900800 s), the error count rises only
                // if the last error fell on another ddMMyyyy day. The license state is then
                // refreshed without the listener, and fragments are notified with 1.
                int errorCount = App.getEncryptedIntPref("licenseCheck_ErrorCount", 0);
                long lastErrorTime = App.getEncryptedLongPref("licenseCheck_LastErrorCount", 0L);
                String currentDateStr = AppUtils.formatDate("ddMMyyyy", currentTimeSeconds * 1000L);
                String lastErrorDateStr = AppUtils.formatDate("ddMMyyyy", lastErrorTime * 1000L);

                // count at most one error per day
                if (!currentDateStr.equals(lastErrorDateStr)) {
                    App.setEncryptedIntPref("licenseCheck_ErrorCount", errorCount + 1);
                    App.setEncryptedLongPref("licenseCheck_LastErrorCount", currentTimeSeconds);
                }

                manager.refreshLicenseState(false);
                CETActivity currentActivity = App.instance.currentActivity;
                if (currentActivity != null) {
                    currentActivity.notifyFragments(1);
                }
            }
        }

        // An error while buying posts LicenseRunnable with 2 and skips the refresh dialog.
        if (wasTryingToBuyThisSKU != null) {
            App.postToMainThread(new LicenseRunnable(manager, wasTryingToBuyThisSKU, 2));
            return;
        }

        // The refresh dialog needs a saved check time and no running license check.
        // licenseChecksDisabled is set before showing it, so it appears at most once.
        if (!manager.isCheckingLicense && !manager.licenseChecksDisabled && App.getEncryptedLongPref("lastLicenseCheck", 0L) > 0) {
            AppActivity currentActivity2 = App.instance.currentActivity;
            if (currentActivity2 != null) {
                manager.licenseChecksDisabled = true;
                Resources resources = currentActivity2.getResources();
                String dialogTitle = resources.getString(R.string.dialog_iab_licenserefresh_title);
                String dialogMessage = String.format(resources.getString(R.string.dialog_iab_licenserefresh_text), resources.getString(R.string.app_store));
                SoundBankUtil.showMessageDialog(currentActivity2, dialogTitle, dialogMessage);
            }
        }
    }
}
