/*
 * Handles clicks on the login screen, with the integer given at construction choosing one of five
 * actions. Codes 0 to 3 show a sign-in choice dialog, open the privacy policy page, start Google
 * sign-in, and switch to the email-code layout. Any other code opens a dialog asking for a sign-in
 * code. Results from these flows return through SignInCallback, LoginCallback,
 * FragmentActionRunnable or the fragment's sign-in launcher, each bound to the same LoginFragment.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.FragmentActionRunnable;
import com.zalberio.completetrainerapps.fragments.LoginFragment;
import com.zalberio.materialedittext.MaterialEditText;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;

import net.openid.appauth.AuthorizationServiceConfiguration;


public final class LoginFragmentClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; every value other than 0 to 3 falls to the code-entry dialog.
     */
    public final int action;
    public final LoginFragment fragment;

    public LoginFragmentClickListener(final LoginFragment fragment, final int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        final LoginFragment fragment = this.fragment;
        switch (this.action) {
            case 0: {
                final LoginFragment loginFragment = fragment;
                // ChoiceDialogHelper gets three handlers bound to this fragment: SignInCallback
                // kinds 0 and 1 and FragmentActionRunnable 0. The helper decides which choice runs
                // which handler.
                ChoiceDialogHelper.show(loginFragment.activity, new SignInCallback(loginFragment, 0), new FragmentActionRunnable(0, loginFragment), new SignInCallback(loginFragment, 1));
                break;
            }
            case 1: {
                final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/privacy_policy.html"));
                // startActivity throws when no installed app can handle the VIEW intent. The
                // exception is only logged, so the click then has no visible effect.
                try {
                    fragment.startActivity(intent);
                } catch (Exception ex) {
                    MessageLogger.log("No app found to handle intent");
                }
                break;
            }
            case 2: {
                final LoginFragment loginFragment2 = fragment;
                // 0 means Google Play services are available: the Google sign-in activity runs and
                // its result reaches LoginFragmentCallback kind 6.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.instance) == 0) {
                    final GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail().requestProfile().build();
                    loginFragment2.googleSignInLauncher.launch(GoogleSignIn.getClient(loginFragment2.activity, options).getSignInIntent());
                    break;
                }
                // Without Play services, OpenID Connect discovery through AppAuth is used instead.
                // The google.accountsUrl system property can override the base URL, which must end
                // in a slash because the well-known path is appended directly.
                final Uri openIDConnectDiscoveryUri = Uri.parse(System.getProperty("google.accountsUrl", "https://accounts.google.com/") + ".well-known/openid-configuration");
                // The discovery result goes to LoginCallback with action 5.
                AuthorizationServiceConfiguration.fetchFromUrl(openIDConnectDiscoveryUri, new LoginCallback(loginFragment2, 5));
                break;
            }
            case 3: {
                // Both email fields are cleared before layout 3 is shown, so no earlier input
                // carries over.
                final LoginFragment loginFragment3 = fragment;
                ((MaterialEditText) loginFragment3.mainContentLayout.findViewById(R.id.sign_in_email)).setText("");
                ((MaterialEditText) loginFragment3.mainContentLayout.findViewById(R.id.sign_in_email_code)).setText("");
                loginFragment3.currentLayout = 3;
                loginFragment3.updateLayoutVisibility();
                break;
            }
            default: {
                final LoginFragment loginFragment4 = fragment;
                final MaterialDialogBuilder materialDialogBuilder = new MaterialDialogBuilder(loginFragment4.activity);
                materialDialogBuilder.setTitleResource(R.string.sign_in_code_title);
                materialDialogBuilder.setContentResource(R.string.sign_in_code_text);
                materialDialogBuilder.listLayout = 144;
                materialDialogBuilder.setNegativeText(R.string.dialog_cancel);
                materialDialogBuilder.setPositiveText(R.string.dialog_ok);
                // The field starts empty, and the entered text goes to LoginCallback action 1.
                materialDialogBuilder.setInput("", new LoginCallback(loginFragment4, 1));
                new CustomDrillResult(materialDialogBuilder).show();
                break;
            }
        }
    }
}
