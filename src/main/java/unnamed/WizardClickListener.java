/*
 * Reads and moves the activity's ViewPager2 directly and leaves closing to the activity's
 * finishWizard.
 */
package unnamed;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.zalberio.completetrainerapps.activities.WizardActivity;

/**
 * Handles the wizard buttons. Action 0 (Next) moves forward one page; any other action (Skip, Done)
 * closes the wizard.
 */
public final class WizardClickListener implements View.OnClickListener {
    public final int action;
    public final WizardActivity activity;

    public WizardClickListener(WizardActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        WizardActivity wizardActivity = this.activity;
        switch (i) {
            case 0:
                // Next is ignored only once the current item reaches the page count. With three
                // pages, item 1 moves to item 2.
                if (wizardActivity.viewPager.getCurrentItem() < wizardActivity.wizard.getPageCount()) {
                    ViewPager2 viewPager2 = wizardActivity.viewPager;
                    viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1);
                    return;
                }
                return;
            // Action 1 and any other value both close the wizard.
            case 1: {
                wizardActivity.finishWizard();
                return;
            }
            default: {
                wizardActivity.finishWizard();
                return;
            }
        }
    }
}
