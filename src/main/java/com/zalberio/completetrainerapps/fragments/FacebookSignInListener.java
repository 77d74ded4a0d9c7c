/*
 * Turns a Facebook login result into a sign-in. onSuccess asks the Graph API "me" node for id,
 * name, e-mail and picture, and onMeResponse passes them to LoginFragment.signInWithAccount as
 * login type 6. Cancelling re-enables the login buttons. Errors show the general login message,
 * and only connection failures skip exception recording.
 */
package com.zalberio.completetrainerapps.fragments;

import android.os.Bundle;

import com.zalberio.completeeartrainer.R;
import com.facebook.FacebookException;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import unnamed.MiscUtils;

class FacebookSignInListener implements FacebookCallback<LoginResult> {

    private final LoginFragment fragment;

    public FacebookSignInListener(LoginFragment fragment) {

        this.fragment = fragment;

    }

    @Override
    public void onSuccess(LoginResult loginResult) {

        AccessToken accessToken = loginResult.getAccessToken();
        // Asks the Graph API for the user's own id, name, e-mail and picture.
        GraphRequest request = new GraphRequest(accessToken, "me", null, null, this::onMeResponse);
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,picture");
        request.setParameters(parameters);
        request.executeAsync();

    }

    @Override
    public void onCancel() {

        // setLoginButtonsEnabled touches the fragment's views, so it is skipped once the fragment
        // is detached.
        if (this.fragment.isAdded()) {

            this.fragment.setLoginButtonsEnabled(true);

        }

    }

    @Override
    public void onError(FacebookException ex) {

        this.fragment.showLoginError(R.string.error_login_general);

        // An error is recorded unless its message mentions CONNECTION_FAILURE; one with no message
        // at all is still recorded.
        if (ex.getMessage() == null || !ex.getMessage().contains("CONNECTION_FAILURE")) {

            MiscUtils.recordException(ex);

        }

    }


    /**
     * The "me" answer: id and name are required, e-mail is optional, and the picture URL is kept
     * only when the picture is not the default silhouette.
     */
    private void onMeResponse(GraphResponse response) {
        JSONObject body = response.getJSONObject();
        if (body == null || response.getError() != null) {
            fragment.showLoginError(R.string.error_login_general);
            return;
        }
        String id = body.optString("id", "");
        String name = body.optString("name", null);
        String email = body.optString("email", null);
        // This defaults to true, so a missing picture object, data object or url means no avatar
        // URL is passed on.
        boolean silhouette = true;
        JSONObject picture = body.optJSONObject("picture");
        JSONObject data = picture != null ? picture.optJSONObject("data") : null;
        if (data != null && data.has("url")) {
            silhouette = data.optBoolean("is_silhouette", true);
        }
        // The id and name are checked only after the picture is read; an empty id (the "" default)
        // or a missing name stops the sign-in.
        if (TextUtils.isEmpty(id) || name == null) {
            fragment.showLoginError(R.string.error_login_general);
            return;
        }
        // The avatar URL is rebuilt from the Graph host (facebook.graphUrl when set) and the id
        // rather than taken from the reply. For example, id 123 gives the host followed by
        // 123/picture?type=large.
        fragment.signInWithAccount(id, name, email, 6, silhouette ? null : System.getProperty("facebook.graphUrl", "https://graph.facebook.com/") + id + "/picture?type=large");
    }
}
