package unnamed;

import androidx.preference.TwoStatePreference;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

/**
 * Outcome of the leaderboards switch sent to the server (LeaderboardsEnabledTask), on the main
 * thread: success stores the new value, failure puts the switch back; either way the loading
 * dialog closes and the switch can be used again.
 */
public final class LeaderboardCallback implements FinishListener {
    public BasePreferenceFragment fragment;
    public boolean enabled;
    public TwoStatePreference preference;
    public CustomDrillResult dialog;

    @Override
    public void onSuccess() {
        ServiceNotifier.setLeaderboards(enabled);
        finish();
    }

    @Override
    public void onFailure() {
        // Putting the switch back also stores the old value (the preference persists it).
        if (preference != null) {
            preference.setChecked(!enabled);
        }
        ServiceNotifier.setLeaderboards(!enabled);
        MessageLogger.showMessage(R.string.error_api_general);
        finish();
    }

    private void finish() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (preference != null) {
            preference.setEnabled(true);
        }
    }
}
