/*
 * Handles the settings screen's reset actions and the summary of the language list, with kind
 * picking the behaviour. A click on kinds 4 to 7, or any other kind, opens a confirmation dialog.
 * For three of these, the dialog's callback is a new handler of kind 0, 1 or 9, whose onResult
 * then performs the reset. With cloud sync on, kinds 0 and 1 ask a second time before resetting.
 * provideSummary adds help or credit text to the chosen language.
 */
package unnamed;

import android.content.Context;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

public final class SettingsPreferenceHandler implements ResultCallback6, Preference.SummaryProvider<Preference>,
        Preference.OnPreferenceClickListener {
    public final BasePreferenceFragment fragment;

    /**
     * One class serves several roles, so the kind must fit the callback it is used as; for
     * example, kind 9 only makes sense as a result callback.
     */
    public SettingsPreferenceHandler(BasePreferenceFragment basePreferenceFragment, int i) {
        this.kind = i;
        this.fragment = basePreferenceFragment;
    }

    @Override
    public final void onResult(CustomDrillResult customDrillResult) {
        TwoStatePreference twoStatePreference;
        int i=this.kind;
        BasePreferenceFragment basePreferenceFragment = this.fragment;
        switch (i) {
            case 0:
                // The cloud_sync preference defaults to false when unset; when it is on, a second
                // confirmation is shown, and this branch does not reset anything itself.
                if (App.getBooleanPref("cloud_sync", Boolean.FALSE)) {
                    SoundBankUtil.showConfirmDialog(basePreferenceFragment.requireActivity(), R.string.pref_reset_warning_progression_title, R.string.pref_reset_warning_progression_2, R.string.dialog_reset, R.string.dialog_cancel, new Logger2(23), null);
                    return;
                } else {
                    // Reached from a click with kind 7, after a single confirmation when cloud
                    // sync is off; the progression path passes true.
                    App.instance.resetUserData(true);
                    return;
                }
            case 1:
                if (App.getBooleanPref("cloud_sync", Boolean.FALSE)) {
                    SoundBankUtil.showConfirmDialog(basePreferenceFragment.requireActivity(), R.string.pref_reset_warning_scores_and_stars_title, R.string.pref_reset_warning_scores_and_stars_2, R.string.dialog_delete, R.string.dialog_cancel, new Logger2(22), null);
                    return;
                } else {
                    // Reached from a click with kind 6; the scores-and-stars path passes false to
                    // the same reset.
                    App.instance.resetUserData(false);
                    return;
                }
            case 2:
                // The preference may not be on the current screen, so the switch is unticked only
                // if found, but the stored value is set to false either way.
                twoStatePreference = basePreferenceFragment.findPreference("free_progression");
                if (twoStatePreference != null) {
                    twoStatePreference.setChecked(false);
                }
                App.setBooleanPref("free_progression", Boolean.FALSE);
                return;
            default:
                // Reached as kind 9 from the statistics click (kind 5).
                GlobalStatsDb globalStatsDb = GlobalStatsDb.getInstance(basePreferenceFragment.requireContext());
                globalStatsDb.getClass();
                AppLogger.log("Deleting all database entries");
                // A null where clause deletes every row in the entry table, and the helper is
                // closed right after.
                globalStatsDb.helper.getWritableDatabase().delete("entry", null, null);
                globalStatsDb.helper.close();
                return;
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        int i=this.kind;
        BasePreferenceFragment basePreferenceFragment = this.fragment;
        switch (i) {
            // Every kind except 4 to 7 ends up at the custom-drills dialog, including the
            // result-only kinds.
            case 4:
                SoundBankUtil.showConfirmDialog(basePreferenceFragment.requireActivity(), R.string.pref_reset_warning_tutorials_title, R.string.pref_reset_warning_tutorials, R.string.dialog_reset, R.string.dialog_cancel, new Logger2(21), null);
                return true;
            case 5:
                // The confirm callback is a new handler of kind 9, which lands in onResult's
                // default branch and clears the statistics database.
                SoundBankUtil.showConfirmDialog(basePreferenceFragment.requireActivity(), R.string.pref_reset_warning_statistics_title, R.string.pref_reset_warning_statistics, R.string.dialog_reset, R.string.dialog_cancel, new SettingsPreferenceHandler(basePreferenceFragment, 9), null);
                return true;
            case 6:
                SoundBankUtil.showConfirmDialog(basePreferenceFragment.requireActivity(), R.string.pref_reset_warning_scores_and_stars_title, R.string.pref_reset_warning_scores_and_stars_1, R.string.dialog_delete, R.string.dialog_cancel, new SettingsPreferenceHandler(basePreferenceFragment, 1), null);
                return true;
            case 7:
                SoundBankUtil.showConfirmDialog(basePreferenceFragment.requireActivity(), R.string.pref_reset_warning_progression_title, R.string.pref_reset_warning_progression_1, R.string.dialog_reset, R.string.dialog_cancel, new SettingsPreferenceHandler(basePreferenceFragment, 0), null);
                return true;
            default:
                SoundBankUtil.showConfirmDialog(basePreferenceFragment.requireActivity(), R.string.pref_reset_warning_custom_drills_title, R.string.pref_reset_warning_custom_drills, R.string.dialog_reset, R.string.dialog_cancel, new Logger2(20), null);
                return true;
        }
    }

    @Override
    public final CharSequence provideSummary(Preference preference) {
        ListPreference listPreference = (ListPreference) preference;
        String value = listPreference.getValue();
        // With no value selected, no summary is shown.
        if (value == null) {
            return null;
        }
        // The list value must be numeric; a non-numeric value would throw NumberFormatException.
        int parseInt = Integer.parseInt(value);
        BasePreferenceFragment basePreferenceFragment = this.fragment;
        Context context = basePreferenceFragment.requireContext();
        String concat;
        // Values 0 and 8 get a request for translation help, and value 1 gets no extra text. Any
        // other value N looks up a string resource named translated_by_N. If that resource exists,
        // it is formatted into a credit line followed by a fixed link line; if not, only ". " is
        // added.
        if (parseInt != 0 && parseInt != 8) {
            concat = "";
            if (parseInt != 1) {
                int resourceIdByName = MultiTypeHolder.getResourceIdByName("translated_by_" + parseInt, "string");
                if (resourceIdByName != 0) {
                    String string = context.getString(resourceIdByName);
                    concat = String.format(context.getResources().getString(R.string.pref_language_translated_by), string).concat("\nhttps://translate.trainer.example");
                }
                concat = ". ".concat(concat);
            }
        } else {
            concat = ". " + context.getResources().getString(R.string.pref_language_help_us_translate_the_app);
        }
        // For value 1 the result is the bare entry; for value 5 with a credit found, it is the
        // entry, ". ", the credit and then the link line.
        return listPreference.getEntry() + concat;
    }

    public final int kind;
}
