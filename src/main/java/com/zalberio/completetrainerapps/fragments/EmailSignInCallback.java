/*
 * Handles the reply to submitting the e-mail confirmation code, first unlocking the orientation
 * and hiding the progress dialog. Status 0 carries the backend user. A user without a usable name
 * is kept on the fragment and shown the info prompt. A named user is saved through userManager,
 * and syncDataAndFinish runs the sync that closes the login. Statuses 1202 and 1104 get their own
 * messages, and any other reply gets the generic retry message.
 */
package com.zalberio.completetrainerapps.fragments;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.APIUser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AppLogger;
import unnamed.MessageLogger;

// E-mail confirmation code callback
class EmailSignInCallback implements Callback<API.Envelope<APIUser>> {

    private final LoginFragment fragment;

    public EmailSignInCallback(LoginFragment fragment) {

        this.fragment = fragment;

    }

    @Override
    public void onFailure(Call<API.Envelope<APIUser>> call, Throwable t) {

        fragment.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        fragment.activity.hideProgressDialog();

        MessageLogger.showMessage("Unable to execute API call, please try again.");

    }

    @Override
    public void onResponse(Call<API.Envelope<APIUser>> call,
                           Response<API.Envelope<APIUser>> response) {

        fragment.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        fragment.activity.hideProgressDialog();

        if(!response.isSuccessful() || response.body() == null) {

            MessageLogger.showMessage("Unable to execute API call, please try again.");

        } else if(response.body().status == 0) {

            final APIUser apiUser = response.body().data;

            // If the user has no name yet, we prompt for it
            if (TextUtils.isEmpty(apiUser.getName()) ||
                    TextUtils.getTrimmedLength(apiUser.getName()) == 0) {

                // A null, empty or whitespace-only name such as "  " all come here. The user is
                // stored so the prompt step and onSaveInstanceState can reach it, and 9 is the
                // loginType used for e-mail sign-ins.
                fragment.apiUser = apiUser;
                fragment.loginType = 9;

                // No avatar URL is passed, so promptForUserInfo derives one from the user's e-mail
                // when there is one.
                LoginFragment.promptForUserInfo(
                    fragment, 9,
                    apiUser.getName(), null, apiUser.getEmail()
                );

            } else {

                // Else we save it locally and sync
                AppLogger.log("Successfully signed in via Email, email: " + apiUser.getEmail());

                // The user is saved before the sync starts; syncDataAndFinish itself saves
                // nothing.
                fragment.userManager.saveUser(apiUser);

                LoginFragment.syncDataAndFinish(fragment);

            }

        } else if(response.body().status == 1202) {

            MessageLogger.showMessage("Incorrect confirmation code, please try again.");

        } else if(response.body().status == 1104) {

            MessageLogger.showMessage("Too many attempts or expired confirmation code.");

        } else {

            MessageLogger.showMessage("Unable to execute API call, please try again.");

        }

    }

}
