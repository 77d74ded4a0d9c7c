package com.zalberio.completetrainerapps.fragments;

import android.os.Bundle;

import com.zalberio.completeeartrainer.R;
import com.facebook.FacebookException;

import unnamed.AccessToken;
import unnamed.FacebookLoginCallback;
import unnamed.GraphCallbackHandler;
import unnamed.GraphRequest;
import unnamed.LoginFragmentCallback;
import unnamed.LoginResult;
import unnamed.MiscUtils;

class FacebookSignInListener implements FacebookLoginCallback {

    private final LoginFragment fragment;

    public FacebookSignInListener(LoginFragment fragment) {

        this.fragment = fragment;

    }

    @Override
    public void onSuccess(LoginResult loginResult) {

        AccessToken accessToken = loginResult.accessToken;

        LoginFragmentCallback callback = new LoginFragmentCallback(this.fragment, 4);
        GraphCallbackHandler graphCallback = new GraphCallbackHandler(3, callback);

        // Asks the Graph API for the user's own id, name, e-mail and picture; the response goes to
        // the callback built above.
        GraphRequest request = new GraphRequest(accessToken, "me", null, null, graphCallback);

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,picture");

        request.parameters = parameters;
        request.executeAsync();

    }

    @Override
    public void onCancel() {

        // Cancelling shows no error, only re-enables the buttons, and only while attached.
        if (this.fragment.isAdded()) {

            this.fragment.setLoginButtonsEnabled(true);

        }

    }

    @Override
    public void onError(FacebookException ex) {

        this.fragment.showLoginError(R.string.error_login_general);

        // Connection failures are still shown to the user but not recorded; a null message is
        // recorded.
        if (ex.getMessage() == null || !ex.getMessage().contains("CONNECTION_FAILURE")) {

            MiscUtils.recordException(ex);

        }

    }

}
