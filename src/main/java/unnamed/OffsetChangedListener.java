package unnamed;

import com.google.android.material.appbar.AppBarLayout;
import com.zalberio.completetrainerapps.fragments.LeaderboardFragment;

/**
 * Follows the collapsing header of the leaderboard screen: stores the offset (0 = fully
 * expanded, negative = scrolled up), which gates pull-to-refresh, and redraws the header fade.
 */
public final class OffsetChangedListener implements AppBarLayout.OnOffsetChangedListener {
    public final LeaderboardFragment fragment;

    public OffsetChangedListener(LeaderboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (fragment.verticalOffset == verticalOffset) {
            return;
        }
        fragment.verticalOffset = verticalOffset;
        if (fragment.swipeRefreshLayout != null) {
            fragment.updateRefreshEnabled();
        }
        if (fragment.insets != null) {
            fragment.updateHeaderAnimation();
        }
    }
}
