/*
 * Click handler that submits a leaderboard request through the fragment's activity, passing the
 * fragment's uuid, the stored position and 0. The first argument depends on type: 0 sends 2, 1
 * sends 1, and any other value sends 5.
 */
package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.LeaderboardsFragment;

public final class LeaderboardClickListener implements View.OnClickListener {

    public final int type;
    public final LeaderboardsFragment fragment;
    public final int position;

    /**
     * The id argument is stored as position.
     */
    public LeaderboardClickListener(LeaderboardsFragment leaderboardsFragment, int id, int type) {
        this.type = type;
        fragment = leaderboardsFragment;
        this.position = id;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                fragment.activity.submitLeaderboardScore(2, fragment.uuid, this.position, 0);
                break;
            case 1:
                fragment.activity.submitLeaderboardScore(1, fragment.uuid, this.position, 0);
                break;
            default:
                fragment.activity.submitLeaderboardScore(5, fragment.uuid, this.position, 0);
                break;

        }
    }
}
