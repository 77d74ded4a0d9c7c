/*
 * Google Sign-In helpers. One builds the explicit intent that opens the sign-in hub with this
 * app's configuration. The other signs out: it clears the sign-in client instance and, when the
 * API registry is empty, tells the shared GoogleApiManager through its handler.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.util.Iterator;

public abstract class GoogleSignInUtils {
    public static final GoogleSignInLogger LOG = new GoogleSignInLogger("GoogleSignInCommon", new String[0]);

    public static Intent getSignInIntent2(Context context, GoogleSignInOptions options) {
        Object[] args = new Object[0];
        GoogleSignInUtils.LOG.debug("getSignInIntent()", args);
        // The configuration pairs this app's package name with the caller's sign-in options.
        SignInConfiguration configuration = new SignInConfiguration(context.getPackageName(), options);
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.setPackage(context.getPackageName());
        // The package and class pin the intent to SignInHubActivity inside this app.
        intent.setClass(context, SignInHubActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("config", configuration);
        // The configuration is nested twice: it is a Bundle under "config", and that Bundle is
        // itself the "config" extra, so a reader must unwrap the Bundle first.
        intent.putExtra("config", bundle);
        return intent;
    }

    public static void signOut(Context context) {
        SignInClientFactory.getInstance(context).clear();
        Iterator iterator = GoogleApiRegistry.getAll().iterator();
        if (!iterator.hasNext()) {
            // The manager instance is read under GoogleApiManager.lock. If it is null, only the
            // client clearing above takes effect.
            synchronized (GoogleApiManager.lock) {
                GoogleApiManager manager = GoogleApiManager.instance;
                if (manager != null) {
                    manager.signOutCount.incrementAndGet();
                    Handler handler = manager.handler;
                    // Message 10 is posted at the front of the queue, ahead of messages already
                    // waiting, after signOutCount is incremented.
                    handler.sendMessageAtFrontOfQueue(handler.obtainMessage(10));
                }
            }
            return;
        }
        // If any registry entry exists, GmsUtils.unsupportedOperation is called instead of
        // notifying the manager.
        iterator.next();
        GmsUtils.unsupportedOperation();
    }
}
