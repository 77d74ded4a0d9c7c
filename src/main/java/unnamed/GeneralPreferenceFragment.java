package unnamed;

import com.zalberio.completetrainerapps.activities.SettingsActivity;

/**
 * One-pane settings (narrow screens): every settings screen stacked on one page, each under a
 * category header.
 */
public final class GeneralPreferenceFragment extends BasePreferenceFragment {
    @Override
    public void showPreferenceScreen(String preferenceResId) {
        buildPreferenceHeaders(false, (SettingsActivity) requireActivity());
    }
}
