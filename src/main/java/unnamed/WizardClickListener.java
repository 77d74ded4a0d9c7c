package unnamed;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.zalberio.completetrainerapps.activities.WizardActivity;

/**
 * Handles the wizard buttons. Action 0 moves forward one page; any other action goes back through
 * the activity.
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
                if (wizardActivity.pager.getCurrentItem() < wizardActivity.adapter.getItemCount()) {
                    ViewPager2 viewPager2 = wizardActivity.pager;
                    // Advances exactly one page from the current one.
                    viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1);
                    return;
                }
                return;
            // Case 1 and the default case behave the same.
            case 1: {
                int requestCode = WizardActivity.REQUEST_CODE;
                wizardActivity.navigateBack();
                return;
            }
            default: {
                int requestCode = WizardActivity.REQUEST_CODE;
                wizardActivity.navigateBack();
                return;
            }
        }
    }
}
