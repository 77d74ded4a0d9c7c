/*
 * At class load, defines a boolean flag read from the provider URI that controls disabling
 * Firebase instance ID integration; it defaults to false.
 */
package unnamed;

import android.net.Uri;

public final class FirebaseFlags {
    public static final ConfigFlag disableInstanceIdFlag;

    static {
        Uri uri = FlagUriProvider.getUri();
        disableInstanceIdFlag = new MultiTarget(uri, true, true).createBooleanOption("measurement.integration.disable_firebase_instance_id", false);
    }
}
