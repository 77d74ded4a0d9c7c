/*
 * OkHttp interceptor that rewrites every outgoing request to carry an api_key query parameter and
 * headers naming the device model, OS, SDK level and app version code.
 */
package unnamed;

import android.os.Build;

import com.zalberio.completetrainerapps.App;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class ApiKeyInterceptor implements Interceptor {
    public final SyncManager appInfo;

    public ApiKeyInterceptor(SyncManager appInfo) {
        super();
        this.appInfo = appInfo;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // header() replaces any existing value for the same name. The SDK level and version code
        // are turned into strings, so an SDK level of 30 is sent as Os-Version: 30.
        return chain.proceed(request.newBuilder()
                .url(request.url().newBuilder().addQueryParameter("api_key", "YOUR_API_KEY").build())
                .header("Device-Name", appInfo.deviceModel).header("Os", "Android").header("Os-Version", "" + Build.VERSION.SDK_INT)
                .header("App-Version", "" + App.instance.appInfo.versionCode).build());
    }
}
