package unnamed;

import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramLeaderboardFragment;

/**
 * Carries a custom program leaderboard through its menu actions: as the positive button of the
 * "reset scores" dialog it resets the program's scores and refreshes the board; through the
 * "remove user" flow (fetchProgram, then removeUsers) it is the board refreshed at the end.
 */
public final class TransportTarget implements ResultCallback6 {
    public final CustomProgramLeaderboardFragment fragment;

    public TransportTarget(CustomProgramLeaderboardFragment fragment) {
        this.fragment = fragment;
    }

    /** Reset confirmed: the scores are cleared locally (synced later) and the board refreshed. */
    @Override
    public void onResult(CustomDrillResult result) {
        CustomProgramLeaderboardFragment fragment = this.fragment;
        if (!fragment.isAdded()) {
            return;
        }
        fragment.customProgramManager.resetScores(fragment.customProgramUid);
        fragment.refresh();
    }
}
