package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import apiserver.ApiServer;
import com.zalberio.completetrainerapps.App;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** The API replacement (stubs/apiserver/ApiServer) as the tests use it. */
final class ApiReplacement {
    /** Started on a free port, with the app's API and avatar hosts pointed at it. */
    static ApiServer start() throws IOException {
        ApiServer server = ApiServer.start(0);
        System.setProperty("api.baseUrl", server.baseUrl());
        System.setProperty("avatar.baseUrl", server.baseUrl().replace("/v3/", "/avatar/"));
        return server;
    }

    static void stop(ApiServer server) {
        System.clearProperty("api.baseUrl");
        System.clearProperty("avatar.baseUrl");
        server.stop();
    }

    /**
     * On the sign-in screen: the e-mail, the code the server sent, and a name when the account is new
     * (null for a returning one); returns the uid once the app holds the user.
     */
    static int signInByEmail(Activity activity, ApiServer server, String email, String newName) {
        Screen.click(activity, activity.getString(R.string.login_email));
        ((TextView) activity.findViewById(R.id.sign_in_email)).setText(email);
        Screen.click(activity, activity.getString(R.string.login_send_code));
        waitFor(activity, () -> Screen.visibleTexts(activity).contains(activity.getString(R.string.login_confirm)));
        ((TextView) activity.findViewById(R.id.sign_in_email_code)).setText(server.codeFor(email));
        Screen.click(activity, activity.getString(R.string.login_confirm));
        if (newName != null) {
            waitFor(activity, () -> {
                View username = activity.findViewById(R.id.username);
                return username != null && username.isShown();
            });
            ((TextView) activity.findViewById(R.id.username)).setText(newName);
            Screen.click(activity, activity.getString(R.string.dialog_save));
        }
        waitFor(activity, () -> App.instance.getSyncState().user != null);
        return App.instance.getSyncState().user.getUID();
    }

    /** Settles until the condition holds: the server answers on the app's background threads. */
    private static void waitFor(Activity activity, BooleanSupplier condition) {
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) Screen.settle();
        assertTrue("waited in vain: " + Screen.visibleTexts(activity), condition.getAsBoolean());
    }
}
