package com.zalberio.completetrainerapps.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

import unnamed.ActivityClickListener;
import unnamed.AppActivity;
import unnamed.AppConfig;
import unnamed.AppHolder;
import unnamed.AppInfoStore;
import unnamed.BackPressCallback;
import unnamed.FragmentInstantiator;
import unnamed.FragmentTransactionBuilder;
import unnamed.GeneralPreferenceFragment;
import unnamed.IntConstant;
import unnamed.Logger2;
import unnamed.ManagedFragment;
import unnamed.ReportPreferenceFragment;
import unnamed.Tasks;

/**
 * Settings screen. It uses two panes when the layout has a content container, and one pane
 * otherwise.
 */
public class SettingsActivity extends AppActivity {
    public static final int DEFAULT_ID;

    static {
        DEFAULT_ID = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        String appPackage = AppConfig.packageName;

        // The theme must be set before super.onCreate so the views inflated afterwards use it.
        if (App.instance.isDarkMode()) {
            setTheme(R.style.Theme_App_Dark_Settings);
        } else {
            setTheme(R.style.Theme_App_Settings);
        }

        // The saved state is not passed on. Fragments are placed anew below on every creation.
        super.onCreate(null);

        setContentView(R.layout.activity_settings);

        AppHolder.setupWindow(this, false);

        // A content container means the two-pane layout: headers on one side, general preferences
        // on the other.
        if (findViewById(R.id.preference_content_container) != null)  {
            FragmentTransactionBuilder fragmentTransaction = new FragmentTransactionBuilder(getFragmentTransactionHost());
            fragmentTransaction.replace(R.id.preference_headers_container, new ReportPreferenceFragment(), null);
            fragmentTransaction.replace(R.id.preference_content_container, new IntConstant(R.xml.pref_general), null);
            fragmentTransaction.commitInternal(false);
        } else {
            FragmentTransactionBuilder fragmentTransaction = new FragmentTransactionBuilder(getFragmentTransactionHost());
            fragmentTransaction.replace(R.id.settings_container, new GeneralPreferenceFragment(), null);
            fragmentTransaction.commitInternal(false);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        if (toolbar != null) {
            setAppActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new ActivityClickListener(16, this));
        }

        View actionBarWrapper = findViewById(R.id.action_bar_wrapper);
        if (actionBarWrapper != null) {
            AppHolder.applyInsets(actionBarWrapper, "ActionBarWrapper", true, true, true, false);
        }

        Tasks actionBar = getAppActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpEnabled(true);
        }

        // Back presses are routed through BackPressCallback action 2, which onKeyUp also reaches
        // through the dispatcher.
        getBackDispatcher().addCallback(this, new BackPressCallback(2, this));
    }

    @Override
    public final void onStart() {
        String appPackage = AppConfig.packageName;
        super.onStart();
    }

    @Override
    public final void onResume() {
        String appPackage = AppConfig.packageName;
        super.onResume();
    }

    @Override
    public final void onPause() {
        String appPackage = AppConfig.packageName;
        super.onPause();

        // App info is saved on every pause, and the locale is reapplied in case a setting changed
        // it.
        AppInfoStore.save(App.instance.appInfo);

        App.instance.applyLocale();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        String appPackage = AppConfig.packageName;
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStop() {
        String appPackage = AppConfig.packageName;
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        String appPackage = AppConfig.packageName;

        super.onDestroy();
    }

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Forces an override configuration so the app locale is applied even when nothing else
        // overrides it.
        applyOverrideConfiguration(new Configuration());
    }

    @Override
    public final void applyOverrideConfiguration(Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(App.instance.applyLocaleToConfiguration(overrideConfiguration));
    }

    /**
     * Opens the fragment named by a preference. In one-pane mode it also pushes that fragment onto
     * the back stack.
     */
    public final void showPreferenceFragment(Preference preference) {
        // Extras are created if absent, so the fragment always receives a non-null arguments
        // bundle.
        if (preference.mExtras == null) {
            preference.mExtras = new Bundle();
        }
        Bundle args = preference.mExtras;
        FragmentInstantiator instantiator = getFragmentTransactionHost().getFragmentInstantiator();
        getClassLoader();
        ManagedFragment fragment = instantiator.instantiate(preference.mFragment);
        fragment.setArguments(args);

        if (findViewById(R.id.preference_content_container) != null)  {
            FragmentTransactionBuilder fragmentTransaction = new FragmentTransactionBuilder(getFragmentTransactionHost());
            fragmentTransaction.replace(R.id.preference_content_container, fragment, null);
            fragmentTransaction.commitInternal(false);
        } else {
            FragmentTransactionBuilder fragmentTransaction = new FragmentTransactionBuilder(getFragmentTransactionHost());
            fragmentTransaction.replace(R.id.settings_container, fragment, null);

            // The back-stack entry lets Back return to the headers. If adding is not allowed,
            // nothing is committed and the fragment is not shown.
            if (fragmentTransaction.allowAddToBackStack) {
                fragmentTransaction.addToBackStack = true;
                fragmentTransaction.backStackName = null;
                fragmentTransaction.commitInternal(false);
            } else {
                Logger2.report("This FragmentTransaction is not allowed to be added to the back stack.");
            }
        }
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Escape behaves like Back.
            case 111: // KEYCODE_ESCAPE
                getBackDispatcher().dispatchBackPressed();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
