/*
 * Hosts the settings screen with a light or dark theme. It uses a two-pane layout when the content
 * container exists and a single container otherwise. showPreferenceFragment swaps the shown
 * preference page in either layout. The locale from App is applied to the configuration before
 * resources load, and it is reapplied with the reloaded settings whenever the screen pauses.
 */
package com.zalberio.completetrainerapps.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

import unnamed.ActivityClickListener;
import unnamed.AppActivity;
import unnamed.AppHolder;
import unnamed.ServiceNotifier;
import unnamed.BackPressCallback;
import unnamed.GeneralPreferenceFragment;
import unnamed.IntConstant;
import unnamed.Logger2;
import unnamed.ReportPreferenceFragment;

public class SettingsActivity extends AppActivity {
    public static final int DEFAULT_ID;

    static {
        DEFAULT_ID = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView for it to take effect.
        if (App.instance.isDarkMode()) {
            setTheme(R.style.Theme_App_Dark_Settings);
        } else {
            setTheme(R.style.Theme_App_Settings);
        }

        // Passing null discards saved state, so the fragment manager restores no fragments and the
        // transactions below always build fresh ones.
        super.onCreate(null);

        setContentView(R.layout.activity_settings);

        AppHolder.setupWindow(this, false);

        // The layout decides the mode: a content container means headers and content side by side,
        // without it one container holds the general preferences.
        if (findViewById(R.id.preference_content_container) != null)  {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.preference_headers_container, new ReportPreferenceFragment(), null);
            fragmentTransaction.replace(R.id.preference_content_container, new IntConstant(R.xml.pref_general), null);
            fragmentTransaction.commit();
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.settings_container, new GeneralPreferenceFragment(), null);
            fragmentTransaction.commit();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new ActivityClickListener(16, this));
        }

        View actionBarWrapper = findViewById(R.id.action_bar_wrapper);
        if (actionBarWrapper != null) {
            AppHolder.applyInsets(actionBarWrapper, "ActionBarWrapper", true, true, true, false);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(2, this));
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Leaving the screen pushes any changed settings into the app info and reapplies the
        // locale.
        ServiceNotifier.loadSettings(App.instance.appInfo);

        App.instance.applyLocale();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {

        super.onDestroy();
    }

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // A blank Configuration is routed through the override below so App's locale is applied;
        // this must happen before resources are first used.
        applyOverrideConfiguration(new Configuration());
    }

    @Override
    public final void applyOverrideConfiguration(Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(App.instance.applyLocaleToConfiguration(overrideConfiguration));
    }

    /**
     * Builds the named fragment class, or an IntConstant from the key parsed as an int; a key that
     * is not numeric throws NumberFormatException. In two-pane mode the content is replaced
     * without a back stack entry. In single-pane mode the entry lets back return to the list; if
     * the back stack is not allowed, only a log message results and nothing is committed.
     */
    public final void showPreferenceFragment(Preference preference) {
        Bundle args = preference.getExtras();
        // Settings headers name no fragment class: their key is the preference XML id
        // (BasePreferenceFragment.addHeaderPreference), shown by an IntConstant.
        Fragment fragment = preference.getFragment() != null
                ? getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), preference.getFragment())
                : new IntConstant(Integer.parseInt(preference.getKey()));
        fragment.setArguments(args);

        if (findViewById(R.id.preference_content_container) != null)  {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.preference_content_container, fragment, null);
            fragmentTransaction.commit();
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.settings_container, fragment, null);

            if (fragmentTransaction.isAddToBackStackAllowed()) {
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } else {
                Logger2.report("This FragmentTransaction is not allowed to be added to the back stack.");
            }
        }
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Escape goes through the back dispatcher, so it acts exactly like the back button,
            // including the registered callback.
            case 111: // KEYCODE_ESCAPE
                getOnBackPressedDispatcher().onBackPressed();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
