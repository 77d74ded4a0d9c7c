package unnamed;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.zalberio.completetrainerapps.activities.WizardActivity;

/**
 * Back handling of the secondary activities: kind 2 the settings (an opened preference screen
 * goes back to the headers, else the activity closes), kind 3 the wizard (it closes the way
 * its Done button does).
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public final int kind;
    public final AppCompatActivity activity;

    public BackPressCallback(int kind, AppCompatActivity activity) {
        super(true);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (kind == 3 && activity instanceof WizardActivity) {
            ((WizardActivity) activity).finishWizard();
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            activity.finish();
        }
    }
}
