/*
 * Runs sign-in as a full-screen dialog whose visible layout is chosen by currentLayout: 1 provider
 * buttons, 3 e-mail entry, 4 confirmation code, 5 info prompt. updateLayoutVisibility must run
 * after each change. Provider and code sign-ins converge on signInWithAccount, which asks the
 * backend for the user. That call, like the e-mail step callbacks, either shows the info prompt
 * through promptForUserInfo or saves the user and calls syncDataAndFinish. The sync ends in
 * onLoginComplete, which closes the screen and may open My Account or a purchase flow.
 * onSaveInstanceState saves the login fields, flags and layout, and onCreateContent uses them to
 * resume a sign-in after recreation.
 */
package com.zalberio.completetrainerapps.fragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.materialedittext.MaterialEditText;
import com.facebook.CallbackManager;
import androidx.activity.result.ActivityResultLauncher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AppLogger;
import unnamed.DialogHelper;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader;
import unnamed.LicenseManager;
import unnamed.LoginFragmentCallback;
import unnamed.LoginFragmentClickListener;
import unnamed.NavigationManager;
import unnamed.PurchaseUpdater;
import unnamed.ResultContract;
import unnamed.Screen;
import unnamed.StringUtils;
import unnamed.SyncCallback;
import unnamed.SyncManager;

@SuppressWarnings("unused")
public class LoginFragment extends FullScreenDialogFragment {

    /**
     * This is the loginType value for no sign-in started. Save and restore only treat a loginType
     * above it as a sign-in to resume.
     */
    private static final int DEFAULT_STATE = 0;

    /**
     * Assigned in onCreateView. It supplies the backend api, the signed-in user, the syncing flag,
     * saveUser and sync.
     */
    public SyncManager userManager;
    /**
     * AppleSignInWebViewClient blanks and hides this view once the callback is reached, and hands
     * it to the default URL handling.
     */
    public WebView loginWebView;
    /**
     * Set once the automatic avatar has been downloaded into the avatar cache; it is saved and
     * restored with the other avatar flags.
     */
    public boolean automaticAvatarDownloaded = false;
    /**
     * The shown callbacks set this flag and clear manuallyPickedAvatarDisplayed together. On
     * restore, the pair picks whether the cached automatic_avatar or picked_avatar file is
     * reloaded.
     */
    public boolean automaticAvatarDisplayed = false;
    public boolean manuallyPickedAvatarDisplayed = false;
    /**
     * Holds the backend user while the info prompt is shown; it is serialized in
     * onSaveInstanceState when not null.
     */
    public APIUser apiUser;
    /**
     * Set once syncDataAndFinish has started the sync, so that a recreated fragment finishes the
     * login instead of starting it again.
     */
    public boolean syncDataCallMade = false;
    public int currentLayout = 1;
    /**
     * True only during the info prompt of a code sign-in (type 11) with no known e-mail. It shows
     * the e-mail field and makes a valid address part of the Save check.
     */
    public boolean askingForEmail = false;
    public boolean active = true;
    // Set when a throwaway WebView must be created once before the Apple sign-in one.
    public boolean canGoBack;

    /**
     * The Facebook CallbackManager of the current attempt; onActivityResult forwards results to it
     * while it is not null.
     */
    public CallbackManager activityResultCallbacks;
    public ActivityResultLauncher<Intent> googleSignInLauncher;
    /**
     * These launchers are registered during construction, and the Google one in onCreate, because
     * the AndroidX result API only allows registration before the fragment is started.
     */
    public final ActivityResultLauncher<Intent> avatarPickerLauncher = registerForActivityResult(
            new ResultContract(1), new LoginFragmentCallback(this, 0));
    public final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ResultContract(1), new LoginFragmentCallback(this, 3));

    /**
     * A copy of the last signInWithAccount arguments. It is saved while loginType is set, so that
     * onCreateContent can replay the call.
     */
    public int loginType;
    public String loginId;
    public String loginName;
    public String loginEmail;
    public String loginAvatarUrl;

    // Display the username and e-mail edit texts, plus the avatar image and the proper description texts.
    // The e-mail is only asked for when signing in with a code and no e-mail is known.
    // Without an avatar URL, one is looked up on Gravatar from the e-mail address.
    public static void promptForUserInfo(final LoginFragment fragment, final int loginType,
                                         final String name, String avatarUrl,
                                         final String email) {

        // Views are looked up below, so a reply that arrives after the fragment is detached is
        // dropped here.
        if (!fragment.isAdded()) {

            return;

        }

        fragment.currentLayout = 5;
        // For example, a code sign-in with a null or empty e-mail asks for it. The same sign-in
        // with a known e-mail, or any other login type, does not.
        fragment.askingForEmail = loginType == 11 && TextUtils.isEmpty(email);

        if (name != null && !name.isEmpty()) {

            String handle = name.trim();

            // If the name is longer than the allowed username length, drop trailing words until it fits
            while (handle.length() > APIUser.NAME_MAXIMUM_LENGTH && handle.contains(" ")) {

                // If the limit were 10, "Mary Ann Smith" (14 characters) would become "Mary Ann"
                // (8) after one pass. Because the name was trimmed, lastSpace is above zero
                // whenever a space is left.
                int lastSpace = handle.lastIndexOf(' ');

                if (lastSpace > 0) {

                    handle = handle.substring(0, lastSpace);

                } else {

                    break;

                }

            }

            // A single word still over the limit cannot be shortened by whole words, so the field
            // is left empty for the user to type a name.
            if (handle.length() > APIUser.NAME_MAXIMUM_LENGTH) {

                handle = "";

            }

            MaterialEditText username = (MaterialEditText) fragment.mainContentLayout.
                    findViewById(R.id.username);

            username.setText(handle);

        }

        // This runs after currentLayout and askingForEmail are set, because it reads both to build
        // layout 5.
        fragment.updateLayoutVisibility();

        if (TextUtils.isEmpty(avatarUrl)) {

            avatarUrl = null;

            if (!TextUtils.isEmpty(email)) {

                // Lowercasing and trimming first means that letter case and surrounding spaces do
                // not change the hash.
                String normalizedEmail = email.toLowerCase().trim();
                byte[] emailBytes = normalizedEmail.getBytes(java.nio.charset.StandardCharsets.UTF_8);

                MessageDigest digest;

                try {

                    // Every Java platform must provide MD5, so this exception is not expected; it
                    // is rethrown unchecked.
                    digest = MessageDigest.getInstance("MD5");

                } catch (NoSuchAlgorithmException e) {

                    throw new IllegalArgumentException(e);

                }

                byte[] hash = digest.digest(emailBytes);

                // Lowercase hex encoding of the MD5 hash
                char[] hexDigits = "0123456789abcdef".toCharArray();
                // Each byte becomes two hex characters, so a 16-byte MD5 digest gives 32
                // characters.
                char[] hex = new char[hash.length << 1];
                int position = 0;

                for (byte value : hash) {

                    // The high nibble comes first, then the low one. The masks strip sign
                    // extension, so byte 0xFF (-1) gives index 15 twice, "ff", and 0x0A gives
                    // "0a".
                    hex[position++] = hexDigits[(value & 0xf0) >>> 4];
                    hex[position++] = hexDigits[value & 0xf];

                }

                // The host is the system property "avatar.baseUrl" when set (tests, tries).
                // The size comes from APIUser.AVATAR_MAXIMUM_SIZE; d=404 makes Gravatar answer 404
                // instead of a default image, so a missing avatar ends in the download's onError.
                avatarUrl = StringUtils.appendToString(
                        new StringBuilder(System.getProperty("avatar.baseUrl", "https://www.gravatar.com/avatar/")).append(new String(hex)).append("?s="),
                        APIUser.AVATAR_MAXIMUM_SIZE, "&d=404");

            }

        }

        // With a URL, the download thread hides the progress dialog when it finishes. Returning
        // here keeps the dialog up until then.
        if (avatarUrl != null) {

            fragment.new LoadAvatarFromUrlAndDismissWaitingScreenThread(avatarUrl).start();

            return;

        }

        // There is no avatar to fetch, so the dialog left by the sign-in request is hidden now.
        fragment.activity.hideProgressDialog();

    }

    // Saves nothing itself: starts a sync, then finishes the login when it completes
    public static void syncDataAndFinish(final LoginFragment fragment) {

        // Both outcomes call onLoginComplete, so a failed sync still finishes the login with the
        // user the caller already saved.
        fragment.userManager.sync(
                9,
                fragment.activity,
                new SyncCallback() {

                    @Override
                    public void onError() {

                        fragment.onLoginComplete();

                    }

                    @Override
                    public void onSuccess() {

                        fragment.onLoginComplete();

                    }

                },
                false, null, false
        );

        // Set after the sync has started, and saved by onSaveInstanceState. A recreated fragment
        // then either finishes at once or waits on the running sync.
        fragment.syncDataCallMade = true;

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The Facebook login result goes to the CallbackManager of the current attempt.
        CallbackManager callbacks = activityResultCallbacks;

        // This is null when no Facebook attempt has set it; the result still goes on to the
        // superclass.
        if (callbacks != null) {

            callbacks.onActivityResult(requestCode, resultCode, data);

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LoginFragmentCallback callback = new LoginFragmentCallback(this, 6);

        googleSignInLauncher = registerForActivityResult(new ResultContract(1), callback);

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set before the superclass builds the view, so userManager is ready for the content setup
        // and the sign-in callbacks that read it.
        userManager = app.getSyncState();

        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public final void onCreateContent(Bundle savedInstanceState) {

        // A saved state means the fragment is being recreated. The sign-in fields are restored,
        // then the step that was in progress resumes.
        if (savedInstanceState != null) {

            loginType = savedInstanceState.getInt("loginType", DEFAULT_STATE);
            loginId = savedInstanceState.getString("loginId", null);
            loginName = savedInstanceState.getString("loginName", null);
            loginEmail = savedInstanceState.getString("loginEmail", null);
            loginAvatarUrl = savedInstanceState.getString("loginAvatarUrl", null);
            automaticAvatarDownloaded = savedInstanceState.getBoolean("automaticAvatarDownloaded", false);
            automaticAvatarDisplayed = savedInstanceState.getBoolean("automaticAvatarDisplayed", false);
            manuallyPickedAvatarDisplayed = savedInstanceState.getBoolean("manuallyPickedAvatarDisplayed", false);
            apiUser = (APIUser)savedInstanceState.getSerializable("apiUser");

            // Buttons saved as disabled mean a sign-in was in progress; otherwise they are
            // enabled.
            setLoginButtonsEnabled(!savedInstanceState.getBoolean("loginButtonsDisabled", false));
            syncDataCallMade = savedInstanceState.getBoolean("syncDataCallMade", false);
            currentLayout = savedInstanceState.getInt("currentLayout", 1);
            askingForEmail = savedInstanceState.getBoolean("askingForEmail", false);

            // The checks run in order: a started sync wins, then the info prompt, then a sign-in
            // with a known type is replayed.
            if (syncDataCallMade) {

                // The sync has already ended, so the login is finished now.
                if (!userManager.syncing) {

                    onLoginComplete();

                } else {

                    // The sync is still running: finish the login once it completes
                    userManager.queueCallback(new SyncCallback() {

                        @Override
                        public void onError() {

                            onLoginComplete();

                        }

                        @Override
                        public void onSuccess() {

                            onLoginComplete();

                        }

                    });

                }

            } else if (currentLayout == 5) {

                // Only the avatar image needs reloading; the flags pick which cached file is
                // shown.
                if (automaticAvatarDisplayed || manuallyPickedAvatarDisplayed) {

                    ImageLoader.load(
                            "file://" + SyncManager.getAvatarCacheDir() +
                                    (automaticAvatarDisplayed ? "automatic_avatar" : "picked_avatar"),
                            (ImageView) mainContentLayout.findViewById(R.id.avatar_image)
                    );

                }

            } else if (loginType > DEFAULT_STATE) {

                // Replays the backend request with the saved details. It shows the progress dialog
                // again and continues as a fresh reply would.
                signInWithAccount(loginId, loginName, loginEmail, loginType, loginAvatarUrl);

            }

        } else {

            setLoginButtonsEnabled(true);

            if (userManager.user != null) {

                // Already signed in: close this screen
                NavigationManager.getInstance().goBackOne(uuid);
                activity.notifyFragments(5);

            }

        }

        // This runs after the restore so the saved layout is shown and its input watchers are
        // installed.
        updateLayoutVisibility();

        mainContentLayout.findViewById(R.id.login_button_google)
                .setOnClickListener(new LoginFragmentClickListener(this, 2));
        mainContentLayout.findViewById(R.id.login_button_apple)
                .setOnClickListener(new LoginClickListener(this, 3));
        mainContentLayout.findViewById(R.id.login_button_facebook)
                .setOnClickListener(new LoginClickListener(this, 4));
        mainContentLayout.findViewById(R.id.login_button_email)
                .setOnClickListener(new LoginFragmentClickListener(this, 3));
        mainContentLayout.findViewById(R.id.login_button_code)
                .setOnClickListener(new LoginFragmentClickListener(this, 4));

        mainContentLayout.findViewById(R.id.avatar_image_layout)
                .setOnClickListener(new LoginFragmentClickListener(this, 0));

        mainContentLayout.findViewById(R.id.privacy_policy_text)
                .setOnClickListener(new LoginFragmentClickListener(this, 1));

        mainContentLayout.findViewById(R.id.button_sign_in)
                .setOnClickListener(new LoginClickListener(this, 0));
        mainContentLayout.findViewById(R.id.button_confirm)
                .setOnClickListener(new LoginClickListener(this, 1));
        mainContentLayout.findViewById(R.id.button_save)
                .setOnClickListener(new LoginClickListener(this, 2));

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (loginType > DEFAULT_STATE) {

            // A sign in has started, save its details to resume it
            outState.putInt("loginType", loginType);
            outState.putString("loginId", loginId);
            outState.putString("loginName", loginName);
            outState.putString("loginEmail", loginEmail);
            outState.putString("loginAvatarUrl", loginAvatarUrl);
            outState.putBoolean("automaticAvatarDownloaded", automaticAvatarDownloaded);
            outState.putBoolean("automaticAvatarDisplayed", automaticAvatarDisplayed);
            outState.putBoolean("manuallyPickedAvatarDisplayed", manuallyPickedAvatarDisplayed);

        }

        // The Facebook button stands for all five, because setLoginButtonsEnabled toggles them
        // together.
        if (!mainContentLayout.findViewById(R.id.login_button_facebook).isEnabled()) {

            // The login buttons are disabled while a login is in progress; restore that state later
            outState.putBoolean("loginButtonsDisabled", true);

        }

        // Flags are written only when true, since the restore defaults each of them to false.
        if (syncDataCallMade) {

            outState.putBoolean("syncDataCallMade", true);

        }

        // Saved every time, so a rotation keeps the e-mail, code or prompt step on screen.
        outState.putInt("currentLayout", currentLayout);

        if (askingForEmail) {

            outState.putBoolean("askingForEmail", true);

        }

        if (apiUser != null) {

            outState.putSerializable("apiUser", apiUser);

        }

    }

    @Override
    public final View createContentView(ViewGroup container) {

        return layoutInflater.inflate(R.layout.full_screen_dialog_login, container, false);

    }

    // Login error, returns button states as well
    public final void showLoginError(int stringRes) {

        // Replies can arrive after the fragment is detached, and then the UI is left alone.
        if (!isAdded()) {

            return;

        }

        // The buttons disabled when the attempt started are enabled again, and the progress dialog
        // closes before the alert appears.
        setLoginButtonsEnabled(true);

        activity.hideProgressDialog();

        DialogHelper.showAlertDialog(
                activity,
                R.string.error_title,
                stringRes,
                0,
                null
        );

        // The orientation returns to the user's setting, as in the e-mail callbacks.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

    }

    // Sends the login to the API and continues according to the response
    public final void signInWithAccount(final String id, final String name, final String email,
                                        final int loginType, final String avatarUrl) {

        // Stored before the request so onSaveInstanceState can save the attempt while the reply is
        // pending, and onCreateContent can replay it.
        this.loginType = loginType;
        loginId = id;
        loginName = name;
        loginEmail = email;
        loginAvatarUrl = avatarUrl;

        if (loginType == 2) {

            AppLogger.log("Successfully signed in via Google, id: " + id + ", name: " + name +
                    ", email: " + email);

        } else if (loginType == 4) {

            AppLogger.log("Successfully signed in via Apple, id: " + id + ", name: " + name +
                    ", email: " + email);

        } else if (loginType == 6) {

            AppLogger.log("Successfully signed in via Facebook, id: " + id + ", name: " + name +
                    ", email: " + email);

        } else if (loginType == 11) {

            AppLogger.log("Signed in via Code");

        }

        String idToSend;

        // The id sent to the backend is tagged with the provider through StringUtils.prefixed. A
        // type outside 2, 4, 6 and 11 sends an empty id.
        if (loginType == 2) {

            idToSend = StringUtils.prefixed("google", id);

        } else if (loginType == 4) {

            idToSend = StringUtils.prefixed("apple", id);

        } else if (loginType == 6) {

            idToSend = StringUtils.prefixed("facebook", id);

        } else if (loginType == 11) {

            idToSend = StringUtils.prefixed("code", id);

        } else {

            idToSend = "";

        }

        // All three values pass through SyncManager.scramble, but a null or empty e-mail or name
        // is sent as null instead.
        idToSend = SyncManager.scramble(idToSend);

        String emailToSend = null;

        if (!TextUtils.isEmpty(email)) {

            emailToSend = SyncManager.scramble(email);

        }

        String nameToSend = null;

        if (!TextUtils.isEmpty(name)) {

            nameToSend = SyncManager.scramble(name);

        }

        // The dialog stays up until showLoginError, promptForUserInfo or onLoginComplete hides it.
        activity.showProgressDialog(true, R.string.signing_in_please_wait, false, null);

        userManager.api
                .getUser(idToSend, emailToSend, nameToSend)
                .enqueue(new Callback<API.Envelope<APIUser>>() {

                    @Override
                    public void onFailure(Call<API.Envelope<APIUser>> call, Throwable t) {

                        showLoginError(R.string.error_api_general);

                    }

                    @Override
                    public void onResponse(Call<API.Envelope<APIUser>> call,
                                           Response<API.Envelope<APIUser>> response) {

                        if (!response.isSuccessful() || response.body() == null) {

                            // Transport and HTTP failures use the API error message, not the login
                            // one.
                            showLoginError(R.string.error_api_general);

                        } else if (response.body().status == 1201) {

                            // Code sign-ins show an error, other logins prompt for the user info
                            if (loginType == 11) {

                                // Status 1201 ends a code sign-in with its own message. Other
                                // types go on to the prompt with the provider's name, avatar and
                                // e-mail.
                                showLoginError(R.string.sign_in_code_error);

                            } else {

                                promptForUserInfo(LoginFragment.this, loginType, name, avatarUrl, email);

                            }

                        } else if (response.body().status == 0) {

                            // We've received the user info from the backend
                            if (!isAdded()) {

                                // Only this branch checks isAdded itself, because showLoginError
                                // and promptForUserInfo do their own checks.
                                return;

                            }

                            final APIUser apiUser = response.body().data;

                            // A code sign-in without a name or an e-mail prompts for them
                            if (loginType == 11 &&
                                    (TextUtils.isEmpty(apiUser.getName()) ||
                                            TextUtils.getTrimmedLength(apiUser.getName()) == 0 ||
                                            TextUtils.isEmpty(apiUser.getEmail()) ||
                                            TextUtils.getTrimmedLength(apiUser.getEmail()) == 0)) {

                                // Kept on the fragment so the prompt step can finish this user.
                                // The backend's name and e-mail prefill the prompt.
                                LoginFragment.this.apiUser = apiUser;

                                promptForUserInfo(
                                        LoginFragment.this, loginType,
                                        apiUser.getName(), avatarUrl,
                                        apiUser.getEmail()
                                );

                                // Else we save it locally and sync
                            } else if (!TextUtils.isEmpty(apiUser.getName()) &&
                                    TextUtils.getTrimmedLength(apiUser.getName()) != 0 &&
                                    (loginType == 11 ||
                                            !App.getBooleanPref("shouldAskForUserInfoAtNextSignIn", Boolean.FALSE))) {

                                // Reached when the backend name is not blank and either this is a
                                // code sign-in or shouldAskForUserInfoAtNextSignIn is false. For
                                // example, a Google user named "Ann" is saved here, but with the
                                // preference set they get the prompt below.
                                userManager.saveUser(apiUser);

                                syncDataAndFinish(LoginFragment.this);

                            } else {

                                // Else, we're prompting them for the user info
                                LoginFragment.this.apiUser = apiUser;

                                // The provider's e-mail is used here for the prompt and the
                                // Gravatar lookup, not the backend's.
                                promptForUserInfo(
                                        LoginFragment.this, loginType,
                                        apiUser.getName(), avatarUrl, email
                                );

                            }

                        } else {

                            showLoginError(R.string.error_api_general);

                        }

                    }

                });

    }

    public final void onLoginComplete() {

        // Clearing the preference lets a later sign-in skip the forced prompt until the preference
        // is set again.
        App.removePref("shouldAskForUserInfoAtNextSignIn");
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // Lazily create the purchase updater, then run it
        LicenseManager licenseManager = app.activityTracker;

        if (licenseManager.purchaseUpdater == null) {

            licenseManager.purchaseUpdater = new PurchaseUpdater(licenseManager);

        }

        licenseManager.purchaseUpdater.update();

        // The purchase update runs even when the fragment is detached; the UI steps below need it
        // attached.
        if (isAdded()) {

            activity.hideProgressDialog();

            // Finish the fragment (also from the e-mail steps, whose own back handling would only
            // return to the first step)
            NavigationManager.getInstance().goBack2(1, uuid, null, true);

            // Signal 5 tells the screens a sign-in happened (a leaderboard then enables leaderboards).
            activity.notifyFragments(5);

            Bundle extras = getArguments();

            if (extras != null && extras.getBoolean("goToMyAccountAfterLogin", false)) {

                // No uuid: this screen has just been closed, so its own uuid is no longer current.
                NavigationManager.getInstance().goToScreen2(
                        Screen.MY_ACCOUNT,
                        null,
                        null
                );

                // Returning here means the purchase flow is not launched after My Account has been
                // opened.
                return;

            }

            if (extras != null && extras.getString("launchPaddlePurchaseFlow", null) != null) {

                String purchaseFlowArgument = extras.getString("launchPaddlePurchaseFlow", null);

                App.instance.activityTracker.launchPaddlePurchase(purchaseFlowArgument);

            }

        }

    }

    // Enables or disables all the login buttons present in this fragment
    public final void setLoginButtonsEnabled(boolean enabled) {

        mainContentLayout.findViewById(R.id.login_button_google).setEnabled(enabled);
        mainContentLayout.findViewById(R.id.login_button_apple).setEnabled(enabled);
        mainContentLayout.findViewById(R.id.login_button_facebook).setEnabled(enabled);
        mainContentLayout.findViewById(R.id.login_button_email).setEnabled(enabled);
        mainContentLayout.findViewById(R.id.login_button_code).setEnabled(enabled);

    }

    // Manage the visibility and enabled states of the layouts and their buttons
    public final void updateLayoutVisibility() {

        // Exactly one of the four layouts is visible for currentLayout 1, 3, 4 or 5; any other
        // value hides all four.
        mainContentLayout.findViewById(R.id.main_layout).setVisibility(
                currentLayout == 1 ? View.VISIBLE : View.GONE);

        mainContentLayout.findViewById(R.id.info_layout).setVisibility(
                currentLayout == 5 ? View.VISIBLE : View.GONE);

        mainContentLayout.findViewById(R.id.email_sign_in_layout_step1).setVisibility(
                currentLayout == 3 ? View.VISIBLE : View.GONE);

        mainContentLayout.findViewById(R.id.email_sign_in_layout_step2).setVisibility(
                currentLayout == 4 ? View.VISIBLE : View.GONE);

        if (currentLayout == 3) {

            final MaterialEditText emailEditText =
                    (MaterialEditText) mainContentLayout.findViewById(R.id.sign_in_email);

            final TextWatcher textWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable editable) {

                    String email = "";

                    if(emailEditText.getText() != null) {

                        email = emailEditText.getText().toString();

                    }

                    mainContentLayout.findViewById(R.id.button_sign_in).setEnabled(
                            Patterns.EMAIL_ADDRESS.matcher(email).matches());

                }

            };

            // The watcher reads the field itself and ignores its argument. Calling it with null
            // sets the button for the current text before anything is typed.
            textWatcher.afterTextChanged(null);

            emailEditText.addTextChangedListener(textWatcher);

        }

        if (currentLayout == 4) {

            final MaterialEditText codeEditText =
                    (MaterialEditText) mainContentLayout.findViewById(R.id.sign_in_email_code);

            // Exactly four ASCII digits: "0427" enables Confirm, while "427" and "04271" do not.
            final Pattern pattern = Pattern.compile("^[0-9]{4}$");

            final TextWatcher textWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable editable) {

                    String code = "";

                    if(codeEditText.getText() != null) {

                        code = codeEditText.getText().toString();

                    }

                    mainContentLayout.findViewById(R.id.button_confirm).setEnabled(pattern.matcher(code).matches());

                }

            };

            textWatcher.afterTextChanged(null);

            codeEditText.addTextChangedListener(textWatcher);

        }

        if (currentLayout == 5) {

            final MaterialEditText usernameEditText =
                    (MaterialEditText) mainContentLayout.findViewById(R.id.username);

            final MaterialEditText emailEditText =
                    (MaterialEditText) mainContentLayout.findViewById(R.id.email);

            final TextWatcher textWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable editable) {

                    String username = "";
                    // The e-mail stays null when it is not asked for, and the !askingForEmail term
                    // then passes the check without it.
                    String email = null;

                    if(usernameEditText.getText() != null) {

                        username = usernameEditText.getText().toString().trim();

                    }

                    if (askingForEmail) {

                        email = "";

                        if (emailEditText.getText() != null) {

                            email = emailEditText.getText().toString();

                        }

                    }

                    // The trimmed username length must lie between NAME_MINIMUM_LENGTH and
                    // NAME_MAXIMUM_LENGTH inclusive, so "  Ann  " counts as 3 characters. When the
                    // e-mail is asked for, it must also match EMAIL_ADDRESS.
                    mainContentLayout.findViewById(R.id.button_save).setEnabled(
                            username.length() >= APIUser.NAME_MINIMUM_LENGTH &&
                                    username.length() <= APIUser.NAME_MAXIMUM_LENGTH &&
                                    (!askingForEmail || (email != null &&
                                            Patterns.EMAIL_ADDRESS.matcher(
                                                    email).matches()))
                    );

                }

            };

            textWatcher.afterTextChanged(null);

            usernameEditText.addTextChangedListener(textWatcher);
            // One watcher serves both fields, so editing either one re-checks Save.
            emailEditText.addTextChangedListener(textWatcher);

            // The username description and the e-mail title and field swap visibility with
            // askingForEmail.
            mainContentLayout.findViewById(R.id.username_description).setVisibility(
                    askingForEmail ? View.GONE : View.VISIBLE
            );

            mainContentLayout.findViewById(R.id.email_title).setVisibility(
                    askingForEmail ? View.VISIBLE : View.GONE
            );

            mainContentLayout.findViewById(R.id.email).setVisibility(
                    askingForEmail ? View.VISIBLE : View.GONE
            );

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    usernameEditText.getLayoutParams();

            // The top margin is small when the e-mail field is shown and normal otherwise; the
            // bottom margin is the same in both cases.
            params.setMargins(0, askingForEmail ? getResources().getDimensionPixelSize(
                    R.dimen.fullScreenDialog_editText_marginTop_small) : getResources().
                    getDimensionPixelSize(R.dimen.fullScreenDialog_editText_marginTop),
                    0, getResources().
                            getDimensionPixelSize(R.dimen.fullScreenDialog_editText_marginBottom));

            usernameEditText.setLayoutParams(params);

        }

    }

    // Going back from the e-mail sign-in steps returns to the main layout
    @Override
    public final boolean isFullScreen() {

        // Going back is handled only on the e-mail steps. Both fields are cleared so the steps
        // start empty next time, and true reports the step as handled; other layouts return false.
        if (currentLayout == 3 || currentLayout == 4) {

            ((MaterialEditText) mainContentLayout.findViewById(R.id.sign_in_email)).setText("");
            ((MaterialEditText) mainContentLayout.findViewById(R.id.sign_in_email_code)).setText("");

            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            currentLayout = 1;

            updateLayoutVisibility();

            return true;

        }

        return false;

    }

    // Downloads the automatic avatar, then hides the waiting screen
    public final class LoadAvatarFromUrlAndDismissWaitingScreenThread extends Thread {

        public final LoginFragment fragment = LoginFragment.this;

        public final String avatarUrl;

        public LoadAvatarFromUrlAndDismissWaitingScreenThread(final String avatarUrl) {

            this.avatarUrl = avatarUrl;

        }

        @Override
        public final void run() {

            AppLogger.log("Downloading avatar from URL: " + avatarUrl);

            // This is the same cache file that onCreateContent reloads when
            // automaticAvatarDisplayed is restored as true.
            final String avatarPath = SyncManager.getAvatarCacheDir() + "automatic_avatar";

            // The thread only hands the download to the app's background thread;
            // ImageLoader.downloadAsynchronously then reports through the callback.
            App.postToBackgroundThread(new Runnable() {

                @Override
                public void run() {

                    ImageLoader.downloadAsynchronously(
                            activity,
                            avatarUrl,
                            avatarPath,
                            true,
                            new ImageLoadCallback() {

                                @Override
                                public void onSuccess() {

                                    // All three flags are updated so a save and restore reload the
                                    // automatic file.
                                    automaticAvatarDownloaded = true;
                                    automaticAvatarDisplayed = true;
                                    manuallyPickedAvatarDisplayed = false;

                                    activity.hideProgressDialog();

                                }

                                @Override
                                public void onError() {

                                    // A failed download leaves the flags unchanged, and the dialog
                                    // is hidden either way.
                                    activity.hideProgressDialog();

                                }

                            }
                    );

                }

            });

        }

    }

}
