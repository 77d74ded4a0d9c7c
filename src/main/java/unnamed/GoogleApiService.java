package unnamed;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

/** Google's OpenID user-info endpoint (base https://www.googleapis.com/), used after AppAuth sign-in. */
public interface GoogleApiService {
    @GET("oauth2/v3/userinfo")
    Call<Map<String, Object>> getUserInfo(@Header("Authorization") String authorization);
}
