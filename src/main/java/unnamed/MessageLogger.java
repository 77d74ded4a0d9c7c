package unnamed;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.zalberio.completetrainerapps.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Messages for the user (toasts and snackbars, posted to the main thread so any thread may call
 * them) and for the log.
 */
public final class MessageLogger {
    private static final String TAG = "App";

    private MessageLogger() {
    }

    // Log.

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    /** Attaches suppressed to error, unless both are the same throwable. */
    public static void addSuppressed(Throwable error, Throwable suppressed) {
        if (error != suppressed) {
            error.addSuppressed(suppressed);
        }
    }

    /** Output stream that writes (and replaces) the file. */
    public static OutputStream sink(File file) throws FileNotFoundException {
        return new FileOutputStream(file, false);
    }

    // Toasts.

    public static void showMessage(final String message) {
        App.postToMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.instance, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showMessage(final int stringResId) {
        App.postToMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.instance, stringResId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void show(int stringResId) {
        showMessage(stringResId);
    }

    public static void showToast(int stringResId) {
        showMessage(stringResId);
    }

    public static void showMessageResource(int stringResId) {
        showMessage(stringResId);
    }

    // Snackbars with one action (for example "Undo" or "Retry").

    /**
     * Shows the message on the current activity's content view with an action button; without a
     * current activity, the message is shown as a toast and the action is not offered.
     */
    public static void showActionSnack(final int messageResId, final int actionResId, final View.OnClickListener action) {
        App.postToMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = App.instance.currentActivity;
                View content = activity == null ? null : activity.findViewById(android.R.id.content);
                if (content == null) {
                    Toast.makeText(App.instance, messageResId, Toast.LENGTH_SHORT).show();
                    return;
                }
                Snackbar.make(content, messageResId, Snackbar.LENGTH_LONG)
                        .setAction(actionResId, action)
                        .show();
            }
        });
    }

    public static void showSnackbar(int messageResId, int actionResId, View.OnClickListener action) {
        showActionSnack(messageResId, actionResId, action);
    }

    public static void showSnack(int messageResId, int actionResId, View.OnClickListener action) {
        showActionSnack(messageResId, actionResId, action);
    }

    public static void showError(int messageResId, int actionResId, View.OnClickListener action) {
        showActionSnack(messageResId, actionResId, action);
    }

    public static void showMessageWithAction(int messageResId, int actionResId, View.OnClickListener action) {
        showActionSnack(messageResId, actionResId, action);
    }

    /** Same snackbar, its action reported to a dialog-style listener as the positive button. */
    public static void showMessage(int messageResId, int actionResId, final android.content.DialogInterface.OnClickListener action) {
        showActionSnack(messageResId, actionResId, v -> action.onClick(null, android.content.DialogInterface.BUTTON_POSITIVE));
    }
}
