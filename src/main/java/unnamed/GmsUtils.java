package unnamed;

import android.util.Log;

public final class GmsUtils {
    /** Kind of the callback instance (19: a delivery result that is only logged). */
    public final int kind;

    public GmsUtils(int kind) {
        this.kind = kind;
    }

    /** Delivery result of an event handed to a transport: a failure is logged. */
    public final void onSchedule(Exception error) {
        if (error != null) {
            Log.w("GmsUtils", "Delivery failed (kind " + kind + ")", error);
        }
    }

    /** An unexpected state that the caller recovers from: logged, then the caller goes on. */
    public static void fail() {
        Log.e("GmsUtils", "Unexpected state", new IllegalStateException());
    }

    public static void throwInvalidArgument() {
        throw new IllegalArgumentException();
    }

    /** A wrong argument count: "<name><requirement><expected> arguments, found <actual>". */
    public static void countError(int expected, int actual, String name, String requirement) {
        throw new IllegalArgumentException(name + requirement + expected + " arguments, found " + actual);
    }

    /** Logged; the caller returns its fallback value. */
    public static void negativeSize() {
        Log.e("GmsUtils", "Negative size", new NegativeArraySizeException());
    }

    /** Logged; the caller returns its fallback value. */
    public static void reportError() {
        Log.e("GmsUtils", "Invalid argument", new IllegalArgumentException());
    }

    /** Logged; the caller returns its fallback value. */
    public static void warn() {
        Log.w("GmsUtils", "Unsupported type");
    }

    public static void logException() {
        Log.e("GmsUtils", "Exception", new Exception());
    }

    public static void logMessage(String message) {
        Log.i("GmsUtils", message);
    }

    public static void unsupportedOperation() {
        throw new UnsupportedOperationException();
    }
}
