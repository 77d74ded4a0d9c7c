package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.customtraining.CustomTrainingFragment;

/**
 * Clicks of the custom training screen. kind 0: the quick custom drills card opens their list.
 * kind 1: the add button opens the program editor for a new program (no program UID given).
 */
public final class CustomTrainingClickListener implements View.OnClickListener {
    public final int kind;
    public final CustomTrainingFragment fragment;

    public CustomTrainingClickListener(CustomTrainingFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (!fragment.isAdded()) {
            return;
        }
        switch (kind) {
            case 0:
                NavigationManager.getInstance().goToScreen2(Screen.QUICK_CUSTOM_DRILLS, fragment.uuid, null);
                return;
            default:
                NavigationManager.getInstance().goToScreen2(Screen.CUSTOM_PROGRAM, fragment.uuid, null);
        }
    }
}
