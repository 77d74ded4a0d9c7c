package com.zalberio.completeeartrainer;

import static com.zalberio.completeeartrainer.DrillTest.idleAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.DrillResultsFragment;
import com.zalberio.completetrainerapps.fragments.DrillsFragment;
import com.zalberio.completetrainerapps.fragments.customdrills.OptionsFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomTrainingFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.QuickCustomDrillsFragment;
import com.zalberio.completetrainerapps.fragments.drills.IntervalRecognitionFragment;
import com.zalberio.completetrainerapps.fragments.drills.IntervalSpellingFragment;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import unnamed.CustomDrill;
import unnamed.DrillParser;
import unnamed.StoreBillingClient;

/** J12 custom drill builder, J11 quick custom drills, J2 continue the last drill. */
@RunWith(RobolectricTestRunner.class)
public class CustomDrillTest {
    @After
    public void forgetPurchases() {
        StoreBillingClient.clearTestPurchases();
    }

    @Test
    public void intervalDrillIsBuiltSavedPlayedAndDeleted() {
        DrillTypesTest.licence();
        CETActivity activity = buildIntervalDrill();
        // Four questions, then the drill opens unsaved and is saved from its menu.
        ((TextView) activity.findViewById(R.id.number_of_questions_feedback)).setText("4");
        click(activity, R.id.next);
        assertTrue(activity.currentFragment instanceof IntervalRecognitionFragment);
        // A one-time helper over the drill points at Save; a tap closes it.
        Screen.click(activity, activity.getString(R.string.overlay_helper_custom_drill_save_text));
        assertTrue(activity.currentFragment.isMenuItemVisible(R.id.menu_save));
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        idleAll();
        Screen.settle();
        String[] ids = DrillParser.getCustomDrillIds();
        assertEquals(1, ids.length);
        CustomDrill saved = DrillParser.loadCustomDrill(ids[0]);
        assertEquals(2, saved.type);
        assertEquals("[2, 4] [1, 0] 4", java.util.Arrays.toString(saved.getIntegerArray("numbers")) + " "
                + java.util.Arrays.toString(saved.getIntegerArray("qualities")) + " " + saved.getInteger("questions", 0));

        // Back leads to the saved drills, not to the form.
        back(activity);
        assertTrue(activity.currentFragment instanceof QuickCustomDrillsFragment);
        List<String> texts = Screen.visibleTexts(activity);
        assertTrue(texts.toString(), texts.contains("Interval recognition") && texts.contains("-"));

        // Played from its card: four right answers, the best score is kept in the drill and shown.
        Screen.click(activity, "Interval recognition");
        answerFourRight(activity);
        int best = DrillParser.loadCustomDrill(ids[0]).getInteger("score", 0);
        String shown = ((TextView) activity.findViewById(R.id.total_score)).getText().toString();
        assertTrue(best + " shown " + shown, best > 600 && shown.equals("" + best));
        back(activity);
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).contains("" + best));

        // Deleting the only drill empties the list and returns to custom training.
        Screen.click(activity, "Delete");
        assertNull(DrillParser.getCustomDrillIds());
        assertEquals("", App.getStringPref("customDrill_" + ids[0], ""));
        assertTrue(activity.currentFragment instanceof CustomTrainingFragment);
    }

    @Test
    public void anUnsavedDrillsResultsMarkItsTitleUntilTheyAreLeft() {
        DrillTypesTest.licence();
        CETActivity activity = buildIntervalDrill();
        ((TextView) activity.findViewById(R.id.number_of_questions_feedback)).setText("4");
        click(activity, R.id.next);
        Screen.click(activity, activity.getString(R.string.overlay_helper_custom_drill_save_text));
        answerFourRight(activity);
        assertEquals(1, java.util.Collections.frequency(Screen.visibleTexts(activity), "*"));
        back(activity);
        assertFalse(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).contains("*"));
    }

    @Test
    public void customDrillStaysLockedWithoutTheFullVersion() {
        CETActivity activity = buildIntervalDrill();
        click(activity, R.id.next);
        // The drill screen closes at once: the options form is shown again.
        assertTrue(activity.currentFragment.toString(), activity.currentFragment instanceof OptionsFragment);
        assertFalse(Screen.visibleTexts(activity).contains("Replay"));
    }

    @Test
    public void savedDrillsAreCopiedPastedAndMoved() {
        CustomDrill spelling = new CustomDrill(1);
        spelling.putIntegerArray("numbers", new Integer[] {2, 4});
        spelling.putIntegerArray("qualities", new Integer[] {1, 0});
        String first = DrillParser.addNewCustomDrill(spelling);
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        Screen.click(activity, activity.getString(R.string.custom_training_title));
        Screen.click(activity, activity.getString(R.string.quick_custom_drills_title));
        assertTrue(activity.currentFragment instanceof QuickCustomDrillsFragment);

        // Copy, then paste after the same drill: a second drill with the same settings.
        Screen.click(activity, "Copy");
        Screen.click(activity, "Paste");
        idleAll();
        Screen.settle();
        String[] ids = DrillParser.getCustomDrillIds();
        assertEquals(2, ids.length);
        assertEquals(first, ids[0]);
        assertEquals(DrillParser.getCustomDrillData(first), DrillParser.getCustomDrillData(ids[1]));

        // The first card moves down; the first card cannot move up.
        Screen.click(activity, "Move down");
        assertEquals(ids[1] + "|" + first, App.getStringPref("customDrills", ""));
        Screen.click(activity, "Move up");
        assertEquals(ids[1] + "|" + first, App.getStringPref("customDrills", ""));

        // The add button opens the drill builder.
        ((QuickCustomDrillsFragment) activity.currentFragment).floatingActionButton.performClick();
        Screen.settle();
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).contains("Interval recognition"));
    }

    @Test
    public void continueCardAndShortcutReopenTheLastClassicDrill() {
        CETActivity activity = DrillTest.openDrill(111);
        back(activity);
        Screen.click(activity, activity.getString(R.string.continue_card_title));
        assertTrue(activity.currentFragment instanceof IntervalSpellingFragment);
        // It comes with its back stack: the drills of level 1, chapter 1.
        back(activity);
        assertTrue(activity.currentFragment instanceof DrillsFragment);
        assertTrue(Screen.visibleTexts(activity).contains(activity.getResources().getStringArray(R.array.l1_c1_drills)[0]));

        // The launcher shortcut does the same in a new start of the app.
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("shortcut_continue"));
        CETActivity restarted = Robolectric.buildActivity(CETActivity.class, shortcut).setup().get();
        Screen.settle();
        assertTrue(restarted.currentFragment instanceof IntervalSpellingFragment);
    }

    /** Main menu -> custom training -> the wizard's quick drill -> interval recognition with m3 and P5. */
    private static CETActivity buildIntervalDrill() {
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        Screen.click(activity, activity.getString(R.string.custom_training_title));
        Screen.click(activity, activity.getString(R.string.label_create_quick_custom_drill));
        assertTrue(Screen.visibleTexts(activity).contains("Interval recognition"));
        click(activity, R.id.next);
        // At least two intervals are needed.
        Screen.click(activity, "m3");
        click(activity, R.id.next);
        assertFalse(activity.currentFragment instanceof OptionsFragment);
        Screen.click(activity, "P5");
        click(activity, R.id.next);
        assertTrue(activity.currentFragment instanceof OptionsFragment);
        return activity;
    }

    /** Gives the four questions of the m3 and P5 drill on the screen right answers, up to its results. */
    private static void answerFourRight(CETActivity activity) {
        IntervalRecognitionFragment drill = (IntervalRecognitionFragment) activity.currentFragment;
        DrillTest.next(activity);
        for (int q = 0; q < 4; q++) {
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            // Interval numbers count from 0: 2 is a third, 4 a fifth.
            DrillTest.clickText(activity, drill.currentInterval.getNumber() == 2 ? "m3" : "P5");
            idleAll();
            assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).contains("Correct!"));
            if (q < 3) DrillTest.next(activity);
        }
        for (int i = 0; i < 9; i++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idleAll();
        assertTrue(activity.currentFragment instanceof DrillResultsFragment);
    }

    private static void click(CETActivity activity, int id) {
        activity.findViewById(id).performClick();
        Screen.settle();
    }

    private static void back(CETActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.settle();
    }

}
