package unnamed;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.zalberio.completetrainerapps.App;

/**
 * The app's own log: every line goes to logcat under one tag.
 */
public final class AppLogger {
    public static final String TAG = "AppLogger";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    /** True when the installed app is debuggable (a debug build). */
    public static boolean isDebugBuild() {
        App app = App.instance;
        if (app == null) {
            return false;
        }
        ApplicationInfo info = app.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
