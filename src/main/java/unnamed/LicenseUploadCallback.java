package unnamed;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.UserLicense;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Result of POST user/license for a store purchase: the purchase leaves pendingPurchases either
 * way (a failed upload is retried at the next store query); on success the account is synced so
 * the server's licenseData includes it.
 */
public final class LicenseUploadCallback implements Callback<API.Envelope<Object>> {
    public final LicenseManager licenseManager;
    public final UserLicense license;

    public LicenseUploadCallback(LicenseManager licenseManager, UserLicense license) {
        this.licenseManager = licenseManager;
        this.license = license;
    }

    @Override
    public void onResponse(Call<API.Envelope<Object>> call, Response<API.Envelope<Object>> response) {
        synchronized (licenseManager.licenseLock) {
            licenseManager.pendingPurchases.remove(license);
        }
        if (response.isSuccessful() && response.body() != null && response.body().status == 0) {
            AppLogger.log("LicenseManager: license uploaded, sku: " + license.sku);
            if (App.instance.getSyncState().user != null) {
                App.instance.getSyncState().requestSync(1, null);
            }
        } else {
            AppLogger.log("LicenseManager: license upload refused, code: " + response.code());
        }
    }

    @Override
    public void onFailure(Call<API.Envelope<Object>> call, Throwable t) {
        synchronized (licenseManager.licenseLock) {
            licenseManager.pendingPurchases.remove(license);
        }
        AppLogger.log("LicenseManager: license upload failed: " + t);
    }
}
