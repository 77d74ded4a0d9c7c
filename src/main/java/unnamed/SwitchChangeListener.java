package unnamed;

import android.widget.CompoundButton;

import com.zalberio.completetrainerapps.fragments.LeaderboardFragment;

/**
 * Switches of the account screens. Kind 1 (target LeaderboardFragment): turning the "enable
 * leaderboards" switch on disables it and enables the leaderboards (the server call resets the
 * switch on failure). Kind 2 (any target, the my-account screen): the cloud sync switch turns
 * cloud sync on or off; enabling is refused by CloudSyncManager without a user or licence, and
 * the screen is redrawn from the stored state either way.
 */
public final class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public SwitchChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (kind == 1) {
            LeaderboardFragment fragment = (LeaderboardFragment) target;
            if (isChecked) {
                button.setEnabled(false);
                fragment.enableLeaderboards();
            }
            return;
        }
        if (isChecked) {
            CloudSyncManager.enableCloudSync();
        } else {
            CloudSyncManager.disableCloudSync();
        }
        // Puts the switch back when enabling was refused.
        boolean active = CloudSyncManager.isCloudSyncAvailable();
        if (button.isChecked() != active) {
            button.setOnCheckedChangeListener(null);
            button.setChecked(active);
            button.setOnCheckedChangeListener(this);
        }
    }
}
