/*
 * Failure listener for a Google Play services task that ignores the exception and, whatever value
 * kind holds, passes the stored activity to MultiTypeHolder.openPlayStore.
 */
package unnamed;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;

public final class ActivityErrorHandler implements OnFailureListener {
    public final Activity activity;
    public final int kind;

    public ActivityErrorHandler(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onFailure(Exception e) {
        switch(kind) {
            case 0:
                MultiTypeHolder.openPlayStore(activity);
                break;
            default:
                MultiTypeHolder.openPlayStore(activity);
        }
    }
}
