package unnamed;

import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramDrillsFragment;

/**
 * Positive button of the drills screen's program dialogs: 1 "delete program" (owner), 0 "leave
 * program" (member). Both remove the program from this user's list through deleteProgram, which
 * marks it for deletion and leaves the server side to the next sync.
 */
public final class ProgramDialogListener implements ResultCallback6 {
    public final CustomProgramDrillsFragment fragment;
    public final int kind;

    public ProgramDialogListener(CustomProgramDrillsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onResult(CustomDrillResult result) {
        if (fragment.isAdded()) {
            fragment.deleteProgram();
        }
    }
}
