/*
 * Drives the main activity and the settings activity under Robolectric as a user would, then
 * checks that a changed setting reaches the drills and that the reset, about, menu and store
 * entries do what they are labelled with. Settings are reached through openSettings: it clicks the
 * main menu's settings item, takes the intent the main activity started, and builds a
 * SettingsActivity from it. It leaves the main activity paused in the main field, so a test can
 * resume it after leaving settings. Preferences and the statistics database are seeded through App
 * and GlobalStatsDb before the screen opens, and are read back afterwards to see what each reset
 * cleared. Screen.settle follows each step whose effects are checked next, so views and dialogs
 * are in place before they are looked up.
 */
package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.activities.InvalidInstallationActivity;
import com.zalberio.completetrainerapps.activities.SettingsActivity;
import com.zalberio.completetrainerapps.fragments.drills.IntervalRecognitionFragment;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import unnamed.GlobalStatsDb;
import unnamed.MiscHelpers;

/** J25 settings, J26 about, J27 menu extras (from the main menu's overflow menu) and J29 other apps. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Application resources, used to look labels up by id so these assertions follow the string
     * tables rather than the displayed wording.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    /**
     * Set only by openSettings, so tests that resume the main screen after settings must call
     * openSettings first.
     */
    private ActivityController<CETActivity> main;

    /**
     * Robolectric records the intent of a started activity instead of launching it, so the intent
     * is captured with getNextStartedActivity and the settings activity is built from it by hand.
     * Pausing main first matches the main screen going to the background, so a later main.resume
     * follows the path of a user coming back from settings.
     */
    private ActivityController<SettingsActivity> openSettings() {
        main = Robolectric.buildActivity(CETActivity.class).setup();
        Screen.settle();
        Shadows.shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        Intent intent = Shadows.shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        Screen.settle();
        return settings;
    }

    /** Scrolls the settings list, as a finger would, until the text shows, then clicks it. */
    private static void scrollToAndClick(SettingsActivity settings, String text) {
        RecyclerView list = settings.findViewById(androidx.preference.R.id.recycler_view);
        // At most 40 steps of 100 pixels, 4000 pixels in all. Settling after each step lets the
        // RecyclerView bind the rows that have just scrolled into view. Screen.click is called
        // whether or not the text turned up.
        for (int i = 0; i < 40 && Screen.find(list, text) == null; i++) {
            list.scrollBy(0, 100);
            Screen.settle();
        }
        Screen.click(settings, text);
    }

    /**
     * Looks only at the most recently shown dialog, so it must come right after the click that
     * opened that dialog.
     */
    private static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = Screen.find(dialog.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError(text + " is not in the dialog");
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        Screen.settle();
    }

    @Test
    public void noteNamesSettingIsFollowedByTheDrillLabels() {
        ActivityController<SettingsActivity> settings = openSettings();
        Screen.click(settings.get(), "Note names");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks position 1, the second choice. performItemClick needs the child view, its position
        // and its id, as a real tap on the list supplies them.
        choices.performItemClick(choices.getChildAt(1), 1, choices.getItemIdAtPosition(1));
        Screen.settle();
        // The preference's shown value now reads with the chosen naming.
        assertTrue(Screen.visibleTexts(settings.get()).contains("Do Ré Mi"));
        settings.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(settings.get().isFinishing());
        // Leaving settings reloads them; the main screen sees the change and restarts itself.
        settings.pause().stop();
        main.resume();
        Screen.settle();
        // The restart comes as another recorded intent, which again has to be built by hand to get
        // the fresh main activity.
        Intent restart = Shadows.shadowOf(main.get()).getNextStartedActivity();
        CETActivity activity = Robolectric.buildActivity(CETActivity.class, restart).setup().get();
        Screen.settle();

        // Opens classic mode, then the first level, that level's first chapter and its first
        // drill, each found by its resource label.
        Screen.click(activity, res.getString(R.string.classic_mode_title));
        Screen.click(activity, res.getStringArray(R.array.levels)[0]);
        Screen.click(activity, res.getStringArray(R.array.l1_chapters)[0]);
        Screen.click(activity, res.getStringArray(R.array.l1_c1_drills)[0]);
        List<String> texts = Screen.visibleTexts(activity);
        // The drill's labels must use the syllables, and the letter names C and G must be absent,
        // which shows the drill was rebuilt with the new setting.
        assertTrue(texts.toString(), texts.contains("Do") && texts.contains("Ré") && texts.contains("Sol"));
        assertFalse(texts.toString(), texts.contains("C") || texts.contains("G"));
    }

    @Test
    public void goingToTheNextQuestionAutomaticallyFollowsARightAnswer() {
        ActivityController<SettingsActivity> settings = openSettings();
        // Turns the automatic-advance option on. The main screen is then resumed as in the note
        // names test, but no restart intent is followed here.
        scrollToAndClick(settings.get(), "Go to the next question automatically");
        settings.get().getOnBackPressedDispatcher().onBackPressed();
        settings.pause().stop();
        main.resume();
        Screen.settle();

        CETActivity activity = DrillTest.openDrill(113);
        DrillTest.passTutorial(activity, "Listen");
        DrillTest.click(activity, R.id.next);
        // The cast requires drill 113 to be run by IntervalRecognitionFragment. Its
        // currentInterval is the interval the drill just picked.
        IntervalRecognitionFragment drill = (IntervalRecognitionFragment) activity.currentFragment;
        // Tapping the short name of the interval that was played gives a right answer.
        DrillTest.clickText(activity, MiscHelpers.getShortIntervalName(drill.currentInterval, res));
        Screen.settle();
        List<String> texts = Screen.visibleTexts(activity);
        // Only one question has been answered. Without the automatic move, the screen would not
        // show question 2 with a score of one right out of one.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Question 2/32 - right 1/1")));
    }

    @Test
    public void resetScoresAndStarsClearsScoresAfterConfirmingAndKeepsUnlocks() {
        // One score and one unlock flag are seeded, so the reset can be seen to clear the first
        // and keep the second.
        App.setEncryptedIntPref("111_score", 420);
        App.setEncryptedIntPref("12_unlocked", 1);
        SettingsActivity settings = openSettings().get();

        scrollToAndClick(settings, "Reset scores and stars");
        // Cancel must leave the seeded score of 420 in place.
        clickInDialog(res.getString(R.string.dialog_cancel));
        assertEquals(420, (int) App.getEncryptedIntPref("111_score", 0));

        scrollToAndClick(settings, "Reset scores and stars");
        clickInDialog(res.getString(R.string.dialog_delete));
        // After the delete, the score reads back as the default 0, while the unlock flag still
        // reads 1.
        assertEquals(0, (int) App.getEncryptedIntPref("111_score", 0));
        assertEquals(1, (int) App.getEncryptedIntPref("12_unlocked", 0));
    }

    @Test
    public void otherResetsClearTutorialsStatisticsAndCustomDrills() {
        // Seeds three custom drill preferences, two display-once flags and one statistics row for
        // drill 111, so each of the three resets has something to clear.
        App.setStringPref("customDrills", "d1");
        App.setStringPref("customDrill_d1", "2|intervals");
        App.setStringPref("lastCustomDrill_2", "2|intervals");
        App.setIntPref("display_once_wizard_sound_drill", 1);
        App.setIntPref("display_once_info_card_rate_the_app", 1);
        ContentValues row = new ContentValues();
        row.put("drillNumber", 111);
        row.put("isCorrect", 1);
        // The row goes in through the same GlobalStatsDb singleton's helper that the settings
        // screen uses.
        SQLiteDatabase db = GlobalStatsDb.getInstance(RuntimeEnvironment.getApplication()).helper.getWritableDatabase();
        db.insert("entry", null, row);
        SettingsActivity settings = openSettings().get();

        scrollToAndClick(settings, "Reset the tutorials");
        clickInDialog(res.getString(R.string.dialog_reset));
        assertEquals(0, (int) App.getIntPref("display_once_wizard_sound_drill", 0));
        // The rate-the-app flag is not a tutorial flag, so it must survive the tutorial reset.
        assertEquals(1, (int) App.getIntPref("display_once_info_card_rate_the_app", 0));

        scrollToAndClick(settings, "Reset the statistics");
        clickInDialog(res.getString(R.string.dialog_reset));
        db = GlobalStatsDb.getInstance(settings).helper.getReadableDatabase();
        // Zero rows in the entry table means the statistics reset removed the seeded row.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "entry"));

        scrollToAndClick(settings, "Delete the custom drills");
        clickInDialog(res.getString(R.string.dialog_reset));
        // Each custom drill key reads back as the empty default, so the list, the drill itself and
        // the last-used entry were all removed or emptied.
        assertEquals("", App.getStringPref("customDrills", ""));
        assertEquals("", App.getStringPref("customDrill_d1", ""));
        assertEquals("", App.getStringPref("lastCustomDrill_2", ""));
    }

    @Test
    public void aboutShowsTheVersionAndMenuLinksOpen() throws Exception {
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_about);
        Screen.settle();
        // The version name is read from the package manager, so the assertion follows whatever the
        // build sets.
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        List<String> texts = Screen.visibleTexts(activity);
        assertTrue(version + " not in " + texts, texts.contains(version));

        // The privacy label starts a view intent whose data is the policy address.
        Screen.click(activity, res.getString(R.string.label_about_privacy_policy));
        assertEquals("https://app.example/privacy_policy.html",
                Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_teachers);
        assertEquals("https://portal.example", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_share);
        // The share item starts a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent share = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
    }

    @Test
    public void shareAfterTheSignInOverlayIsClosedTellsOfTheScreenBelow() {
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        // Classic mode is opened first, so it is the screen beneath the account overlay.
        Screen.click(activity, res.getString(R.string.classic_mode_title));
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_my_account);
        Screen.settle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.settle();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent share = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // After the overlay is closed with back, the share text must describe the classic mode
        // screen, formatted with a score of 0, and not the overlay.
        assertEquals(String.format(res.getString(R.string.share_score), "0"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void otherAppsAndReinstallButtonsOpenTheStore() {
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        Screen.click(activity, res.getString(R.string.our_other_apps_card_title));
        // The other-apps card opens a dialog. Its first app entry must open that app's store page.
        clickInDialog(res.getString(R.string.label_other_app1));
        assertTrue(Shadows.shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id=com.zalberio.completerhythmtrainer"));

        // Built directly, without the main activity. Its button points at the store page of this
        // app's own package name.
        InvalidInstallationActivity invalid = Robolectric.buildActivity(InvalidInstallationActivity.class).setup().get();
        Screen.click(invalid, res.getString(R.string.label_invalid_installation_button));
        assertEquals("market://details?id=" + invalid.getPackageName(),
                Shadows.shadowOf(invalid).getNextStartedActivity().getDataString());
    }
}
