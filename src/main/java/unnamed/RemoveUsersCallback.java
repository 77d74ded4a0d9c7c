/*
 * Retrofit calls onResponse or onFailure once per request. Both paths close the progress dialog
 * first, then judge the result. Every UI step goes through App.instance.currentActivity and is
 * skipped when no activity is current, so an answer that arrives after the app left the foreground
 * changes nothing on screen.
 */
package unnamed;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Answer of the custom program "remove users" call: the progress dialog closes; on success
 * (envelope status 0) the leaderboard given as target, if any and still shown, reloads; otherwise
 * the general error is shown.
 */
public final class RemoveUsersCallback implements Callback<API.Envelope<Object>> {
    public final List<String> userIds;
    public final TransportTarget target;

    public RemoveUsersCallback(List<String> userIds, TransportTarget target) {
        this.userIds = userIds;
        this.target = target;
    }

    @Override
    public void onResponse(Call<API.Envelope<Object>> call, Response<API.Envelope<Object>> response) {
        hideProgress();
        // An HTTP error, an empty body and any non-zero envelope status all count as failure, so
        // an HTTP 200 carrying status 1 still shows the general error.
        if (!response.isSuccessful() || response.body() == null || response.body().status != 0) {
            showError();
            return;
        }
        AppLogger.log("Removed " + userIds.size() + " user(s) from the custom program");
        // A null target only skips the reload, and so does a fragment that is no longer added, so
        // a leaderboard that has left the screen is not touched. userIds serves only the log
        // line's count.
        if (target != null && target.fragment.isAdded()) {
            target.fragment.refresh();
        }
    }

    @Override
    public void onFailure(Call<API.Envelope<Object>> call, Throwable t) {
        hideProgress();
        showError();
    }

    private static void hideProgress() {
        CETActivity activity = App.instance.currentActivity;
        if (activity != null) {
            activity.hideProgressDialog();
        }
    }

    private static void showError() {
        CETActivity activity = App.instance.currentActivity;
        if (activity != null) {
            DialogHelper.showAlertDialog(activity, R.string.error_title, R.string.error_api_general, 0, null);
        }
    }
}
