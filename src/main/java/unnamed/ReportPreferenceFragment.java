package unnamed;

import com.zalberio.completetrainerapps.activities.SettingsActivity;

/**
 * Headers pane of the two-pane settings: one clickable header per settings screen; a click shows
 * that screen in the content pane (SettingsActivity.showPreferenceFragment).
 */
public final class ReportPreferenceFragment extends BasePreferenceFragment {
    @Override
    public void showPreferenceScreen(String preferenceResId) {
        buildPreferenceHeaders(true, (SettingsActivity) requireActivity());
    }
}
