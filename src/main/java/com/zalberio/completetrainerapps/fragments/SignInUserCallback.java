/*
 * Handles a backend user reply. With status 0, the returned user is saved through userManager and
 * syncDataAndFinish runs the sync that completes the login.
 */
package com.zalberio.completetrainerapps.fragments;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.APIUser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Login and sync call logic
class SignInUserCallback implements Callback<API.Envelope<APIUser>> {

    private final LoginFragment fragment;

    public SignInUserCallback(LoginFragment fragment) {

        this.fragment = fragment;

    }

    @Override
    public void onFailure(Call<API.Envelope<APIUser>> call, Throwable t) {

        fragment.showLoginError(R.string.error_api_general);

    }

    @Override
    public void onResponse(Call<API.Envelope<APIUser>> call,
                           Response<API.Envelope<APIUser>> response) {

        if (!response.isSuccessful() || response.body() == null) {

            // On an HTTP error or a non-zero status, null is passed to saveUser before the error
            // is shown. A transport failure in onFailure only shows the error.
            fragment.userManager.saveUser(null);

            fragment.showLoginError(R.string.error_api_general);

        } else if (response.body().status == 0) {

            APIUser apiUser = response.body().data;

            fragment.userManager.saveUser(apiUser);

            LoginFragment.syncDataAndFinish(fragment);

        } else {

            fragment.userManager.saveUser(null);

            fragment.showLoginError(R.string.error_api_general);

        }

    }

}
