/*
 * Base class for the app's settings screens built on the androidx preference library. It fills the
 * screen in one of two ways: onCreatePreferences inflates the XML named by getPreferencesResId and
 * then wires handlers by key, while buildPreferenceHeaders builds a root list of section headers.
 * The fragment listens for SharedPreferences changes only between onResume and onPause. While it
 * listens, onSharedPreferenceChanged reacts to a fixed set of keys by restarting the activity,
 * applying the theme, running a background leaderboard task or releasing the audio session.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.activities.SettingsActivity;
import com.zalberio.completetrainerapps.api.LeaderboardsEnabledTask;

/**
 * Because onResume and onPause are final, no subclass can skip or reorder the listener
 * registration they perform.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getListView is the RecyclerView that holds the preference rows; when it is null the
        // method logs and returns without applying any insets.
        View recyclerView = getListView();

        if (recyclerView == null) {
            android.util.Log.e("BasePreferenceFragment", "recyclerView is null");
            return;
        }

        // The right inset is always applied, and the subclass picks the others; for example,
        // GeneralPreferenceFragment ends up with top, bottom and right, and
        // ReportPreferenceFragment with top and right.
        boolean topInset = false;
        boolean leftInset = false;
        boolean bottomInset = false;
        boolean rightInset = true;

        // The first matching instanceof check wins, so a subclass that matched two of these would
        // get only the first branch's insets.
        if (this instanceof GeneralPreferenceFragment) {
            bottomInset = true;
            topInset = true;
        } else if (this instanceof IntConstant) {
            bottomInset = true;
        } else if (this instanceof ReportPreferenceFragment) {
            topInset = true;
        }

        AppHolder.applyInsets(recyclerView, "RecyclerView", topInset, leftInset, bottomInset, rightInset);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Unregistering here pairs with the registration in onResume, so preference changes are
        // not handled while the fragment is paused.
        final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

        // The listener step is skipped when the preference manager has no SharedPreferences.
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    /**
     * Despite its name, the second argument is a preference key, not a resource id;
     * showPreferenceScreen uses it to pick a nested screen, and null means the whole XML.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String preferenceResId) {
        showPreferenceScreen(preferenceResId);

        // Only the direct children of the current screen are visited, so a keyed preference nested
        // inside a category is not wired up by this loop.
        int currentIndex = 0;
        while (currentIndex < getPreferenceScreen().getPreferenceCount()) {
            final Preference preference = getPreferenceScreen().getPreference(currentIndex);
            // Preferences without a key are skipped; each remaining key is compared against every
            // case, and at most one case can match.
            if (preference != null && preference.getKey() != null) {
                if (preference.getKey().equals("language")) {
                    preference.setSummaryProvider(new SettingsPreferenceHandler(this, 3));
                }
                if (preference.getKey().equals("theme")) {
                    ListPreference themePreference = (ListPreference)preference;
                    Context context = themePreference.getContext();
                    // The entries and the values are chosen by the same API-29 test, so the titles
                    // and stored values stay aligned index by index.
                    int titlesResId = Build.VERSION.SDK_INT < 29 ? R.array.pref_theme_titles : R.array.pref_theme_titles_api29;
                    themePreference.setEntries(context.getResources().getTextArray(titlesResId));
                    int valuesResId = Build.VERSION.SDK_INT < 29 ? R.array.pref_theme_values : R.array.pref_theme_values_api29;
                    themePreference.setEntryValues(context.getResources().getTextArray(valuesResId));
                }
                if (preference.getKey().equals("leaderboards")) {
                    // If the user is not logged in, disable the preference
                    boolean userLoggedIn = App.instance.getSyncState().user != null;
                    // setEnabled is called only when the state actually differs, which avoids
                    // needless refreshes.
                    if (preference.isEnabled() != userLoggedIn) {
                        preference.setEnabled(userLoggedIn);
                    }
                }
                if (preference.getKey().equals("use_low_latency_mode_if_possible") ||
                    preference.getKey().equals("use_automatic_latency_tuning_if_possible")) {
                    // Below API 24 these two options are switched off, and they are never switched
                    // back on here.
                    if (Build.VERSION.SDK_INT < 24 && preference.isEnabled()) {
                        // Disable these preferences if their features are not available on this device
                        preference.setEnabled(false);
                    }
                }

                if (preference.getKey().equals("tutorials")) {
                    // Each click handler is a SettingsPreferenceHandler bound to this fragment
                    // with its own integer selector: 4 through 8 for the keys below.
                    preference.setOnPreferenceClickListener(new SettingsPreferenceHandler(this, 4));
                }
                if (preference.getKey().equals("statistics")) {
                    preference.setOnPreferenceClickListener(new SettingsPreferenceHandler(this, 5));
                }
                if (preference.getKey().equals("score_and_stars")) {
                    preference.setOnPreferenceClickListener(new SettingsPreferenceHandler(this, 6));
                }
                if (preference.getKey().equals("progression")) {
                    preference.setOnPreferenceClickListener(new SettingsPreferenceHandler(this, 7));
                }
                if (preference.getKey().equals("custom_drills")) {
                    preference.setOnPreferenceClickListener(new SettingsPreferenceHandler(this, 8));
                }
            }
            currentIndex++;
        }
    }

    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        boolean handled = false;

        // Only ListPreference gets a dialog built here; any other dialog preference falls through
        // to the default handling.
        if (preference instanceof ListPreference) {
            final String preferenceKey = preference.getKey();
            // The arguments hold one entry, the key the list dialog reads back.
            final DialogFragment listPreferenceDialogFragment = ListPreferenceDialogFragmentCompat.newInstance(preferenceKey);

            // The target fragment links the dialog back to this fragment so that it can find the
            // preference by the key held in its arguments.
            listPreferenceDialogFragment.setTargetFragment(this, 0);
            listPreferenceDialogFragment.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");

            handled = true;
        }

        if (!handled) {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * In preference mode, each header becomes a clickable row whose key is the XML id written as a
     * decimal string. In category mode, the header becomes a title whose XML items are inflated
     * directly beneath it.
     */
    public final void addHeaderPreference(PreferenceScreen profileCategoryPS, int headerXmlId, int headerTitleId, boolean asPreference, SettingsActivity settingsActivity) {
        if (asPreference) {
            Preference headerPreference = new Preference(requireContext(), null);
            headerPreference.setTitle(headerTitleId);
            headerPreference.setIconSpaceReserved(false);
            String key = String.valueOf(headerXmlId);
            headerPreference.setKey(key);
            headerPreference.setOnPreferenceClickListener(new HeaderClickListener(3, settingsActivity));
            profileCategoryPS.addPreference(headerPreference);
        } else {
            PreferenceCategory headerPreference = new PreferenceCategory(requireContext(), null);
            headerPreference.setTitle(headerTitleId);
            headerPreference.setIconSpaceReserved(false);
            profileCategoryPS.addPreference(headerPreference);

            if (getPreferenceManager() != null) {
                // Passing the current screen as the root appends the XML's items after the
                // category that was just added. Because of this, each section's items follow its
                // title in call order.
                setPreferenceScreen(getPreferenceManager().inflateFromResource(requireContext(), headerXmlId, getPreferenceScreen()));
            } else {
                Logger2.logNotInitialized("This should be called after super.onCreate.");
            }
        }
    }

    /**
     * The whole XML is inflated with no root. If a key is given, the screen becomes the nested
     * PreferenceScreen with that key. If that preference is missing or is not a screen, the method
     * logs and leaves the current screen unchanged.
     */
    public void showPreferenceScreen(String preferenceResId) {
        int preferencesResId = getPreferencesResId();
        if (getPreferenceManager() != null) {
            PreferenceScreen parentScreen = getPreferenceManager().inflateFromResource(requireContext(), preferencesResId, null);
            Preference preference = parentScreen;
            if (preferenceResId != null) {
                preference = parentScreen.findPreference(preferenceResId);
                if (!(preference instanceof PreferenceScreen)) {
                    Logger2.logInvalidPreference("Preference object with key " + preferenceResId + " is not a PreferenceScreen");
                    return;
                }
            }
            setPreferenceScreen((PreferenceScreen)preference);
        } else {
            Logger2.logNotInitialized("This should be called after super.onCreate.");
        }
    }

    /**
     * Returns 0 unless a subclass overrides it; showPreferenceScreen inflates whatever id this
     * returns.
     */
    public int getPreferencesResId() {
        return 0;
    }

    public final void buildPreferenceHeaders(boolean asPreference, SettingsActivity settingsActivity) {

        Context context = requireContext();

        // The empty screen must be installed before any header is added, because category mode
        // inflates into getPreferenceScreen().
        PreferenceScreen parentPreferenceScreen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(parentPreferenceScreen);

        // Headers appear in call order. Five are added in every case, school needs a logged-in
        // student and social needs any logged-in user, so there are five to seven in all.
        addHeaderPreference(parentPreferenceScreen, R.xml.pref_general, R.string.pref_header_general, asPreference, settingsActivity);
        addHeaderPreference(parentPreferenceScreen, R.xml.pref_audio, R.string.pref_header_audio, asPreference, settingsActivity);

        final SyncManager syncState = App.instance.getSyncState();

        // Add school settings only for students
        if (syncState.user != null && syncState.user.isAStudent()) {
            addHeaderPreference(parentPreferenceScreen, R.xml.pref_school, R.string.pref_header_school, asPreference, settingsActivity);
        }

        // Add social settings only for logged in users
        if (syncState.user != null) {
            addHeaderPreference(parentPreferenceScreen, R.xml.pref_social, R.string.pref_header_social, asPreference, settingsActivity);
        }

        addHeaderPreference(parentPreferenceScreen, R.xml.pref_reset, R.string.pref_header_reset, asPreference, settingsActivity);
        addHeaderPreference(parentPreferenceScreen, R.xml.pref_advanced, R.string.pref_header_advanced, asPreference, settingsActivity);
        addHeaderPreference(parentPreferenceScreen, R.xml.pref_confidentiality, R.string.pref_header_confidentiality, asPreference, settingsActivity);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes are ignored when the key is null or empty, or when the current screen has no
        // preference with that key.
        if (key != null && !key.isEmpty()) {
            Preference preference = findPreference(key);
            if (preference != null) {
                // The new value is read from getAll, so the log shows it whatever its type.
                AppLogger.log("PreferenceFragment: " + key + " value changed to " + sharedPreferences.getAll().get(key));

                if (key.equals("language")) {
                    // This clears the stored custom drill titles and descriptions, such as
                    // customDrill_5_title. The program pattern needs two segments, as in
                    // customProgram_a_b_desc.
                    App.instance.removePrefsMatching("(customDrill_(.+)_title)|(customDrill_(.+)_desc)", null);
                    // Also clear custom program texts if logged in
                    SyncManager syncState = App.instance.getSyncState();
                    if (syncState.user != null) {
                        App.instance.removePrefsMatching("(customProgram_(.+)_(.+)_title)|(customProgram_(.+)_(.+)_desc)", null);
                    }
                    // Restart the activity so that it is recreated with the new language
                    Activity activity = requireActivity();
                    // The intent is taken before finish, and the same intent is started again, so
                    // the activity is recreated with its original extras and in the new language.
                    final Intent intent = activity.getIntent();
                    activity.finish();
                    activity.startActivity(intent);
                    // An enter animation of 0 means none, while the old activity fades out.
                    activity.overridePendingTransition(0, R.anim.fade_out);
                } else if (key.equals("theme")) {
                    // Settings are reloaded before the night mode is applied, so that
                    // applyNightMode sees the new theme value.
                    ServiceNotifier.loadSettings(App.instance.appInfo);
                    App.instance.applyNightMode();
                } else if (key.equals("free_progression")) {
                    // Turning the option on asks for confirmation through two handlers, while
                    // turning it off just sets App.instance.needsReset.
                    boolean freeProgression = sharedPreferences.getBoolean("free_progression", false);
                    if (freeProgression) {
                        SoundBankUtil.showConfirmDialog(requireActivity(),
                                R.string.pref_free_progression_warning_title,
                                R.string.pref_free_progression_warning,
                                R.string.dialog_enable, R.string.dialog_cancel, new Logger2(19), new SettingsPreferenceHandler(this, 2));
                    } else {
                        App.instance.needsReset = true;
                    }
                } else if (key.equals("leaderboards")) {
                    TwoStatePreference leaderboardsPreference = findPreference("leaderboards");
                    final boolean leaderboardsEnabled = sharedPreferences.getBoolean("leaderboards", false);
                    // The preference is disabled before the task is launched, so a change that
                    // arrives while it is still disabled skips this branch.
                    if (leaderboardsPreference != null && leaderboardsPreference.isEnabled()) {
                        leaderboardsPreference.setEnabled(false);

                        // Show a non-cancelable loading dialog while the change is being applied
                        MaterialDialogBuilder dialogBuilder = new MaterialDialogBuilder(requireContext());
                        dialogBuilder.setContentResource(R.string.loading_data);
                        dialogBuilder.setIndeterminateProgress();
                        // The dialog cannot be cancelled; it is handed to the callback together
                        // with the preference and the new value.
                        final CustomDrillResult progressDialog = new CustomDrillResult(dialogBuilder);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        SyncManager syncState = App.instance.getSyncState();
                        LeaderboardCallback callback = new LeaderboardCallback();
                        callback.fragment = this;
                        callback.enabled = leaderboardsEnabled;
                        callback.preference = leaderboardsPreference;
                        callback.dialog = progressDialog;
                        syncState.getClass();

                        // Run the task on a background thread
                        new Thread(new LeaderboardsEnabledTask(leaderboardsEnabled, callback)).start();
                    }
                } else if (key.equals("audio_buffer_size_multiplier") || key.equals("use_multiple_audio_outputs") || key.equals("use_low_latency_mode_if_possible") || key.equals("use_automatic_latency_tuning_if_possible")) {
                    // Any of these four audio keys releases the audio session with a false
                    // argument.
                    App.instance.releaseAudioSession(false);
                } else if (key.equals("analytics")) {
                    // Analytics follows the stored boolean and defaults to true when it is
                    // missing.
                    MultiTarget.getInstance().setAnalyticsEnabled(sharedPreferences.getBoolean(key, true));
                }
            }
        }
    }
}
