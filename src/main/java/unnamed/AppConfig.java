/*
 * Compile-time constants: the package and application id, the app name, four cloud sync feature
 * key strings and six boolean switches, all set to true. preferencesName is derived by appending
 * "_spreferences" to the application id, so it follows any change to packageName.
 */
package unnamed;

public abstract class AppConfig extends EmptyArrays {
    public static final String packageName = ("com.zalberio.completeeartrainer" + "");
    public static final String applicationId = packageName + "";
    public static final String appName = "completeeartrainer";
    public static final boolean debugLogging = true;
    public static final boolean analyticsEnabled = true;
    public static final boolean crashReportsAllowed = true;
    public static final boolean cloudSyncEnabled = true;
    public static final boolean webAccessEnabled = true;
    public static final String[] cloudSyncFeatureKeys = new String[] {"cloud_sync_and_web_access","cloud_sync_and_web_access_cet","cloud_sync_and_web_access_cmrt","cloud_sync_and_web_access_crt"};
    public static final String preferencesName = applicationId + "_spreferences";
    public static final boolean supportsRemoteSync = true;
}
