package unnamed;

import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.FlexibleSpaceFragment;
import com.zalberio.completetrainerapps.fragments.LeaderboardFragment;

/**
 * Delayed fragment actions. Kind 0 (flexible space) and 28 (leaderboard): re-enables the
 * pull-down refresh if the screen is still scrolled to the top. Kind 1: restores the saved scroll
 * position of a flexible space screen after its first layout.
 */
public final class FragmentRunnable implements Runnable {
    public final BaseFragment fragment;
    public final int kind;

    public FragmentRunnable(BaseFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    public FragmentRunnable(int kind, BaseFragment fragment) {
        this(fragment, kind);
    }

    @Override
    public void run() {
        if (!fragment.isAdded()) {
            return;
        }
        switch (kind) {
            case 0:
                // FlexibleSpaceFragment.isRefreshEnabled also requires the scroll to be at 0
                if (fragment.swipeRefreshLayout != null && fragment.isRefreshEnabled()) {
                    fragment.swipeRefreshLayout.setEnabled(true);
                }
                break;
            case 28:
                if (fragment.swipeRefreshLayout != null && ((LeaderboardFragment) fragment).verticalOffset == 0
                        && fragment.isRefreshEnabled()) {
                    fragment.swipeRefreshLayout.setEnabled(true);
                }
                break;
            case 1:
                ((FlexibleSpaceFragment) fragment).restoreScrollPosition2();
                break;
            default:
                break;
        }
    }
}
