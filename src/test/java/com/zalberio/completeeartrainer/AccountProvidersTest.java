package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import apiserver.ApiServer;
import apiserver.SignInServices;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginClient;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.APIUser;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import unnamed.CustomDrillResult;
import unnamed.SyncManager;

/**
 * J22, J23: sign-in with Google, Apple and Facebook through their client libraries and the stand-ins of
 * their services (stubs/apiserver/SignInServices), the app's provider sign-up and sign-in against the
 * API replacement; my account: leave the school, delete the account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountProvidersTest {
    static ApiServer server;
    static SignInServices services;
    /** The Facebook SDK's domain here: its Graph host graph.facebook.test is the stand-in (GraphConnection). */
    static final String FACEBOOK_DOMAIN = "facebook.test";

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiReplacement.start();
    }

    /** Started once the test's security providers are in place (Robolectric adds Conscrypt for each test). */
    @Before
    public void startSignInServices() throws Exception {
        if (services != null) return;
        services = SignInServices.start();
        System.setProperty("google.accountsUrl", services.baseUrl() + "google/");
        System.setProperty("google.apisUrl", services.baseUrl() + "google/");
        System.setProperty("apple.baseUrl", services.baseUrl() + "apple/");
        System.setProperty("facebook.graphUrl", services.baseUrl());
        // The device trusts the stand-in's certificate: new trust managers read the properties, and HTTPS
        // connections take the default socket factory, which the JVM keeps from its first HTTPS call.
        System.setProperty("javax.net.ssl.trustStore", services.trustStore());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", SignInServices.TRUST_STORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        jvmSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        FacebookSdk.setFacebookDomain(FACEBOOK_DOMAIN);
        installGraphConnections();
    }

    @AfterClass
    public static void stopServers() {
        for (String key : new String[]{"google.accountsUrl", "google.apisUrl", "apple.baseUrl",
                "facebook.graphUrl", "javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword"}) {
            System.clearProperty(key);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(jvmSockets);
        ApiReplacement.stop(server);
        services.stop();
        services = null;
    }

    @Test
    public void googleSignUpThenSignInAgain() throws Exception {
        services.addAccount("google", "g-100", "Gail Green", "gail@example.org");
        CETActivity activity = start();
        openLogin(activity);
        signInWithGoogle(activity, "g-100");
        // A new user: the name Google gave is offered, and Google's picture becomes the avatar.
        assertEquals("Gail Green", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        Screen.click(activity, activity.getString(R.string.dialog_save));
        waitFor(activity, () -> App.instance.getSyncState().user != null);
        APIUser user = App.instance.getSyncState().user;
        Map<String, Object> stored = server.user(user.getUID());
        assertEquals("google", stored.get("signedInVia"));
        assertEquals("gail@example.org", stored.get("email"));
        waitFor(activity, () -> Screen.visibleTexts(activity).containsAll(List.of("Gail Green", "gail@example.org")));
        assertArrayEquals(SignInServices.PICTURE, Files.readAllBytes(Paths.get(SyncManager.getAvatarPath(user))));

        // The avatar removed on My account: the user has none, on the server as in the app.
        activity.findViewById(R.id.avatar_image_layout).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(2), 2, choices.getItemIdAtPosition(2));
        waitFor(activity, () -> App.instance.getSyncState().user.getAvatarUrl() == null);
        assertNull(server.user(user.getUID()).get("avatarUrl"));

        // Signed out, the same Google account signs in to the same user, without asking for a name.
        Screen.click(activity, activity.getString(R.string.my_account_sign_out));
        assertNull(App.instance.getSyncState().user);
        openLogin(activity);
        signInWithGoogle(activity, "g-100");
        waitFor(activity, () -> App.instance.getSyncState().user != null);
        assertEquals(user.getUID(), App.instance.getSyncState().user.getUID());
        waitFor(activity, () -> Screen.visibleTexts(activity).contains("Gail Green"));
    }

    @Test
    public void appleSignUp() throws Exception {
        services.addAccount("apple", "a-200", "Abe Ash", "abe@example.org");
        CETActivity activity = start();
        openLogin(activity);
        signInWithApple(activity, "a-200");
        waitFor(activity, () -> shown(activity, R.id.username));
        assertEquals("Abe Ash", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        ((TextView) activity.findViewById(R.id.username)).setText("Ab");
        // Too short a name can't be saved.
        assertFalse(activity.findViewById(R.id.button_save).isEnabled());
        ((TextView) activity.findViewById(R.id.username)).setText("Abe A.");
        Screen.click(activity, activity.getString(R.string.dialog_save));
        waitFor(activity, () -> App.instance.getSyncState().user != null);
        APIUser user = App.instance.getSyncState().user;
        assertEquals("apple", server.user(user.getUID()).get("signedInVia"));
        assertEquals("Abe A.", server.user(user.getUID()).get("name"));
        assertTrue(App.getEncryptedStringPref("apiUser", "{}", true).contains("abe@example.org"));
        waitFor(activity, () -> Screen.visibleTexts(activity).contains("abe@example.org"));
    }

    @Test
    public void facebookSignUp() throws Exception {
        services.addAccount("facebook", "f-300", "Fay Fox", "fay@example.org");
        CETActivity activity = start();
        openLogin(activity);
        signInWithFacebook(activity, "f-300", services.facebookAccessToken("f-300"));
        waitFor(activity, () -> shown(activity, R.id.username));
        assertEquals("Fay Fox", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        Screen.click(activity, activity.getString(R.string.dialog_save));
        waitFor(activity, () -> App.instance.getSyncState().user != null);
        APIUser user = App.instance.getSyncState().user;
        assertEquals("facebook", server.user(user.getUID()).get("signedInVia"));
        waitFor(activity, () -> Screen.visibleTexts(activity).containsAll(List.of("Fay Fox", "fay@example.org")));
        assertArrayEquals(SignInServices.PICTURE, Files.readAllBytes(Paths.get(SyncManager.getAvatarPath(user))));
    }

    @Test
    public void refusedOrCancelledSignInsSignNobodyIn() throws Exception {
        CETActivity activity = start();
        openLogin(activity);
        String error = activity.getString(R.string.error_login_general);
        // Apple does not know the account: its redirect says so, and the app shows an error.
        signInWithApple(activity, "nobody");
        waitFor(activity, () -> error.equals(latestDialogText()));
        ShadowDialog.getLatestDialog().dismiss();
        // The Graph API refuses a token it did not give: an error again.
        signInWithFacebook(activity, "f-400", "forged");
        waitFor(activity, () -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(error, latestDialogText());
        ShadowDialog.getLatestDialog().dismiss();
        // Closing Facebook's dialog is no error: the buttons are there for another try.
        signInWithFacebook(activity, "f-400", null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.findViewById(R.id.login_button_facebook).isEnabled());
        assertNull(App.instance.getSyncState().user);
        assertEquals("{}", App.getEncryptedStringPref("apiUser", "{}", true));
    }

    @Test
    public void leaveSchoolAndDeleteAccount() {
        CETActivity activity = start();
        // A new user signs in by e-mail code from the main menu; My account shows afterwards.
        openLogin(activity);
        int uid = ApiReplacement.signInByEmail(activity, server, "cat@example.org", "Cat Green");
        server.enrol(uid, "s-1", "Hill School");
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.settle();
        // My account's sync finds the user now in a school, and the app rebuilds its home for a student.
        openLogin(activity);
        assertTrue(App.instance.getSyncState().user.isAStudent());
        openLogin(activity);
        assertTrue(Screen.visibleTexts(activity).contains("Hill School"));

        Screen.click(activity, activity.getString(R.string.my_account_leave_school));
        confirm(activity.getString(R.string.school_leave_confirm));
        waitFor(activity, () -> !App.instance.getSyncState().user.isAStudent());
        assertEquals(activity.getString(R.string.school_leave_successful), ShadowToast.getTextOfLatestToast());
        assertNull(server.user(uid).get("schoolUid"));
        assertFalse(Screen.visibleTexts(activity).contains("Hill School"));
        assertFalse(Screen.visibleTexts(activity).contains(activity.getString(R.string.my_account_leave_school)));

        // Deleting asks twice, then the account is gone from the server and the app is signed out.
        Screen.click(activity, activity.getString(R.string.my_account_delete));
        confirm(activity.getString(R.string.my_account_delete_confirm));
        assertNotNull(server.user(uid));
        confirm(activity.getString(R.string.my_account_delete_confirm_2));
        waitFor(activity, () -> App.instance.getSyncState().user == null);
        assertNull(server.user(uid));
        assertEquals("{}", App.getEncryptedStringPref("apiUser", "{}", true));
        assertEquals(activity.getString(R.string.my_account_delete_successful),
                ((CustomDrillResult) ShadowDialog.getLatestDialog()).contentView.getText().toString());
        assertTrue(Screen.visibleTexts(activity).contains(activity.getString(R.string.app_name)));
        assertFalse(Screen.visibleTexts(activity).contains("Cat Green"));
    }

    private static CETActivity start() {
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        return activity;
    }

    /** The account menu item: the login screen, or My account when signed in. */
    private static void openLogin(CETActivity activity) {
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_my_account);
        Screen.settle();
    }

    /** Google without Play services: AppAuth in a browser, which the test plays (the browser and the user). */
    private static void signInWithGoogle(CETActivity activity, String account) throws Exception {
        installBrowser(activity);
        Screen.click(activity, activity.getString(R.string.login_google));
        ShadowActivity shadow = Shadows.shadowOf(activity);
        waitFor(activity, () -> shadow.peekNextStartedActivityForResult() != null);
        Intent authorization = shadow.getNextStartedActivityForResult().intent;
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, authorization).setup();
        Intent browser = Shadows.shadowOf(management.get()).getNextStartedActivity();
        String redirect = browse(browser.getData() + "&account=" + account);
        Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).create().get();
        management.pause().newIntent(Shadows.shadowOf(receiver).getNextStartedActivity()).resume();
        ShadowActivity result = Shadows.shadowOf(management.get());
        shadow.receiveResult(authorization, result.getResultCode(), result.getResultIntent());
        waitFor(activity, () -> shown(activity, R.id.username) || App.instance.getSyncState().user != null);
    }

    /** Apple in the login screen's web view: the test loads its page (as the user) and hands on the redirect. */
    private static void signInWithApple(CETActivity activity, String account) throws Exception {
        Screen.click(activity, activity.getString(R.string.login_apple));
        WebView web = findWebView(activity.getWindow().getDecorView());
        String callback = browse(Shadows.shadowOf(web).getLastLoadedUrl() + "&account=" + account);
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
    }

    /**
     * Facebook's login dialog (its own activity) answers with the account and the token its service
     * gave it, or, with no token, as closed by the user.
     */
    private static void signInWithFacebook(CETActivity activity, String account, String token) {
        if (!FacebookSdk.isInitialized()) {
            Robolectric.setupContentProvider(FacebookInitProvider.class, activity.getPackageName() + ".FacebookInitProvider");
        }
        Screen.click(activity, activity.getString(R.string.login_facebook));
        Intent dialog = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        LoginClient.Request request = dialog.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Bundle result = new Bundle();
        if (token != null) {
            AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), account,
                    request.getPermissions(), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
            result.putParcelable("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, accessToken));
        } else {
            result.putParcelable("com.facebook.LoginFragment:Result", LoginClient.Result.createCancelResult(request, "closed"));
        }
        Shadows.shadowOf(activity).receiveResult(dialog, token != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().putExtras(result));
        Screen.settle();
    }

    /** A web browser on the device, which AppAuth looks for. */
    private static void installBrowser(Activity activity) {
        ShadowPackageManager pm = Shadows.shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.browser";
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        pm.installPackage(info);
        ComponentName browser = new ComponentName(info.packageName, "org.example.browser.Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
    }

    /** What a browser does with a sign-in page: loads it, and returns where the service redirects. */
    private static String browse(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** Settles until the condition holds: the sign-in services answer on background threads. */
    private static void waitFor(Activity activity, BooleanSupplier condition) {
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) Screen.settle();
        assertTrue("waited in vain: " + Screen.visibleTexts(activity), condition.getAsBoolean());
        Screen.settle();
    }

    private static String latestDialogText() {
        CustomDrillResult dialog = (CustomDrillResult) ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.contentView.getText().toString();
    }

    /** Presses the confirming button of the dialog that asks this. */
    private static void confirm(String question) {
        CustomDrillResult dialog = (CustomDrillResult) ShadowDialog.getLatestDialog();
        assertEquals(question, dialog.contentView.getText().toString());
        dialog.positiveButton.performClick();
        Screen.settle();
    }

    /**
     * Android's HTTP connection, for the Facebook SDK's Graph requests: the JVM's own takes the chunked
     * streaming mode the SDK asks for as a request body, even on a GET (Android's ignores it there), so
     * the SDK's requests fail under Robolectric. Once installed, https requests to the SDK's Graph host
     * (graph.facebook.test) go to the stand-in through such a connection; all others are the JVM's own.
     */
    private static void installGraphConnections() throws IOException {
        if (jvmHttps != null) return;
        jvmHttps = new URL("https://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().equals("graph." + FACEBOOK_DOMAIN) || services == null) {
                    return new URL(jvmHttps, url.toString()).openConnection();
                }
                URL target = new URL(jvmHttps, services.baseUrl() + url.getFile().substring(1));
                return new GraphConnection(url, (HttpURLConnection) target.openConnection());
            }
        });
    }

    static URL jvmHttps;
    static SSLSocketFactory jvmSockets;

    private static final class GraphConnection extends HttpURLConnection {
        final HttpURLConnection inner;

        GraphConnection(URL url, HttpURLConnection inner) {
            super(url);
            this.inner = inner;
        }

        @Override
        public void setChunkedStreamingMode(int chunkLength) {
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            inner.setRequestMethod(method);
        }

        @Override
        public String getRequestMethod() {
            return inner.getRequestMethod();
        }

        @Override
        public void setRequestProperty(String key, String value) {
            inner.setRequestProperty(key, value);
        }

        @Override
        public String getRequestProperty(String key) {
            return inner.getRequestProperty(key);
        }

        @Override
        public void setConnectTimeout(int timeout) {
            inner.setConnectTimeout(timeout);
        }

        @Override
        public void setReadTimeout(int timeout) {
            inner.setReadTimeout(timeout);
        }

        @Override
        public void setDoOutput(boolean doOutput) {
            inner.setDoOutput(doOutput);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return inner.getOutputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return inner.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return inner.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return inner.getResponseCode();
        }

        @Override
        public String getHeaderField(String name) {
            return inner.getHeaderField(name);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return inner.getHeaderFields();
        }

        @Override
        public String getContentType() {
            return inner.getContentType();
        }

        @Override
        public void connect() throws IOException {
            inner.connect();
        }

        @Override
        public void disconnect() {
            inner.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
