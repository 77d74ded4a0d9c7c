package unnamed;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The wizard pages a drill must show before it starts, with the drill they are shown for; read by
 * DrillFragment.showWizardIfNeeded to start WizardActivity.
 */
public final class WizardSession {
    public final Activity activity;
    public final ArrayList wizardIds;
    public final int drillNumber;

    public WizardSession(Activity activity, ArrayList wizardIds, int drillNumber) {
        this.activity = activity;
        this.wizardIds = wizardIds;
        this.drillNumber = drillNumber;
    }
}
