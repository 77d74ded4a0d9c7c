package unnamed;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** Apple's OAuth 2.0 token endpoint: exchanges the sign-in authorization code for tokens. */
public interface AppleAuthService {
    @FormUrlEncoded
    @POST("auth/token")
    Call<Map<String, Object>> requestToken(@Field("grant_type") String grantType, @Field("code") String code,
            @Field("redirect_uri") String redirectUri, @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret);
}
