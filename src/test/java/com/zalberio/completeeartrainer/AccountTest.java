/*
 * Drives the main activity under Robolectric through e-mail code sign-in against a local API
 * server, which is started once and shared by both tests. The test plays the user by reading each
 * issued code straight from the server. The first test covers a new account, renaming it, signing
 * out and signing in again. The second covers a code used up by wrong tries and a stored user
 * whose secret the server rejects. Results are checked on three sides: the server's account
 * record, the app's sync state, and the app's encrypted preferences.
 */
package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import apiserver.ApiServer;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.APIUser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import unnamed.CustomDrillResult;

/** J22, J23, B1: e-mail code sign-in, my account (rename, sign out) and account sync, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Shared by both tests; they use different addresses, so their accounts on the server do not
     * overlap.
     */
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binds a free port and points the api.baseUrl and avatar.baseUrl system properties at it,
        // before any test builds the activity.
        server = ApiReplacement.start();
    }

    @AfterClass
    public static void stopServer() {
        // Clears the two URL properties and shuts the server down.
        ApiReplacement.stop(server);
    }

    @Test
    public void signInByEmailCodeRenameAndSignOut() {
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        // No user is stored yet, so My account opens the sign-in choices.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_my_account);
        Screen.settle();
        Screen.click(activity, activity.getString(R.string.login_email));

        // An empty address is refused by the screen: no code is asked for.
        Screen.click(activity, activity.getString(R.string.login_send_code));
        // The screen has not advanced: the sign-in button stays disabled and the send-code button
        // is still on screen.
        assertFalse(activity.findViewById(R.id.button_sign_in).isEnabled());
        assertTrue(Screen.visibleTexts(activity).contains(activity.getString(R.string.login_send_code)));

        String email = "ann@example.org";
        ((TextView) activity.findViewById(R.id.sign_in_email)).setText(email);
        Screen.click(activity, activity.getString(R.string.login_send_code));
        // The code is read from the server, so no mail is needed; null here would mean the request
        // never reached it.
        String code = server.codeFor(email);
        assertNotNull("no code sent", code);

        // A wrong code is refused by the server, and the app says so.
        ((TextView) activity.findViewById(R.id.sign_in_email_code)).setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        Screen.click(activity, activity.getString(R.string.login_confirm));
        // The toast text is compared literally, so this checks the English message.
        assertEquals("Incorrect confirmation code, please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(App.instance.getSyncState().user);

        ((TextView) activity.findViewById(R.id.sign_in_email_code)).setText(code);
        Screen.click(activity, activity.getString(R.string.login_confirm));
        // A new user is asked for a name.
        ((TextView) activity.findViewById(R.id.username)).setText("Ann Smith");
        Screen.click(activity, activity.getString(R.string.dialog_save));

        APIUser user = App.instance.getSyncState().user;
        assertNotNull("not signed in: " + Screen.visibleTexts(activity), user);
        assertEquals("Ann Smith", server.user(user.getUID()).get("name"));
        // The user is persisted as JSON in the encrypted "apiUser" preference; "{}" is the default
        // read back when nothing is stored.
        assertTrue(App.getEncryptedStringPref("apiUser", "{}", true).contains("Ann Smith"));
        // My account follows the sign-in and shows the user.
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).contains("Ann Smith"));
        assertTrue(Screen.visibleTexts(activity).contains(email));

        // Rename: the name is sent to the server, and the account sync brings the stored user up to date.
        Screen.click(activity, "Ann Smith");
        // Clicking the shown name opens the rename dialog; the newest dialog is taken as that one.
        CustomDrillResult dialog = (CustomDrillResult) ShadowDialog.getLatestDialog();
        dialog.inputView.setText("Ann Jones");
        dialog.positiveButton.performClick();
        // Lets the rename request and the following account sync finish before anything is
        // checked.
        Screen.settle();
        assertEquals("Ann Jones", server.user(user.getUID()).get("name"));
        assertEquals("Ann Jones", App.instance.getSyncState().user.getName());
        assertTrue(Screen.visibleTexts(activity).contains("Ann Jones"));

        // Sign out: the stored user is gone and the main menu shows.
        Screen.click(activity, activity.getString(R.string.my_account_sign_out));
        assertNull(App.instance.getSyncState().user);
        // Reading back the "{}" default shows the stored user was removed.
        assertEquals("{}", App.getEncryptedStringPref("apiUser", "{}", true));
        assertFalse(Screen.visibleTexts(activity).contains("Ann Jones"));

        // Signing in again with the same address finds the account (no name asked) and syncs it.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_my_account);
        Screen.settle();
        Screen.click(activity, activity.getString(R.string.login_email));
        ((TextView) activity.findViewById(R.id.sign_in_email)).setText(email);
        Screen.click(activity, activity.getString(R.string.login_send_code));
        ((TextView) activity.findViewById(R.id.sign_in_email_code)).setText(server.codeFor(email));
        Screen.click(activity, activity.getString(R.string.login_confirm));
        // The returning sign-in syncs in the background, so settling repeats until the synced name
        // appears.
        Screen.settleUntil(() -> Screen.visibleTexts(activity).contains("Ann Jones"));
        // The same uid proves the address found the existing account rather than creating a new
        // one.
        assertEquals(user.getUID(), App.instance.getSyncState().user.getUID());
        // The sync timestamp defaults to 0, so any positive value means a sync succeeded.
        assertTrue(App.getEncryptedLongPref("lastSuccessfulAPIAccountSync", 0L) > 0);
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).contains("Ann Jones"));
    }

    /**
     * The wrong code adds one modulo 10000 and pads to four digits: "0412" gives "0413" and "9999"
     * gives "0000". It always differs from the real code yet keeps its format.
     */
    @Test
    public void usedUpCodesAndWrongSecretsAreRefused() throws Exception {
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_my_account);
        Screen.settle();
        Screen.click(activity, activity.getString(R.string.login_email));
        String email = "bob@example.org";
        ((TextView) activity.findViewById(R.id.sign_in_email)).setText(email);
        Screen.click(activity, activity.getString(R.string.login_send_code));
        String code = server.codeFor(email);
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        // Five refused tries are expected to invalidate the issued code on the server.
        for (int i = 0; i < 5; i++) {
            ((TextView) activity.findViewById(R.id.sign_in_email_code)).setText(wrong);
            Screen.click(activity, activity.getString(R.string.login_confirm));
        }
        // Five wrong tries use the code up: the right one no longer signs in.
        ((TextView) activity.findViewById(R.id.sign_in_email_code)).setText(code);
        Screen.click(activity, activity.getString(R.string.login_confirm));
        assertEquals("Too many attempts or expired confirmation code.", ShadowToast.getTextOfLatestToast());
        assertNull(App.instance.getSyncState().user);

        // A new code signs in; then a stored user with a guessed secret: the account sync is refused.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back returns to the sign-in choices, so a fresh code can be requested.
        Screen.settle();
        Screen.click(activity, activity.getString(R.string.login_email));
        ((TextView) activity.findViewById(R.id.sign_in_email)).setText(email);
        Screen.click(activity, activity.getString(R.string.login_send_code));
        ((TextView) activity.findViewById(R.id.sign_in_email_code)).setText(server.codeFor(email));
        Screen.click(activity, activity.getString(R.string.login_confirm));
        ((TextView) activity.findViewById(R.id.username)).setText("Bob Brown");
        Screen.click(activity, activity.getString(R.string.dialog_save));
        // Uid of the real account, reused below with a forged secret.
        int uid = App.instance.getSyncState().user.getUID();
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.settle();
        // Clearing the timestamp lets the final check tell whether the refused sync wrote one.
        App.removeEncryptedPref("lastSuccessfulAPIAccountSync");
        // Stores the real uid with a made-up secret and name, so the next account sync must
        // authenticate with a secret the server does not hold.
        App.instance.getSyncState().saveUser((APIUser) App.instance.getSyncState().jsonAdapter.fromJson("{\"uid\":" + uid + ",\"secret\":\"guess\",\"name\":\"Eve\"}"));
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_my_account);
        Screen.settle();
        // Reopening My account starts the sync, and the server's refusal surfaces as the general
        // short error toast.
        assertEquals(activity.getString(R.string.error_api_general_short), ShadowToast.getTextOfLatestToast());
        // The refused sync leaves the stored user as it was instead of replacing it with server
        // data.
        assertEquals("Eve", App.instance.getSyncState().user.getName());
        assertEquals(0L, (long) App.getEncryptedLongPref("lastSuccessfulAPIAccountSync", 0L));
    }
}
