package unnamed;

import android.util.Log;


/**
 * Error helpers: log writes an error to the log; the others throw the matching unchecked
 * exception. An instance is a dialog callback of the main menu (actions 20 and 21: go to My
 * account, where cloud sync is enabled).
 */
public final class ErrorLogger implements ResultCallback6 {
    public final int action;

    public ErrorLogger(int action) {
        this.action = action;
    }

    @Override
    public void onResult(CustomDrillResult dialog) {
        switch (action) {
            case 20:
            case 21:
                NavigationManager.getInstance().goToMyAccount();
                break;
            default:
                break;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void log(String message, Throwable e) {
        Log.e("App", message, e);
    }

    public static void report(String message) {
        throw new RuntimeException(message);
    }

    public static void report(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }

    public static void reportNull(String message) {
        throw new NullPointerException(message);
    }

    public static void reportIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void fail(String message) {
        throw new NullPointerException(message);
    }

    public static void logError(String message) {
        throw new NullPointerException(message);
    }

    public static void logException(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }

    public static void error(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }
}
