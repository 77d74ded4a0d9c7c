/*
 * Builds the settings screen: a preference list wrapped in a custom toolbar layout, with a
 * header-and-fragment view on extra-large screens and a single merged list elsewhere. onCreate
 * works out whether an API user and game services are present before the framework builds headers;
 * those two flags decide which social entries and header set appear. While the activity is resumed
 * it listens for preference changes and reacts per key, from refreshing the theme to a background
 * leaderboard API call that locks its switch until a callback arrives. Clicks on reset entries
 * open confirmation dialogs.
 */
package com.zalberio.completetrainerapps.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.b0_2;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.ApiClient;
import com.zalberio.completetrainerapps.fragments.Strings;

import playservices.GooglePlayServices;
import playservices.GoogleServices;

import java.lang.reflect.Field;
import java.util.List;

import base.BaseActivity;
import base.CrashHandler;
import base.ThemeUtils;

import dialogs.ProgressDialog;

import colors.ColorUtils;

import gameservices.GameServices;

import logging.Logger;

import helpers.Analytics;
import helpers.Dialogs;
import helpers.InsetsHelper;
import helpers.NavigationClickListener;
import helpers.Tags;

import settings.CustomDrillsResetAction;
import settings.ScoresResetAction;
import settings.SummaryChangeListener;
import settings.TutorialsResetAction;

public class BaseSettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

  /**
   * Shared application object, copied from App.instance at the start of onCreate.
   */
  public App app;

  public InsetsHelper insetsHelper;

  /**
   * True when the stored API user JSON holds at least one digit; this hides or shows the
   * leaderboards entry and chooses the header set.
   */
  public boolean hasApiUser = false;
  public boolean hasGameServices = false;

  /**
   * One listener instance shared by every preference passed to bindSummary.
   */
  public static final SummaryChangeListener summaryChangeListener = new SummaryChangeListener();

  /**
   * Set by SocialPreferenceFragment; stays null when no fragment has set it, which
   * onSharedPreferenceChanged checks before using it.
   */
  public TwoStatePreference leaderboardsPreference;

  /**
   * Registers the shared listener, then calls it once with the stored string (or "" when unset) so
   * the summary shows the current value before any change happens.
   */
  public static void bindSummary(Preference preference) {
    SummaryChangeListener listener = summaryChangeListener;
    preference.setOnPreferenceChangeListener(listener);
    listener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
  }

  /**
   * Compares only the size bits of screenLayout against XLARGE, so a LARGE screen (size 3) counts
   * as not a tablet, while XLARGE (size 4) does.
   */
  public static boolean isTablet(Context context) {
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

  /**
   * Every override configuration goes through App.localizeConfiguration first, which is how the
   * app language gets into this activity's resources.
   */
  @Override
  public final void applyOverrideConfiguration(Configuration overrideConfiguration) {
    super.applyOverrideConfiguration(App.instance.localizeConfiguration(overrideConfiguration));
  }

  /**
   * Returns a suffix for the language preference text, chosen by the stored language number: 0 and
   * 8 give ". " plus a request for translation help, 1 gives "", and any other value looks up a
   * string named from "translated_by_" and the number via Strings.withNumber. If that resource
   * does not exist, getIdentifier returns 0 and the result is just ". ".
   */
  public static String getTranslatorsText(Context context) {
    Resources resources = context.getResources();
    String translatorsText = "";
    switch(App.instance.userSettings.language) {
      case 0:
      case 8:
        translatorsText = ". " + resources.getString(R.string.pref_language_help_us_translate_the_app);
        break;
      case 1:
        break;
      default:
        String translatedBy = "";
        String translatorsString = Strings.withNumber("translated_by_", App.instance.userSettings.language);
        int resId = context.getResources().getIdentifier(translatorsString, "string", context.getApplicationContext().getPackageName());
        if(resId != 0) {
          String translator = context.getString(resId);
          translatedBy = String.format(context.getResources().getString(R.string.pref_language_translated_by), translator) + "\nhttps://translate.example";
        }
        translatorsText = ". " + translatedBy;
        break;
    }
    return translatorsText;
  }

  /**
   * Calling applyOverrideConfiguration here, right after attach and before anything reads
   * resources, is what makes the localized configuration take effect; the platform refuses an
   * override once resources exist.
   */
  @Override
  public final void attachBaseContext(Context newBase) {
    super.attachBaseContext(newBase);
    applyOverrideConfiguration(new Configuration());
  }

  /**
   * Fragment for the social header on tablets; it writes its leaderboards switch into the hosting
   * activity's field and removes entries the flags do not allow.
   */
  @TargetApi(11)
  public static class SocialPreferenceFragment extends PreferenceFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_social);
      Preference leaderboardsPreference = findPreference("leaderboards");
      Preference achievementsPreference = findPreference("game_services_achievements");
      ((SettingsActivity)getActivity()).leaderboardsPreference = (TwoStatePreference)leaderboardsPreference;
      // Before API 21 both rows get the app's own row layout.
      if (Build.VERSION.SDK_INT < 21) {
        leaderboardsPreference.setLayoutResource(R.layout.preference);
        achievementsPreference.setLayoutResource(R.layout.preference);
      }
      achievementsPreference.setSummary(String.format(getResources().getString(R.string.pref_achievements_summary), getResources().getString(R.string.game_services_name)));
      if(!((SettingsActivity)getActivity()).hasApiUser) {
        getPreferenceScreen().removePreference(leaderboardsPreference);
      }
      if(!((SettingsActivity)getActivity()).hasGameServices) {
        getPreferenceScreen().removePreference(achievementsPreference);
      }
    }
  }

  /**
   * Fragment for the confidentiality header on tablets; it only loads the XML and, before API 21,
   * swaps in the app row layout.
   */
  @TargetApi(11)
  public static class ConfidentialityPreferenceFragment extends PreferenceFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_confidentiality);
      if (Build.VERSION.SDK_INT < 21) {
        findPreference("crash_report").setLayoutResource(R.layout.preference);
        findPreference("analytics").setLayoutResource(R.layout.preference);
      }
    }
  }

  /**
   * On tablets the general settings come from headers instead, so they are only added to the
   * single list on smaller screens.
   */
  public void addGeneralPreferences() {
    if(isTablet(this)) {
      return;
    }
    addPreferencesFromResource(R.xml.pref_general);
  }

  /**
   * Adds a titled category and then its XML, with resource names built from the section name, e.g.
   * "confidentiality" gives the string pref_header_confidentiality and the XML
   * pref_confidentiality. The social section is skipped entirely when neither flag is set, and
   * otherwise loses whichever entry lacks its flag.
   */
  public final void addSection(String sectionName) {
    if(!sectionName.equals("social") || hasApiUser || hasGameServices) {
      Resources resources = getResources();
      String packageName = getApplicationContext().getPackageName();
      Preference categoryPreference = new PreferenceCategory(this);
      categoryPreference.setTitle(resources.getIdentifier("pref_header_" + sectionName, "string", packageName));
      if (Build.VERSION.SDK_INT < 21) {
        categoryPreference.setLayoutResource(R.layout.preference_header_item);
      }
      getPreferenceScreen().addPreference(categoryPreference);
      addPreferencesFromResource(resources.getIdentifier("pref_" + sectionName, "xml", packageName));
      if(sectionName.equals("social")) {
        if (!hasApiUser) {
          getPreferenceScreen().removePreference(findPreference("leaderboards"));
        }
        if (!hasGameServices) {
          getPreferenceScreen().removePreference(findPreference("game_services_achievements"));
        }
      }
    }
  }

  /**
   * Only the two nested fragments may be opened from headers; any other fragment name is refused.
   */
  @Override
  public boolean isValidFragment(String fragmentName) {
    return SocialPreferenceFragment.class.getName().equals(fragmentName) || ConfidentialityPreferenceFragment.class.getName().equals(fragmentName);
  }

  @Override
  public final void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Runs during super.onCreate, so it relies on the flags set earlier in onCreate. On non-tablets
   * no headers are loaded.
   */
  @TargetApi(11)
  @Override
  public final void onBuildHeaders(List<Header> target) {
    if(isTablet(this)) {
      if(!hasApiUser && !hasGameServices) {
        loadHeadersFromResource(R.xml.pref_headers, target);
      } else {
        loadHeadersFromResource(R.xml.pref_headers_with_social, target);
      }
      // In dark theme on API 21+, the title view's private text color field is set by reflection
      // to a light grey; if the view lacks that field or access fails, the exception is swallowed
      // and the default color stays.
      if(app.isDarkTheme() && Build.VERSION.SDK_INT >= 21) {
        View title = findViewById(android.R.id.title);
        if(title != null) {
          try {
            Field titleColorField = title.getClass().getDeclaredField("mTextColor");
            titleColorField.setAccessible(true);
            titleColorField.setInt(title, Color.parseColor("#AAAAAA"));
          } catch (Exception e) { }
        }
      }
    }
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState) {

    String tag = Tags.TAG;

    // Wraps whatever default handler already exists so CrashHandler can pass crashes on to it.
    Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(defaultUncaughtExceptionHandler));

    app = App.instance;

    // The flag flips on each create: when false it is just set to true; when true it is cleared
    // and the activity relaunches itself with the same intent.
    if(!app.restartSettingsOnCreate) {
      app.restartSettingsOnCreate = true;
    }else{
      app.restartSettingsOnCreate = false;
      Intent intent = getIntent();
      finish();
      startActivity(intent);
    }

    // An example that sets the flag is a stored value like {"id":42}; the default "{}" or a string
    // without any digit leaves it false.
    String apiUser = App.getPreferenceString("apiUser", "{}", true);
    if(!apiUser.equals("{}") && apiUser.matches(".*\\d+.*")) {
      hasApiUser = true;
    }

    hasGameServices = GooglePlayServices.INSTANCE.isAvailable(GoogleServices.REQUIRED_VERSION, App.instance) == 0;

    // The theme has to be set before super.onCreate so the views built there use it.
    if(app.isDarkTheme()) {
      setTheme(R.style.Theme_App_Dark_Settings);
    }else{
      setTheme(R.style.Theme_App_Settings);
    }

    super.onCreate(savedInstanceState);

    insetsHelper = new InsetsHelper(this);
    
    // Moves the framework's preference view (first child of the content root) into the inflated
    // settings layout, whose third child must be the FrameLayout container, so the toolbar sits
    // above the list.
    ViewGroup activityContainer = (ViewGroup)findViewById(android.R.id.content);
    View settingsFrameContent = activityContainer.getChildAt(0);
    activityContainer.removeAllViews();
    LinearLayout settingsContent = (LinearLayout)View.inflate(this, R.layout.activity_settings, null);
    FrameLayout settingsContainer = (FrameLayout)settingsContent.getChildAt(2);
    settingsContainer.addView(settingsFrameContent, 0);
    activityContainer.addView(settingsContent);

    Toolbar toolbar = (Toolbar)settingsContent.findViewById(R.id.action_bar);
    toolbar.setTitle(getResources().getString(R.string.title_settings));
    // If the navigation icon cannot be set, the exception goes to b0_2.v and the activity closes;
    // returning skips the rest of the toolbar and spacer setup.
    try {
      toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    } catch (Exception e) {
      b0_2.v(e);
      finish();
      return;
    }
    toolbar.setTitleTextColor(Color.WHITE);
    toolbar.setNavigationOnClickListener(new NavigationClickListener(1, this));
    // The theme's action bar color with alpha forced to 1.0, making the toolbar opaque.
    toolbar.setBackgroundColor(ColorUtils.withAlpha(ThemeUtils.getThemeColor(R.attr.App_ActionBarDefaultColor, this), 1.0F));

    // On API 21+ a spacer view, when the layout has one, takes the toolbar color and the status
    // bar height so content starts below the status bar.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ImageView transparentStatusBarSpacer = (ImageView)settingsContent.findViewById(R.id.transparent_status_bar_spacer);
      if(transparentStatusBarSpacer != null) {
        transparentStatusBarSpacer.setBackgroundColor(ThemeUtils.getThemeColor(R.attr.App_ActionBarDefaultColor, this));
        transparentStatusBarSpacer.getLayoutParams().height = insetsHelper.getStatusBarHeight();
        transparentStatusBarSpacer.setLayoutParams(transparentStatusBarSpacer.getLayoutParams());
        transparentStatusBarSpacer.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public final void onDestroy() {
    String tag = Tags.TAG;
    insetsHelper = null;
    super.onDestroy();
  }

  /**
   * True only on tablets, which matches when onBuildHeaders loads headers.
   */
  @Override
  public final boolean onIsMultiPane() {
    return isTablet(this) && (Build.VERSION.SDK_INT < 11 || isTablet(this));
  }

  /**
   * Escape behaves like the back key.
   */
  @Override
  public final boolean onKeyUp(int keyCode, KeyEvent event) {
    switch(keyCode) {
      // 111 is KeyEvent.KEYCODE_ESCAPE
      case 111:
        onBackPressed();
        return true;
      default:
        return super.onKeyUp(keyCode, event);
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        super.onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The listener is only registered between onResume and onPause, so preference changes made while
   * the activity is paused trigger none of the reactions below.
   */
  @Override
  public final void onPause() {
    String tag = Tags.TAG;
    app.saveState();
    super.onPause();
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public final void onPostCreate(Bundle savedInstanceState) {
    String tag = Tags.TAG;
    super.onPostCreate(savedInstanceState);
    addGeneralPreferences();
  }

  @Override
  public final void onRestart() {
    String tag = Tags.TAG;
    super.onRestart();
  }

  @Override
  public final void onResume() {
    String tag = Tags.TAG;
    super.onResume();
    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if(key == null) {
      return;
    }
    Logger.log("SettingsActivity: " + key + " value changed to " + sharedPreferences.getAll().get(key));
    // Theme changes save app state first so refreshTheme works from the stored values.
    if(key.equals("theme")) {
      app.saveState();
      app.refreshTheme();
    }else if(key.equals("language")) {
      App.instance.deleteByPattern("(customDrill_(.+)_title)|(customDrill_(.+)_desc)", null);
      if(hasApiUser) {
        App.instance.deleteByPattern("(customProgram_(.+)_(.+)_title)|(customProgram_(.+)_(.+)_desc)", null);
      }
      Intent intent = getIntent();
      finish();
      startActivity(intent);
      overridePendingTransition(0, R.anim.fade_out);
    }else if(key.equals("leaderboards")) {
      final boolean leaderboards = sharedPreferences.getBoolean("leaderboards", false);
      // The guard also stops re-entry: on failure setChecked writes the reverted value back,
      // firing this method again while the switch is still disabled, so no second API call starts.
      if (leaderboardsPreference == null || !leaderboardsPreference.isEnabled()) {
        return;
      }
      leaderboardsPreference.setEnabled(false);
      // A non-cancelable progress dialog blocks input until one of the callbacks dismisses it.
      ProgressDialog.Builder progressDialogBuilder = new ProgressDialog.Builder(this);
      progressDialogBuilder.setMessage(R.string.loading_data);
      progressDialogBuilder.showProgress();
      final ProgressDialog dialog = new ProgressDialog(progressDialogBuilder);
      dialog.setCancelable(false);
      dialog.show();
      App.instance.getApiClient();
      ThemeUtils.ApiCallback callback = new ThemeUtils.ApiCallback() {
        @Override
        public void onFailure() {
          // Nothing is restored on a closing activity, since its views and dialog may be gone.
          if (isFinishing()) {
            return;
          }
          // Reverts the switch before re-enabling it; this order is what lets the guard above
          // ignore the change event that setChecked causes.
          leaderboardsPreference.setChecked(!leaderboards);
          leaderboardsPreference.setEnabled(true);
          try {
            dialog.dismiss();
          } catch (IllegalArgumentException e) {
            // Just in case, do nothing
          }
          Dialogs.showError(BaseSettingsActivity.this, findViewById(R.id.settings_container), getString(R.string.error_api_general_short), null, null);
        }
        @Override
        public void onSuccess() {
          String tag = Tags.TAG;
          // The in-memory setting and the stored preference are updated before the isFinishing
          // check, so the result is kept even if the screen has closed.
          app.userSettings.leaderboardsEnabled = leaderboards;
          App.setPreferenceBoolean("leaderboards", leaderboards);
          if(leaderboards) {
            // Reconnect game services
            GameServices.getInstance().disconnect();
            GameServices.getInstance().connect(null);
          }
          if (isFinishing()) {
            return;
          }
          leaderboardsPreference.setEnabled(true);
          try {
            dialog.dismiss();
          } catch (IllegalArgumentException e) {
            // Just in case, do nothing
          }
        }
      };
      // The API request runs on a new thread; the callbacks above handle the result.
      new Thread(new ApiClient.SetLeaderboardsTask(leaderboards, callback)).start();
    }else if(key.equals("game_services_achievements")) {
      // Any change to this key, on or off, sets gameServicesEnabled to true.
      app.gameServicesEnabled = true;
    }else if(key.equals("analytics")) {
      // The value defaults to true when the key is missing.
      Analytics.getInstance().setEnabled(sharedPreferences.getBoolean(key, true));
    }
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    if(preference.getKey().equals("tutorials")) {
      Dialogs.showConfirm(
        this,
        R.string.pref_reset_warning_tutorials_title,
        R.string.pref_reset_warning_tutorials,
        R.string.dialog_reset,
        R.string.dialog_cancel,
        0,
        new TutorialsResetAction(0, this),
        null
      );
    }
    if(preference.getKey().equals("score_and_stars")) {
      Dialogs.showConfirm(
        this,
        R.string.pref_reset_warning_scores_and_stars_title,
        R.string.pref_reset_warning_scores_and_stars_1,
        R.string.dialog_delete,
        R.string.dialog_cancel,
        0,
        new ScoresResetAction(0, this),
        null
      );
    }
    if(preference.getKey().equals("custom_drills")) {
      Dialogs.showConfirm(
        this,
        R.string.pref_reset_warning_custom_drills_title,
        R.string.pref_reset_warning_custom_drills,
        R.string.dialog_reset,
        R.string.dialog_cancel,
        0,
        new CustomDrillsResetAction(0, this),
        null
      );
    }
    return true;
  }

  @Override
  public final void onStart() {
    String tag = Tags.TAG;
    super.onStart();
  }

  @Override
  public final void onStop() {
    String tag = Tags.TAG;
    super.onStop();
  }
  
}
