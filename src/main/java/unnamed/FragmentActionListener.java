package unnamed;

import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramFragment;

/**
 * Positive button of the program editor's dialogs. 2: the user accepted that the changed
 * scoring settings reset the scores, so the edited program is saved.
 */
public final class FragmentActionListener implements ResultCallback6 {
    public final CustomProgramFragment fragment;
    public final int kind;

    public FragmentActionListener(CustomProgramFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onResult(CustomDrillResult result) {
        if (kind == 2 && fragment.isAdded()) {
            fragment.saveChanges();
        }
    }
}
