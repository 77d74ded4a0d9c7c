package unnamed;

import android.util.Log;

public final class GmsUtils {
    /** An unexpected state that the caller recovers from: logged, then the caller goes on. */
    public static void fail() {
        Log.e("GmsUtils", "Unexpected state", new IllegalStateException());
    }

    public static void throwInvalidArgument() {
        throw new IllegalArgumentException();
    }
}
