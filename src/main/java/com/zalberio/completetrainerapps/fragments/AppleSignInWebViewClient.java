/*
 * Watches page loads in the Apple sign-in WebView. When a URL starts with the login callback
 * address, handleCallback blanks and hides the WebView and reads the outcome, code, client secret,
 * e-mail and names from the query. It then calls AppleAuthService.requestToken against the Apple
 * ID host and takes the "sub" claim from the returned ID token. That id goes to
 * LoginFragment.signInWithAccount as login type 4. Both shouldOverrideUrlLoading overloads go
 * through handleCallback, and every failure on the way ends in showLoginError with the general
 * login message.
 */
package com.zalberio.completetrainerapps.fragments;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalberio.completeeartrainer.R;
import com.zalberio.utils.Base64DecoderException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

import unnamed.AppleAuthService;
import unnamed.BytesUtils;
import unnamed.MiscUtils;
import unnamed.StringUtils;

// The WebViewClient that intercepts the auth code and user info during the sign in with Apple flow
class AppleSignInWebViewClient extends WebViewClient {

    private final LoginFragment fragment;

    public AppleSignInWebViewClient(LoginFragment fragment) {

        super();

        this.fragment = fragment;

    }

    /**
     * Returns true when url is the callback and has been consumed here, and false for any other
     * address so the WebView loads it. The token exchange is asynchronous, so true is returned
     * before its outcome is known.
     */
    public final boolean handleCallback(String url) {

        if (url.startsWith("https://api.app.example/login/callback")) {

            final LoginFragment f = fragment;

            // Loading a blank page replaces the Apple page before the WebView is hidden, so the
            // sign-in form no longer shows or runs.
            f.loginWebView.loadUrl("about:blank");
            f.loginWebView.setVisibility(View.GONE);

            final Uri uri = Uri.parse(url);
            final String success = uri.getQueryParameter("success");

            // Only the exact value "true" counts as success. A missing parameter, "false" or
            // "TRUE" all report the general error.
            if (success == null || !success.equals("true")) {

                f.showLoginError(R.string.error_login_general);

            } else {

                String code = uri.getQueryParameter("code");
                String clientSecret = uri.getQueryParameter("client_secret");
                final String email = uri.getQueryParameter("email");

                String firstName = uri.getQueryParameter("first_name");
                // The middle name is read but not used
                uri.getQueryParameter("middle_name");
                String lastName = uri.getQueryParameter("last_name");

                // The display name is built from the optional parts. For example, first "Ann" and
                // last "Lee" give "Ann Lee", last only gives "Lee", and neither gives "". The trim
                // drops the separator left when only the first name is present.
                String name = TextUtils.isEmpty(firstName) ? "" :
                        StringUtils.concat("", firstName, " ");

                name = TextUtils.isEmpty(lastName) ? name : name + lastName;
                final String fullName = name.trim();

                f.setLoginButtonsEnabled(false);

                // The host comes from the system property apple.baseUrl when it is set, otherwise
                // the Apple ID host. Moshi turns the JSON reply into the Map that the callback
                // reads.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(System.getProperty("apple.baseUrl", "https://appleid.apple.com/"))
                        .addConverterFactory(MoshiConverterFactory.create())
                        .build();

                AppleAuthService service = retrofit.create(AppleAuthService.class);

                // These are the authorization-code grant fields. The code and client secret come
                // from the callback query, and the redirect URI repeats the callback address that
                // this client intercepts.
                service.requestToken(
                        "authorization_code",
                        code,
                        "https://api.app.example/login/callback",
                        "YOUR_APPLE_CLIENT_ID",
                        clientSecret
                ).enqueue(new Callback<Map<String, Object>>() {

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable t) {

                        f.showLoginError(R.string.error_login_general);

                    }

                    @Override
                    public void onResponse(Call<Map<String, Object>> call,
                                           Response<Map<String, Object>> response) {

                        if (!response.isSuccessful() || response.body() == null) {

                            f.showLoginError(R.string.error_login_general);

                        } else {

                            String accessToken = (String) response.body().get("access_token");
                            String idToken = (String) response.body().get("id_token");

                            if (idToken == null) {

                                f.showLoginError(R.string.error_login_general);

                            } else {

                                // An ID token has three dot-separated parts
                                // (header.payload.signature). The dot is escaped because split
                                // takes a regex, so "aaa.bbb.ccc" yields the payload "bbb" at
                                // index 1.
                                String[] split = idToken.split("\\.");
                                String sub;

                                try {

                                    // Each of these lands in the catch: a Base64 decode failure, a
                                    // JSON parse failure, or a missing "sub" key (getString throws
                                    // JSONException).
                                    String body = new String(BytesUtils.decodeBase64(split[1]));
                                    JSONObject bodyJson = new JSONObject(body);

                                    sub = bodyJson.getString("sub");

                                } catch (Base64DecoderException | JSONException e) {

                                    MiscUtils.recordException(e);

                                    f.showLoginError(R.string.error_login_general);

                                    return;

                                }

                                // An empty subject is rejected. Otherwise the callback's name and
                                // e-mail are passed with no avatar URL, so promptForUserInfo can
                                // look one up from the e-mail.
                                if (TextUtils.isEmpty(sub)) {

                                    f.showLoginError(R.string.error_login_general);

                                } else {

                                    // Success!
                                    f.signInWithAccount(
                                            sub,
                                            fullName,
                                            email,
                                            4,
                                            null
                                    );

                                }

                            }

                        }

                    }

                });

            }

            return true;

        }

        return false;

    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (handleCallback(url)) {

            return true;

        }

        return super.shouldOverrideUrlLoading(view, url);

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        final String url = request.getUrl().toString();

        if (handleCallback(url)) {

            return true;

        }

        return super.shouldOverrideUrlLoading(fragment.loginWebView, url);

    }

}
