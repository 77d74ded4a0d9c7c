package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.zalberio.completetrainerapps.activities.WizardActivity;
import com.zalberio.completetrainerapps.fragments.WizardFragment;

import java.lang.ref.WeakReference;

/** One WizardFragment per page of the activity's wizard; each one is registered in fragmentRefs. */
public final class WizardPagerAdapter extends FragmentStateAdapter {
    public final WizardActivity activity;

    public WizardPagerAdapter(FragmentActivity host, WizardActivity activity) {
        super(host);
        this.activity = activity;
    }

    @Override
    public Fragment createFragment(int position) {
        WizardFragment fragment = new WizardFragment();
        fragment.wizard = activity.wizard;
        // Pages are numbered from 1 in the wizard, positions from 0 in the pager.
        fragment.pageNumber = position + 1;
        activity.fragmentRefs.set(position, new WeakReference<Fragment>(fragment));
        return fragment;
    }

    @Override
    public int getItemCount() {
        return activity.wizard.getPageCount();
    }
}
