/*
 * Handles the backend reply to saving a user. Status 0 saves the returned user and completes the
 * login at once through onLoginComplete, without the data sync that SignInUserCallback runs.
 * Failures show the API error and leave the saved user as it was.
 */
package com.zalberio.completetrainerapps.fragments;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.APIUser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// User save call logic
class UserSaveCallback implements Callback<API.Envelope<APIUser>> {

    private final LoginFragment fragment;

    public UserSaveCallback(LoginFragment fragment) {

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

            fragment.showLoginError(R.string.error_api_general);

        } else if (response.body().status == 0) {

            APIUser apiUser = response.body().data;

            fragment.userManager.saveUser(apiUser);

            fragment.onLoginComplete();

        } else {

            fragment.showLoginError(R.string.error_api_general);

        }

    }

}
