package unnamed;

import android.util.Log;

import com.zalberio.completetrainerapps.App;

/**
 * Logging and failure helpers split out by the decompiler. The log* / warn / error / debug / d
 * methods only log and the caller goes on; fail, fatal, argumentError, reportError throw
 * IllegalArgumentException and stateError, report throw IllegalStateException.
 * An instance is the confirm callback of a settings reset, chosen by kind:
 * 19 free progression enabled, 20 custom drills, 21 tutorials, 22 scores and stars, 23 progression.
 */
public final class Logger2 implements ResultCallback6 {
    public static final String TAG = "Logger2";

    public final int kind;

    public Logger2(int kind) {
        this.kind = kind;
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logInvalidPreference(String message) {
        Log.e(TAG, message);
    }

    public static void logMissingKey(String message) {
        Log.e(TAG, message);
    }

    public static void logNotInitialized(String message) {
        Log.e(TAG, message);
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void fatal(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void argumentError(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void reportError(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void stateError(String message) {
        throw new IllegalStateException(message);
    }

    public static void report(String message) {
        throw new IllegalStateException(message);
    }

    @Override
    public final void onResult(CustomDrillResult result) {
        App app = App.instance;
        switch (kind) {
            case 19:
                // Free progression changes which chapters are open: screens rebuild on next show.
                app.needsReset = true;
                return;
            case 20:
                // The drills ("customDrills", "customDrill_<id>", "lastCustomDrill_<type>") are plain
                // prefs; their cached titles and the cloud slot 2 id are encrypted ones.
                app.removePrefsMatching("customDrill_.+|dataUID_Slot2", null);
                for (String key : new java.util.ArrayList<>(app.preferences.getAll().keySet())) {
                    if (key.matches("(c|lastC)ustomDrill.*")) {
                        App.removePref(key);
                    }
                }
                app.needsReset = true;
                return;
            case 21:
                // Overlay helpers, popup helpers and wizards are marked not shown (TipManager keys);
                // the info cards are no tutorials and stay as they are.
                for (String item : TipManager.ITEMS) {
                    if (!item.startsWith("info_card_")) {
                        TipManager.showTip(item, false, 1, true);
                    }
                }
                return;
            case 22:
                app.resetUserData(false);
                return;
            case 23:
                app.resetUserData(true);
                return;
            default:
                Log.w(TAG, "Unknown reset kind " + kind);
        }
    }
}
