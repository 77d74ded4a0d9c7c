package unnamed;

import android.widget.Toast;

import com.zalberio.completetrainerapps.App;

/**
 * Short toasts shown from anywhere in the app; safe to call from any thread.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    /** Shows the string resource as a short toast on the main thread. */
    public static void show(final int stringResId) {
        App.postToMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.instance, stringResId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
