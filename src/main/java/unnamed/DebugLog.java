package unnamed;

import android.util.Log;

// Debug log of the app (only when AppConfig.debugLogging is on)
public final class DebugLog {
    public static final String TAG = "App";

    private DebugLog() {
    }

    public static void log(String message) {
        if (AppConfig.debugLogging) Log.d(TAG, message);
    }

    public static void warn(String message) {
        if (AppConfig.debugLogging) Log.w(TAG, message);
    }
}
