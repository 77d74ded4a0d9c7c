package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import apiserver.ApiServer;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramDrillsFragment;
import com.zalberio.completetrainerapps.fragments.drills.IntervalRecognitionFragment;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import unnamed.CustomDrillResult;
import unnamed.StoreBillingClient;

/**
 * J9-J17, B1: custom programs created, synced, shared, joined (by code and by link), played and
 * scored through the API replacement; leaving, removing members, the clipboard and the shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomProgramTest {
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiReplacement.start();
    }

    /** No purchase from another test: each test starts without the full version. */
    @Before
    public void noPurchase() {
        StoreBillingClient.clearTestPurchases();
    }

    @After
    public void forgetPurchase() {
        StoreBillingClient.clearTestPurchases();
    }

    @AfterClass
    public static void stopServer() {
        ApiReplacement.stop(server);
    }

    @Test
    public void createShareJoinPlayAndDelete() {
        ActivityController<CETActivity> controller = Robolectric.buildActivity(CETActivity.class).setup();
        CETActivity activity = controller.get();
        Screen.settle();
        int ann = signIn(activity, "ann@example.org", "Ann Smith");

        // No program yet: custom training opens its wizard. The new program gets chapters.
        Screen.click(activity, activity.getString(R.string.custom_training_title));
        Screen.click(activity, activity.getString(R.string.label_create_custom_program));
        ((TextView) activity.findViewById(R.id.custom_program_field_name)).setText("Intervals");
        ((TextView) activity.findViewById(R.id.custom_program_field_description)).setText("Fourths and fifths");
        // The description shown to others may be as long as the description.
        String forOthers = "Fourths and fifths, ".repeat(5).trim();
        ((TextView) activity.findViewById(R.id.custom_program_field_alt_description)).setText(forOthers);
        Screen.click(activity, activity.getString(R.string.custom_program_with_chapters_disabled));
        assertTrue(Screen.visibleTexts(activity).contains(activity.getString(R.string.custom_program_with_chapters_enabled)));
        Screen.click(activity, activity.getString(R.string.dialog_save));
        waitFor(activity, "Score: 0");

        // A chapter, made in edit mode with the add button.
        toggleEditMode(activity);
        activity.findViewById(R.id.floating_action_button).performClick();
        Screen.settle();
        CustomDrillResult dialog = (CustomDrillResult) ShadowDialog.getLatestDialog();
        dialog.inputView.setText("Perfect intervals");
        dialog.positiveButton.performClick();
        Screen.settle();
        toggleEditMode(activity);
        Screen.click(activity, "Perfect intervals");

        // A custom drill in the chapter: interval recognition of P4 and P5, four questions.
        toggleEditMode(activity);
        activity.findViewById(R.id.floating_action_button).performClick();
        Screen.settle();
        DrillTest.click(activity, R.id.next);
        Screen.click(activity, "P4");
        Screen.click(activity, "P5");
        DrillTest.click(activity, R.id.next);
        Screen.settle();
        TextView questions = activity.findViewById(R.id.number_of_questions_feedback);
        questions.requestFocus();
        questions.setText("4");
        questions.clearFocus();
        DrillTest.click(activity, R.id.next);
        waitFor(activity, "Interval recognition");
        toggleEditMode(activity);
        waitForSync();

        // Synced: the server keeps the program with its chapter and drill, its creator and share code.
        CustomProgram program = (CustomProgram) App.instance.getUserData(true).getPrograms().values().iterator().next();
        Map<String, Object> kept = server.program(program.getUID());
        assertEquals("Intervals", kept.get("name"));
        assertEquals(forOthers, kept.get("altDescription"));
        assertEquals(ann, ((Number) kept.get("creator")).intValue());
        Map<?, ?> chapter = (Map<?, ?>) ((List<?>) kept.get("chapters")).get(0);
        assertEquals("Perfect intervals", chapter.get("name"));
        String drillString = (String) ((Map<?, ?>) ((List<?>) chapter.get("drills")).get(0)).get("customDrillString");
        assertTrue(drillString, drillString.startsWith("2|") && drillString.contains("|numbers=3,4|") && drillString.contains("|questions=4|"));
        assertEquals(program.getVersion(), program.getSyncedVersion());

        // The clipboard: the chapter copied and pasted after itself, with a copy of its drill.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.settle();
        toggleEditMode(activity);
        Screen.click(activity, activity.getString(R.string.label_copy));
        Screen.click(activity, activity.getString(R.string.label_paste));
        toggleEditMode(activity);
        waitForSync();
        List<?> chapters = (List<?>) server.program(program.getUID()).get("chapters");
        assertEquals(2, chapters.size());
        Map<?, ?> copy = (Map<?, ?>) ((List<?>) ((Map<?, ?>) chapters.get(1)).get("drills")).get(0);
        assertEquals(drillString, copy.get("customDrillString"));

        // Share shows the code the server gave.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_share);
        Screen.settle();
        String code = (String) kept.get("shareUID");
        assertEquals(code, ((TextView) activity.findViewById(R.id.code)).getText().toString());
        signOut(activity);

        // A second user joins by the code; the full sync brings the program, which opens.
        int bob = signIn(activity, "bob@example.org", "Bob Brown");
        Screen.click(activity, activity.getString(R.string.custom_training_title));
        Screen.click(activity, activity.getString(R.string.label_join_custom_program));
        ((TextView) activity.findViewById(R.id.code)).setText(code);
        Screen.click(activity, activity.getString(R.string.label_join));
        waitFor(activity, "Perfect intervals");
        assertEquals(List.of(ann, bob), server.members(program.getUID()));
        Screen.click(activity, "Perfect intervals");
        waitForSync();

        // The program is not free to play: without the full version its drill offers the purchase.
        Screen.click(activity, "Interval recognition");
        assertTrue(activity.currentFragment instanceof CustomProgramDrillsFragment);
        dialog = (CustomDrillResult) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.button_buy) != null);
        dialog.findViewById(R.id.button_cancel).performClick();
        DrillTypesTest.licence();
        controller.pause().resume();
        Screen.settle();

        // With it, the drill plays its four questions to the results.
        Screen.click(activity, "Interval recognition");
        DrillTest.next(activity);
        Screen.settle();
        IntervalRecognitionFragment drill = (IntervalRecognitionFragment) activity.currentFragment;
        for (int q = 0; q < 4; q++) {
            DrillTest.clickText(activity, drill.currentInterval.getNumber() == 3 ? "P4" : "P5");
            DrillTest.idleAll();
            assertTrue(Screen.visibleTexts(activity).contains("Correct!"));
            if (q < 3) DrillTest.next(activity);
        }
        waitFor(activity, "4/4");
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitForSync();
        String score = ((TextView) activity.findViewById(R.id.card_score)).getText().toString();
        assertTrue(score, Integer.parseInt(score) > 0);

        // The program leaderboard lists the score the sync sent to the server.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_leaderboard);
        waitFor(activity, "Bob Brown");
        List<String> board = Screen.visibleTexts(activity);
        assertTrue(board.toString(), board.indexOf("Bob Brown") >= 0 && board.get(board.indexOf("Bob Brown") + 1).replace(",", "").equals(score));
        signOut(activity);

        // Its creator sees the same leaderboard, then deletes the program: gone from the server for everyone.
        signIn(activity, "ann@example.org", null);
        Screen.click(activity, activity.getString(R.string.custom_training_title));
        waitFor(activity, "Intervals");
        Screen.click(activity, "Intervals");
        waitForSync();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_leaderboard);
        waitFor(activity, "Bob Brown");
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.settle();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_delete_program);
        ((CustomDrillResult) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        Screen.settle();
        waitForSync();
        assertNull(server.program(program.getUID()));
        assertTrue(server.members(program.getUID()).isEmpty());
        assertFalse(Screen.visibleTexts(activity).contains("Intervals"));
    }

    @Test
    public void joinLinkLeavingAndRemovedMembers() {
        ActivityController<CETActivity> controller = Robolectric.buildActivity(CETActivity.class).setup();
        CETActivity activity = controller.get();
        Screen.settle();
        int carol = signIn(activity, "carol@example.org", "Carol White");
        // A program without chapters opens as its list of drills.
        Screen.click(activity, activity.getString(R.string.custom_training_title));
        Screen.click(activity, activity.getString(R.string.label_create_custom_program));
        ((TextView) activity.findViewById(R.id.custom_program_field_name)).setText("Scales");
        ((TextView) activity.findViewById(R.id.custom_program_field_description)).setText("Major and minor");
        Screen.click(activity, activity.getString(R.string.dialog_save));
        waitFor(activity, "Score: 0");
        waitForSync();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_share);
        Screen.settle();
        String code = ((TextView) activity.findViewById(R.id.code)).getText().toString();
        String programUid = (String) App.instance.getUserData(true).getProgramIds().get(1);
        signOut(activity);

        // The join link opens the wizard, which joins at once and opens the program.
        int dan = signIn(activity, "dan@example.org", "Dan Black");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/join/" + code)));
        waitFor(activity, "Scales");
        assertEquals(List.of(carol, dan), server.members(programUid));

        // A code nobody gave (the code in lower case; another one if it has no letters): the server
        // does not know it, and the app says so.
        String unknown = code.toLowerCase().equals(code) ? "zzzzzz" : code.toLowerCase();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/join/" + unknown)));
        Screen.settle();
        assertTrue(((CustomDrillResult) ShadowDialog.getLatestDialog()).isShowing());
        assertTrue(Screen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.custom_program_not_found)) != null);
        ((CustomDrillResult) ShadowDialog.getLatestDialog()).dismiss();

        // A member leaves: the program goes from his list and from the server's members.
        Screen.click(activity, activity.getString(R.string.dialog_close));
        Screen.click(activity, activity.getString(R.string.dialog_close));
        Screen.click(activity, activity.getString(R.string.custom_training_title));
        Screen.click(activity, "Scales");
        waitForSync();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_leave_program);
        ((CustomDrillResult) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        Screen.settle();
        waitForSync();
        assertEquals(List.of(carol), server.members(programUid));
        assertFalse(Screen.visibleTexts(activity).contains("Scales"));

        // Joined again, then removed by the creator.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/join/" + code)));
        waitFor(activity, "Scales");
        assertEquals(List.of(carol, dan), server.members(programUid));
        signOut(activity);
        signIn(activity, "carol@example.org", null);
        Screen.click(activity, activity.getString(R.string.custom_training_title));
        waitFor(activity, "Scales");
        Screen.click(activity, "Scales");
        waitForSync();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_remove_user);
        Screen.settle();
        CustomDrillResult members = (CustomDrillResult) ShadowDialog.getLatestDialog();
        View row = Screen.find(members.getWindow().getDecorView(), "Dan Black");
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        members.positiveButton.performClick();
        for (int i = 0; i < 10 && server.members(programUid).size() > 1; i++) Screen.settle();
        assertEquals(List.of(carol), server.members(programUid));

        // The launcher shortcut of the program opens it.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_add_shortcut);
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        Intent shortcut = pinned.get(0).getIntent();
        assertEquals("shortcut_custom_program_" + programUid, shortcut.getDataString());
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.settle();
        controller.newIntent(shortcut);
        waitFor(activity, "Score: 0");
        assertTrue(activity.currentFragment instanceof CustomProgramDrillsFragment);
    }

    private static void signOut(CETActivity activity) {
        waitForSync();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_my_account);
        Screen.settle();
        Screen.click(activity, activity.getString(R.string.my_account_sign_out));
    }

    /** Waits until the screen shows this text (screens change after posted steps and the app's threads). */
    private static void waitFor(CETActivity activity, String text) {
        for (int i = 0; i < 20 && !Screen.visibleTexts(activity).contains(text); i++) Screen.settle();
        assertTrue(text + " is not shown: " + Screen.visibleTexts(activity), Screen.visibleTexts(activity).contains(text));
    }

    /** The edit button of the action bar; the app first lets a running sync end. */
    private static void toggleEditMode(CETActivity activity) {
        waitForSync();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_edit);
        Screen.settle();
    }

    /** Waits for the running sync with the app (it shows its progress dialog meanwhile). */
    private static void waitForSync() {
        for (int i = 0; i < 20 && App.instance.getSyncState().syncing; i++) Screen.settle();
        Screen.settle();
    }

    /** Signs in by e-mail code from the main menu (a new address is asked for a name), back to the main menu. */
    private static int signIn(CETActivity activity, String email, String newName) {
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_my_account);
        Screen.settle();
        int uid = ApiReplacement.signInByEmail(activity, server, email, newName);
        // My account follows the sign-in; back closes it.
        waitFor(activity, activity.getString(R.string.my_account_sign_out));
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.settle();
        return uid;
    }
}
