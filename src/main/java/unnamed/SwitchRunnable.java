/*
 * Runs one deferred step, chosen by action, on a target whose type depends on the action: a
 * ScrollView, one of several fragments, a LicenseManager or a View. Each step casts target to the
 * type it expects, so a mismatched target throws ClassCastException. Fragment steps check isAdded
 * before touching their activity, and an action with no case does nothing.
 */
package unnamed;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.fragments.LevelsFragment;
import com.zalberio.completetrainerapps.fragments.SoundBanksFragment;
import com.zalberio.completetrainerapps.fragments.customdrills.ScaleChooserFragment;
import com.zalberio.completetrainerapps.fragments.drills.ScaleRecognitionFragment;
import com.zalberio.completetrainerapps.fragments.drills.ScaleSpellingRecognitionFragment;

import java.util.ArrayList;

public final class SwitchRunnable implements Runnable {
    /** Action of the (value, 1, scrollView) form: scroll the ScrollView to value, then show it. */
    public static final int RESTORE_SCROLL = -1;

    /**
     * Picks the branch in run; a value without a case, such as 2, makes run do nothing.
     */
    public final int action;
    public final Object target;
    /** Scroll position for RESTORE_SCROLL; 0 for the two-argument form. */
    public final int value;

    public SwitchRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
        this.value = 0;
    }

    /**
     * BaseFragment.restoreScrollPosition hides its ScrollView and posts this, so the position is
     * restored after the pending layout. mode 1 (the only mode) selects RESTORE_SCROLL.
     */
    public SwitchRunnable(int value, int mode, Object target) {
        this.action = -mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        int i = this.action;
        Object obj = this.target;
        switch (i) {
            case RESTORE_SCROLL: {
                ScrollView scrollView = (ScrollView) obj;
                // Scrolling before the view is made visible lets it reappear already at the saved
                // position.
                scrollView.scrollTo(0, this.value);
                scrollView.setVisibility(View.VISIBLE);
                return;
            }
            case 0:
                LevelsFragment levelsFragment = (LevelsFragment) obj;
                // Only an attached fragment calls initHelper on its activity with the score helper
                // key; when detached the step is dropped.
                if (levelsFragment.isAdded()) {
                    levelsFragment.activity.initHelper("overlay_helper_section_score");
                    return;
                }
                return;
            case 1:
                LicenseManager licenseManager = (LicenseManager) obj;
                // Each run starts a new UnlockFetchThread, so running this twice starts two
                // fetches.
                new UnlockFetchThread(licenseManager).start();
                return;
            case 6:
                // Runs once the edited drill is saved (or needs no save): leaves the drill editor.
                ((ScaleChooserFragment) obj).unregisterFromBus();
                return;
            case 7:
                // Points scales at the scales2 list and lays the list out again, but only when the
                // fragment is attached and its activity and setupHelper both exist; otherwise
                // nothing changes.
                ScaleRecognitionFragment scaleRecognitionFragment = (ScaleRecognitionFragment) obj;
                ArrayList arrayList = scaleRecognitionFragment.scales2;
                if (scaleRecognitionFragment.isAdded()) {
                    CETActivity cETActivity = scaleRecognitionFragment.activity;
                    if (cETActivity == null || cETActivity.setupHelper == null) {
                        return;
                    }
                    scaleRecognitionFragment.scales = arrayList;
                    scaleRecognitionFragment.layoutScaleList();
                    return;
                }
                return;
            case 8:
                // Same step as action 7 for the spelling fragment, using scales4.
                ScaleSpellingRecognitionFragment scaleSpellingRecognitionFragment = (ScaleSpellingRecognitionFragment) obj;
                ArrayList arrayList2 = scaleSpellingRecognitionFragment.scales4;
                if (scaleSpellingRecognitionFragment.isAdded()) {
                    CETActivity cETActivity2 = scaleSpellingRecognitionFragment.activity;
                    if (cETActivity2 == null || cETActivity2.setupHelper == null) {
                        return;
                    }
                    scaleSpellingRecognitionFragment.scales = arrayList2;
                    scaleSpellingRecognitionFragment.layoutScaleList();
                    return;
                }
                return;
            case 10:
                ((SoundBanksFragment) obj).updateSoundBankViews();
                return;
            case 14:
                View view2 = (View) obj;
                // Asks the input method to show the keyboard for this view. SHOW_IMPLICIT marks
                // the request as not made directly by the user, so the system may decline it.
                ContextCompat.getSystemService(view2.getContext(), InputMethodManager.class).showSoftInput(view2, InputMethodManager.SHOW_IMPLICIT);
                return;
        }
    }
}
