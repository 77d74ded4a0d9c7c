package unnamed;

import android.os.AsyncTask;

import com.zalberio.completeeartrainer.CETActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

// Runs the Play Services check in the background (it also updates the security provider, "pi")
// and passes a non-zero error code on to the error handler.
public final class PlayServicesCheckTask extends AsyncTask<Void, Void, Integer> {
    // Request code of the resolution dialog (its result is not used)
    public static final int RESOLUTION_REQUEST_CODE = 9000;

    public final CETActivity activity;

    public PlayServicesCheckTask(CETActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Integer doInBackground(Void... voids) {
        try {
            ProviderInstaller.installIfNeeded(activity);
        } catch (GooglePlayServicesRepairableException e) {
            // Both exception types carry the Play Services error code, and it becomes the
            // task result.
            return e.getConnectionStatusCode();
        } catch (GooglePlayServicesNotAvailableException e) {
            return e.errorCode;
        }

        return 0;
    }

    @Override
    public final void onPostExecute(Integer result) {
        // Zero means the check passed; only a non-zero code reaches the error handler, on the main
        // thread. The dialog offers the resolution when the error is user-resolvable.
        if (result == 0 || activity.isFinishing()) {
            return;
        }

        GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, result,
                RESOLUTION_REQUEST_CODE);
    }
}
