package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.customtraining.CustomTrainingWizardFragment;

/**
 * Buttons of the custom training wizard: 0 creates a quick custom drill (drill type selection),
 * 1 creates a custom program, 2 joins a custom program, 3 signs in (the wizard resumes in
 * custom training once signed in).
 */
public final class WizardButtonClickListener implements View.OnClickListener {
    public final CustomTrainingWizardFragment fragment;
    public final int kind;

    public WizardButtonClickListener(CustomTrainingWizardFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (!fragment.isAdded()) {
            return;
        }
        switch (kind) {
            case 0:
                NavigationManager.getInstance().goToScreen2(Screen.TYPE_SELECT, fragment.uuid, null);
                return;
            case 1:
                fragment.createCustomProgram();
                return;
            case 2:
                fragment.joinCustomProgram();
                return;
            default:
                fragment.clickedButton = 3;
                NavigationManager.getInstance().displayScreenOverlay2(Screen.LOGIN, fragment.uuid, null);
        }
    }
}
