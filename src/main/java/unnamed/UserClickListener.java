/*
 * Turns a click on a user's name in a custom program leaderboard into navigation to a new
 * leaderboard screen for that user, carrying over the board's program and, when set, its chapter
 * and drill as screen arguments.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramLeaderboardFragment;

/**
 * A name in a custom program leaderboard: opens the same board (program, chapter, drill) for
 * that user only.
 */
public final class UserClickListener implements View.OnClickListener {
    public final CustomProgramLeaderboardFragment fragment;
    public final int userUid;
    public final String userName;

    public UserClickListener(CustomProgramLeaderboardFragment fragment, int userUid, String userName) {
        this.fragment = fragment;
        this.userUid = userUid;
        this.userName = userName;
    }

    @Override
    public void onClick(View view) {
        if (!fragment.isAdded()) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("customProgramUID", fragment.customProgramUid);
        // Chapter and drill keys are only added when set, so a program-wide board opens
        // program-wide and a chapter or drill board keeps that scope.
        if (fragment.chapterUid != null) {
            args.putString("customProgramChapterUID", fragment.chapterUid);
        }
        if (fragment.drillUid != null) {
            args.putString("customProgramDrillUID", fragment.drillUid);
        }
        args.putInt("userUID", userUid);
        args.putString("userName", userName);
        NavigationManager.getInstance().goToScreen2(Screen.CUSTOM_PROGRAM_LEADERBOARD, fragment.uuid, args);
    }
}
