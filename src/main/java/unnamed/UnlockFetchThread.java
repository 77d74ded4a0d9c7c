/*
 * Background thread that fills the license manager's SKU price map from the server's price
 * endpoint. It fetches only when the map is empty, paddleHelper offers no full_app_unlock price,
 * and the current activity has a network connection. The request and the parsing of its result
 * both run on this thread.
 */
package unnamed;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public final class UnlockFetchThread extends Thread {
    public final LicenseManager owner;

    public UnlockFetchThread(LicenseManager licenseManager) {
        this.owner = licenseManager;
    }

    @Override
    public final void run() {
        Call<API.Envelope<Map<String, Float>>> call;
        Response<API.Envelope<Map<String, Float>>> response;
        LicenseManager licenseManager = this.owner;
        if (licenseManager.skuPrices.isEmpty()) {
            if ((licenseManager.paddleHelper != null ? licenseManager.paddleHelper.getPrice("full_app_unlock") : null) == null && AppUtils.isNetworkConnected(App.instance.currentActivity)) {
                String packageName = AppConfig.packageName;
                call = App.instance.getSyncState().api.getPrices();
                try {
                    // Runs synchronously; an IOException ends the run and leaves skuPrices empty,
                    // so a later run can try again.
                    response = call.execute();
                } catch (IOException e) {
                    return;
                }
                // Prices are stored only when the envelope status is 0 and data is present; a key
                // missing from data is stored with whatever data.get returns for it.
                if (response.isSuccessful() && response.body() != null && response.body().status == 0
                        && response.body().data != null) {
                    licenseManager.skuPrices.put("full_app_unlock", response.body().data.get("full_app_unlock"));
                    licenseManager.skuPrices.put("cloud_sync_and_web_access_cet", response.body().data.get("cloud_sync_and_web_access_cet"));
                    licenseManager.skuPrices.put("cloud_sync_and_web_access_cet_yearly", response.body().data.get("cloud_sync_and_web_access_cet_yearly"));
                }
            }
        }
    }
}
