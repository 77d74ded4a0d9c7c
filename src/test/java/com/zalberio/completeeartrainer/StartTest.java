/*
 * Drives the launcher activity through Robolectric and checks what the first screens show: the
 * main menu titles, the one-time cloud sync popup followed later by its card, and the what's-new
 * dialog after an upgrade. Each test stores preferences through App before building CETActivity,
 * then lets Screen.settle run the posted work so that dialogs and cards appear. Popups are counted
 * from ShadowDialog's shown dialogs, filtered to CustomDrillResult.
 */
package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.zalberio.completetrainerapps.App;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import unnamed.CustomDrillResult;

/** S and J1: the app starts from its launcher and the main menu shows the mode cards. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheMainMenuCards() {
        Context app = RuntimeEnvironment.getApplication();
        // The instance check fails if Robolectric started a plain Application instead of App.
        assertTrue(app instanceof App);
        // setup runs create, start and resume, and idling the main looper then runs what those
        // steps posted, such as the installation check, before the finishing state is read.
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse("the installation check sent the user away", activity.isFinishing());
        List<String> texts = Screen.visibleTexts(activity);
        // Each title is looked up through the app's resources, so the test follows the current
        // strings, and a failure message lists every visible text.
        for (int title : new int[] {R.string.easy_mode_title, R.string.classic_mode_title, R.string.arcade_mode_title,
                R.string.custom_training_title, R.string.achievements_title, R.string.leaderboards_title}) {
            assertTrue(app.getString(title) + " missing from " + texts, texts.contains(app.getString(title)));
        }
    }

    @Test
    public void cloudSyncIsOfferedOnceAfterTwoHoursThenAsACardAfterMoreVisits() {
        // First launched 21 hours ago, never synced.
        App.setLongPref("firstLaunchTime", System.currentTimeMillis() - 21 * 3600_000L);
        // The first launch time must be stored before setup, because the popup decision is made
        // while the activity starts and settles.
        ActivityController<CETActivity> main = Robolectric.buildActivity(CETActivity.class).setup();
        Screen.settle();
        // Exactly one of the app's dialogs appears, and it is the cloud sync popup.
        assertEquals(1, popups());
        // get cannot fail here, because one such dialog was just counted.
        Dialog popup = (Dialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CustomDrillResult).findFirst().get();
        assertNotNull(Screen.find(popup.getWindow().getDecorView(), main.get().getString(R.string.popup_helper_cloud_sync_text)));
        popup.dismiss();
        // Back on the main menu: the popup is not offered again, and the card comes after some visits.
        String card = main.get().getString(R.string.cloud_sync_card_text);
        // Each pass is one visit, a pause and then a resume as when the user leaves and comes
        // back; at most 20 visits are tried, and the loop stops as soon as the card text is
        // visible.
        for (int visit = 0; visit < 20 && !Screen.visibleTexts(main.get()).contains(card); visit++) {
            main.pause().resume();
            Screen.settle();
            // The count stays at 1 because it includes the dismissed popup, so any newly shown
            // popup would raise it.
            assertEquals(1, popups());
        }
        // Fails if all 20 visits passed without the card appearing.
        assertTrue(Screen.visibleTexts(main.get()).contains(card));
    }

    @Test
    public void whatsNewOfAnUpgradeShowsTheVersion() {
        // Set by the migrations when the app was updated from an older version.
        App.setBooleanPref("shouldDisplayNextVersionWhatsNew", true);
        Robolectric.buildActivity(CETActivity.class).setup();
        Screen.settle();
        // Searches every dialog shown so far, not just the latest, for a text that starts with the
        // version greeting.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> Screen.visibleTexts(d.getWindow().getDecorView())
                .stream().anyMatch(t -> t.startsWith("Welcome to version 1.0 of "))));
    }

    /** The app's own dialogs shown so far. */
    private static long popups() {
        // getShownDialogs keeps dismissed dialogs, so this counts every one shown during the test.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CustomDrillResult).count();
    }
}
