/*
 * Turns a long press into an edit-mode toggle on one of three custom-training fragment classes.
 * kind picks the class that the stored fragment is cast to, so the two must match or the cast
 * fails.
 */
package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramChaptersFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramDrillsFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomTrainingFragment;

public final class FragmentLongClickListener implements View.OnLongClickListener {

    // Selects which fragment type the long click is dispatched to
    public final int kind;
    public final BaseFragment fragment;

    /**
     * Returns true in every case, which consumes the long press so no click is delivered after it.
     */
    @Override
    public final boolean onLongClick(View v) {
        // 0 selects the chapters fragment, 1 the drills fragment, and any other value the training
        // fragment.
        switch (this.kind) {
            case 0:
                CustomProgramChaptersFragment chaptersFragment = (CustomProgramChaptersFragment) this.fragment;
                chaptersFragment.toggleEditMode();
                return true;
            case 1:
                CustomProgramDrillsFragment drillsFragment = (CustomProgramDrillsFragment) this.fragment;
                drillsFragment.toggleEditMode();
                return true;
            default:
                CustomTrainingFragment trainingFragment = (CustomTrainingFragment) this.fragment;
                trainingFragment.toggleEditMode();
                return true;
        }
    }

    public FragmentLongClickListener(BaseFragment baseFragment, int kind2) {
        int i = kind2;
        this.kind = i;
        this.fragment = baseFragment;
    }
}
