package unnamed;

import android.os.AsyncTask;

import com.zalberio.completeeartrainer.CETActivity;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

// Runs the Play Services check in the background and passes a non-zero
// error code on to the error handler.
public final class PlayServicesCheckTask extends AsyncTask<Void, Void, Integer> {
    public final CETActivity activity;

    public PlayServicesCheckTask(CETActivity activity, NetworkState dailyQuotaHandler) {
        this.activity = activity;
    }

    @Override
    public final Integer doInBackground(Void... voids) {
        try {
            PlayServicesHelper.check(activity);
        } catch (GooglePlayServicesRepairableException e) {
            // Both exception types carry the Play Services error code in l, and it becomes the
            // task result.
            return e.l;
        } catch (GooglePlayServicesNotAvailableException e) {
            return e.l;
        }

        return 0;
    }

    @Override
    public final void onPostExecute(Integer result) {
        // Zero means the check passed; only a non-zero code reaches the error handler, on the main
        // thread.
        if (result == 0) {
            return;
        }

        PlayServicesHelper.availability.handleError(result, activity, "pi");
    }
}
