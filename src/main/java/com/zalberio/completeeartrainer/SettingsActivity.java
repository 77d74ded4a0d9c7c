/*
 * Builds the app's settings screen on top of a shared preference-activity base, in one of two
 * layouts chosen by screen size. On screens below extra-large, onPostCreate stacks every
 * preference XML resource into one list with category rows. On extra-large screens, onBuildHeaders
 * loads headers instead, and each nested fragment loads one group and stores its preference
 * references back on the hosting activity. Stored-value changes reach onSharedPreferenceChanged,
 * which is registered in onResume and removed in onPause, and it turns them into flags or reloads
 * on the App singleton. Reset and sign-out rows route clicks to onPreferenceClick, which acts only
 * after the user confirms a dialog.
 */
package com.zalberio.completeeartrainer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import g.a.a.b;
import g.a.a.g_2;
import shared.common.core.Analytics2;
import shared.common.core.ColorUtils;
import shared.common.core.DebugTags;
import shared.common.core.ProgressStore;
import shared.common.core.StatisticsDatabase;
import shared.common.core.StatusBarHelper;
import shared.common.core.helpers.HelperDialog;
import shared.common.core.helpers.HelperPrefs;
import shared.common.core.helpers.WizardConfig;
import shared.common.ui.BasePreferenceActivity;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
  /**
   * Set in onCreate before super.onCreate runs, so onBuildHeaders (called from there) and
   * onPostCreate both see it; it decides whether the custom programs group, its lookups and its
   * listeners exist at all.
   */
  public boolean customProgramsEnabled = false;
  /**
   * Filled by onPostCreate in the single list or by CustomProgramsPreferenceFragment in two panes;
   * the sign-out confirmation disables both, so they stay null while custom programs are off.
   */
  public Preference customProgramsUserNamePreference, customProgramsSignOutPreference;
  /**
   * Filled by onPostCreate or GeneralPreferenceFragment; the cancel branch of the free progression
   * dialog unchecks it.
   */
  public TwoStatePreference freeProgressionPreference;
  
  // Declare App
  public App app;
  // To help with the status bar
  public StatusBarHelper preferenceHelper;
  
  /**
   * The order matters: App hookup and the restart flag come first, then the account check and
   * theme, then super.onCreate, and only then is the view tree rewrapped with a toolbar.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    String tag = DebugTags.TAG;
    
    // Set app
    (app = App.instance).onActivityResumed();
    
    // Relaunch the activity when the restart flag was already set
    if (!app.settingsRestartPending)
    {
      app.settingsRestartPending = true;
    }
    else
    {
      app.settingsRestartPending = false;
      Intent intent = getIntent();
      finish();
      startActivity(intent);
    }
    
    // Check if the user has a user account with Custom Programs
    String customProgramApiUserString = App.getStringValue("apiUser", "{}", true);
    if (!customProgramApiUserString.equals("{}") && customProgramApiUserString.matches(".*\\d+.*"))
      customProgramsEnabled = true;
    
    // The theme must be applied before super.onCreate so that the views built by the base class
    // use it.
    if (app.isDarkTheme()) {
      setTheme(R.style.Theme_App_Dark_Settings);
    } else {
      setTheme(R.style.Theme_App_Settings);
    }

    super.onCreate(savedInstanceState);
    
    // Instantiate the status bar helper
    preferenceHelper = new StatusBarHelper(this);

    // We need to change the content to:
    // LinearLayout
    // -- Toolbar
    // -- Content (the old one)

    // Retreive the old content
    ViewGroup systemContent = (ViewGroup)findViewById(android.R.id.content);
    // Takes the list view the base class placed under the system content root and detaches it so
    // it can be nested under the toolbar layout.
    View oldContent = systemContent.getChildAt(0);
    systemContent.removeAllViews();
    
    // Create new layout
    LinearLayout newContent = (LinearLayout)View.inflate(this, R.layout.activity_settings, null);
    
    // Add old content to new layout
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      newContent.addView(oldContent);
    } else {
      ((FrameLayout)newContent.getChildAt(2)).addView(oldContent, 0);
    }
    
    // Add new content to root element
    systemContent.addView(newContent);
    
    // Setup toolbar
    Toolbar toolbar = (Toolbar)newContent.findViewById(R.id.action_bar);
    toolbar.setTitle(getResources().getString(R.string.title_settings));
    // If the icon cannot be loaded, the activity finishes and returns before the title color,
    // navigation listener and spacer are set up.
    try {
      toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    } catch (Exception e) {
      // Exit the activity if the navigation icon can't be loaded
      g.a.a.k.a.b1(e);
      finish();
      return;
    }
    toolbar.setTitleTextColor(Color.WHITE);
    // The navigation arrow simply finishes the activity, without a result or a confirmation.
    toolbar.setNavigationOnClickListener(new View.OnClickListener() { 
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    toolbar.setBackgroundColor(g.a.a.k.a.X(1.0f, g.a.a.k.a.w0(this, R.attr.App_ActionBarDefaultColor)));
    
    // The status-bar spacer exists only from Lollipop on; the null check lets layouts without it
    // pass.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // Colorize the status bar spacer
      final ImageView spacer = (ImageView)newContent.findViewById(R.id.transparent_status_bar_spacer);
      if (spacer != null) {
        spacer.setBackgroundColor(g.a.a.k.a.w0(this, R.attr.App_ActionBarDefaultColor));
        // The height is written into the existing params, and the params are assigned again so the
        // view is laid out with the new height.
        spacer.getLayoutParams().height = preferenceHelper.getStatusBarHeight();
        spacer.setLayoutParams(spacer.getLayoutParams());
        spacer.setVisibility(View.VISIBLE);
      }
    }
  }
  
  /**
   * Maps the Escape key to the same path as the back button; other keys go to the base class.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
      onBackPressed();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Masks the size bits of screenLayout and compares them with XLARGE; the size constants rise
   * from SMALL 1 to XLARGE 4, so a large screen (3) gives false and only an extra-large one gives
   * true.
   */
  public static boolean isXLargeScreen(Context context) {
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }
  
  /**
   * onPostCreate and onBuildHeaders use the same test, so exactly one of them builds the content
   * for a given screen.
   */
  @Override
  public boolean onIsMultiPane() {
    return isXLargeScreen(this);
  }
  
  /**
   * Builds the single-list screen; on extra-large screens it does nothing beyond the base call,
   * because the headers and fragments take over.
   */
  @Override
  public void onPostCreate(Bundle savedInstanceState)
  {
    String tag = DebugTags.TAG;
    
    super.onPostCreate(savedInstanceState);
    
    if (!isXLargeScreen(this)) {
      int sdk = Build.VERSION.SDK_INT;

      // The general group comes first with no category row; each later category row is added
      // before its XML, so on-screen order follows the call order.
      addPreferencesFromResource(R.xml.pref_general);
      PreferenceCategory audioCategory = new PreferenceCategory(this);
      audioCategory.setTitle(R.string.pref_header_audio);
      // Below Lollipop, each category row gets a custom layout so it matches the older look.
      if (sdk < Build.VERSION_CODES.LOLLIPOP) {
        audioCategory.setLayoutResource(R.layout.preference_header_item);
      }
      getPreferenceScreen().addPreference(audioCategory);
      addPreferencesFromResource(R.xml.pref_audio);
      PreferenceCategory playGameServicesCategory = new PreferenceCategory(this);
      playGameServicesCategory.setTitle(R.string.game_services_name);
      if (sdk < Build.VERSION_CODES.LOLLIPOP) {
        playGameServicesCategory.setLayoutResource(R.layout.preference_header_item);
      }
      getPreferenceScreen().addPreference(playGameServicesCategory);
      addPreferencesFromResource(R.xml.pref_play_game_services);
      
      // The custom programs keys exist only when this block runs, which is why every later lookup
      // of them is guarded by the same flag.
      if (customProgramsEnabled) {
        PreferenceCategory customProgramsCategory = new PreferenceCategory(this);
        customProgramsCategory.setTitle(R.string.pref_header_custom_programs);
        if (sdk < Build.VERSION_CODES.LOLLIPOP) {
          customProgramsCategory.setLayoutResource(R.layout.preference_header_item);
        }
        getPreferenceScreen().addPreference(customProgramsCategory);
        addPreferencesFromResource(R.xml.pref_custom_programs);
      }
      
      PreferenceCategory resetCategory = new PreferenceCategory(this);
      resetCategory.setTitle(R.string.pref_header_reset);
      if (sdk < Build.VERSION_CODES.LOLLIPOP) {
        resetCategory.setLayoutResource(R.layout.preference_header_item);
      }
      getPreferenceScreen().addPreference(resetCategory);
      addPreferencesFromResource(R.xml.pref_reset);
      
      PreferenceCategory advancedCategory = new PreferenceCategory(this);
      advancedCategory.setTitle(R.string.pref_header_advanced);
      if (sdk < Build.VERSION_CODES.LOLLIPOP) {
        advancedCategory.setLayoutResource(R.layout.preference_header_item);
      }
      getPreferenceScreen().addPreference(advancedCategory);
      addPreferencesFromResource(R.xml.pref_advanced);
      
      PreferenceCategory confidentialityCategory = new PreferenceCategory(this);
      confidentialityCategory.setTitle(R.string.pref_header_confidentiality);
      if (sdk < Build.VERSION_CODES.LOLLIPOP) {
        confidentialityCategory.setLayoutResource(R.layout.preference_header_item);
      }
      getPreferenceScreen().addPreference(confidentialityCategory);
      addPreferencesFromResource(R.xml.pref_confidentiality);
      
      // Each key listed here must exist in the XML loaded above, since the findPreference result
      // is used directly; a missing key throws here on older platforms.
      if (sdk < Build.VERSION_CODES.LOLLIPOP) {
        findPreference("language").setLayoutResource(R.layout.preference);
        findPreference("note_names").setLayoutResource(R.layout.preference);
        findPreference("chord_note_names").setLayoutResource(R.layout.preference);
        findPreference("auto_go_to_next_question").setLayoutResource(R.layout.preference);
        findPreference("free_progression").setLayoutResource(R.layout.preference);
        findPreference("theme").setLayoutResource(R.layout.preference);
        findPreference("play_notes_in_spelling_drills").setLayoutResource(R.layout.preference);
        findPreference("interval_sustain_mode").setLayoutResource(R.layout.preference);
        findPreference("chord_sustain_mode").setLayoutResource(R.layout.preference);
        findPreference("stop_the_sound_when_a_question_ends").setLayoutResource(R.layout.preference);
        findPreference("achievements").setLayoutResource(R.layout.preference);
        findPreference("leaderboards").setLayoutResource(R.layout.preference);
        findPreference("cloud_save").setLayoutResource(R.layout.preference);
        if (customProgramsEnabled) {
          findPreference("custom_programs_user_name").setLayoutResource(R.layout.preference);
          findPreference("custom_programs_sign_out").setLayoutResource(R.layout.preference);
        }
        findPreference("tutorials").setLayoutResource(R.layout.preference);
        findPreference("statistics").setLayoutResource(R.layout.preference);
        findPreference("score_and_stars").setLayoutResource(R.layout.preference);
        findPreference("progression").setLayoutResource(R.layout.preference);
        findPreference("custom_drills").setLayoutResource(R.layout.preference);
        findPreference("audio_buffer_size_multiplier").setLayoutResource(R.layout.preference);
        findPreference("use_multiple_audio_outputs").setLayoutResource(R.layout.preference);
        findPreference("crash_report").setLayoutResource(R.layout.preference);
        findPreference("analytics").setLayoutResource(R.layout.preference);
      }
      
      // All of these clicks go to onPreferenceClick, which picks its branch by key.
      if (customProgramsEnabled) {
        findPreference("custom_programs_sign_out").setOnPreferenceClickListener(this);
      }
      findPreference("tutorials").setOnPreferenceClickListener(this);
      findPreference("statistics").setOnPreferenceClickListener(this);
      findPreference("score_and_stars").setOnPreferenceClickListener(this);
      findPreference("progression").setOnPreferenceClickListener(this);
      findPreference("custom_drills").setOnPreferenceClickListener(this);
      findPreference("use_multiple_audio_outputs").setOnPreferenceClickListener(this);
      
      // The cast requires free_progression to be declared as a two-state preference in the general
      // XML.
      freeProgressionPreference = (TwoStatePreference)findPreference("free_progression");
      if (customProgramsEnabled) {
        customProgramsUserNamePreference = findPreference("custom_programs_user_name");
        customProgramsSignOutPreference = findPreference("custom_programs_sign_out");
      }
      
      // Only string-backed preferences are bound, because bindSummary reads the stored value with
      // getString.
      bindSummary(findPreference("language"));
      bindSummary(findPreference("note_names"));
      bindSummary(findPreference("chord_note_names"));
      bindSummary(findPreference("theme"));
      bindSummary(findPreference("interval_sustain_mode"));
      bindSummary(findPreference("chord_sustain_mode"));
      bindSummary(findPreference("stop_the_sound_when_a_question_ends"));
      if (customProgramsEnabled) {
        bindSummary(findPreference("custom_programs_user_name"));
      }
      bindSummary(findPreference("audio_buffer_size_multiplier"));
      
      // Update sync summary
      String lastSyncSummary = getLastSyncSummary(this);
      if (lastSyncSummary != null) {
        TwoStatePreference cp = (TwoStatePreference)findPreference("cloud_save");
        cp.setSummaryOn(Html.fromHtml(cp.getSummaryOn()+lastSyncSummary));
      }
      
      // Append language credits
      Preference pl = findPreference("language");
      pl.setSummary(pl.getSummary()+getLanguageCredits(this));
    }
  }
  
  @Override
  public void onRestart()
  {
    String tag = DebugTags.TAG;
    
    super.onRestart();
  }
  
  /**
   * The App is told the activity resumed here, in onResume and in onCreate; onPause is where it is
   * told of the pause.
   */
  @Override
  public void onStart()
  {
    String tag = DebugTags.TAG;
    
    super.onStart();
    app.onActivityResumed();
  }
  
  @Override
  public void onResume()
  {
    String tag = DebugTags.TAG;
    
    super.onResume();
    
    app.onActivityResumed();
    
    // Register to shared preferences changes
    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
  }
  
  @Override
  public void onPause()
  {
    String tag = DebugTags.TAG;
    
    // Notifies the App before the base pause runs.
    app.onActivityPaused();
    super.onPause();
    
    // Unregister from shared preferences changes
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
  }
  
  @Override
  public void onStop()
  {
    String tag = DebugTags.TAG;
    
    super.onStop();
  }
  
  @Override
  public void onDestroy()
  {
    String tag = DebugTags.TAG;
    
    // Drops the status bar helper before the base teardown.
    preferenceHelper = null;
    
    super.onDestroy();
  }
  
  /**
   * The home item goes straight to the base back handling; any other item is left to the base
   * class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      super.onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Only these seven nested fragments may be loaded by name from a header; a new fragment class
   * must be added here or the platform refuses to show it.
   */
  @Override
  public boolean isValidFragment(String fragmentName)
  {
    if ( (GeneralPreferenceFragment.class.getName().equals(fragmentName))
      || (AudioPreferenceFragment.class.getName().equals(fragmentName))
      || (PlayGameServicesPreferenceFragment.class.getName().equals(fragmentName))
      || (CustomProgramsPreferenceFragment.class.getName().equals(fragmentName))
      || (ResetPreferenceFragment.class.getName().equals(fragmentName))
      || (AdvancedPreferenceFragment.class.getName().equals(fragmentName))
      || (ConfidentialityPreferenceFragment.class.getName().equals(fragmentName)))
      return true;
    
    return false;
  }
  
  /**
   * Headers are loaded only on extra-large screens, from the resource that includes custom
   * programs when the account check passed in onCreate.
   */
  @Override
  @TargetApi(11)
  public void onBuildHeaders(List<Header> target) {
    if (isXLargeScreen(this)) {
      if (customProgramsEnabled) {
        loadHeadersFromResource(R.xml.pref_headers_with_custom_programs, target);
      } else {
        loadHeadersFromResource(R.xml.pref_headers, target);
      }
      
      // Force the text color of the title view through reflection
      if (app.isDarkTheme() && Build.VERSION.SDK_INT >= 21) {
        View tv = findViewById(android.R.id.title);
        if (tv != null) {
          try {
            Field f = tv.getClass().getDeclaredField("mTextColor");
            f.setAccessible(true);
            f.setInt(tv, Color.parseColor("#AAAAAA"));
          } catch (Exception e) {}
        }
      }
    }
  }
  
  // This fragment shows general preferences only.
  // It is used when the activity is showing a two-pane
  // settings UI.
  @TargetApi(11)
  public static class GeneralPreferenceFragment
      extends PreferenceFragment {
    /**
     * Loads only the general XML; the layout overrides below Lollipop and the summary bindings
     * repeat the single-list setup for these keys.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_general);
      
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        findPreference("language").setLayoutResource(R.layout.preference);
        findPreference("note_names").setLayoutResource(R.layout.preference);
        findPreference("chord_note_names").setLayoutResource(R.layout.preference);
        findPreference("auto_go_to_next_question").setLayoutResource(R.layout.preference);
        findPreference("free_progression").setLayoutResource(R.layout.preference);
        findPreference("theme").setLayoutResource(R.layout.preference);
      }
      
      bindSummary(findPreference("language"));
      bindSummary(findPreference("note_names"));
      bindSummary(findPreference("chord_note_names"));
      bindSummary(findPreference("theme"));
      
      ((SettingsActivity)getActivity()).freeProgressionPreference = (TwoStatePreference)findPreference("free_progression");
      
      // Append language credits
      Preference pl = findPreference("language");
      Activity a = getActivity();
      if (a != null) {
        pl.setSummary(pl.getSummary()+getLanguageCredits(a));
      }
    }
  }
  
  // This fragment shows play game services preferences only.
  // It is used when the activity is showing a two-pane
  // settings UI.
  @TargetApi(11)
  public static class PlayGameServicesPreferenceFragment
      extends PreferenceFragment {
    /**
     * Loads the game services group and adds the last-sync time to the cloud save on-summary, in
     * the same way as the single list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_play_game_services);
      
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        findPreference("achievements").setLayoutResource(R.layout.preference);
        findPreference("leaderboards").setLayoutResource(R.layout.preference);
        findPreference("cloud_save").setLayoutResource(R.layout.preference);
      }
      
      // Update sync summary
      String lastSyncSummary = getLastSyncSummary((SettingsActivity)getActivity());
      if (lastSyncSummary != null) {
        TwoStatePreference cp = (TwoStatePreference)findPreference("cloud_save");
        cp.setSummaryOn(Html.fromHtml(cp.getSummaryOn()+lastSyncSummary));
      }
    }
  }
  
  // This fragment shows Custom Programs preferences only.
  // It is used when the activity is showing a two-pane
  // settings UI.
  @TargetApi(11)
  public static class CustomProgramsPreferenceFragment
      extends PreferenceFragment {
    /**
     * Loads the custom programs group; its header exists only in the header resource picked when
     * custom programs are enabled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_custom_programs);
      
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        findPreference("custom_programs_user_name").setLayoutResource(R.layout.preference);
        findPreference("custom_programs_sign_out").setLayoutResource(R.layout.preference);
      }
      
      bindSummary(findPreference("custom_programs_user_name"));
      
      // Sign-out clicks go to the host's onPreferenceClick, and the two references stored below
      // let the confirmation there disable the rows.
      findPreference("custom_programs_sign_out").setOnPreferenceClickListener((SettingsActivity)getActivity());
      
      ((SettingsActivity)getActivity()).customProgramsUserNamePreference = findPreference("custom_programs_user_name");
      ((SettingsActivity)getActivity()).customProgramsSignOutPreference = findPreference("custom_programs_sign_out");
    }
  }
  
  // This fragment shows audio preferences only.
  // It is used when the activity is showing a two-pane
  // settings UI.
  @TargetApi(11)
  public static class AudioPreferenceFragment
      extends PreferenceFragment {
    /**
     * Loads the audio group and keeps the summaries of its three string-backed entries current.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_audio);
      
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        findPreference("play_notes_in_spelling_drills").setLayoutResource(R.layout.preference);
        findPreference("interval_sustain_mode").setLayoutResource(R.layout.preference);
        findPreference("chord_sustain_mode").setLayoutResource(R.layout.preference);
        findPreference("stop_the_sound_when_a_question_ends").setLayoutResource(R.layout.preference);
      }
      
      bindSummary(findPreference("interval_sustain_mode"));
      bindSummary(findPreference("chord_sustain_mode"));
      bindSummary(findPreference("stop_the_sound_when_a_question_ends"));
    }
  }
  
  // This fragment shows Reset preferences only.
  // It is used when the activity is showing a two-pane
  // settings UI.
  @TargetApi(11)
  public static class ResetPreferenceFragment
      extends PreferenceFragment {
    /**
     * Loads the reset rows; none of them stores a value, and they act only through clicks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_reset);
      
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        findPreference("tutorials").setLayoutResource(R.layout.preference);
        findPreference("statistics").setLayoutResource(R.layout.preference);
        findPreference("score_and_stars").setLayoutResource(R.layout.preference);
        findPreference("progression").setLayoutResource(R.layout.preference);
        findPreference("custom_drills").setLayoutResource(R.layout.preference);
      }
      
      // All five rows share the host's click handler, which tells them apart by key.
      findPreference("tutorials").setOnPreferenceClickListener((SettingsActivity)getActivity());
      findPreference("statistics").setOnPreferenceClickListener((SettingsActivity)getActivity());
      findPreference("score_and_stars").setOnPreferenceClickListener((SettingsActivity)getActivity());
      findPreference("progression").setOnPreferenceClickListener((SettingsActivity)getActivity());
      findPreference("custom_drills").setOnPreferenceClickListener((SettingsActivity)getActivity());
    }
  }
  
  // This fragment shows Advanced preferences only.
  // It is used when the activity is showing a two-pane
  // settings UI.
  @TargetApi(11)
  public static class AdvancedPreferenceFragment
      extends PreferenceFragment {
    /**
     * Loads the advanced group; the buffer size summary follows its value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_advanced);
      
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        findPreference("audio_buffer_size_multiplier").setLayoutResource(R.layout.preference);
        findPreference("use_multiple_audio_outputs").setLayoutResource(R.layout.preference);
      }
      
      bindSummary(findPreference("audio_buffer_size_multiplier"));
      
      // The click reaches onPreferenceClick, which has no branch for this key; the stored change
      // reaches onSharedPreferenceChanged, which reloads the audio settings.
      findPreference("use_multiple_audio_outputs").setOnPreferenceClickListener((SettingsActivity)getActivity());
    }
  }
  
  // This fragment shows confidentiality preferences only.
  // It is used when the activity is showing a two-pane
  // settings UI.
  @TargetApi(11)
  public static class ConfidentialityPreferenceFragment
      extends PreferenceFragment {
    /**
     * Loads the crash report and analytics switches; the analytics change is applied in
     * onSharedPreferenceChanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_confidentiality);
      
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        findPreference("crash_report").setLayoutResource(R.layout.preference);
        findPreference("analytics").setLayoutResource(R.layout.preference);
      }
    }
  }

  /**
   * Attaches the shared listener, then runs it once with the stored string (empty when nothing is
   * stored) so the summary is correct before the first change; a preference stored as a non-string
   * value makes getString throw.
   */
  public static void bindSummary(Preference preference) {
    preference.setOnPreferenceChangeListener(summaryUpdater);
    summaryUpdater.onPreferenceChange(preference,
        PreferenceManager
          .getDefaultSharedPreferences(preference.getContext())
            .getString(preference.getKey(), ""));
  }
  
  /**
   * Shared by every bound preference; returns true so that each new value is saved after its
   * summary is updated.
   */
  public static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
      // The value must be non-null; bindSummary passes an empty string rather than null when
      // nothing is stored.
      String stringValue = value.toString();
      if (preference instanceof ListPreference) {
        // For list preferences, look up the correct display value in
        // the preference's 'entries' list.
        ListPreference listPreference = (ListPreference)preference;
        // Maps the stored value to its visible label, for example values {"0","1"} with entries
        // {"Light","Dark"} and value "1" give index 1 and summary "Dark"; a value with no match,
        // such as "", gives -1 and clears the summary.
        int index = listPreference.findIndexOfValue(stringValue);
        // Set the summary to reflect the new value.
        preference.setSummary((index >= 0 ? listPreference.getEntries()[index] : null));
      } else {
        // For all other preferences, set the summary to the value's
        // simple string representation.
        preference.setSummary(stringValue);
      }
      return true;
    }
  };

  /**
   * Dispatches by changed key; keys not listed here are ignored.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // A null key, which newer platforms send after the preferences are cleared, is ignored.
    if (key == null) return;
    if (key.equals("theme")) {
      // The theme path reports a pause to the App and then tells it the theme changed.
      app.onActivityPaused();
      app.onThemeChanged();
    } else if (key.equals("language")) {
      // Trigger app recreation in order to use the forced language
      // (preference is changed AFTER onCreate is called)
      Intent intent = getIntent();
      finish();
      startActivity(intent);
      overridePendingTransition(0, R.anim.fade_out);
    } else if (key.equals("free_progression")) {
      // Turning free progression on needs confirmation: confirm marks the progression dirty;
      // cancel unchecks the row and stores false, and that change comes back here through the else
      // branch, which also marks it dirty.
      if (sharedPreferences.getBoolean("free_progression", false)) {
        
        ColorUtils.showDialog(this, R.string.pref_free_progression_warning_title,
            R.string.pref_free_progression_warning,
            R.string.dialog_enable, R.string.dialog_cancel, 0,
            new g_2.g_3() {
              @Override
              public void a(g_2 dialog, b which) {
                App.instance.isProgressionDirty = true;
              }
            },
            new g_2.g_3() {
              @Override
              public void a(g_2 dialog, b which) {
                freeProgressionPreference.setChecked(false);
                App.putPreference("free_progression", Boolean.FALSE);
              }
            });
        
      } else {
        
        app.isProgressionDirty = true;
        
      }
      

    } else if (key.equals("achievements")) {
      // The game services keys only raise dirty flags on the App for it to act on later.
      app.plusIsAchievementsPreferenceDirty = true;
    } else if (key.equals("leaderboards")) {
      app.plusIsLeaderboardsPreferenceDirty = true;
    } else if (key.equals("cloud_save")) {
      app.plusIsEnabledPreferenceDirty = true;
      // Turning cloud save off disables it at once, while turning it on only sets the dirty flag.
      if (!sharedPreferences.getBoolean("cloud_save", false)) {
        app.setCloudSaveEnabled(false);
      }
    } else if (key.equals("custom_programs_user_name")) {
      // The user name change is flagged only when a progress store is returned.
      ProgressStore progressStore = app.getProgressStore(false);
      if (progressStore != null) {
        progressStore.customProgramsUserNameDirty = true;
      }
    } else if (key.equals("audio_buffer_size_multiplier")
        || key.equals("use_multiple_audio_outputs")
        || key.equals("use_low_latency_mode_if_possible")
        || key.equals("use_automatic_latency_tuning_if_possible")) {
      // Any of these four audio keys reloads the audio settings.
      app.reloadAudioSettings(false);
    } else if (key.equals("analytics")) {
      // Analytics counts as enabled when no value is stored.
      Analytics2.getInstance().setEnabled(sharedPreferences.getBoolean(key, true));
    }
  }
  
  // Auxiliary methods
  
  public static String getLastSyncSummary(SettingsActivity context) {
    // The stored time is in seconds and is scaled to milliseconds for Date; a missing or zero
    // value means never synced, so the method returns null.
    long lastSync = App.getLongValue("lastSuccessfulCloudSync", 0) * 1000;
    if (lastSync == 0) {
      return null;
    }
    Date date = new Date(lastSync);
    // The date and time parts use the device's date format and 12- or 24-hour setting, and the
    // italic tags are meant for Html.fromHtml.
    return context.getResources().getString(R.string.pref_last_sync) + " <i>" +
        android.text.format.DateFormat.getDateFormat(context).format(date) + ", "+
        DateFormat.getTimeFormat(context).format(date) + "</i>";
  }
  
  /**
   * Builds the text added to the language summary, with each part starting with ". ".
   */
  public static String getLanguageCredits(Context c) {
    Resources r = c.getResources();
    String s = "";
    // Index 0 gets the help-translate invitation and index 1 gets an empty string; any other index
    // gets the credits of that locale.
    int localeIndex = App.instance.config.localeIndex;
    // Append language credits
    if (localeIndex == 0) {
      // Default locale
      s += ". " + r.getString(R.string.pref_language_help_us_translate_the_app);
    } else if (localeIndex != 1) {
      // Look up the translator credits of the selected locale
      String credits = "";
      // The credits string is looked up by name, so index 5 looks for a string resource named
      // translated_by_5.
      int id = c.getResources().getIdentifier("translated_by_" + localeIndex, "string",
          c.getApplicationContext().getPackageName());
      // With no such resource the id is 0 and only ". " is appended; otherwise the name is
      // formatted into the translated-by text, followed by a further fixed line.
      if (id != 0) {
        credits = String.format(c.getResources().getString(R.string.pref_language_translated_by), c.getString(id))
            + "\nhttps://translate.example";
      }
      s += ". " + credits;
    }
    return s;
  }
  
  /**
   * Each branch only opens a confirmation dialog, and the work runs in its positive callback;
   * cancel does nothing, since the negative callback is null. The checks are separate ifs matched
   * by key, and the method always reports the click as handled.
   */
  @Override
  public boolean onPreferenceClick(Preference preference) {
    
    if (preference.getKey().equals("custom_programs_sign_out")) {
      ColorUtils.showDialog(this, R.string.pref_custom_programs_warning_sign_out_title,
          R.string.pref_custom_programs_warning_sign_out,
          R.string.dialog_sign_out, R.string.dialog_cancel, 0,
          new g_2.g_3() {
            @Override
            public void a(g_2 dialog, b which) {
              // The rows are disabled first; removing the apiUser value also makes the next
              // onCreate treat custom programs as off.
              customProgramsUserNamePreference.setEnabled(false);
              customProgramsSignOutPreference.setEnabled(false);
              
              // Remove user from preferences
              App.removeValue("apiUser");
              App.removePreference("custom_programs_user_name");
              
              // Delete existing Custom Programs drills
              String deleteTag = DebugTags.TAG;
              // An exception from the stored-data delete is caught, so the in-memory reload and
              // progress rebuild below still run.
              try {
                App.instance.platform.deleteMatching("customProgram.+", null);
              } catch (Exception e) {
                g.a.a.k.a.b1(e);
              }
              
              // Unload and delete Custom Programs drills from RAM
              String unloadTag = DebugTags.TAG;
              // Runs after the delete so that reloading the helper no longer finds the removed
              // programs; the progress store is then rebuilt and the progression marked dirty.
              CustomProgramHelper customProgramHelper = App.instance.getCustomProgramHelper(false);
              if (customProgramHelper != null) {
                customProgramHelper.load();
              }
              
              ProgressStore progressStore = App.instance.getProgressStore(false);
              if (progressStore != null) {
                progressStore.rebuild();
              }
              
              App.instance.isProgressionDirty = true;
            }
          },
          null
        );
    }
      
    if (preference.getKey().equals("tutorials")) {
      ColorUtils.showDialog(this, R.string.pref_reset_warning_tutorials_title,
          R.string.pref_reset_warning_tutorials,
          R.string.dialog_reset, R.string.dialog_cancel, 0,
          new g_2.g_3() {
            @Override
            public void a(g_2 dialog, b which) {
              // Reset intro tutorial
              HelperPrefs.setDontShow("popup_helper_headset", false, 1);
              // Reset drill-specific tutorials
              for (int i = 0; i < HelperDialog.HELPER_KEYS.length; i++) {
                HelperPrefs.setDontShow(HelperDialog.HELPER_KEYS[i], false, 1);
              }
              // Reset tutorial wizards
              for (int i = 0; i < WizardConfig.WIZARD_KEYS.length; i++) {
                HelperPrefs.setDontShow(WizardConfig.WIZARD_KEYS[i], false, 1);
              }
              // Also removes the stored value for slot 0; in programmer's mode a reset request is
              // recorded as well.
              App.removeValue("dataUID_Slot0");
              
              // If programmer's mode is active, reset the DisplayOnce items
              if (app.config.isProgrammersModeActive) {
                App.putValue("mustReset_DisplayOnceItems", 1);
              }
            }
          },
          null
        );
    }
    
    if (preference.getKey().equals("statistics")) {
      ColorUtils.showDialog(this, R.string.pref_reset_warning_statistics_title,
          R.string.pref_reset_warning_statistics,
          R.string.dialog_reset, R.string.dialog_cancel, 0,
          new g_2.g_3() {
            @Override
            public void a(g_2 dialog, b which) {
              // Delete all database entries
              StatisticsDatabase database = StatisticsDatabase.getInstance(SettingsActivity.this);
              g.a.a.k.a.b("Deleting all database entries");
              database.openHelper.getReadableDatabase().delete("entry", null, null);
              database.openHelper.close();
            }
          },
          null
        );
    }
    
    if (preference.getKey().equals("score_and_stars")) {
      ColorUtils.showDialog(this, R.string.pref_reset_warning_scores_and_stars_title,
          R.string.pref_reset_warning_scores_and_stars_1,
          R.string.dialog_delete, R.string.dialog_cancel, 0,
          new g_2.g_3() {
            @Override
            public void a(g_2 dialog, b which) {
              // When cloud save is on, a second warning must be confirmed before the scores are
              // reset; otherwise the reset runs after the first confirmation.
              final SettingsActivity activity = SettingsActivity.this;
              SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
              if (preferences.getBoolean("cloud_save", false) == true) {
                
                ColorUtils.showDialog(activity, R.string.pref_reset_warning_scores_and_stars_title,
                    R.string.pref_reset_warning_scores_and_stars_2,
                    R.string.dialog_delete, R.string.dialog_cancel, 0,
                    new g_2.g_3() {
                      @Override
                      public void a(g_2 dialog, b which) {
                        // Delete all stars
                        activity.app.resetScores(false);
                      }
                    }, null);
                
              } else {
                // Delete all stars
                activity.app.resetScores(false);
              }
            }
          }, null);
    }
    
    if (preference.getKey().equals("progression")) {
      ColorUtils.showDialog(this, R.string.pref_reset_warning_progression_title,
          R.string.pref_reset_warning_progression_1,
          R.string.dialog_reset, R.string.dialog_cancel, 0,
          new g_2.g_3() {
            @Override
            public void a(g_2 dialog, b which) {
              // Same two-step confirmation as the score reset, but resetScores receives true.
              final SettingsActivity activity = SettingsActivity.this;
              SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
              if (preferences.getBoolean("cloud_save", false) == true) {
                
                ColorUtils.showDialog(activity, R.string.pref_reset_warning_progression_title,
                    R.string.pref_reset_warning_progression_2,
                    R.string.dialog_reset, R.string.dialog_cancel, 0,
                    new g_2.g_3() {
                      @Override
                      public void a(g_2 dialog, b which) {
                        // Reset the whole progression
                        activity.app.resetScores(true);
                      }
                    }, null);
                
              } else {
                // Reset the whole progression
                activity.app.resetScores(true);
              }
            }
          }, null);
    }
    
    if (preference.getKey().equals("custom_drills")) {
      ColorUtils.showDialog(this, R.string.pref_reset_warning_custom_drills_title,
          R.string.pref_reset_warning_custom_drills,
          R.string.dialog_reset, R.string.dialog_cancel, 0,
          new g_2.g_3() {
            @Override
            public void a(g_2 dialog, b which) {
              // Amend preferences to remove all custom drills
              Map<String, ?> allEntries = app.dataPreferences.getAll();
              SharedPreferences.Editor editor = app.dataPreferences.edit();
              for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String key = entry.getKey();
                // matches() needs the whole key to fit and the pattern is anchored at the start,
                // so customDrill3 and lastCustomDrill1 are removed while myCustomDrill is kept.
                if (key.matches("^(c|lastC)ustomDrill(.*)")) {
                  String tag = DebugTags.TAG;
                  editor.remove(key);
                }
              }
              // commit writes synchronously, so the removals are stored before the progression is
              // flagged dirty and the slot 2 value is cleared.
              editor.commit();
              
              app.isProgressionDirty = true;
              
              App.removeValue("dataUID_Slot2");
              
              // If programmer's mode is active, flag slot 2 for reset
              if (app.config.isProgrammersModeActive) {
                App.putValue("mustReset_Slot2", 1);
              }
            }
          },
          null
        );
    }

    // Returns true for every key, including ones with no branch above.
    return true;
  }
  
}
