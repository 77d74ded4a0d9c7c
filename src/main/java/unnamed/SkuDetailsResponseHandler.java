/*
 * Handles a Play billing SKU details reply for either subscriptions or one-time products, as
 * chosen by isSubscription. It stores each returned SKU that the license manager knows into the
 * matching details map on the shared GooglePlayStoreProvider. It then records success, schedules a
 * delayed retry, or gives up, keeping a separate time field and retry counter for each kind. Last,
 * if a pending SKU belongs to this kind, it starts the purchase flow when details exist or reports
 * a missing-details store error.
 */
package unnamed;

import android.os.Handler;

import com.zalberio.completetrainerapps.App;

import java.util.HashMap;
import java.util.List;

public final class SkuDetailsResponseHandler {
  public final GooglePlayStoreProvider state;
  
  public final boolean isSubscription;
  
  public SkuDetailsResponseHandler(GooglePlayStoreProvider state, boolean isSubscription) {
    this.state = state;
    this.isSubscription = isSubscription;
  }
  
  public final void onSkuDetailsResponse2(BillingResponse billingResult, SkuDetailsResult skuDetailsResult) {
    GooglePlayStoreProvider billingListener = this.state;
    HashMap<String, SkuDetail> productDetailsMap = billingListener.productDetailsById;
    HashMap<String, SkuDetail> subscriptionDetailsMap = billingListener.subscriptionDetailsById;
    LicenseManager licenseManager = billingListener.licenseManager;
    int responseCode = billingResult.responseCode;
    List<SkuDetail> skuDetailList = (List<SkuDetail>)skuDetailsResult.skuDetailsList;

    int validSkuCount = 0;
    // Null entries and SKUs not in allSkus are skipped and not counted.
    if (!skuDetailList.isEmpty())
      for (SkuDetail sku : skuDetailList) {
        if (sku != null) {
          String detailSku = sku.sku;
          if (licenseManager.allSkus.contains(detailSku)) {
            String pkgName = AppConfig.packageName;
            if (this.isSubscription) {
              subscriptionDetailsMap.put(detailSku, sku);
            } else {
              productDetailsMap.put(detailSku, sku);
            } 
            validSkuCount++;
          } 
        } 
      }  
    // Success needs the count of kept SKUs to equal the number of cloud and unlock SKUs together;
    // for example, 3 cloud and 2 unlock SKUs require 5 known SKUs in this reply.
    boolean allSkusLoaded = validSkuCount == licenseManager.cloudSkus.size() + licenseManager.unlockSkus.size();
    if (allSkusLoaded) {
      String pkgName = AppConfig.packageName;
      if (this.isSubscription) {
        // On success, this kind's time field gets the current time and its retry counter resets to
        // 0.
        billingListener.lastReconnectTime = System.currentTimeMillis();
        billingListener.maxRetryCount = 0;
      } else {
        billingListener.reconnectDelay = System.currentTimeMillis();
        billingListener.connectionRetryCount = 0;
      }
    } else if (responseCode != 0 || skuDetailList.size() < (this.isSubscription ? licenseManager.cloudSkus.size() : licenseManager.unlockSkus.size())) {
      if (responseCode != 0) {
        AppLogger.logError("GooglePlayStoreProvider: onSkuDetailsResponse(): error. Error code: " + responseCode);
      } else {
        AppLogger.logError("GooglePlayStoreProvider: onSkuDetailsResponse(): error. skuDetailsList size is " + skuDetailList.size());
      } 
      // Each kind gets at most two retries, with the delay growing with the counter: 10000 ms
      // after the first failure and 20000 ms after the second. A third failure resets the counter
      // and gives up.
      if (this.isSubscription && billingListener.maxRetryCount < 2 || !this.isSubscription && billingListener.connectionRetryCount < 2) {
        if (this.isSubscription) {
          billingListener.maxRetryCount++;
        } else {
          billingListener.connectionRetryCount++;
        } 
        AppLogger.logError("GooglePlayStoreProvider: onSkuDetailsResponse(): trying again in a moment");
        Handler handler = App.instance.getBackgroundHandler();
        // With no background handler, the counter is still raised but nothing is scheduled.
        if (handler != null)
          handler.postDelayed(new ProductDetailsRetry(billingListener, this.isSubscription), ((this.isSubscription ? billingListener.maxRetryCount : billingListener.connectionRetryCount) * 10000));
      } else {
        if (this.isSubscription) {
          billingListener.maxRetryCount = 0;
        } else {
          billingListener.connectionRetryCount = 0;
        } 
        AppLogger.logWarning("GooglePlayStoreProvider: onSkuDetailsResponse(): too many retries, giving up.");
      } 
    } 
    // The pending SKU is handled only if it belongs to this kind. For subscriptions, its name with
    // the yearly suffix stripped must be a cloud SKU; for products, it must be an unlock SKU.
    if (billingListener.pendingSku != null && (!this.isSubscription || licenseManager.cloudSkus.contains(LicenseManager.stripYearlySuffix(billingListener.pendingSku))) && (this.isSubscription || licenseManager.unlockSkus.contains(billingListener.pendingSku))) {
      String pendingSku = billingListener.pendingSku;
      // Subscription details are keyed by the stripped name, so the lookup strips it too, while
      // the purchase flow still receives the unstripped SKU.
      SkuDetail pendingSkuDetail = this.isSubscription ? subscriptionDetailsMap.get(LicenseManager.stripYearlySuffix(pendingSku)) : productDetailsMap.get(pendingSku);
      if (pendingSkuDetail != null) {
        billingListener.launchPurchaseFlow(pendingSku);
      } else {
        billingListener.onStoreError("CONTEXT_PURCHASE", "REASON_MISSING_DETAILS", 0, pendingSku);
      } 
    } 
  }
}
