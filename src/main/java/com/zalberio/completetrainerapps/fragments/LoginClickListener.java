/*
 * Routes each click on the login screen to one of five sign-in steps, chosen by the action given
 * at construction: 0 asks the server to e-mail a code, 1 submits the e-mail with that code, 2
 * creates or updates the account from the entered name, 3 opens Apple sign-in in a WebView, and
 * any other value starts Facebook login. Every branch reads and writes state held on the shared
 * LoginFragment, such as its activity, user manager, login fields and WebView. The three request
 * branches show a progress dialog and pin the screen orientation before enqueuing a request. The
 * callback for that request receives the fragment and handles the reply, while onClick returns
 * straight after enqueuing.
 */
package com.zalberio.completetrainerapps.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.materialedittext.MaterialEditText;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdkNotInitializedException;
import com.facebook.login.LoginManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Pattern;
import unnamed.AppUtils;
import unnamed.MiscUtils;
import unnamed.MultiTypeHolder;
import unnamed.MessageLogger;
import unnamed.SyncManager;

/**
 * Click listener for the login screen's buttons; the action selects which button it serves.
 */
public final class LoginClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; every value other than 0 to 3 falls to the Facebook branch.
     */
    public final int action;
    /**
     * Fragment whose views and fields every branch reads and updates; it is also passed to each
     * callback so replies reach the same screen.
     */
    public final LoginFragment fragment;

    public LoginClickListener(LoginFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        // Both orientation values end up as 11 when the setup helper reports landscape and 1
        // otherwise. The e-mail branches start at 11 and drop to 1, while the account branch
        // starts at 1 and rises to 11.
        int orientation = 11;
        int registerOrientation = 1;
        switch (action) {
            case 0:
                // Sign in via e-mail
                LoginFragment loginFragment = this.fragment;
                Activity activity = loginFragment.activity;
                // Hides the soft keyboard of whichever view has focus; with no focused view or no
                // window token the step is skipped instead of failing.
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
                if (inputMethodManager != null) {
                    View currentFocus = activity.getCurrentFocus();
                    IBinder windowToken = currentFocus != null ? currentFocus.getWindowToken() : null;
                    if (windowToken != null) {
                        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
                    }
                }
                MaterialEditText editText = (MaterialEditText) loginFragment.mainContentLayout.findViewById(R.id.sign_in_email);
                String email = editText.getText() != null ? editText.getText().toString() : "";
                // An address that fails the platform e-mail pattern, such as "name@", ends the
                // click with no request and no message shown.
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    CETActivity cetActivity = loginFragment.activity;
                    if (!cetActivity.setupHelper.isLandscape()) {
                        orientation = 1;
                    }
                    cetActivity.setRequestedOrientation(orientation);
                    loginFragment.activity.showProgressDialog(true, R.string.signing_in_please_wait, false, null);
                    // Only the e-mail is sent here; CodeCheckCallback handles the server's reply
                    // for this fragment.
                    loginFragment.userManager.api.createEmailAuthCode(email).enqueue(new CodeCheckCallback(loginFragment));
                    return;
                }
                return;
            case 1:
                // Sign in with the e-mail address and the four-digit code
                LoginFragment loginFragment2 = this.fragment;
                String code = "";
                Activity activity2 = loginFragment2.activity;
                InputMethodManager inputMethodManager2 = (InputMethodManager) activity2.getSystemService("input_method");
                if (inputMethodManager2 != null) {
                    View currentFocus2 = activity2.getCurrentFocus();
                    IBinder windowToken2 = currentFocus2 != null ? currentFocus2.getWindowToken() : null;
                    if (windowToken2 != null) {
                        inputMethodManager2.hideSoftInputFromWindow(windowToken2, 0);
                    }
                }
                MaterialEditText editText2 = (MaterialEditText) loginFragment2.mainContentLayout.findViewById(R.id.sign_in_email);
                String codeEmail = editText2.getText() != null ? editText2.getText().toString() : "";
                // The e-mail is checked again because this branch sends it together with the code;
                // if either check fails, the click returns without a request.
                if (Patterns.EMAIL_ADDRESS.matcher(codeEmail).matches()) {
                    MaterialEditText editText3 = (MaterialEditText) loginFragment2.mainContentLayout.findViewById(R.id.sign_in_email_code);
                    if (editText3.getText() != null) {
                        code = editText3.getText().toString();
                    }
                    // The anchors force the whole text to be exactly four ASCII digits: "0427"
                    // passes, while "427", "04271" or "0427 " fail and nothing is sent.
                    if (Pattern.compile("^[0-9]{4}$").matcher(code).matches()) {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("email", codeEmail);
                        hashMap.put("code", code);
                        CETActivity cetActivity2 = loginFragment2.activity;
                        if (!cetActivity2.setupHelper.isLandscape()) {
                            orientation = 1;
                        }
                        cetActivity2.setRequestedOrientation(orientation);
                        loginFragment2.activity.showProgressDialog(true, R.string.signing_in_please_wait, false, null);
                        // The body carries the "email" and "code" keys; EmailSignInCallback
                        // handles the reply.
                        loginFragment2.userManager.api.requestEmailAuthCode(hashMap).enqueue(new EmailSignInCallback(loginFragment2));
                        return;
                    }
                    return;
                }
                return;
            case 2:
                // Create or update the account with the chosen name
                LoginFragment loginFragment3 = this.fragment;
                Editable text = ((MaterialEditText) loginFragment3.mainContentLayout.findViewById(R.id.username)).getText();
                // Throws NullPointerException if the name field holds no Editable, which ends the
                // click before the progress dialog appears.
                Objects.requireNonNull(text);
                String name = text.toString();
                // Longer names are cut to the API maximum; with a maximum of 20, a 25-character
                // name keeps its first 20 characters.
                if (name.length() > APIUser.NAME_MAXIMUM_LENGTH) {
                    name = name.substring(0, APIUser.NAME_MAXIMUM_LENGTH);
                }
                // The e-mail field is read only while the fragment is asking for an e-mail;
                // otherwise the value is null, and only types 9 and 11 put it in the body.
                String accountEmail = loginFragment3.askingForEmail ? ((MaterialEditText) loginFragment3.mainContentLayout.findViewById(R.id.email)).getText().toString() : null;
                loginFragment3.activity.showProgressDialog(true, R.string.signing_in_please_wait, false, null);
                CETActivity cetActivity3 = loginFragment3.activity;
                if (cetActivity3.setupHelper.isLandscape()) {
                    registerOrientation = 11;
                }
                cetActivity3.setRequestedOrientation(registerOrientation);
                HashMap<String, String> hashMap2 = new HashMap<>();
                hashMap2.put("name", name);
                // The login type picks the keys. Types 2, 4 and 6 send the stored id and name
                // under Google, Apple or Facebook keys, plus the provider e-mail when it is
                // non-empty. Types 9 and 11 flag e-mail or code sign-in with the entered address.
                // Any other type sends only the name and, if displayed, the avatar.
                int type = loginFragment3.loginType;
                if (type == 2) {
                    hashMap2.put("googleId", loginFragment3.loginId);
                    hashMap2.put("googleName", loginFragment3.loginName);
                    if (!TextUtils.isEmpty(loginFragment3.loginEmail)) {
                        hashMap2.put("googleEmail", loginFragment3.loginEmail);
                    }
                } else if (type == 4) {
                    hashMap2.put("appleId", loginFragment3.loginId);
                    hashMap2.put("appleName", loginFragment3.loginName);
                    if (!TextUtils.isEmpty(loginFragment3.loginEmail)) {
                        hashMap2.put("appleEmail", loginFragment3.loginEmail);
                    }
                } else if (type == 6) {
                    hashMap2.put("facebookId", loginFragment3.loginId);
                    hashMap2.put("facebookName", loginFragment3.loginName);
                    if (!TextUtils.isEmpty(loginFragment3.loginEmail)) {
                        hashMap2.put("facebookEmail", loginFragment3.loginEmail);
                    }
                } else if (type == 9) {
                    hashMap2.put("signingInViaEmail", "1");
                    hashMap2.put("email", accountEmail);
                } else if (type == 11) {
                    hashMap2.put("signingInViaCode", "1");
                    hashMap2.put("email", accountEmail);
                }
                // The automatic avatar wins when both flags are set; with neither flag set, no
                // avatarData key is sent.
                if (loginFragment3.automaticAvatarDisplayed || loginFragment3.manuallyPickedAvatarDisplayed) {
                    String avatarFile = loginFragment3.automaticAvatarDisplayed ? "automatic_avatar" : "picked_avatar";
                    try {
                        hashMap2.put("avatarData", SyncManager.getAvatarData(avatarFile));
                    } catch (Exception unused) {
                        loginFragment3.showLoginError(R.string.error_api_general);
                        return;
                    }
                }
                SyncManager syncManager = loginFragment3.userManager;
                APIUser currentUser = syncManager.user;
                // When neither the sync manager nor the fragment holds a user, a new account is
                // created; otherwise the existing one is updated.
                if (currentUser == null && loginFragment3.apiUser == null) {
                    syncManager.api.createUser(hashMap2).enqueue(new SignInUserCallback(loginFragment3));
                    return;
                }
                // The fragment's user takes precedence over the sync manager's. If the fragment
                // holds user A and the manager holds user B, A's UID and secret authorize the
                // update.
                APIUser fragmentUser = loginFragment3.apiUser;
                if (fragmentUser != null) {
                    currentUser = fragmentUser;
                }
                syncManager.api.updateUserData(hashMap2, currentUser.getUID(), currentUser.getSecret()).enqueue(new UserSaveCallback(loginFragment3));
                return;
            case 3:
                // Sign in with Apple in an embedded WebView
                LoginFragment loginFragment4 = this.fragment;
                // The base comes from the "apple.baseUrl" system property, falling back to the
                // default. The OAuth state from MultiTypeHolder is appended as the value of the
                // final state parameter.
                String url = System.getProperty("apple.baseUrl", "https://appleid.apple.com/") + "auth/authorize?client_id=YOUR_APPLE_CLIENT_ID&redirect_uri=https://api.app.example/login/callback&response_type=code&scope=name%20email&response_mode=form_post&state="
                        .concat(MultiTypeHolder.getInstance().getOAuthState());
                // When canGoBack is set, it is cleared, and a throwaway WebView is created and
                // destroyed at once, with any exception ignored.
                if (loginFragment4.canGoBack) {
                    loginFragment4.canGoBack = false;
                    try {
                        new WebView(loginFragment4.activity.getApplicationContext()).destroy();
                    } catch (Exception unused2) {
                    }
                }
                // The WebView is built only once, from the application context, and only while the
                // fragment is attached; later clicks reuse it.
                if (loginFragment4.loginWebView == null && loginFragment4.isAdded()) {
                    try {
                        loginFragment4.loginWebView = new WebView(loginFragment4.activity.getApplicationContext());
                    } catch (Exception unused3) {
                        // If construction fails, the field stays null and the branch ends at the
                        // null check below without loading anything.
                        MessageLogger.log("WebView doesn't seem to be installed");
                    }
                    WebView webView2 = loginFragment4.loginWebView;
                    if (webView2 != null) {
                        webView2.getSettings().setJavaScriptEnabled(true);
                        loginFragment4.loginWebView.getSettings().setDomStorageEnabled(true);
                        // The WebView fills its parent minus margins of 16 dp at the sides and 64
                        // dp above and below, converted to pixels for the activity's display.
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
                        int horizontalMargin = AppUtils.dpToPx(16.0f, loginFragment4.activity);
                        int verticalMargin = AppUtils.dpToPx(64.0f, loginFragment4.activity);
                        layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                        // The WebView is then added to the FrameLayout that holds main_layout, so
                        // it lies over the login content instead of replacing it.
                        loginFragment4.loginWebView.setLayoutParams(layoutParams);
                        ((FrameLayout) loginFragment4.mainContentLayout.findViewById(R.id.main_layout).getParent()).addView(loginFragment4.loginWebView);
                    }
                }
                WebView webView3 = loginFragment4.loginWebView;
                if (webView3 != null) {
                    // The client is replaced on each click before the URL is loaded.
                    webView3.setWebViewClient(new AppleSignInWebViewClient(loginFragment4));
                    loginFragment4.loginWebView.loadUrl(url);
                    // The reused view stays in the layout between clicks and is set visible again
                    // on each one.
                    loginFragment4.loginWebView.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            default:
                // Sign in with Facebook
                LoginFragment loginFragment5 = this.fragment;
                // A new attempt starts signed out of Facebook (this also clears express login).
                try {
                    // If the Facebook SDK is not initialized, the branch shows the general login
                    // error, records the exception and stops before any callback is registered.
                    LoginManager.getInstance().logOut();
                } catch (FacebookSdkNotInitializedException e) {
                    loginFragment5.showLoginError(R.string.error_login_general);
                    MiscUtils.recordException(e);
                    return;
                }
                // Every click creates a new CallbackManager, replacing the one from the previous
                // attempt; LoginFragment.onActivityResult hands the result to it.
                loginFragment5.activityResultCallbacks = CallbackManager.Factory.create();
                // FacebookSignInListener receives the login outcome through the new callback
                // manager.
                LoginManager.getInstance().registerCallback(loginFragment5.activityResultCallbacks, new FacebookSignInListener(loginFragment5));
                // Starts login from the fragment, asking for the public_profile and email read
                // permissions.
                LoginManager.getInstance().logInWithReadPermissions(loginFragment5, loginFragment5.activityResultCallbacks, Arrays.asList("public_profile", "email"));
                return;
        }
    }
}
