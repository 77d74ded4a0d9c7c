package unnamed;

import android.util.Log;

public final class LoggerUtils {
    /** An invalid argument that the caller handles itself: logged only. */
    public static void invalidArgument() {
        Log.e("LoggerUtils", "Invalid argument", new IllegalArgumentException());
    }
}
