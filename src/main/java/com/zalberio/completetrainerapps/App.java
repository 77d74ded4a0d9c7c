/*
 * Holds process-wide state behind a static instance: plain SharedPreferences, an EncryptedPrefs
 * store fronted by in-memory caches, three HandlerThread queues plus a main-thread handler, and
 * one AudioEngine. onCreate sets instance first, then configures crash reporting, starts the
 * queues, opens the encrypted store, fills AppInfo defaults, and runs the migrations chosen by the
 * stored appVersion. After that it loads settings, applies locale and night mode, builds the audio
 * session, and registers itself for activity callbacks. Those callbacks track the current
 * CETActivity and drive the purchase helper. When a CETActivity is finished rather than recreated
 * for a configuration change, they stop audio and quit the queues.
 */
package com.zalberio.completetrainerapps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

import com.zalberio.audioengine.AudioOutput_AudioTrack;
import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.utils.Base64DecoderException;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import unnamed.AchievementManager;
import unnamed.ApiCompat;
import unnamed.AppConfig;
import unnamed.AppInfo;
import unnamed.ServiceNotifier;
import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.AudioDeviceUtils;
import unnamed.AudioEngine;
import unnamed.AudioEngine2;
import unnamed.AudioHandlerHolder;
import unnamed.CloudSyncManager;
import unnamed.CrashHandler;
import unnamed.CrashReporter;
import unnamed.CustomProgramManager;
import unnamed.DebugLog;
import unnamed.EncryptedPrefs;
import unnamed.ErrorLogger;
import unnamed.ExerciseState;
import unnamed.ImageLoader;
import unnamed.LicenseManager;
import unnamed.MiscUtils;
import unnamed.MultiTarget;
import unnamed.GooglePlayStoreProvider;
import unnamed.SoundBankUtil;
import unnamed.SyncCallback;
import unnamed.SyncManager;
import unnamed.TaskDispatcher;
import unnamed.TipManager;

// Application class: holds the plain and encrypted preferences, the handler queues,
// the audio session and the current CETActivity, and runs the migrations between app versions
public class App extends Application implements Application.ActivityLifecycleCallbacks
{

    /**
     * Assigned at the start of onCreate. Every static helper below dereferences it, so calling one
     * before onCreate throws NullPointerException.
     */
    public static App instance;

    public static App getInstance()
    {
        return instance;
    }

    /**
     * Set in onActivityCreated for each new CETActivity. onActivityDestroyed clears it only when
     * the destroyed activity is this same object. getAudioSession reads its exerciseState to
     * choose a sound bank.
     */
    public CETActivity currentActivity;

    /**
     * Created lazily by getMainHandler on the main looper. It is set to null when the current
     * activity is finally destroyed and is rebuilt on the next getMainHandler call.
     */
    public Handler mainHandler;
    public HandlerThread globalQueueThread;   // background thread
    public Handler globalQueue;               // background handler
    /**
     * Same lifecycle as the global pair: getBackgroundHandler creates the thread and handler
     * together, and rebuilds both if the thread is null or no longer alive.
     */
    public HandlerThread backgroundQueueThread;
    public Handler backgroundQueue;
    /**
     * Started and rebuilt by getCriticalDataHandler. It is the first queue quit in
     * onActivityDestroyed.
     */
    public HandlerThread criticalDataQueueThread;
    public Handler criticalDataQueue;

    /**
     * Goes through getMainHandler rather than the field, so posting still works after mainHandler
     * was nulled on the final activity destroy.
     */
    public static void postToMainThread(Runnable runnable)
    {
        instance.getMainHandler().post(runnable);
    }
    /**
     * getBackgroundHandler restarts a quit or missing thread, so a post made after the queues were
     * shut down starts a fresh BackgroundQueue thread.
     */
    public static void postToBackgroundThread(Runnable runnable)
    {
        instance.getBackgroundHandler().post(runnable);
    }

    /**
     * Opened in onCreate under the package name plus "_preferences". It holds the user settings
     * that the migrations rename and delete.
     */
    public SharedPreferences preferences;
    /**
     * Created in onCreate after the queues. App reaches directly into its lock, batchMode,
     * batchEditor and preferences fields, so those fields must keep their meaning.
     */
    public EncryptedPrefs encryptedPrefs;

    // Unencrypted in shared preferences
    public static void setBooleanPref(String key, Boolean value)
    {
        // apply() updates the in-memory map at once and writes to disk asynchronously; every plain
        // setter below does the same. A null value throws NullPointerException when it is unboxed.
        instance.preferences.edit().putBoolean(key, value).apply();
    }
    public static void setIntPref(String key, Integer value)
    {
        instance.preferences.edit().putInt(key, value).apply();
    }
    public static void setLongPref(String key, Long value)
    {
        instance.preferences.edit().putLong(key, value).apply();
    }
    public static void setStringPref(String key, String value)
    {
        instance.preferences.edit().putString(key, value).apply();
    }

    public static void removePref(String key)
    {
        instance.preferences.edit().remove(key).apply();
    }

    // Unencrypted from shared preferences
    public static Boolean getBooleanPref(String key, Boolean defValue)
    {
        // defValue is unboxed for getBoolean, so a null default throws NullPointerException. The
        // same holds for the int and long getters.
        Boolean value = instance.preferences.getBoolean(key, defValue);
        return value;
    }
    public static Integer getIntPref(String key, Integer defValue)
    {
        Integer value = instance.preferences.getInt(key, defValue);
        return value;
    }
    public static Long getLongPref(String key, Long defValue)
    {
        Long value = instance.preferences.getLong(key, defValue);
        return value;
    }
    public static String getStringPref(String key, String defValue)
    {
        // Unlike the boxed getters, a null defValue is allowed here and is returned as-is when the
        // key is missing.
        String value = instance.preferences.getString(key, defValue);
        return value;
    }

    // Encrypted in shared preferences
    public static void setEncryptedIntPref(String key, Integer value)
    {
        // The value is stored as decimal text, which getEncryptedIntPref parses back. The cache is
        // updated and any removal mark is cleared, so the next read returns this value without
        // decrypting.
        instance.encryptedPrefs.write(key, value+"");
        instance.intCache.put(key, value);
        instance.removedKeys.remove(key);
    }
    public static void setEncryptedLongPref(String key, Long value)
    {
        // Same write-then-cache sequence as the int setter, using the long cache.
        instance.encryptedPrefs.write(key, value+"");
        instance.longCache.put(key, value);
        instance.removedKeys.remove(key);
    }
    /**
     * With preventCaching true, only the store is written. Any older cached copy stays in
     * stringCache and any removal mark stays in removedKeys, so cached readers keep returning
     * those. Readers that also pass preventCaching true always go to the store.
     */
    public static void setEncryptedStringPref(String key, String value, boolean preventCaching)
    {
        instance.encryptedPrefs.write(key, value);
        if(!preventCaching)
        {
            instance.stringCache.put(key, value);
            instance.removedKeys.remove(key);
        }
    }

    public static void removeEncryptedPref(String key)
    {
        EncryptedPrefs encryptedPrefs = instance.encryptedPrefs;
        // This is the same lock used by beginEncryptedPrefsBatch and commitEncryptedPrefs. Holding
        // it keeps the batchMode check and the lazy editor creation consistent with a concurrent
        // commit.
        synchronized(encryptedPrefs.lock)
        {
            // While a batch is open, removals go to the shared batch editor
            if(encryptedPrefs.batchMode)
            {
                // The editor is created on the first batched change. commitEncryptedPrefs applies
                // it once and then sets it back to null.
                if(encryptedPrefs.batchEditor == null)
                {
                    encryptedPrefs.batchEditor = encryptedPrefs.preferences.edit();
                }
                // Keys are stored in their encodeKey form, so removal must encode the plain key
                // the same way or it would miss the stored entry.
                encryptedPrefs.batchEditor.remove(encryptedPrefs.encodeKey(key));
            }
            else
            {
                encryptedPrefs.preferences.edit().remove(encryptedPrefs.encodeKey(key)).apply();
            }
        }
        // The removal mark makes the int and long getters, and cached string reads, return
        // defValue without touching the store. This matters during a batch, when the store still
        // holds the value until commit. The three caches are emptied for the key as well.
        instance.removedKeys.put(key, true);
        instance.intCache.remove(key);
        instance.longCache.remove(key);
        instance.stringCache.remove(key);
    }

    /**
     * The caches map plain keys to Integer, Long and String values, and removedKeys maps them to
     * true. Hashtable synchronizes each call. removePrefsMatching clears all four at once.
     */
    public final Hashtable intCache = new Hashtable();
    public final Hashtable longCache = new Hashtable();
    public final Hashtable stringCache = new Hashtable();
    public final Hashtable removedKeys = new Hashtable();

    // Encrypted from shared preferences
    // If a read fails, its value is treated as null and defValue is returned
    public static Integer getEncryptedIntPref(String key, Integer defValue)
    {
        Integer value;
        // Lookup order: a removal mark wins and yields defValue; then a cache hit is returned;
        // otherwise the store is decrypted.
        if(instance.removedKeys.containsKey(key))
        {
            value = defValue;
        }
        else
        {
            value = (Integer) instance.intCache.get(key);
            if(value==null)
            {
                String str = null;
                try
                {
                    // A Base64 decoding failure is recorded and handled like a missing value, so
                    // str stays null.
                    str = instance.encryptedPrefs.read(key);
                }
                catch(Base64DecoderException e)
                {
                    MiscUtils.recordException(e);
                }
                // Only a non-null read is parsed and cached, so defValue is never cached. For
                // example, a missing key with defValue -1 returns -1 and is looked up in the store
                // again on the next call.
                value = str==null ? defValue : Integer.parseInt(str);
                if(str!=null) instance.intCache.put(key, value);
            }
        }
        return value;
    }
    public static Long getEncryptedLongPref(String key, Long defValue)
    {
        Long value;
        if(instance.removedKeys.containsKey(key))
        {
            value = defValue;
        }
        else
        {
            value = (Long) instance.longCache.get(key);
            if(value==null)
            {
                String str = null;
                try
                {
                    // Same lookup order as the int getter. Long.parseLong expects the decimal text
                    // written by setEncryptedLongPref.
                    str = instance.encryptedPrefs.read(key);
                }
                catch(Base64DecoderException e)
                {
                    MiscUtils.recordException(e);
                }
                value = str==null ? defValue : Long.parseLong(str);
                if(str!=null) instance.longCache.put(key, value);
            }
        }
        return value;
    }
    public static String getEncryptedStringPref(String key, String defValue, boolean preventCaching)
    {
        String value;
        // preventCaching skips both the removal mark and the cache. For example, a key marked
        // removed but read with preventCaching true still goes to encryptedPrefs.read.
        if(preventCaching || !instance.removedKeys.containsKey(key))
        {
            value = preventCaching ? null : (String) instance.stringCache.get(key);
            if(value == null)
            {
                try
                {
                    value = instance.encryptedPrefs.read(key);
                }
                catch(Base64DecoderException e)
                {
                    MiscUtils.recordException(e);
                }
                // The value is cached before defValue is substituted, so only values actually read
                // from the store enter stringCache.
                if(!preventCaching) if(value!=null) instance.stringCache.put(key, value);
                value = value==null ? defValue : value;
            }
        }
        else
        {
            value = defValue;
        }
        return value;
    }

    /**
     * Ends the batch opened by beginEncryptedPrefsBatch. Any pending editor is applied once and
     * dropped, so the next batch starts with a fresh editor. Called with no open batch, it only
     * clears batchMode.
     */
    public static void commitEncryptedPrefs()
    {
        EncryptedPrefs encryptedPrefs = instance.encryptedPrefs;
        synchronized(encryptedPrefs.lock)
        {
            SharedPreferences.Editor editor = encryptedPrefs.batchEditor;
            if(editor != null)
            {
                editor.apply();
                encryptedPrefs.batchEditor = null;
            }
            encryptedPrefs.batchMode = false;
        }
    }
    /**
     * Only raises the flag; the editor is created on the first batched change. Batched removals
     * stay unapplied in the store until commitEncryptedPrefs, while removedKeys already hides them
     * from readers.
     */
    public static void beginEncryptedPrefsBatch()
    {
        EncryptedPrefs encryptedPrefs = instance.encryptedPrefs;
        synchronized(encryptedPrefs.lock)
        {
            encryptedPrefs.batchMode = true;
        }
    }

    public AppInfo appInfo;
    /**
     * Mirrors what was last passed to CrashReporter.setEnabled. onCreate sets it twice: once
     * before and once after the migrations and settings load.
     */
    public boolean crashReportEnabled;

    /**
     * Created only by getUserData(true); getUserData(false) returns null until then.
     */
    public CustomProgramManager userData;
    /**
     * Created on demand by getSyncState, which onCreate and the activity callbacks use instead of
     * the field.
     */
    public SyncManager syncState;

    /**
     * Created near the end of onCreate, before the lifecycle callbacks are registered. Every
     * callback that handles a CETActivity dereferences it.
     */
    public LicenseManager activityTracker = null;

    @Override
    public final void onCreate()
    {
        super.onCreate();
        // Must come first: the static pref helpers used throughout onCreate and the migrations all
        // go through instance.
        instance = this;

        // Must be opened before the crash_report and analytics flags are read below.
        preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        try
        {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }
        catch(Exception e) { }
        // Reporting is on only when AppConfig allows it and the crash_report pref is true, with
        // true as the default. The decision is checked again after the migrations, because the
        // version-25 block moves the old flag into this key.
        if(!AppConfig.crashReportsAllowed || !getBooleanPref("crash_report", true))
        {
            crashReportEnabled = false;
            try
            {
                CrashReporter.getInstance().setEnabled(false);
            }
            catch(Exception e) { }
        }
        else
        {
            crashReportEnabled = true;
            try
            {
                CrashReporter.getInstance().setEnabled(true);
            }
            catch(Exception e) { }
            PackageManager pm = getPackageManager();
            String packageInfo = pm.getInstallerPackageName(getPackageName());
            // An empty or null installer name is recorded as "none". These custom keys are set
            // only when reporting starts enabled.
            MiscUtils.setCustomKey("installerPackage", TextUtils.isEmpty(packageInfo) ? "none" : packageInfo);
            MiscUtils.setCustomKey("manufacturer",Build.MANUFACTURER);
            MiscUtils.setCustomKey("model",Build.MODEL);
            MiscUtils.setCustomKeyInt(AppUtils.isBlacklistedDevice()?1:0,
                "isALargeFrameLayoutProblematicDevice");
        }

        AppLogger.log("Initializing app queues");
        // The getters create and start the handler threads now, so work posted later in onCreate
        // already has a running queue.
        getMainHandler();
        getGlobalHandler();
        getBackgroundHandler();
        getCriticalDataHandler();

        // Must exist before the first encrypted read of appVersion below; any encrypted getter or
        // setter called earlier would throw NullPointerException.
        encryptedPrefs = new EncryptedPrefs(getApplicationContext(), AppConfig.preferencesName);

        ImageLoader.initialize();
        // Analytics need both the pref, default true, and AppConfig.supportsRemoteSync. The same
        // rule is applied again after the settings load.
        MultiTarget.getInstance().setAnalyticsEnabled(getBooleanPref("analytics", true)&&AppConfig.supportsRemoteSync);

        AudioEngine2.getInstance().engine = new AudioHandlerHolder(4);

        appInfo = new AppInfo();

        // Defaults for a fresh AppInfo. Whatever is set by the end of onCreate is written by
        // ServiceNotifier.loadSettings.
        appInfo.soundBank = -1;
        appInfo.engineMode = 1;
        appInfo.lastUserId = "";
        appInfo.rememberChoice = true;
        appInfo.mustResetVersion = -1;
        appInfo.lastOutputRate = -1;
        appInfo.lastBufferMode = -1;
        appInfo.showTips = true;
        appInfo.showHints = true;
        appInfo.theme = -1;

        // If the package lookup fails, onCreate returns here. The migrations, settings load,
        // locale, audio, activityTracker and the callback registration are then all skipped.
        try
        {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appInfo.versionCode = pinfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            MiscUtils.logNavigationState();
            ErrorLogger.log("Exception report", e);
            return;
        }
        // -1 is the marker for a missing stored version, which means a fresh install. A fresh
        // install stores the current code and runs no migrations.
        appInfo.appVersion = getEncryptedIntPref("appVersion", -1);
        if(appInfo.appVersion==-1)
        {
            // New install
            setEncryptedIntPref("appVersion", appInfo.versionCode);
            appInfo.appVersion = appInfo.versionCode;
        }
        else if(appInfo.appVersion!=appInfo.versionCode)
        {
            // Migrations
            int previousVersion = Integer.parseInt((""+appInfo.appVersion).substring(3));
            // The blocks are independent ifs in source order, so an old install runs every
            // matching one. For example, previousVersion 50 runs the <=61 block before the <56
            // block, then <=69, <=81, <83 and the later ones.
            if(previousVersion<17)
            {
                removePref("lastCloudStateSlotLoaded_0");
                removePref("lastCloudStateSlotLoaded_1");
                removePref("lastCloudStateSlotLoaded_2");
            }
            if(previousVersion<25)
            {
                // "acra.enable" is replaced by "crash_report"
                setBooleanPref("crash_report", getBooleanPref("acra.enable", true));
                removePref("acra.enable");
            }
            if(previousVersion<=49)
            {
                // For devices whose default language is Spanish, the stored language and note-name
                // choices are dropped so their defaults apply again.
                if(Locale.getDefault().getLanguage().equals("es"))
                {
                    removePref("language");
                    removePref("note_names");
                    removePref("chord_note_names");
                }
            }
            if(previousVersion<=61)
            {
                removePref("deletedCustomDrills");
                SharedPreferences.Editor editor = preferences.edit();
                // getAll returns the entries as a snapshot map. All removals go through one editor
                // and are applied once after the loop.
                Map<String, ?> allUserPrefs = preferences.getAll();
                for(Map.Entry<String, ?> entry : allUserPrefs.entrySet())
                {
                    String key = entry.getKey();
                    // String.matches requires the whole key to match. For example,
                    // "customDrill_7_lastSave" is removed, but "customDrill_7_lastSaved" is kept.
                    if(key.matches("^customDrill_(.*)_last(Use|Save|CloudSync)"))
                    {
                        editor.remove(key);
                    }
                }
                editor.apply();
            }
            if(previousVersion<56)
            {
                // Calls showTip only when TipManager reports that tip 1 for this key was shown;
                // the arguments are passed through unchanged.
                if(TipManager.isTipShown(1, "in_case_of_difficulty"))
                {
                    TipManager.showTip("in_case_of_difficulty", true, 6, true);
                }
            }
            if(previousVersion<=69)
            {
                // Turned into a boolean setting
                int autoGoToNextQuestion = 0;
                try
                {
                    // The old setting is stored as a string. Non-numeric text falls back to 0. For
                    // example, "2" becomes true and "0" or "x" becomes false.
                    autoGoToNextQuestion = Integer.parseInt(
                            App.getStringPref("auto_go_to_next_question", "0"));
                }
                catch(Exception e)
                {
                    autoGoToNextQuestion = 0;
                }
                // The key changes type from string to boolean here, so any later reader of it must
                // use getBooleanPref.
                removePref("auto_go_to_next_question");
                setBooleanPref("auto_go_to_next_question", autoGoToNextQuestion>0);
            }
            if(previousVersion<=81)
            {
                // The "helper_*" keys are renamed to "display_once_*" keys
                SharedPreferences prefs = preferences;
                // Each old key that is present is copied under its new name with the same int
                // value and then removed, all in one editor. Absent keys are skipped. Most entries
                // keep the suffix under an overlay or popup name, but the rate-us, other-apps,
                // play-services and wizard keys get new suffixes.
                SharedPreferences.Editor editor = prefs.edit();

                if(prefs.contains("helper_section_score"))
                {
                    editor.putInt("display_once_overlay_helper_section_score",
                        prefs.getInt("helper_section_score",0));
                    editor.remove("helper_section_score");
                }

                if(prefs.contains("helper_headset"))
                {
                    editor.putInt("display_once_popup_helper_headset",
                        prefs.getInt("helper_headset",0));
                    editor.remove("helper_headset");
                }

                    if(prefs.contains("helper_custom_drill_save"))
                    {
                        editor.putInt("display_once_overlay_helper_custom_drill_save",
                            prefs.getInt("helper_custom_drill_save",0));
                        editor.remove("helper_custom_drill_save");
                    }

                    if(prefs.contains("helper_drills_theory"))
                    {
                        editor.putInt("display_once_overlay_helper_drills_theory",
                            prefs.getInt("helper_drills_theory",0));
                        editor.remove("helper_drills_theory");
                    }

                    if(prefs.contains("helper_drills_stars"))
                    {
                        editor.putInt("display_once_overlay_helper_drills_stars",
                            prefs.getInt("helper_drills_stars",0));
                        editor.remove("helper_drills_stars");
                    }

                    if(prefs.contains("helper_drill_next"))
                    {
                        editor.putInt("display_once_overlay_helper_drill_next",
                            prefs.getInt("helper_drill_next",0));
                        editor.remove("helper_drill_next");
                    }

                    if(prefs.contains("helper_drill_replay"))
                    {
                        editor.putInt("display_once_overlay_helper_drill_replay",
                            prefs.getInt("helper_drill_replay",0));
                        editor.remove("helper_drill_replay");
                    }

                    if(prefs.contains("helper_drill_correct"))
                    {
                        editor.putInt("display_once_overlay_helper_drill_correct",
                            prefs.getInt("helper_drill_correct",0));
                        editor.remove("helper_drill_correct");
                    }

                    if(prefs.contains("helper_drill_natural"))
                    {
                        editor.putInt("display_once_overlay_helper_drill_natural",
                            prefs.getInt("helper_drill_natural",0));
                        editor.remove("helper_drill_natural");
                    }

                    if(prefs.contains("helper_drill_comparative"))
                    {
                        editor.putInt("display_once_overlay_helper_drill_comparative",
                            prefs.getInt("helper_drill_comparative",0));
                        editor.remove("helper_drill_comparative");
                    }

                    if(prefs.contains("helper_drill_comparative_melodic"))
                    {
                        editor.putInt("display_once_overlay_helper_drill_comparative_melodic",
                            prefs.getInt("helper_drill_comparative_melodic",0));
                        editor.remove("helper_drill_comparative_melodic");
                    }

                    if(prefs.contains("helper_drill_spelling_fsharp"))
                    {
                        editor.putInt("display_once_overlay_helper_drill_spelling_fsharp",
                            prefs.getInt("helper_drill_spelling_fsharp",0));
                        editor.remove("helper_drill_spelling_fsharp");
                    }

                    if(prefs.contains("helper_drill_results_share"))
                    {
                        editor.putInt("display_once_overlay_helper_drill_results_share",
                            prefs.getInt("helper_drill_results_share",0));
                        editor.remove("helper_drill_results_share");
                    }

                    if(prefs.contains("helper_drill_results_time_bonus"))
                    {
                        editor.putInt("display_once_overlay_helper_drill_results_time_bonus",
                            prefs.getInt("helper_drill_results_time_bonus",0));
                        editor.remove("helper_drill_results_time_bonus");
                    }

                    if(prefs.contains("helper_custom_program_share"))
                    {
                        editor.putInt("display_once_overlay_helper_custom_program_share",
                            prefs.getInt("helper_custom_program_share",0));
                        editor.remove("helper_custom_program_share");
                    }

                    if(prefs.contains("helper_custom_program_edit_mode"))
                    {
                        editor.putInt("display_once_overlay_helper_custom_program_edit_mode",
                            prefs.getInt("helper_custom_program_edit_mode",0));
                        editor.remove("helper_custom_program_edit_mode");
                    }

                    if(prefs.contains("helper_rate_us"))
                    {
                        editor.putInt("display_once_info_card_rate_the_app",
                            prefs.getInt("helper_rate_us",0));
                        editor.remove("helper_rate_us");
                    }

                    if(prefs.contains("helper_our_other_apps"))
                    {
                        editor.putInt("display_once_info_card_our_other_apps",
                            prefs.getInt("helper_our_other_apps",0));
                        editor.remove("helper_our_other_apps");
                    }

                    if(prefs.contains("helper_gpgs"))
                    {
                        editor.putInt("display_once_popup_helper_play_game_services",
                            prefs.getInt("helper_gpgs",0));
                        editor.remove("helper_gpgs");
                    }

                    if(prefs.contains("helper_in_case_of_difficulty"))
                    {
                        editor.putInt("display_once_popup_helper_in_case_of_difficulty",
                            prefs.getInt("helper_in_case_of_difficulty",0));
                        editor.remove("helper_in_case_of_difficulty");
                    }

                    // This key is dropped without being copied to any new name.
                    if(prefs.contains("helper_arcade"))
                    {
                        editor.remove("helper_arcade");
                    }

                    if(prefs.contains("helper_arcade_score"))
                    {
                        editor.putInt("display_once_overlay_helper_arcade_score",
                            prefs.getInt("helper_arcade_score",0));
                        editor.remove("helper_arcade_score");
                    }

                    if(prefs.contains("helper_wizard_spelling_drill"))
                    {
                        editor.putInt("display_once_wizard_spelling_drill",
                            prefs.getInt("helper_wizard_spelling_drill",0));
                        editor.remove("helper_wizard_spelling_drill");
                    }

                    if(prefs.contains("helper_wizard_sound_drill"))
                    {
                        editor.putInt("display_once_wizard_sound_drill",
                            prefs.getInt("helper_wizard_sound_drill",0));
                        editor.remove("helper_wizard_sound_drill");
                    }

                    if(prefs.contains("helper_wizard_arcade_drill"))
                    {
                        editor.putInt("display_once_wizard_arcade_drill",
                            prefs.getInt("helper_wizard_arcade_drill",0));
                        editor.remove("helper_wizard_arcade_drill");
                    }

                    // A single apply commits every rename made above.
                    editor.apply();

                    // The matching encrypted markers are renamed too, but only when present. A
                    // null or -1 result means there is nothing to move.
                    String lastReset = getEncryptedStringPref("lastReset_Helpers", null, false);
                    if(lastReset!=null)
                    {
                        removeEncryptedPref("lastReset_Helpers");
                        setEncryptedStringPref("lastReset_DisplayOnceItems", lastReset, false);
                    }

                    int mustReset = getEncryptedIntPref("mustReset_Helpers", -1);
                    if(mustReset!=-1)
                    {
                        removeEncryptedPref("mustReset_Helpers");
                        setEncryptedIntPref("mustReset_DisplayOnceItems", mustReset);
                    }
            }
            // Exceptions in each step are swallowed, so a failed delete does not stop the
            // remaining migrations.
            if(previousVersion<83)
            {
                // Remove old sound banks
                try
                {
                    // Deletes files in the files directory whose names match this regex.
                    AppUtils.deleteFilesWithSuffix(getFilesDir(),
                        "^com\\.zalberio\\.completeeartrainer\\.soundbank.*");
                }
                catch(Exception e) { }

                try
                {
                    // Remove obb file and obb directory
                    File obbDirectory = getObbDir();
                    if(obbDirectory.exists())
                    {
                        AppUtils.deleteFilesWithSuffix(obbDirectory, ".*\\.obb$");
                        // The directory is deleted after its .obb files. File.delete does not
                        // remove a directory that still has entries.
                        obbDirectory.delete();
                    }
                }
                catch(Exception e) { }
            }
            // Only installs whose previous version is 83 through 90 copy their cache files into
            // the files directory.
            if(previousVersion >= 83 && previousVersion < 91)
            {
                try
                {
                    // Move the files from the cache directory to the files directory
                    AppUtils.copyFiles(getCacheDir(), getFilesDir());
                }
                catch(Exception e) { }
            }
            if(previousVersion >= 83 && previousVersion < 92)
            {
                removePref("additional_silence_at_beginning");

                // Sound bank files made for the other sample rate are deleted
                int sampleRate = getOutputSampleRate();
                if(sampleRate==44100)
                {
                    sampleRate = 48000;
                }
                else
                {
                    sampleRate = 44100;
                }
                // Covers the first eight entries of SOUND_BANK_IDS. Each file name is built from
                // the bank id, its version from SOUND_BANK_VERSIONS, and the opposite sample rate.
                for(int i=0;i<8;i++)
                {
                    SoundBankUtil.checkSoundBankIndex(SoundBankUtil.SOUND_BANK_IDS[i]);
                    int versionNumber = SoundBankUtil.SOUND_BANK_VERSIONS[SoundBankUtil.SOUND_BANK_IDS[i]];
                    File soundBankFile = new File(getApplicationContext().getFilesDir()+"/"+
                        SoundBankUtil.soundBankFileName(SoundBankUtil.SOUND_BANK_IDS[i], versionNumber, sampleRate));
                    if(soundBankFile.exists())
                    {
                        soundBankFile.delete();
                    }
                }

                // Delete temp files from old versions
                File audioDir = new File(getApplicationContext().getCacheDir()+"/audio");
                if(audioDir.exists())
                {
                    try
                    {
                        AppUtils.deleteRecursively(audioDir);
                    }
                    catch(Exception e) {}
                }
            }
            if(previousVersion < 109)
            {
                Locale locale = Locale.getDefault();
                String language = locale.getLanguage();
                String country = locale.getCountry();
                // && binds tighter than ||, so "pt" qualifies only with country "BR", while "de",
                // "br" and "uk" qualify for any country.
                if(language.equals("de") || language.equals("br") ||
                    language.equals("pt") && country.equals("BR") ||
                    language.equals("uk"))
                {
                    removePref("language");
                    removePref("note_names");
                    removePref("chord_note_names");
                }
            }
            if(previousVersion < 112 && Locale.getDefault().getLanguage().equals("ru"))
            {
                removePref("language");
                removePref("note_names");
                removePref("chord_note_names");
            }
            if(previousVersion < 126)
            {
                String language = Locale.getDefault().getLanguage();
                // Both codes are checked because Locale can report Indonesian as either "id" or
                // "in".
                if(language.equals("id") || language.equals("in"))
                {
                    removePref("language");
                }
            }
            if(previousVersion < 150)
            {
                setBooleanPref("shouldDisplayNextVersionWhatsNew", true);

                // Clears the stored API user, the last custom-program drill and every encrypted
                // key matching "customProgram.+", then reloads programs and the user.
                removeEncryptedPref("apiUser");

                removeEncryptedPref("lastCustomProgramDrill");
                instance.removePrefsMatching("customProgram.+", null);

                // getUserData(false) avoids creating the manager just for the reload; when none
                // exists yet, nothing is reloaded. getSyncState, by contrast, always creates one.
                CustomProgramManager userData = instance.getUserData(false);
                if(userData!=null) userData.loadPrograms();

                SyncManager syncState = instance.getSyncState();
                syncState.loadUser();

                setBooleanPref("shouldAskForUserInfoAtNextSignIn", true);

                // The old achievements flag moves to game_services_achievements, with false as the
                // default. The <186 block below then removes that key, so an upgrade from below
                // 150 ends without it.
                setBooleanPref("game_services_achievements", getBooleanPref("achievements", false));
                removePref("achievements");
                removePref("leaderboards");
                removePref("cloud_save");
                AchievementManager.unlockAchievements();

                CloudSyncManager.getInstance().resetSlot(1);
            }
            if(previousVersion < 173)
            {
                if(Locale.getDefault().getLanguage().equals("it"))
                {
                    removePref("language");
                    removePref("note_names");
                }
            }
            if(previousVersion < 174)
            {
                if(Locale.getDefault().getLanguage().equals("nl"))
                {
                    removePref("language");
                    removePref("note_names");
                }
            }
            if(previousVersion < 186)
            {
                removePref("game_services_achievements");
            }

            // Stored only after every block has run, so each block runs once per upgrade. An
            // exception escaping a block ends onCreate before this line, and the blocks run again
            // on the next launch.
            setEncryptedIntPref("appVersion", appInfo.versionCode);
        }

        // appInfo.soundBank, language, theme and the audio options used below all come from this
        // call or from the defaults set above.
        ServiceNotifier.loadSettings(appInfo);

        // Uses appInfo.language, so it must follow loadSettings. A value with no mapping gives
        // English.
        applyLocale();

        // If the user disables crash reporting in the preferences, disable crash reporting now
        if(crashReportEnabled && !App.getBooleanPref("crash_report", true))
        {
            crashReportEnabled = false;
            try
            {
                CrashReporter.getInstance().setEnabled(false);
            }
            catch(Exception e) { }
        }
        // Or if the user enables crash reporting in the preferences, enable crash reporting now
        if(!crashReportEnabled && AppConfig.crashReportsAllowed && getBooleanPref("crash_report", true))
        {
            crashReportEnabled = true;
            try
            {
                CrashReporter.getInstance().setEnabled(true);
            }
            catch(Exception e) { }
        }

        MultiTarget.getInstance().setAnalyticsEnabled(getBooleanPref("analytics", true) && AppConfig.supportsRemoteSync);

        applyNightMode();

        // No activity exists yet, so currentActivity is null and the session is built with sound
        // bank 0.
        getAudioSession();
        audioSession.preloadPianoSamples();

        getSyncState();

        activityTracker = new LicenseManager();

        // Registered last, after activityTracker exists, because every CETActivity callback
        // dereferences it.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        if(activity instanceof CETActivity)
        {
            // A repeated callback for the same activity is ignored.
            if(currentActivity == activity) return;

            currentActivity = (CETActivity) activity;
            AppLogger.log("Initializing app queues");
            // The queues may have been quit by a previous final destroy. The getters restart any
            // missing or dead thread before this activity posts work.
            getMainHandler();
            getGlobalHandler();
            getBackgroundHandler();
            getCriticalDataHandler();

            // initPaddleHelper may leave paddleHelper null, in which case no billing client is set
            // up.
            activityTracker.initPaddleHelper();
            GooglePlayStoreProvider paddleHelper = activityTracker.paddleHelper;
            if(paddleHelper!=null)
            {
                paddleHelper.initBillingClient(currentActivity);
            }

            // Shows the sync message if a blocking sync is in progress
            SyncManager syncState = getSyncState();
            // A dialog is shown only when a sync is running and pending. It gets a SyncCallback
            // only when it is cancellable, and a null callback otherwise.
            if(syncState.syncing && syncState.pendingSync)
            {
                boolean cancellable = syncState.syncWithDialog;
                currentActivity.showProgressDialog(true, R.string.syncing_data_please_wait, cancellable,
                    !cancellable ? null : new SyncCallback(0, syncState));
            }

            CloudSyncManager syncManager = CloudSyncManager.getInstance();
            // A forced sync is started here when the CloudSyncManager state is 1 and forceSync is
            // set.
            if(syncManager.syncState==1 && syncManager.forceSync)
            {
                syncManager.sync(true, true);
            }
        }
    }

    @Override
    public final void onActivityDestroyed(final Activity activity)
    {
        if(activity instanceof CETActivity)
        {
            CETActivity cetActivity = (CETActivity) activity;
            // The billing client is disconnected and its per-activity entry removed, so the map
            // does not keep the destroyed activity.
            GooglePlayStoreProvider paddleHelper = activityTracker.paddleHelper;
            if(paddleHelper!=null)
            {
                paddleHelper.disconnectBillingClient(cetActivity);
                paddleHelper.billingClientsByActivity.remove(cetActivity);
            }
            // Pending sync callbacks are dropped for any destroyed CETActivity, even one that is
            // no longer current.
            ArrayList pendingCallbacks = getSyncState().pendingCallbacks;
            if(pendingCallbacks!=null) pendingCallbacks.clear();

            // A configuration change keeps the audio session. Otherwise it is stopped immediately
            // with force, not faded out.
            if(!activity.isChangingConfigurations()) releaseAudioSession(true);

            if(currentActivity == activity)
            {
                // The queues are kept when the activity is only recreated
                if(!activity.isChangingConfigurations())
                {
                    AppLogger.log("Safely quitting app queues");
                    if(criticalDataQueueThread!=null) criticalDataQueueThread.quitSafely();
                    if(backgroundQueueThread!=null) backgroundQueueThread.quitSafely();
                    if(globalQueueThread!=null) globalQueueThread.quitSafely();
                    criticalDataQueueThread = null;
                    backgroundQueueThread = null;
                    globalQueueThread = null;
                    criticalDataQueue = null;
                    backgroundQueue = null;
                    globalQueue = null;
                    mainHandler = null;
                }
                currentActivity = null;
            }
        }
    }

    @Override
    public final void onActivityPaused(Activity activity)
    {
        if(!(activity instanceof CETActivity))
        {
            return;
        }

        GooglePlayStoreProvider paddleHelper = activityTracker.paddleHelper;
    }

    @Override
    public final void onActivityResumed(Activity activity)
    {
        if(!(activity instanceof CETActivity))
        {
            return;
        }

        // A purchase flow was launched before this resume, so a sync is requested with argument 1
        // to pick up its result.
        if(activityTracker.purchaseLaunched)
        {
            activityTracker.purchaseLaunched = false;
            App.getInstance().getSyncState().requestSync(1, null);
        }
        // When the helper did not exist before, a newly created one also gets a billing client for
        // this activity. In both branches a present helper re-queries purchases.
        if(activityTracker.paddleHelper==null)
        {
            activityTracker.initPaddleHelper();
            if(activityTracker.paddleHelper!=null)
            {
                activityTracker.paddleHelper.initBillingClient((CETActivity) activity);
                activityTracker.paddleHelper.queryInAppPurchases();
            }
        }
        else
        {
            activityTracker.initPaddleHelper();
            if(activityTracker.paddleHelper!=null)
            {
                activityTracker.paddleHelper.queryInAppPurchases();
            }
        }

        // Called on every resume. It creates a session if needed and starts output unless the
        // engine is already starting or started.
        startAudioPlayback();
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    @Override
    public final void onActivityStarted(Activity activity)
    {
        if(!(activity instanceof CETActivity))
        {
            return;
        }

        // When a helper already exists, initPaddleHelper is still called, but no new billing
        // client is created.
        if(activityTracker.paddleHelper!=null)
        {
            activityTracker.initPaddleHelper();
            return;
        }
        activityTracker.initPaddleHelper();
        if(activityTracker.paddleHelper!=null)
        {
            activityTracker.paddleHelper.initBillingClient((CETActivity) activity);
        }
    }

    @Override
    public final void onActivityStopped(Activity activity)
    {
        if(!(activity instanceof CETActivity))
        {
            return;
        }

        GooglePlayStoreProvider paddleHelper = activityTracker.paddleHelper;
        // Stops the audio outputs unless the activity is only being recreated
        if(!activity.isChangingConfigurations())
        {
            if(audioSession!=null)
            {
                if(audioSession.engineState == 2) // started
                {
                    audioSession.engineState = 3; // stopping
                    audioSession.stopOutputs();
                }
                AudioEngine session = audioSession;
                // Listeners are cleared under listenersLock whenever the stop is not for a
                // configuration change, whatever the engine state.
                synchronized(session.listenersLock)
                {
                    session.listeners.clear();
                }
            }
        }
    }

    // ---------   STATIC DATA   ---------

    public final SyncManager getSyncState()
    {
        // Created on first use. onCreate calls this early, so later callers normally get the
        // existing instance.
        if(syncState == null) syncState = new SyncManager();
        return syncState;
    }

    /**
     * With create false this returns null until some caller passed true.
     */
    public final CustomProgramManager getUserData(boolean create)
    {
        if(userData == null && create)
        {
            userData = new CustomProgramManager();
        }
        return userData;
    }

    // ---------   QUEUES   ---------

    public final Handler getMainHandler()
    {
        if(mainHandler == null)
        {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public final Handler getGlobalHandler()
    {
        // A thread that was quit has finished and is no longer alive. It is discarded so that a
        // new thread and handler are built below.
        if(globalQueueThread != null && !globalQueueThread.isAlive())
        {
            globalQueueThread = null;
            globalQueue = null;
        }
        if(globalQueueThread == null)
        {
            globalQueueThread = new HandlerThread("GlobalQueue");
            globalQueueThread.start();
            // HandlerThread.getLooper waits until the new thread has prepared its looper, so the
            // Handler is bound to a live looper.
            Looper looper = globalQueueThread.getLooper();
            globalQueue = new Handler(looper);
        }
        return globalQueue;
    }

    /**
     * Same restart rule as getGlobalHandler, for the critical-data thread.
     */
    public final Handler getCriticalDataHandler()
    {
        if(criticalDataQueueThread != null && !criticalDataQueueThread.isAlive())
        {
            criticalDataQueueThread = null;
            criticalDataQueue = null;
        }
        if(criticalDataQueueThread == null)
        {
            criticalDataQueueThread = new HandlerThread("criticalDataQueue");
            criticalDataQueueThread.start();
            Looper looper = criticalDataQueueThread.getLooper();
            criticalDataQueue = new Handler(looper);
        }
        return criticalDataQueue;
    }

    /**
     * Same restart rule as getGlobalHandler, for the background thread.
     */
    public final Handler getBackgroundHandler()
    {
        if(backgroundQueueThread != null && !backgroundQueueThread.isAlive())
        {
            backgroundQueueThread = null;
            backgroundQueue = null;
        }
        if(backgroundQueueThread == null)
        {
            backgroundQueueThread = new HandlerThread("BackgroundQueue");
            backgroundQueueThread.start();
            Looper looper = backgroundQueueThread.getLooper();
            backgroundQueue = new Handler(looper);
        }
        return backgroundQueue;
    }

    // ---------   MUSIC ENGINE   ---------

    // Engine states: 1 starting, 2 started, 3 stopping, 4 stopped, 5 not started yet
    public AudioEngine audioSession = null;
    /**
     * Bluetooth state used to build the current session. getAudioSession compares it on each call
     * to decide whether to rebuild.
     */
    public boolean bluetoothA2dpOn = false;
    public String bluetoothDeviceName = null;

    // Returns the audio session, creating a new one if there is none or if the Bluetooth output changed
    public final AudioEngine getAudioSession()
    {
        // A session that is stopping or stopped (states 3 or 4) is not reused; it is asked to stop
        // and dropped.
        if(audioSession != null && (audioSession.engineState==3 ||
            audioSession.engineState==4))
        {
            audioSession.requestStop();
            audioSession = null;
        }

        AudioManager audioManager = (AudioManager)AudioEngine2.getContext().
            getSystemService(Context.AUDIO_SERVICE);
        boolean bluetoothA2dpOn = audioManager.isBluetoothA2dpOn();

        String bluetoothDeviceName = null;
        // AudioDeviceInfo needs API 23. The name of the first Bluetooth A2DP sink found is kept;
        // on older APIs it stays null.
        if(bluetoothA2dpOn && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            for(AudioDeviceInfo deviceInfo : AudioDeviceUtils.getOutputDevices(audioManager))
            {
                if(deviceInfo.isSink() && deviceInfo.getType()==AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                {
                    bluetoothDeviceName = deviceInfo.getProductName().toString();
                    break;
                }
            }
        }

        // Sound bank from the settings (-2 means the exercise's own one), unless the exercise forces the default one
        int soundBank = 0;
        ExerciseState exerciseState = currentActivity != null ? currentActivity.exerciseState : null;
        // When no activity or exercise exists, or the exercise asks for the default bank, the bank
        // is 0. Otherwise a setting other than -2 wins. For example, setting 5 gives 5, while
        // setting -2 with exercise bank 3 gives 3, and exercise bank -1 leaves 0.
        if(exerciseState != null && !exerciseState.useDefaultSoundBank)
        {
            if(appInfo.soundBank != -2)
            {
                soundBank = appInfo.soundBank;
            }
            else if(exerciseState.soundBank != -1)
            {
                soundBank = exerciseState.soundBank;
            }
        }

        // A new engine is built when none exists, when A2DP turns on or off, or when the Bluetooth
        // device name changes. TextUtils.equals treats two nulls as equal.
        if(audioSession == null || this.bluetoothA2dpOn!=bluetoothA2dpOn ||
            !TextUtils.equals(this.bluetoothDeviceName, bluetoothDeviceName))
        {
            if(audioSession != null) audioSession.requestStop();

            this.bluetoothA2dpOn = bluetoothA2dpOn;
            this.bluetoothDeviceName = bluetoothDeviceName;

            // Over Bluetooth A2DP, and in fast mode, low latency and multiple outputs are turned
            // off regardless of the user settings.
            audioSession = new AudioEngine(
                getOutputSampleRate(),
                !bluetoothA2dpOn && appInfo.useLowLatencyModeIfPossible && !appInfo.fastModeEnabled,
                appInfo.audioBufferSizeMultiplier,
                appInfo.fastModeEnabled,
                !bluetoothA2dpOn && appInfo.useMultipleAudioOutputs && !appInfo.fastModeEnabled,
                soundBank
            );
        }
        else if(exerciseState != null)
        {
            // An existing session only switches banks when an exercise is present. Without an
            // activity it keeps whatever bank it had.
            if(soundBank != audioSession.soundBank) audioSession.soundBank = soundBank;
        }

        return audioSession;
    }

    public final AudioEngine startAudioPlayback()
    {
        getAudioSession();
        AudioOutput_AudioTrack outputTrack = audioSession.outputTrack;
        // Multi-track sessions are returned without starting anything here.
        if(!audioSession.multiTrack)
        {
            int engineState = audioSession.engineState;
            // Nothing to do while the engine is starting or started
            if(engineState != 2 && engineState != 1)
            {
                // A stopping or stopped engine cannot be restarted, so this returns null rather
                // than the session.
                if(engineState == 3 || engineState == 4)
                {
                    DebugLog.warn("Can't start audio while audio is stopping!");
                    return null;
                }
                // The output buffer is configured only on the first start from state 5. Later
                // restarts reuse outputBufferSize.
                if(engineState == 5)
                {
                    audioSession.outputBufferSize = outputTrack.configureBuffer(
                        audioSession.bufferFrames, audioSession.fastMode,
                        audioSession.sourceFlags);
                }

                // The state moves to starting (1) before the playback thread is launched, so a
                // second call in the meantime does not launch another thread.
                audioSession.engineState = 1;
                Thread thread = new Thread(new TaskDispatcher(1, outputTrack));
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }
        }
        return audioSession;
    }

    /**
     * The field is cleared in every case, so the next getAudioSession builds a new engine. Without
     * force, the old engine fades out and stops when all sessions finish, or is marked pendingStop
     * to stop later.
     */
    public final void releaseAudioSession(boolean force)
    {
        if(audioSession!=null)
        {
            if(force)
            {
                audioSession.requestStop();
            }
            else
            {
                audioSession.fadeOutSessions();
                AudioEngine session = audioSession;
                if(session.allSessionsFinished())
                {
                    session.requestStop();
                }
                else
                {
                    session.pendingStop = true;
                }
            }
        }
        audioSession = null;
    }

    public final int getOutputSampleRate()
    {
        // An existing session's rate wins, which keeps files and engine on one rate while it
        // lives.
        if(audioSession!=null) return audioSession.sampleRate;
        AudioManager audioManager = (AudioManager)AudioEngine2.getContext().
            getSystemService(Context.AUDIO_SERVICE);
        String outputSampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        int outputSampleRate = -1;
        if (outputSampleRateStr != null)
        {
            try
            {
                outputSampleRate = Integer.parseInt(outputSampleRateStr);
            }
            catch (Exception e) {}
        }
        // Only 44100 is kept. For example, "96000", a missing property or unparsable text all give
        // 48000.
        if(outputSampleRate==44100)   return 44100;
        // 48 kHz in every other case
        return 48000;
    }

    // ---------   NOT ACTIVITY-RELATED UI   ---------

    public final boolean isDarkMode()
    {
        // Theme 1 is dark and theme 0 is light. Any other value follows the night bits of the
        // current configuration.
        return appInfo.theme == 1 ? true :
            (appInfo.theme == 0 ? false :
            ((getResources().getConfiguration().uiMode &
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES));
    }

    public int savedNightMode = -1;
    public int savedUiFlag = -1;

    public final void applyNightMode()
    {
        // Theme 1 maps to night, 9 to follow system, and every other value, including the -1
        // default, to day. The mode is only set when it differs, which avoids an unneeded reapply.
        int targetMode = appInfo.theme == 1 ? AppCompatDelegate.MODE_NIGHT_YES :
            (appInfo.theme == 9 ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM :
            AppCompatDelegate.MODE_NIGHT_NO);
        if(targetMode != AppCompatDelegate.getDefaultNightMode())
        {
            AppCompatDelegate.setDefaultNightMode(targetMode);
        }
    }

    /**
     * Set by applyLocale and used by applyLocaleToConfiguration. It stays null until applyLocale
     * has run.
     */
    public Locale locale = null;

    public final void applyLocale()
    {
        int languageSetting = appInfo.language;
        if(languageSetting==1)           locale = new Locale("fr");
        else if(languageSetting==3)      locale = new Locale("de");
        else if(languageSetting==12)     locale = new Locale("id");
        else if(languageSetting==13)     locale = new Locale("it");
        else if(languageSetting==2)      locale = new Locale("es");
        else if(languageSetting==14)     locale = new Locale("nl");
        else if(languageSetting==7)      locale = new Locale("pl");
        else if(languageSetting==6)      locale = new Locale("pt","BR");
        else if(languageSetting==9)      locale = new Locale("uk");
        else if(languageSetting==10)     locale = new Locale("ru");
        else                             locale = new Locale("en");
        // Changes the process-wide default, so later Locale.getDefault calls return the chosen
        // locale.
        Locale.setDefault(locale);
    }

    // Sets the app locale on the configuration if it has none
    public final Configuration applyLocaleToConfiguration(Configuration configuration)
    {
        boolean localeExists;
        // On API 24 and later, the configuration's locale list is checked; below that, its single
        // locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            localeExists = ApiCompat.getLocales(configuration).isEmpty() == false;
        }
        else
        {
            localeExists = configuration.locale != null;
        }
        if(localeExists)
        {
            return configuration;
        }
        // If applyLocale has not run, the configuration is returned unchanged.
        if(locale!=null)
        {
            configuration.locale = locale;
        }
        return configuration;
    }

    public final void resetUserData(boolean completely)
    {
        // Passes the score and progress key patterns to removePrefsMatching. A partial reset also
        // passes ".+_unlocked" as the second pattern; a complete reset passes null.
        String regex = "lastDrill|score|completion|5stars_completion|dataUID_Slot0|dataUID_Slot1|([0-9]+_.+)|(arcade_.+)|(easy_.+)";
        String except = completely ? null : ".+_unlocked";
        removePrefsMatching(regex, except);

        needsReset = true;
        // When cloud sync is available, slot 0 gets mustReset 1 and slot 1 gets 2 for a complete
        // reset or 1 for a partial one.
        if(CloudSyncManager.isCloudSyncAvailable())
        {
            CloudSyncManager.setMustReset(0, 1);
            int mustReset = completely ? 2 : 1;
            CloudSyncManager.setMustReset(1, mustReset);
        }
    }

    // The caches are cleared when EncryptedPrefs reports a non-empty result
    public final void removePrefsMatching(String keyPattern, String valuePattern)
    {
        String removedUserId = null;
        try
        {
            // An exception is recorded and leaves removedUserId null, so the caches are kept.
            removedUserId = encryptedPrefs.removeMatching(keyPattern, valuePattern);
        }
        catch(Exception e) { MiscUtils.recordException(e); }
        // All four caches are emptied together, so no cached value or removal mark can outlive the
        // removed keys. A null or empty result leaves them as they are.
        if(!TextUtils.isEmpty(removedUserId))
        {
            intCache.clear();
            longCache.clear();
            stringCache.clear();
            removedKeys.clear();
        }
    }

    /**
     * Set to true by resetUserData.
     */
    public boolean needsReset = false;

}
