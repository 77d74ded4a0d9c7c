/*
 * Routes the login screen's activity results by kind. The Google sign-in result becomes a type 2
 * sign-in. A kind 3 intent that carries an AppAuth response goes to a token exchange that
 * AuthResultHandler finishes. Every other result is treated as a picked image: it is copied into
 * the avatar cache and then shown.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.fragments.AuthResultHandler;
import com.zalberio.completetrainerapps.fragments.LoginFragment;

import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activity results of the login screen. Kinds 0 and 3: an image was picked for the avatar; it is
 * copied to the avatar cache as "picked_avatar" and shown. Kind 6: the Google sign-in activity
 * returned; its account signs in as type 2. Kind 3 also receives the AppAuth browser sign-in.
 */
public final class LoginFragmentCallback implements ActivityResultCallback<ResultData> {
    public final LoginFragment fragment;
    public final int kind;

    public LoginFragmentCallback(LoginFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(ResultData result) {
        // A result that arrives after the fragment has left its activity is dropped, so no view or
        // sign-in call runs on a detached screen.
        if (!fragment.isAdded()) {
            return;
        }
        // Kind 3 only reaches the token exchange when its intent parses as an
        // AuthorizationResponse. Any other kind 3 result, and every kind other than 6, falls
        // through to the avatar copy.
        if (kind == 6) {
            onGoogleSignInResult(result);
        } else if (kind == 3 && result.data != null && AuthorizationResponse.fromIntent(result.data) != null) {
            onAppAuthResult(result);
        } else {
            onAvatarPicked(result);
        }
    }

    private void onGoogleSignInResult(ResultData result) {
        GoogleSignInAccount account;
        try {
            account = GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException.class);
        } catch (ApiException e) {
            // 12501 is the user closing the account chooser: no error, the buttons come back.
            if (e.getStatusCode() == 12501) {
                fragment.setLoginButtonsEnabled(true);
            } else {
                fragment.showLoginError(R.string.error_login_general);
            }
            return;
        }
        // Without an account id nothing can be passed as signInWithAccount's first argument, so
        // this case shows the general error instead.
        if (account == null || account.getId() == null) {
            fragment.showLoginError(R.string.error_login_general);
            return;
        }
        Uri photo = account.getPhotoUrl();
        // The photo URL goes through as a string, or as null when the account has none.
        fragment.signInWithAccount(account.getId(), account.getDisplayName(), account.getEmail(), 2,
                photo != null ? photo.toString() : null);
    }

    /** Browser sign-in without Play services: the code is exchanged, then AuthResultHandler reads the user. */
    private void onAppAuthResult(ResultData result) {
        AuthorizationResponse response = AuthorizationResponse.fromIntent(result.data);
        AuthorizationService service = new AuthorizationService(fragment.activity);
        final AuthResultHandler handler = new AuthResultHandler(fragment);
        // The service is disposed only inside the callback, after the exchange has answered, so it
        // stays alive while the request runs.
        service.performTokenRequest(response.createTokenExchangeRequest(), (tokenResponse, exception) -> {
            handler.handleAuthorization(tokenResponse, exception);
            service.dispose();
        });
    }

    private void onAvatarPicked(ResultData result) {
        // A cancelled pick, or a result without a content URI, changes nothing and the current
        // avatar stays.
        if (result.resultCode != Activity.RESULT_OK || result.data == null || result.data.getData() == null) {
            return;
        }
        // The file name is fixed, so each new pick overwrites the previous copy.
        String path = SyncManager.getAvatarCacheDir() + "picked_avatar";
        try (InputStream in = fragment.activity.getContentResolver().openInputStream(result.data.getData());
             OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (Exception e) {
            MessageLogger.log("Unable to read the picked avatar: " + e);
            return;
        }
        // The flags change only after a complete copy. The image is then loaded from the cached
        // file, not from the picked content URI.
        fragment.manuallyPickedAvatarDisplayed = true;
        fragment.automaticAvatarDisplayed = false;
        ((ImageView) fragment.mainContentLayout.findViewById(R.id.avatar_image)).setImageURI(Uri.parse("file://" + path));
    }
}
