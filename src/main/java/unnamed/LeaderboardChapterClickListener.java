package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.LeaderboardsFragment;

/**
 * Opens the classic-mode leaderboard of one chapter of a level (shown as "level.chapter").
 */
public final class LeaderboardChapterClickListener implements View.OnClickListener {
    public final LeaderboardsFragment fragment;
    public final int level;
    public final int chapter;

    public LeaderboardChapterClickListener(LeaderboardsFragment fragment, int level, int chapter) {
        this.fragment = fragment;
        this.level = level;
        this.chapter = chapter;
    }

    @Override
    public final void onClick(View view) {
        // Mode 1 is classic; node1 holds the level and node2 the chapter.
        fragment.activity.submitLeaderboardScore(1, fragment.uuid, level, chapter);
    }
}
