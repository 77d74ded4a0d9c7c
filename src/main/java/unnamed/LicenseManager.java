package unnamed;

import android.app.Activity;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.api.data.UserLicense;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides whether the app is unlocked (the full version) from two lists of licences:
 * verifiedLicenses (the server's licenseData of the signed-in user) and the store's licences
 * (pendingLicenses, called userLicenses where the inventory drops a refunded one), kept in the
 * encrypted prefs and counted on the device they were checked on. Without an active licence in one
 * of them the app stays locked: only the free drills play. Instance: App.activityTracker.
 */
public final class LicenseManager {

    /** In-app products that unlock the full version. */
    public final ArrayList<String> unlockSkus = new ArrayList<>(Arrays.asList("full_app_unlock"));
    /** Subscriptions (monthly; the yearly variant is the same sku with "_yearly"). */
    public final ArrayList<String> cloudSkus = new ArrayList<>(Arrays.asList("cloud_sync_and_web_access_cet"));
    /** Every sku the store is asked about. */
    public final ArrayList<String> allSkus = new ArrayList<>(Arrays.asList(
            "full_app_unlock", "cloud_sync_and_web_access_cet", "cloud_sync_and_web_access_cet_yearly"));

    /** Server prices (GET prices) by sku, used while the store has given none. */
    public final HashMap<String, Float> skuPrices = new HashMap<>();

    /** Guards the licence lists. */
    public final Object licenseLock = new Object();
    public final ArrayList<UserLicense> verifiedLicenses = new ArrayList<>();
    public final ArrayList<UserLicense> pendingLicenses = new ArrayList<>();
    public final ArrayList<UserLicense> userLicenses = pendingLicenses;
    /** Store purchases being uploaded (POST user/license). */
    public final ArrayList<UserLicense> pendingPurchases = new ArrayList<>();

    /** True when the app is unlocked (logged as "LicenseManager.isAppUnlocked()"). */
    public boolean licenseStateKnown;
    /** Cloud sync comes with the full version. */
    public boolean cloudSyncAllowed;
    public boolean otherAppsEnabled = true;
    /** Set while the server licences must not count (cleared by a good account sync). */
    public boolean apiAccessBlocked;
    /** The last licenseData text parsed. */
    public String licenseData;
    /** Set when a purchase flow was started; on return the account is synced once. */
    public boolean purchaseLaunched;
    /** Set once the licence-refresh dialog was shown, so it is not shown again in this run. */
    public boolean licenseChecksDisabled;
    public boolean isCheckingLicense;

    public GooglePlayStoreProvider paddleHelper;
    public PurchaseUpdater purchaseUpdater;

    /** Store errors counted (one a day, after 21 days without a good store check) before a local licence lapses. */
    static final int MAX_STORE_ERRORS = 7;

    private final long createdAt = System.currentTimeMillis();

    public LicenseManager() {
        loadLocalLicenses();
        APIUser user = App.instance.getSyncState().user;
        if (user != null) {
            parseLicenseData(user.getLicenseData());
        } else {
            refreshLicenseState(false);
        }
        if (App.getLongPref("firstLaunchTime", 0L) <= 0L) {
            App.setLongPref("firstLaunchTime", createdAt);
        }
        // Fetches the server prices on a background thread
        App.postToMainThread(new SwitchRunnable(1, this));
    }

    /** "cloud_sync_and_web_access_cet_yearly" -> "cloud_sync_and_web_access_cet". */
    public static String stripYearlySuffix(String sku) {
        if (sku != null && sku.endsWith("_yearly")) {
            return sku.substring(0, sku.length() - "_yearly".length());
        }
        return sku;
    }

    /** Creates the store provider once. */
    public final void initPaddleHelper() {
        if (paddleHelper == null) {
            paddleHelper = new GooglePlayStoreProvider(this);
        }
    }

    /** Starts the store purchase of sku (after sign-in when one was asked for). */
    public final void launchPaddlePurchase(String sku) {
        initPaddleHelper();
        CETActivity activity = App.instance.currentActivity;
        if (paddleHelper.billingClient == null && activity != null) {
            paddleHelper.initBillingClient(activity);
        }
        purchaseLaunched = true;
        paddleHelper.launchPurchaseFlow(sku);
    }

    /** True if list holds an active licence (status OK, not expired) for sku (yearly suffix ignored). */
    public final boolean hasActiveLicense(String sku, ArrayList list) {
        return findActive(stripYearlySuffix(sku), list) != null;
    }

    private UserLicense findActive(String sku, ArrayList list) {
        long now = System.currentTimeMillis();
        synchronized (licenseLock) {
            for (Object o : list) {
                UserLicense license = (UserLicense) o;
                if (license.status == UserLicense.STATUS_OK
                        && TextUtils.equals(stripYearlySuffix(license.sku), sku)
                        && (license.expirationTime <= 0L || license.expirationTime > now)) {
                    return license;
                }
            }
        }
        return null;
    }

    /** The active cloud-sync subscription of the user (a paid one), or null. */
    public final UserLicense getActiveLicense() {
        if (apiAccessBlocked) {
            return null;
        }
        for (String sku : AppConfig.cloudSyncFeatureKeys) {
            UserLicense license = findActive(sku, verifiedLicenses);
            if (license != null) {
                return license;
            }
        }
        return null;
    }

    /** The licence of list with this sku (yearly suffix ignored), provider and purchase token, or null. */
    public final UserLicense findLicense(String sku, String provider, String purchaseToken, ArrayList list) {
        synchronized (licenseLock) {
            for (Object o : list) {
                UserLicense license = (UserLicense) o;
                if (TextUtils.equals(stripYearlySuffix(license.sku), stripYearlySuffix(sku))
                        && TextUtils.equals(license.provider, provider)
                        && TextUtils.equals(license.purchaseToken, purchaseToken)) {
                    return license;
                }
            }
        }
        return null;
    }

    /**
     * Puts license into list: a licence of the same sku, provider and token is updated in place.
     * Returns true if the list changed.
     */
    public final boolean mergeLicense(UserLicense license, ArrayList list) {
        UserLicense existing = findLicense(license.sku, license.provider, license.purchaseToken, list);
        synchronized (licenseLock) {
            if (existing == null) {
                list.add(license);
                return true;
            }
            if (existing.equals(license)) {
                return false;
            }
            license.cloneInto(existing);
            return true;
        }
    }

    /** Keeps a store purchase made while signed out (stored encrypted, bound to this device). */
    public final void applyLocalLicense(UserLicense license) {
        boolean changed = mergeLicense(license, userLicenses);
        if (changed) {
            saveLocalLicenses();
        }
    }

    /** Parses the server's licenseData (JSON array of licences) into verifiedLicenses. */
    public final void parseLicenseData(String data) {
        licenseData = data;
        ArrayList<UserLicense> parsed = new ArrayList<>();
        if (!TextUtils.isEmpty(data)) {
            try {
                parsed = fromJson(new JSONArray(data));
            } catch (JSONException e) {
                AppLogger.log("LicenseManager: unreadable licenseData: " + e);
            }
        }
        synchronized (licenseLock) {
            verifiedLicenses.clear();
            verifiedLicenses.addAll(parsed);
        }
        refreshLicenseState(true);
    }

    /** Asks the server to check a store licence (POST licenseCheck), then syncs the account. */
    public final void checkLicenseValidity(UserLicense license) {
        if (isCheckingLicense) {
            return;
        }
        isCheckingLicense = true;
        App.instance.getSyncState().api.checkLicense(license).enqueue(new retrofit2.Callback<com.zalberio.completetrainerapps.api.API.Envelope<Object>>() {
            @Override
            public void onResponse(retrofit2.Call<com.zalberio.completetrainerapps.api.API.Envelope<Object>> call,
                                   retrofit2.Response<com.zalberio.completetrainerapps.api.API.Envelope<Object>> response) {
                isCheckingLicense = false;
                if (response.isSuccessful() && response.body() != null && response.body().status == 0
                        && App.instance.getSyncState().user != null) {
                    App.instance.getSyncState().requestSync(1, null);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<com.zalberio.completetrainerapps.api.API.Envelope<Object>> call, Throwable t) {
                isCheckingLicense = false;
            }
        });
    }

    /** The store said the unlock is already owned: remember when, and ask the store for the purchases. */
    public final void onItemAlreadyOwned(String sku) {
        App.setEncryptedLongPref(sku + "_itemAlreadyOwnedTime", System.currentTimeMillis() / 1000L);
        if (paddleHelper != null) {
            paddleHelper.queryInAppPurchases();
        }
    }

    /** The store price of sku, else the server price (US dollars), else null. */
    public final String getPrice(String sku) {
        String price = paddleHelper != null ? paddleHelper.getPrice(sku) : null;
        if (price != null) {
            return price;
        }
        Float value = skuPrices.get(sku);
        if (value == null) {
            return null;
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        return format.format(value.doubleValue());
    }

    /** Whole hours since the first launch. */
    public final int getHoursActive() {
        long first = App.getLongPref("firstLaunchTime", createdAt);
        return (int) Math.max(0L, (System.currentTimeMillis() - first) / 3600000L);
    }

    /**
     * Recomputes licenseStateKnown and cloudSyncAllowed. With notify (or a change), the screens
     * are told to refresh.
     */
    public final void refreshLicenseState(boolean notify) {
        boolean unlocked = false;
        if (!apiAccessBlocked) {
            for (String sku : unlockSkus) {
                unlocked |= hasActiveLicense(sku, verifiedLicenses);
            }
            for (String sku : AppConfig.cloudSyncFeatureKeys) {
                unlocked |= hasActiveLicense(sku, verifiedLicenses);
            }
        }
        for (String sku : unlockSkus) {
            unlocked |= localLicenseValid() && hasActiveLicense(sku, userLicenses);
        }
        if (notify) {
            saveLocalLicenses();
        }
        boolean changed = unlocked != licenseStateKnown;
        licenseStateKnown = unlocked;
        cloudSyncAllowed = unlocked;
        if (notify || changed) {
            Activity activity = App.instance.currentActivity;
            if (activity instanceof CETActivity) {
                App.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CETActivity current = App.instance.currentActivity;
                        if (current != null) {
                            current.invalidateOptionsMenu();
                            current.notifyFragments(1);
                        }
                    }
                });
            }
        }
    }

    /**
     * A local licence counts on the device it was checked on, until the store could not be reached
     * on MAX_STORE_ERRORS days (counted only after 21 days without a good check).
     */
    private boolean localLicenseValid() {
        String checkedOn = App.getEncryptedStringPref("lastLicenceCheck_AndroidID", null, false);
        String androidId = Settings.Secure.getString(App.instance.getContentResolver(), "android_id");
        if (checkedOn == null || !TextUtils.equals(checkedOn, androidId)) {
            return false;
        }
        return App.getEncryptedIntPref("licenseCheck_ErrorCount", 0) < MAX_STORE_ERRORS;
    }

    private void loadLocalLicenses() {
        String json = App.getEncryptedStringPref("localLicenses", null, false);
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            ArrayList<UserLicense> list = fromJson(new JSONArray(json));
            synchronized (licenseLock) {
                userLicenses.clear();
                userLicenses.addAll(list);
            }
        } catch (JSONException e) {
            App.removeEncryptedPref("localLicenses");
        }
    }

    /** Writes userLicenses to the encrypted prefs. */
    public final void saveLocalLicenses() {
        JSONArray array = new JSONArray();
        synchronized (licenseLock) {
            try {
                for (UserLicense license : userLicenses) {
                    JSONObject o = new JSONObject();
                    o.put("sku", license.sku);
                    o.put("provider", license.provider);
                    o.put("purchaseToken", license.purchaseToken);
                    o.put("linkedPurchaseToken", license.linkedPurchaseToken);
                    o.put("orderId", license.orderId);
                    o.put("storeUserId", license.storeUserId);
                    o.put("purchaseTime", license.purchaseTime);
                    o.put("expirationTime", license.expirationTime);
                    o.put("autoRenewing", license.autoRenewing);
                    o.put("isAcknowledged", license.isAcknowledged);
                    o.put("status", license.status);
                    array.put(o);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        App.setEncryptedStringPref("localLicenses", array.toString(), false);
    }

    private static ArrayList<UserLicense> fromJson(JSONArray array) throws JSONException {
        ArrayList<UserLicense> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            UserLicense license = new UserLicense();
            license.sku = o.optString("sku", null);
            license.provider = o.optString("provider", null);
            license.purchaseToken = o.optString("purchaseToken", null);
            license.linkedPurchaseToken = o.optString("linkedPurchaseToken", null);
            license.orderId = o.optString("orderId", null);
            license.storeUserId = o.optString("storeUserId", null);
            license.purchaseTime = o.optLong("purchaseTime");
            license.expirationTime = o.optLong("expirationTime");
            license.autoRenewing = o.optBoolean("autoRenewing");
            license.isAcknowledged = o.optBoolean("isAcknowledged");
            license.status = o.optInt("status", UserLicense.STATUS_ERROR);
            list.add(license);
        }
        return list;
    }
}
