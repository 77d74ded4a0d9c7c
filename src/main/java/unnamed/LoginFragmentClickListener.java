package unnamed;

import android.accounts.Account;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.FragmentActionRunnable;
import com.zalberio.completetrainerapps.fragments.LoginFragment;
import com.zalberio.materialedittext.MaterialEditText;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A single listener class serves several buttons; the action code fixed at construction picks the
 * behaviour in onClick.
 */
public final class LoginFragmentClickListener implements View.OnClickListener {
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
                ChoiceDialogHelper.showChoiceDialog(loginFragment.activity, new SignInCallback(loginFragment, 0), new FragmentActionRunnable(0, loginFragment), new SignInCallback(loginFragment, 1));
                break;
            }
            case 1: {
                final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/privacy_policy.html"));
                // startActivity throws when no app handles the view intent; the exception is
                // logged so the click does not crash.
                try {
                    fragment.startActivity(intent);
                } catch (Exception ex) {
                    MessageLogger.log("No app found to handle intent");
                }
                break;
            }
            case 2: {
                final LoginFragment loginFragment2 = fragment;
                final ApiAvailabilityChecker availability = ApiAvailabilityHolder.INSTANCE;
                final App app = App.instance;
                // 0 means Google Play services are available
                if (availability.checkAvailability(ApiAvailabilityChecker.REQUIRED_VERSION, app) == 0) {
                    final GoogleSignInOptions defaults = GoogleSignInOptions.v;
                    new HashSet();
                    new HashMap();
                    Preconditions2.requireNonNull(defaults);
                    // A new set is built from the default scopes, so adding or removing scopes
                    // below leaves the shared defaults unchanged.
                    final HashSet scopes = new HashSet(defaults.m);
                    final boolean serverAuthCodeRequested = defaults.p;
                    final boolean forceCodeForRefreshToken = defaults.q;
                    final boolean idTokenRequested = defaults.o;
                    final String serverClientId = defaults.r;
                    final Account account = defaults.n;
                    final String hostedDomain = defaults.s;
                    final HashMap extensions = GoogleSignInOptions.d(defaults.t);
                    final String logSessionId = defaults.u;
                    scopes.add(GoogleSignInOptions.w);
                    // When both z and y are present, y is dropped and only z is kept.
                    if (scopes.contains(GoogleSignInOptions.z) && scopes.contains(GoogleSignInOptions.y)) {
                        scopes.remove(GoogleSignInOptions.y);
                    }
                    // w was just added, so scopes is never empty here; x is therefore added
                    // whenever an ID token is requested.
                    if (idTokenRequested && (account == null || !scopes.isEmpty())) {
                        scopes.add(GoogleSignInOptions.x);
                    }
                    final GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions(3, new ArrayList(scopes), account, idTokenRequested, serverAuthCodeRequested, forceCodeForRefreshToken, serverClientId, hostedDomain, extensions, logSessionId);
                    final CETActivity activity = loginFragment2.activity;
                    final SignInApi signInApi = ApiClientFactory.SIGN_IN_API;
                    final ApiResultCallback apiResultCallback = new ApiResultCallback(4);
                    final Looper mainLooper = activity.getMainLooper();
                    // Fails with this message before the result handler is built on a null looper.
                    Preconditions2.requireNonNullWithMessage("Looper must not be null.", mainLooper);
                    final SignInClientBuilder signInClient = new SignInClientBuilder(activity, activity, signInApi, googleSignInOptions, new ResultHandler(apiResultCallback, mainLooper));
                    loginFragment2.pendingDialog = signInClient;
                    final PendingTask task = signInClient.signIn();
                    final CETActivity activity2 = loginFragment2.activity;
                    final LoginCallback loginCallback = new LoginCallback(loginFragment2, 2);
                    final MainExecutor main = MainThreadExecutors.MAIN;
                    final CallbackAdapter callbackAdapter = new CallbackAdapter(main, loginCallback);
                    // The listener is queued before dispatchIfComplete, so a task that has already
                    // finished still reaches loginCallback.
                    task.listenerQueue.add(callbackAdapter);
                    final CallbackRegistry instance = CallbackRegistryHolder.getInstance(activity2);
                    TaskOnStopCallback taskOnStopCallback;
                    // Lookup and creation run under the registry's lock; a callback already stored
                    // under this key is reused.
                    synchronized (instance) {
                        taskOnStopCallback = (TaskOnStopCallback) instance.get(TaskOnStopCallback.class, "TaskOnStopCallback");
                        if (taskOnStopCallback == null) {
                            taskOnStopCallback = new TaskOnStopCallback(instance);
                        }
                    }
                    // Ties the result adapter to the activity's stop callback.
                    taskOnStopCallback.addCallback(callbackAdapter);
                    // Runs only after the listener is attached, so a task that completed
                    // synchronously still delivers its result.
                    task.dispatchIfComplete();
                    break;
                }
                // Without Play services, sign-in falls back to OpenID Connect discovery using
                // Google's discovery document.
                final Uri openIDConnectDiscoveryUri = Uri.parse("https://accounts.google.com/.well-known/openid-configuration");
                final LoginCallback loginCallback2 = new LoginCallback(loginFragment2, 5);
                final OidcConfig config = OidcConfig.DEFAULT;
                ThemeColors.checkNotNull("openIDConnectDiscoveryUri cannot be null", openIDConnectDiscoveryUri);
                final OpenIdDiscoveryTask openIdDiscoveryTask = new OpenIdDiscoveryTask();
                openIdDiscoveryTask.uri = openIDConnectDiscoveryUri;
                openIdDiscoveryTask.config = config;
                openIdDiscoveryTask.callback = loginCallback2;
                openIdDiscoveryTask.listener = null;
                // The discovery result goes to loginCallback2, which uses action 5.
                openIdDiscoveryTask.execute(new Void[0]);
                break;
            }
            case 3: {
                final LoginFragment loginFragment3 = fragment;
                ((MaterialEditText) loginFragment3.mainContentLayout.findViewById(R.id.sign_in_email)).setText("");
                ((MaterialEditText) loginFragment3.mainContentLayout.findViewById(R.id.sign_in_email_code)).setText("");
                loginFragment3.currentLayout = 3;
                // Changing currentLayout alone does not update the screen; the visibility has to
                // be refreshed.
                loginFragment3.updateLayoutVisibility();
                break;
            }
            // Any action other than 0 to 3 opens the sign-in code dialog.
            default: {
                final LoginFragment loginFragment4 = fragment;
                final MaterialDialogBuilder materialDialogBuilder = new MaterialDialogBuilder(loginFragment4.activity);
                materialDialogBuilder.setTitleResource(R.string.sign_in_code_title);
                materialDialogBuilder.setContentResource(R.string.sign_in_code_text);
                materialDialogBuilder.listLayout = 144;
                materialDialogBuilder.setNegativeText(R.string.dialog_cancel);
                materialDialogBuilder.setPositiveText(R.string.dialog_ok);
                // The input starts empty; the entered text goes to LoginCallback with action 1.
                materialDialogBuilder.setInput("", new LoginCallback(loginFragment4, 1));
                new CustomDrillResult(materialDialogBuilder).show();
                break;
            }
        }
    }
}
