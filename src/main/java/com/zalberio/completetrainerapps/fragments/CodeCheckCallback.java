/*
 * Handles the reply to the e-mail sign-in request. Both outcomes unlock the orientation and hide
 * the progress dialog. Envelope status 0 then moves the fragment from the e-mail entry layout (3)
 * to the code entry layout (4), and anything else shows a retry message.
 */
package com.zalberio.completetrainerapps.fragments;

import android.content.pm.ActivityInfo;

import com.zalberio.completetrainerapps.api.API;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.MessageLogger;

// E-mail sign-in request callback; moves on to the confirmation code step
class CodeCheckCallback implements Callback<API.Envelope<Object>> {

    private final LoginFragment fragment;

    public CodeCheckCallback(LoginFragment fragment) {

        this.fragment = fragment;

    }

    @Override
    public void onFailure(Call<API.Envelope<Object>> call, Throwable t) {

        fragment.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        fragment.activity.hideProgressDialog();

        MessageLogger.showMessage("Unable to execute API call, please try again.");

    }

    @Override
    public void onResponse(Call<API.Envelope<Object>> call,
                           Response<API.Envelope<Object>> response) {

        fragment.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        fragment.activity.hideProgressDialog();

        // A reply that arrives after the user has left the e-mail step, for example by going back
        // to layout 1, is ignored so that it cannot switch the screen to the code step.
        if (fragment.currentLayout != 3) {

            return;

        }

        if(!response.isSuccessful() || response.body() == null) {

            MessageLogger.showMessage("Unable to execute API call, please try again.");

        } else if(response.body().status == 0) {

            fragment.currentLayout = 4;

            // This must follow the change to currentLayout: it swaps the visible layout and
            // installs the watcher that enables Confirm.
            fragment.updateLayoutVisibility();

        } else {

            MessageLogger.showMessage("Unable to execute API call, please try again.");

        }

    }

}
