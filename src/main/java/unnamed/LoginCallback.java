package unnamed;

import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.LoginFragment;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

/**
 * Login steps of the login screen. Action 1: the sign-in code typed in the code dialog signs in
 * as type 11. Action 5: Google's OpenID configuration was fetched (sign-in without Play
 * services); the browser authorization starts and its result reaches LoginFragmentCallback kind 3.
 */
public final class LoginCallback implements TextWatcherCallback, AuthorizationServiceConfiguration.RetrieveConfigurationCallback {
    /** OAuth client of the app at Google; the sources hold no value for it. */
    public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";

    public final LoginFragment fragment;
    public final int action;

    public LoginCallback(LoginFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void onTextEdited(Editable text) {
        String code = text == null ? "" : text.toString().trim();
        if (action == 1 && !TextUtils.isEmpty(code) && fragment.isAdded()) {
            fragment.signInWithAccount(code, null, null, 11, null);
        }
    }

    @Override
    public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration configuration, AuthorizationException ex) {
        if (!fragment.isAdded()) {
            return;
        }
        if (configuration == null) {
            if (ex != null) {
                AppLogger.log(ex.toString());
            }
            fragment.showLoginError(R.string.error_login_general);
            return;
        }
        AuthorizationRequest request = new AuthorizationRequest.Builder(configuration, GOOGLE_CLIENT_ID,
                ResponseTypeValues.CODE, Uri.parse(App.instance.getPackageName() + ":/oauth2redirect"))
                .setScopes("openid", "email", "profile").build();
        AuthorizationService service = new AuthorizationService(fragment.activity);
        try {
            fragment.activityResultLauncher.launch(service.getAuthorizationRequestIntent(request));
        } finally {
            service.dispose();
        }
    }
}
