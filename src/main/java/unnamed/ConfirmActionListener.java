package unnamed;

import com.zalberio.completetrainerapps.fragments.customtraining.CustomTrainingFragment;

/**
 * Positive button of the custom training screen's program dialogs: 1 "delete program" (owner),
 * 0 "leave program" (member). Both mark the program for deletion and remove its card.
 */
public final class ConfirmActionListener implements ResultCallback6 {
    public final CustomTrainingFragment fragment;
    public final String programUid;
    public final int kind;

    public ConfirmActionListener(CustomTrainingFragment fragment, String programUid, int kind) {
        this.fragment = fragment;
        this.programUid = programUid;
        this.kind = kind;
    }

    @Override
    public void onResult(CustomDrillResult result) {
        if (fragment.isAdded()) {
            fragment.deleteProgram(programUid);
        }
    }
}
