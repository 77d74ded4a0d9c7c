package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.LeaderboardFragment;

/**
 * Clicks of the leaderboard screen. Kind 0: the "enable leaderboards" row flips its switch (the
 * switch's listener does the rest). Kind 1: the back button closes the screen.
 */
public final class ClickListener implements View.OnClickListener {
    public final LeaderboardFragment fragment;
    public final int kind;

    public ClickListener(LeaderboardFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        if (kind == 0) {
            if (fragment.enableSwitch != null && fragment.enableSwitch.isEnabled()) {
                fragment.enableSwitch.setChecked(!fragment.enableSwitch.isChecked());
            }
            return;
        }
        NavigationManager.getInstance().goBackOne(fragment.uuid);
    }
}
