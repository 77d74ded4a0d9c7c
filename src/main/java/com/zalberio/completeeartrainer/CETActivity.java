/*
 * Hosts the app's screens as fragments: one main fragment in fragment_container and a stack of
 * overlays in fragment_overlay_container, with NavigationManager's back stack and back callback
 * shared across activity instances. Launch intents, join links and app shortcuts are routed in
 * handleIntent. A settings change detected in onResume saves the top entry's state and recreates
 * the activity, and the new instance's handleIntent rebuilds the fragment from that entry. Menu,
 * key, touch and fling events go to the topmost fragment once a running helper session has had its
 * turn. The activity also owns the progress dialog and registers the sound bank downloader's
 * broadcast receivers in onResume, unregistering them in onPause.
 */
package com.zalberio.completeeartrainer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.OnBackPressedDispatcher;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.activities.InvalidInstallationActivity;
import com.zalberio.completetrainerapps.activities.SettingsActivity;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.LoginFragment;
import com.zalberio.completetrainerapps.fragments.MainFragment;
import com.zalberio.completetrainerapps.fragments.StatisticsFragment;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.ActivitySetupHelper;
import unnamed.AppActivity;
import unnamed.AppHolder;
import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.CloudSyncManager;
import unnamed.CustomDrillResult;
import unnamed.DeferredTask;
import unnamed.DownloadReceiver;
import unnamed.ExerciseState;
import unnamed.FragmentTransactionBuilder;
import unnamed.GlobalStatsDb;
import unnamed.GooglePlayStoreProvider;
import unnamed.ImageLoader;
import unnamed.MaterialDialogBuilder;
import unnamed.MenuUtils;
import unnamed.MessageLogger;
import unnamed.MultiTarget;
import unnamed.MultiTypeHolder;
import unnamed.NavigationBackCallback;
import unnamed.NavigationManager;
import unnamed.OverlayHelper;
import unnamed.OverlayState;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.ContextCompat;
import androidx.core.internal.view.SupportMenu;
import unnamed.Screen;
import unnamed.DownloadWatcher;
import unnamed.SoundBankDownloader;
import unnamed.SoundBankUtil;
import unnamed.MiscUtils;
import unnamed.PlayServicesCheckTask;
import unnamed.StringUtils;
import androidx.fragment.app.Fragment;

/**
 * Receives its own gestures: the GestureDetector created in onCreate calls back into the
 * OnGestureListener methods below, and only onFling among them does any work.
 */
public class CETActivity extends AppActivity implements GestureDetector.OnGestureListener {

    /**
     * Process-wide App singleton, cached in onCreate before the theme is chosen from it.
     */
    public App app;
    /**
     * Snapshot of app.appInfo.configVersion taken in onCreate. onResume recreates the activity
     * when the live value differs, e.g. 3 held here against 4 in appInfo.
     */
    public int configVersion;
    /**
     * Fragment in fragment_container, or the new top overlay after popOverlayFragment; menu
     * preparation, permission results, sharing and key handling all consult it.
     */
    public BaseFragment currentFragment;
    /**
     * Overlay fragments in push order, the last one topmost. Restored in onCreate from the tags
     * overlay_1, overlay_2 and so on, and flagged in the saved state by displayingOverlayFragment
     * while non-empty.
     */
    public final ArrayList<BaseFragment> overlayFragments = new ArrayList<>();
    /**
     * The single progress dialog managed by showProgressDialog; null when none is held. Dismissed
     * in onDestroy.
     */
    public CustomDrillResult progressDialog;
    /**
     * Active helper sequence, or null. While set, every key-up and every qualifying fling only
     * advances it; its helpers and currentIndex survive recreation through the saved state.
     */
    public OverlayHelper helperSession;
    /**
     * Created first in onCreate and dropped in onDestroy.
     */
    public ActivitySetupHelper setupHelper;
    /**
     * Fed every touch from dispatchTouchEvent and unconsumed ones from onTouchEvent; reports to
     * the OnGestureListener methods of this class.
     */
    public GestureDetector gestureDetector;
    /**
     * Sound bank download handler. Its receivers are registered in onResume and unregistered in
     * onPause, and its random bank index and status list are written into the saved state.
     */
    public SoundBankDownloader receiverManager;
    /**
     * Uptime in milliseconds of the last onPause, 0 for a fresh start; carried across recreation
     * under the pausedWhen key.
     */
    public long pausedWhen;
    // Sound settings of the exercise on screen (read by App.getAudioSession)
    public final ExerciseState exerciseState = new ExerciseState();

    public static final int DEFAULT_INDEX = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Order matters here: the theme is set before super.onCreate and setContentView so the
        // views inflate with it, the installation check runs before any layout work, and the saved
        // state decides between handling the intent and rebuilding from restored fragments.
        setupHelper = new ActivitySetupHelper(this);

        Intent intent = getIntent();

        app = App.instance;
        configVersion = app.appInfo.configVersion;
        if (app.isDarkMode()) {
            setTheme(R.style.Theme_App_Dark);
        } else {
            setTheme(R.style.Theme_App);
        }

        super.onCreate(savedInstanceState);

        /*
         * Handle possible broken app components we cannot recover from.
         */
        boolean validInstallation;
        // Loading a drawable used by the layout probes whether the packaged resources are usable;
        // a null result or any exception counts as a broken installation.
        try {
            Resources resources = getResources();
            validInstallation = ResourcesCompat.getDrawable(resources,
                    R.drawable.continue_card_background, null) != null;
        } catch (Exception e) {
            MiscUtils.recordException(e);
            validInstallation = false;
        }
        // A broken installation sends the user to InvalidInstallationActivity and stops setup,
        // leaving receiverManager and gestureDetector null. Because finish() is called inside
        // onCreate, the activity goes straight to onDestroy, which null-checks receiverManager.
        if (!validInstallation) {
            Intent invalidInstallationActivityIntent = new Intent(this,
                    InvalidInstallationActivity.class);
            startActivity(invalidInstallationActivityIntent);
            finish();
            return;
        }

        try {

            // The check task must start on the main looper. Any failure here, including this
            // thrown state exception, is swallowed so the launch continues.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                throw new IllegalStateException("Must be called on the UI thread");
            }
            new PlayServicesCheckTask(this).execute();
        } catch (Exception ignored) {
        }

        // Move the back navigation callback over to this activity
        NavigationManager nd = NavigationManager.getInstance();
        // NavigationManager keeps one back callback and a weak reference to the activity holding
        // it. If another live activity still holds it, it is removed there and then added to this
        // dispatcher. When the reference already points here nothing changes, so the callback is
        // never added twice. A collected reference reads as null and is replaced.
        NavigationBackCallback backCallback = nd.backCallback;
        Reference<?> activityReference = nd.activityReference;
        CETActivity previousActivity;
        if (activityReference != null) {
            previousActivity = (CETActivity) activityReference.get();
        } else {
            previousActivity = null;
        }
        if (previousActivity != null && previousActivity != this) {
            backCallback.remove();
        }
        if (previousActivity != this) {
            OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
            dispatcher.addCallback(backCallback);
            nd.activityReference = new WeakReference<>(this);
        }

        setContentView(R.layout.activity_main);

        AppHolder.setupWindow(this, false);

        AppHolder.applyInsets(findViewById(
                R.id.achievement_unlock_toast_container), "AchievementUnlockToastContainer",
                true,
                true,
                true,
                true);

        // Receives savedInstanceState, the same bundle into which onSaveInstanceState writes
        // currentRandomSoundBank and soundBankDownloaded.
        receiverManager = new SoundBankDownloader(this, app.
                getOutputSampleRate(), savedInstanceState);
        receiverManager.onDownloadStateChanged();

        // Hardware volume keys adjust media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        gestureDetector = new GestureDetector(this, this);

        // On recreation, a lost navigation stack is treated as a fresh launch. Otherwise the
        // fragment manager has already re-added the fragments in super.onCreate, and only the
        // overlay list, pausedWhen and the helper session are rebuilt here.
        if (savedInstanceState != null) {
            if (NavigationManager.getInstance().backStack.peek() == null) {
                AppLogger.warn("Navigation stack is" +
                        " empty when restoring activity");
                pausedWhen = 0;
                handleIntent(intent, false);
            } else {
                pausedWhen = savedInstanceState.getLong("pausedWhen");

                if (savedInstanceState.getBoolean("displayingOverlayFragment", false)) {
                    findViewById(R.id.fragment_overlay_container).setVisibility(View.VISIBLE);
                    // Tags are numbered from 1 and searched in order up to the first missing one,
                    // so overlays enter the list in push order; a gap would leave out every
                    // overlay after it.
                    int i = 0;
                    Fragment overlayFragment;
                    while ((overlayFragment = getSupportFragmentManager().findFragmentByTag("overlay_" + (++i))) !=
                            null) {
                        overlayFragments.add((BaseFragment) overlayFragment);
                    }
                }

                // helperIDs is only saved while a helper session exists, so its absence means none
                // was running.
                String[] helpers = savedInstanceState.getStringArray("helperIDs");
                if (helpers != null) {
                    helperSession = new OverlayHelper(this, savedInstanceState.
                            getInt("helperIDIndex", 0), helpers);
                }
            }
        } else {
            pausedWhen = 0;
            handleIntent(intent, false);
        }

        ImageLoader.preload(
                "full_screen_dialog_background.jpg");
    }

    /**
     * Called when the system detects that this Activity should be destroyed.
     */
    @Override
    public final void onDestroy() {
        // Tears down what this instance owns: the progress dialog, the downloader's back-link, the
        // shared statistics database and, if still held here, the back callback.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Clearing the field keeps the downloader from reaching this destroyed activity through
        // it.
        if (receiverManager != null) {
            receiverManager.activity = null;
        }

        // The static instance is cleared before its SQLite helper is closed, so
        // GlobalStatsDb.instance stops pointing at a database whose helper is being closed.
        GlobalStatsDb stats = GlobalStatsDb.instance;
        if (stats != null) {
            GlobalStatsDb.instance = null;
            SQLiteOpenHelper helper = stats.helper;
            if (helper != null) {
                helper.close();
                stats.helper = null;
            }
        }
        setupHelper = null;

        NavigationManager nd = NavigationManager.getInstance();
        Reference<?> activityReference = nd.activityReference;
        CETActivity registeredActivity;
        if (activityReference != null) {
            registeredActivity = (CETActivity) activityReference.get();
        } else {
            registeredActivity = null;
        }
        // The callback is detached only when it is still registered here or its holder was
        // collected. If a newer activity, such as the one started by the restart in onResume, took
        // it over in its onCreate, it is left alone.
        if (registeredActivity == null || registeredActivity == this) {
            nd.backCallback.remove();
            nd.activityReference = null;
        }

        super.onDestroy();
    }

    /**
     * Called when the system is about to start resuming a previous Activity.
     */
    @Override
    public final void onPause() {

        // Recorded before the receivers are removed; saved by onSaveInstanceState.
        pausedWhen = SystemClock.uptimeMillis();

        SoundBankDownloader downloader = receiverManager;
        // Both receivers come from onResume. Unregistering one that isn't registered throws
        // IllegalArgumentException, which is ignored so super.onPause is still reached; if the
        // first call throws, the second is skipped.
        try {
            DownloadReceiver completeReceiver = downloader.downloadCompleteReceiver;
            if (completeReceiver != null) {
                downloader.activity.unregisterReceiver(completeReceiver);
            }
            DownloadReceiver clickReceiver = downloader.notificationClickedReceiver;
            if (clickReceiver != null) {
                downloader.activity.unregisterReceiver(clickReceiver);
            }
        } catch (IllegalArgumentException ignored) {
        }
        // Marks the running watcher thread as finished. onResume starts the downloader again when
        // a download id is pending.
        DownloadWatcher downloadTask = downloader.downloadThread;
        if (downloadTask != null) {
            downloadTask.finished = true;
        }

        super.onPause();
    }

    /**
     * Called when the Activity becomes visible.
     */
    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Called when the Activity starts interacting with the user.
     */
    @Override
    public final void onResume() {
        super.onResume();

        boolean needsRestart = false;
        // The snapshot from onCreate is compared with the live value, which settings changes
        // raise.
        if (configVersion != app.appInfo.configVersion) {
            needsRestart = true;
        }

        if (needsRestart) {
            // Settings changed: save the current entry's state and recreate the activity
            NavigationManager nd = NavigationManager.getInstance();
            MultiTypeHolder entries = nd.backStack;
            // Overlay entries are popped from the navigation stack together with their fragments
            // until a non-overlay entry is on top, because handleIntent refuses to rebuild from an
            // overlay entry.
            while (entries.peek().isOverlay) {
                entries.pop();
                App.instance.currentActivity.popOverlayFragment();
            }

            // The main fragment's state is stored on that entry so
            // NavigationManager.createFragment can rebuild it in the new instance. After the pops,
            // currentFragment is the fragment in fragment_container again.
            OverlayState overlayEntry = entries.peek();
            if (overlayEntry != null) {
                BaseFragment f = App.instance.currentActivity.currentFragment;
                if (f != null) {
                    Bundle extras = new Bundle();
                    f.onSaveInstanceState(extras);
                    overlayEntry.savedInstanceState = extras;
                }
            }

            // isActivityRefresh makes the new instance's handleIntent rebuild from the top stack
            // entry instead of routing to the main screen. The same Intent object is reused, so
            // its original data travels along.
            Intent restartIntent = getIntent();
            restartIntent.putExtra("isActivityRefresh", true);
            finish();
            startActivity(restartIntent);
        } else {
            // Listen for sound bank download events
            SoundBankDownloader downloader = receiverManager;
            IntentFilter clickFilter = new IntentFilter(
                    "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");
            DownloadReceiver clickReceiver = new DownloadReceiver(downloader, 0);
            downloader.notificationClickedReceiver = clickReceiver;
            // From API 33 each receiver is registered through ContextCompat with an explicit
            // exported flag; older versions use the two-argument registerReceiver. onPause
            // unregisters both.
            int sdkInt = Build.VERSION.SDK_INT;
            CETActivity clickActivity = downloader.activity;
            if (sdkInt >= 33) {
                ContextCompat.registerReceiver(clickActivity, clickReceiver, clickFilter, ContextCompat.RECEIVER_EXPORTED);
            } else {
                clickActivity.registerReceiver(clickReceiver, clickFilter);
            }
            IntentFilter completeFilter = new IntentFilter(
                    "android.intent.action.DOWNLOAD_COMPLETE");
            DownloadReceiver completeReceiver = new DownloadReceiver(downloader, 1);
            downloader.downloadCompleteReceiver = completeReceiver;
            CETActivity completeActivity = downloader.activity;
            if (sdkInt >= 33) {
                ContextCompat.registerReceiver(completeActivity, completeReceiver,
                        completeFilter, ContextCompat.RECEIVER_EXPORTED);
            } else {
                completeActivity.registerReceiver(completeReceiver, completeFilter);
            }
            // -1 means no download is pending; a pending id makes the downloader start again after
            // onPause stopped its watcher.
            if (downloader.downloadId != -1L) {
                downloader.start();
            }

            if (pausedWhen > 0) {
                SystemClock.uptimeMillis();
            }

        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents arriving while the activity is alive are routed with newInstance true, so one
        // without recognised data leaves the current screen as it is.
        handleIntent(intent, true);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        GooglePlayStoreProvider billingStore = App.instance.activityTracker.paddleHelper;
        // Only LoginFragment overlays get the result; the main fragment and other overlays don't.
        for (BaseFragment f : overlayFragments) {
            if (f instanceof LoginFragment) {
                ((LoginFragment) f).onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys onCreate reads back: helperIDs, helperIDIndex, displayingOverlayFragment
        // and pausedWhen, plus the two sound bank entries passed to SoundBankDownloader. The
        // overlay fragments themselves are found again through their overlay_N tags.
        super.onSaveInstanceState(savedInstanceState);

        if (helperSession != null) {
            savedInstanceState.putStringArray("helperIDs", helperSession.helpers);
            savedInstanceState.putInt("helperIDIndex", helperSession.currentIndex);
        }
        if (!overlayFragments.isEmpty()) {
            savedInstanceState.putBoolean("displayingOverlayFragment", true);
        }
        savedInstanceState.putLong("pausedWhen", pausedWhen);

        savedInstanceState.putInt(
                "currentRandomSoundBank",
                receiverManager.currentRandomSoundBank);
        savedInstanceState.putIntegerArrayList(
                "soundBankDownloaded",
                receiverManager.statusList);
    }

    /**
     * Called when the Activity is no longer visible.
     */
    @Override
    public final void onStop() {

        super.onStop();
    }
    
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        // AndroidX menus support group dividers directly; framework menus get them only from API
        // 28, and older ones show groups without dividers.
        if (menu instanceof SupportMenu) {
            ((SupportMenu) menu).setGroupDividerEnabled(true);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                MenuUtils.setGroupDividerEnabled(menu, true);
            }
        }

        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        // The current fragment decides visibility and enabled state; without one, the activity's
        // own rules in isMenuItemVisible and isMenuItemEnabled are applied item by item.
        if (currentFragment != null) {
            currentFragment.prepareMenu(menu);
        } else {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setVisible(isMenuItemVisible(item.getItemId()));
                item.setEnabled(isMenuItemEnabled(item.getItemId()));
            }
        }
        return true;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each request code maps to one StatisticsFragment action: 5679 starts an export, 5680 an
        // import. The action runs only if a result came back, the first permission was granted,
        // and the current fragment is still attached and is a StatisticsFragment; otherwise the
        // result is dropped.
        switch (requestCode) {
            case 5679: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                        (currentFragment != null) &&
                        (currentFragment.isAdded())) {
                    if (currentFragment instanceof StatisticsFragment) {
                        ((StatisticsFragment)currentFragment).startExport();
                    }
                }
                break;
            }
            case 5680: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                        (currentFragment != null) &&
                        (currentFragment.isAdded())) {
                    if (currentFragment instanceof StatisticsFragment) {
                        ((StatisticsFragment)currentFragment).startImport();
                    }
                }
                break;
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
    	// The current fragment gets first refusal; only items it leaves unhandled reach the
    	// activity's own actions.
    	if ((this.currentFragment != null) &&
    		(this.currentFragment.handleMenuItem(item))) {
        	return true;
        }

        int itemId = item.getItemId();
        // Up acts as Back everywhere except on MainFragment, where it gets the default handling.
        if (itemId == android.R.id.home) {
            if (!(currentFragment instanceof MainFragment)) {
                getOnBackPressedDispatcher().onBackPressed();
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        } else if (itemId == R.id.menu_share) {
            // Failures to start the chooser are swallowed and the item still counts as handled.
            try {
                startActivity(Intent.createChooser(createShareIntent(), getResources().getString(
                        R.string.share_chooser)));
            } catch (Exception ignored) {

            }
            return true;
        } else if (itemId == R.id.menu_my_account) {
            NavigationManager.getInstance().goToMyAccount();
            return true;
        } else if (itemId == R.id.menu_refresh) {
            CloudSyncManager.getInstance().retrySync();
            // The sync request's first argument depends on whether the signed-in user is a
            // student; with no user the non-student value is passed.
            app.getSyncState().requestSync(app.getSyncState().user != null
                    && app.getSyncState().user.isAStudent() ? 9 : 1, null);
            return true;
        } else if (itemId == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (itemId == R.id.menu_teachers) {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://portal.example"));
            // If no app can open the link, a message is shown instead. This branch returns the
            // superclass result rather than true.
            try {
                startActivity(i);
            } catch (Exception e) {
                MessageLogger.showMessage("No app found to handle intent");
            }
            return super.onOptionsItemSelected(item);
        } else if (itemId == R.id.menu_about) {
            NavigationManager.getInstance().goToScreen2(Screen.ABOUT, null, null);
            return true;
        } else if (itemId == R.id.menu_full_version) {
            SoundBankUtil.showBuyDialog(this, R.string.dialog_full_version_title, 0);
            return true;
        } else if (itemId == R.id.menu_sound_banks) {
            NavigationManager.getInstance().goToScreen2(Screen.SOUND_BANKS, null, null);
            return true;
        } else if (itemId == R.id.menu_statistics) {
            NavigationManager.getInstance().goToScreen2(Screen.STATISTICS, null, null);
            return true;
        } else if (itemId == R.id.menu_send_report) {
            MessageLogger.showMessage("The app will crash in 3 seconds so the report can be sent to" +
                    " us. Thank you!");
            // Shows the message, then posts a DeferredTask to the main handler to run 3000 ms
            // later.
            App.instance.getMainHandler().postDelayed(new DeferredTask(13), 3000);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fallback visibility, used only when no fragment prepares the menu. Refresh needs cloud sync,
     * and the full-version item shows while licenseStateKnown is false. Save, edit, database
     * export and import, send report and any unlisted id are hidden.
     */
    public final boolean isMenuItemVisible(int menuId) {
        if (menuId == R.id.menu_save) {
            return false;
        } else if (menuId == R.id.menu_edit) {
            return false;
        } else if (menuId == R.id.menu_share) {
            return true;
        } else if (menuId == R.id.menu_my_account) {
            return true;
        } else if (menuId == R.id.menu_refresh) {
            return CloudSyncManager.isCloudSyncAvailable();
        } else if (menuId == R.id.menu_sound_banks) {
            return true;
        } else if (menuId == R.id.menu_statistics) {
            return true;
        } else if (menuId == R.id.menu_settings) {
            return true;
        } else if (menuId == R.id.menu_teachers) {
            return true;
        } else if (menuId == R.id.menu_about) {
            return true;
        } else if (menuId == R.id.menu_full_version) {
            return !app.activityTracker.licenseStateKnown;
        } else if (menuId == R.id.menu_export_database) {
            return false;
        } else if (menuId == R.id.menu_import_database) {
            return false;
        } else if (menuId == R.id.menu_send_report) {
            return false;
        }
        return false;
    }

    public final boolean isMenuItemEnabled(int menuId) {
        // Only refresh can be disabled: it is off without cloud sync and off while syncState is 1
        // and inProgress is set. Example: syncState 1 with inProgress true gives false; syncState
        // 2 with inProgress true gives true.
        if (menuId == R.id.menu_refresh) {
            if (CloudSyncManager.isCloudSyncAvailable()) {
                CloudSyncManager cloudSyncManager = CloudSyncManager.getInstance();
                return ((cloudSyncManager.syncState != 1) ||
                        (!cloudSyncManager.inProgress));
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public final void handleIntent(Intent intent, boolean newInstance) {
        // A refresh started by onResume rebuilds the main fragment from the top stack entry,
        // including the state saved on it. A refresh flag with an empty stack falls through to
        // normal routing. newInstance is false from onCreate and true from onNewIntent.
        if ((intent.getBooleanExtra("isActivityRefresh", false)) &&
            (NavigationManager.getInstance().backStack.peek() != null)) {
            OverlayState currentEntry = NavigationManager.getInstance().backStack.peek();
            if (currentEntry == null) {
                String msg = "applyCurrentEntryToActivity() called, but navigation stack is empty";
                StringUtils.logError(msg);
                return;
            }
            // An overlay entry can't be shown as the main fragment, so nothing is built; onResume
            // pops overlays before restarting for this reason.
            if (currentEntry.isOverlay) {
                String msg = "applyCurrentEntryToActivity() called, but last entry is an overlay";
                StringUtils.logError(msg);
                return;
            }

            replaceFragment(NavigationManager.createFragment(currentEntry));
        } else {
            String action = intent.getDataString();
            // Join links over http or https reset navigation to the custom training wizard with
            // the link's last path segment as shareUID; a path ending in /join/abc passes abc.
            if ((action != null) && (action.startsWith("http://app.example/join") ||
                            action.startsWith("https://app.example/join"))) {
                AppLogger.log("Activity launched with the intent " + action);
                Uri uri = intent.getData();
                if (uri != null) { // deep link
                    Bundle args = new Bundle();
                    args.putString("shareUID", uri.getLastPathSegment());
                    NavigationManager.getInstance().resetAndGoToScreen(Screen.CUSTOM_TRAINING_WIZARD,
                            args);
                }
            } else if ((action != null) && (action.startsWith("shortcut_"))) {
                AppLogger.log("Activity launch with the intent " + action);

                // App shortcuts exist from API 25. The id after the 9-character shortcut_ prefix
                // is handed on, so shortcut_arcade passes arcade.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    if (action.startsWith("shortcut_")) {
                        MultiTypeHolder.postIfSupported(this, action.substring(9));
                    }
                }

                // Continue restores the saved home stack when it can, otherwise it opens the main
                // screen. An unknown shortcut also ends on the main screen.
                if (action.equals("shortcut_continue")) {
                    if (!NavigationManager.getInstance().restoreHomeStack(null)) {
                        NavigationManager.getInstance().goToMainScreen(null);
                    }
                } else if (action.equals("shortcut_arcade")) {
                    NavigationManager.getInstance().resetAndGoToScreen(Screen.ARCADE, null);
                } else if (action.equals("shortcut_custom_training")) {
                    NavigationManager.getInstance().resetAndGoToCustomTraining(null,
                            true);
                } else if (action.startsWith("shortcut_custom_program_")) {
                    // The 24-character shortcut_custom_program_ prefix is stripped, so
                    // shortcut_custom_program_abc starts the program with UUID abc.
                    startCustomProgram(action.substring(24));
                } else {
                    NavigationManager.getInstance().goToMainScreen(null);
                }
            } else {
                // Only a fresh launch falls back to the main screen; a plain intent delivered to a
                // running activity changes nothing.
                if (!newInstance) {
                    NavigationManager.getInstance().goToMainScreen(null);
                }
            }
        }
    }

    public final void startCustomProgram(String programUUID) {
        // When getUserData(false) returns null, user data isn't loaded yet. A progress dialog is
        // shown and a BackgroundTask carrying the retry runnable is posted to the background
        // thread. The runnable hides the dialog and calls this method again, and the call then
        // takes the loaded branch.
        if (app.getUserData(false) == null) {
            showProgressDialog(true, R.string.reading_local_data, false, null);
            Runnable onUserDataLoaded = new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(false, 0, false, null);
                    startCustomProgram(programUUID);
                }
            };
            App.postToBackgroundThread(new BackgroundTask(0, onUserDataLoaded));
        } else {
            CustomProgram program = app.getUserData(true).getPrograms().get(programUUID);
            // A UUID that isn't among the user's programs shows a message and falls back to custom
            // training without its wizard flag.
            if (program != null) {
                NavigationManager.getInstance().navigateToCustomProgram(program, null, null);
            } else {
                MessageLogger.showMessageResource(R.string.custom_program_unavailable);
                NavigationManager.getInstance().resetAndGoToCustomTraining(null, false);
            }
        }
    }

    public final void replaceFragment(BaseFragment fragment) {
        // The fragment goes into fragment_container under the tag main with no transition.
        // isFinishing is checked before each step so a closing activity gets no transaction. An
        // IllegalStateException from the fragment manager, as after the state was saved, is
        // swallowed and the change is dropped.
        if (isFinishing()) {
            return;
        }
        try {
            FragmentTransactionBuilder transaction = new FragmentTransactionBuilder(getSupportFragmentManager());
            if (!isFinishing()) {
                transaction.transition = 0;
                transaction.replace(R.id.fragment_container, fragment, "main");
            }
            if (!isFinishing()) {
                transaction.commit(false);
            }
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Pops the topmost overlay fragment from the fragment_overlay_container.
     */
    public final void popOverlayFragment() {
        // Does nothing when no overlay is shown. The container is hidden once the last overlay
        // leaves, and currentFragment moves down before the removal is committed.
        if (!overlayFragments.isEmpty()) {
            BaseFragment topFragment = overlayFragments.remove(overlayFragments.size() - 1);
            if (overlayFragments.isEmpty()) {
                findViewById(R.id.fragment_overlay_container).setVisibility(View.GONE);
            }
            // The fragment below becomes current again.
            currentFragment = overlayFragments.isEmpty()
                    ? (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                    : overlayFragments.get(overlayFragments.size() - 1);
            // For a finishing activity the removal transaction is skipped, though the list and
            // currentFragment are already updated. Otherwise insets are re-requested for the new
            // top fragment.
            if (!isFinishing()) {
                try {
                    FragmentTransactionBuilder transaction = new FragmentTransactionBuilder(getSupportFragmentManager());
                    transaction.remove(topFragment);
                    transaction.commit(false);
                } catch (IllegalStateException ignored) {
                }
                AppHolder.requestApplyInsets(getCurrentFragment());
            }
        }
    }

    public final void showProgressDialog(boolean show, int textId, boolean cancelable,
                                   DialogInterface.OnCancelListener cancelListener) {

        // Calls from other threads are reposted to the main thread with the same arguments, so the
        // dialog is only touched there.
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(show, textId, cancelable, cancelListener);
                }
            });
            return;
        }

        if (isFinishing()) {
            return;
        }
        if (show) {
            // A held dialog that is no longer showing, for example after the user cancelled it, is
            // dropped so a fresh one is built. A showing dialog is reused and only its text and
            // cancel settings change, and an empty string hides the text view.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog = null;
            }
            if (progressDialog == null) {
                MaterialDialogBuilder dialogBuilder = new MaterialDialogBuilder(this);
                dialogBuilder.setContentResource(textId);
                dialogBuilder.setIndeterminateProgress();
                progressDialog = new CustomDrillResult(dialogBuilder);
                progressDialog.setCancelable(cancelable);
                // The cancel listener is set only for cancelable dialogs.
                if (cancelable) {
                    progressDialog.setOnCancelListener(cancelListener);
                }
                progressDialog.show();
            } else {
                String content = progressDialog.builder.context.getString(textId);
                progressDialog.contentView.setText(content);
                progressDialog.contentView.setVisibility(
                        TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
                progressDialog.setCancelable(cancelable);
                if (cancelable) {
                    progressDialog.setOnCancelListener(cancelListener);
                }
            }
        } else if (progressDialog != null) {
            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is already
                // detached; the reference is cleared either way.
                progressDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
            progressDialog = null;
        }
    }

    public final void hideProgressDialog() {
        // Shares showProgressDialog's thread hop, so it may be called from any thread.
        showProgressDialog(false, 0, false, null);
    }

    public final void initHelper(String... helpers) {
        // Starts a session at index 0 only if none is running; a call while one is active is
        // ignored, helpers included.
        if (helperSession == null) {
            helperSession = new OverlayHelper(this, 0, helpers);
        }
    }

    public static void submitLeaderboardScore(final int screenSize, final String leaderboardId,
                                              final int trainingVersion, final int scoringAlgorithm) {
        // The four values go out as node0 to node3, with node3 always 0, alongside scoringVersion
        // 1. The leaderboard overlay for leaderboardId then opens through NavigationManager, since
        // this static method has no activity instance.
        Bundle args = new Bundle();
        args.putInt("node0", screenSize);
        args.putInt("node1", trainingVersion);
        args.putInt("node2", scoringAlgorithm);
        args.putInt("node3", 0);
        args.putInt("scoringVersion", 1);

        NavigationManager.getInstance().displayScreenOverlay2(Screen.LEADERBOARD, leaderboardId,
                args);
    }

    public final BaseFragment getCurrentFragment() {
        // Topmost overlay if any, else the main fragment.
        return overlayFragments.isEmpty() ? currentFragment
                : (BaseFragment) StringUtils.getFromEnd(overlayFragments, 1);
    }

    public final Intent createShareIntent() {
        String title = null;
        // Logs a sharing event naming the current fragment's class. The shared text is the top
        // overlay's extra title, else the current fragment's, else the share_default string; the
        // subject is the app name.
        if (currentFragment != null) {
            MultiTarget.getInstance().logSelectContent("events",
                    "sharing", currentFragment.getClass().getSimpleName());
        }
        final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        if (!overlayFragments.isEmpty()) {
            title = ((BaseFragment) StringUtils.getFromEnd(overlayFragments, 1)).getExtraTitle();
        } else if (currentFragment != null) {
            title = currentFragment.getExtraTitle();
        }
        if (title == null) {
            title = getResources().getString(R.string.share_default);
        }
        sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
        String subject = getResources().getString(R.string.app_name);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        return sharingIntent;
    }

    @Override
    public final void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Every override configuration passes through App.applyLocaleToConfiguration before the
        // platform applies it.
        overrideConfiguration = App.instance.applyLocaleToConfiguration(overrideConfiguration);
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // An empty override is applied right after the base context is attached and before any
        // resources are read, which is when the platform still accepts one; the locale is filled
        // in by applyOverrideConfiguration above.
        Configuration initialConfig = new Configuration();
        applyOverrideConfiguration(initialConfig);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // A running helper session takes every key-up, whatever the key, and advances.
        if (helperSession != null) {
            helperSession.next();
            return true;
        }

        if (currentFragment == null) {
            return super.onKeyUp(keyCode, event);
        }

        boolean handledKey;
        // The topmost overlay, or else the main fragment, may consume the key; an unconsumed
        // Escape acts like Back.
        if (!overlayFragments.isEmpty()) {
            handledKey = ((BaseFragment) StringUtils.getFromEnd(overlayFragments, 1)).onKey(keyCode,
                    event);
        } else {
            handledKey = currentFragment.onKey(keyCode, event);
        }
        if (handledKey) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only the dominant axis counts, and both its distance and its velocity must exceed 100,
        // in pixels and pixels per second. Example: start (0,0), end (150,40), velocityX 300 is a
        // rightward swipe, so a helper session advances, else the top fragment's
        // isRefreshAllowed() is returned. Left, down and up swipes use isRefreshable, isActive and
        // usesCustomToolbar in the same way.
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            float absX = Math.abs(diffX);
            float absY = Math.abs(diffY);
            // Horizontal swipes
            if (absX > absY) {
                if (!(Math.abs(diffX) > 100) || !(Math.abs(velocityX) > 100)) {
                    return false;
                }
                if (diffX > 0) {
                    if (helperSession != null) {
                        helperSession.next();
                        return true;
                    } else if (!overlayFragments.isEmpty()) {
                        return overlayFragments.get(overlayFragments.size() - 1).isRefreshAllowed();
                    } else {
                        return currentFragment.isRefreshAllowed();
                    }
                } else {
                    if (helperSession != null) {
                        helperSession.next();
                        return true;
                    } else if (!overlayFragments.isEmpty()) {
                        return overlayFragments.get(overlayFragments.size() - 1).isRefreshable();
                    } else {
                        return currentFragment.isRefreshable();
                    }
                }
            } else { // vertical swipes
                if (!(Math.abs(diffY) > 100) || !(Math.abs(velocityY) > 100)) {
                    return false;
                }
                if (diffY > 0) {
                    if (helperSession != null) {
                        helperSession.next();
                        return true;
                    } else if (!overlayFragments.isEmpty()) {
                        return overlayFragments.get(overlayFragments.size() - 1).isActive();
                    } else {
                        return currentFragment.isActive();
                    }
                } else {
                    if (helperSession != null) {
                        helperSession.next();
                        return true;
                    } else if (!overlayFragments.isEmpty()) {
                        return overlayFragments.get(overlayFragments.size() - 1).
                                usesCustomToolbar();
                    } else {
                        return currentFragment.usesCustomToolbar();
                    }
                }
            }
        } catch (Exception exception) {
            return false;
        }
    }

    @Override
    public final void onLongPress(MotionEvent e) {
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent e) {
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Multi-touch events are swallowed whenever a fragment is shown, so no view receives
            // them.
            if (ev.getPointerCount() > 1) {
                if (currentFragment != null) {
                    return true;
                }
            }
            // The gesture detector sees each event first; an event it consumes, such as a handled
            // fling, never reaches the views.
            if (gestureDetector.onTouchEvent(ev)) {
                return true;
            }
            return super.dispatchTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException aioob) {
            return false;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Events that no view consumed also reach the gesture detector here.
        return gestureDetector.onTouchEvent(event);
    }

    public final void notifyFragments(final int position) {
        // Asks the main fragment and every overlay to scroll to position, reposting to the main
        // thread when called from another thread.
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyFragments(position);
                }
            });
            return;
        }

        if (currentFragment != null) {
            currentFragment.scrollTo2(position);
        }
        for (BaseFragment overlayFragment : overlayFragments) {
            overlayFragment.scrollTo2(position);
        }
    }

}
