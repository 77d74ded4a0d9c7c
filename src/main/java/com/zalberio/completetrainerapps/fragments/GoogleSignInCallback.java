/*
 * Handles a Retrofit reply whose JSON body is read as a map of user claims. A successful reply
 * with a non-empty "sub" signs in through LoginFragment.signInWithAccount as login type 2. Every
 * other outcome shows the general login error.
 */
package com.zalberio.completetrainerapps.fragments;

import android.text.TextUtils;

import com.zalberio.completeeartrainer.R;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Google Account callback
class GoogleSignInCallback
        implements Callback<Map<String, Object>> {

    private final LoginFragment fragment;

    public GoogleSignInCallback(LoginFragment fragment) {

        this.fragment = fragment;

    }

    @Override
    public void onFailure(Call<Map<String, Object>> call, Throwable t) {

        fragment.showLoginError(R.string.error_login_general);

    }

    @Override
    public void onResponse(Call<Map<String, Object>> call,
                           Response<Map<String, Object>> response) {

        if (!response.isSuccessful() || response.body() == null) {

            fragment.showLoginError(R.string.error_login_general);

        } else {

            // Each value is cast to String, and a missing key gives null. Only sub is required, so
            // name, e-mail and picture may go on as null.
            String sub = (String)response.body().get("sub");
            String name = (String)response.body().get("name");
            String email = (String)response.body().get("email");
            String picture = (String)response.body().get("picture");

            if (!TextUtils.isEmpty(sub)) {

                // Success
                fragment.signInWithAccount(
                        sub,
                        name,
                        email,
                        2,
                        picture
                );

            } else {

                fragment.showLoginError(R.string.error_login_general);

            }

        }

    }

}
