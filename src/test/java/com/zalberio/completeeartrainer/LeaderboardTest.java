package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;
import apiserver.ApiServer;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.activities.SettingsActivity;
import com.zalberio.completetrainerapps.fragments.DrillResultsFragment;
import com.zalberio.completetrainerapps.fragments.LeaderboardFragment;
import com.zalberio.completetrainerapps.fragments.LeaderboardsFragment;
import com.zalberio.completetrainerapps.fragments.MainFragment;
import com.zalberio.completetrainerapps.fragments.MyAccountFragment;
import com.zalberio.completetrainerapps.fragments.drills.IntervalRecognitionFragment;
import com.zalberio.completetrainerapps.fragments.LoginFragment;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import unnamed.DrillNumber;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;

/** J18 leaderboards and B5 score uploads, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiReplacement.start();
    }

    @AfterClass
    public static void stopServer() {
        ApiReplacement.stop(server);
    }

    @Test
    public void classicScoresOfTwoUsersAreRankedAndTheSwitchHidesTheUser() {
        ActivityController<CETActivity> main = Robolectric.buildActivity(CETActivity.class).setup();
        CETActivity activity = main.get();
        Screen.settle();
        signIn(activity, "ann@example.org", "Ann Smith");
        int ann = App.instance.getSyncState().user.getUID();
        playDrill113(activity, true, true);
        int annScore = DrillNumber.getChapterScore(1);
        assertEquals(4650, annScore);

        // Ann has not turned leaderboards on: the board offers the switch, and her score stays here.
        openClassicLeaderboard(activity);
        assertTrue(fixedRowOffersTheSwitch(activity));
        assertEquals("-", text(activity, R.id.rank1_name));
        Screen.click(activity, activity.getString(R.string.label_enable_leaderboards));
        waitFor(activity, () -> "Ann Smith".equals(text(activity, R.id.rank1_name)));
        // Turning it on sent her level and total up; the board ranks her first, and so does her row.
        assertTrue(Boolean.TRUE.equals(server.user(ann).get("leaderboardsEnabled")));
        assertEquals("4,650", text(activity, R.id.rank1_score));
        assertOwnRow(activity, "1", "Ann Smith", "4,650");
        assertEquals(0, (int) App.getEncryptedIntPref("classicScoresLevel1ShouldBeUploaded", 0));
        closeLeaderboards(activity);

        // Bob on the same device: a perfect run lifts the level; without leaderboards it is not sent.
        signOut(activity);
        signIn(activity, "bob@example.org", "Bob Brown");
        playDrill113(activity, false, false);
        int bobScore = DrillNumber.getChapterScore(1);
        assertTrue(bobScore + " vs " + annScore, bobScore > annScore);
        assertEquals(1, (int) App.getEncryptedIntPref("classicScoresLevel1ShouldBeUploaded", 0));
        openClassicLeaderboard(activity);
        assertEquals("Ann Smith", text(activity, R.id.rank1_name));
        assertTrue(fixedRowOffersTheSwitch(activity));
        Screen.click(activity, activity.getString(R.string.label_enable_leaderboards));
        waitFor(activity, () -> "Bob Brown".equals(text(activity, R.id.rank1_name)));
        String bobShown = java.text.NumberFormat.getNumberInstance(java.util.Locale.US).format(bobScore);
        assertEquals(bobShown, text(activity, R.id.rank1_score));
        assertEquals("Ann Smith", text(activity, R.id.rank2_name));
        assertEquals("4,650", text(activity, R.id.rank2_score));
        assertEquals("-", text(activity, R.id.rank3_name));
        assertOwnRow(activity, "1", "Bob Brown", bobShown);
        closeLeaderboards(activity);

        // Ann again: her row shows her second place.
        signOut(activity);
        signIn(activity, "ann@example.org", null);
        openClassicLeaderboard(activity);
        waitFor(activity, () -> activity.findViewById(R.id.user_rank_layout).isShown());
        assertOwnRow(activity, "2", "Ann Smith", "4,650");
        closeLeaderboards(activity);

        // Ann turns leaderboards off in the settings: she leaves the board, which offers the switch again.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        Screen.settle();
        RecyclerView list = settings.get().findViewById(androidx.preference.R.id.recycler_view);
        for (int i = 0; i < 40 && Screen.find(list, "Leaderboards") == null; i++) {
            list.scrollBy(0, 100);
            Screen.settle();
        }
        Screen.click(settings.get(), "Leaderboards");
        waitFor(settings.get(), () -> Boolean.FALSE.equals(server.user(ann).get("leaderboardsEnabled")));
        settings.get().getOnBackPressedDispatcher().onBackPressed();
        settings.pause().stop();
        // Back from the settings, the main screen restarts itself with them.
        main.resume();
        Screen.settle();
        CETActivity restarted = Robolectric.buildActivity(CETActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        Screen.settle();
        openClassicLeaderboard(restarted);
        assertEquals("Bob Brown", text(restarted, R.id.rank1_name));
        assertEquals("-", text(restarted, R.id.rank2_name));
        assertTrue(fixedRowOffersTheSwitch(restarted));
    }

    @Test
    public void aStudentsResultsReachTheServerAndTheSchoolBoardListsClassmates() throws Exception {
        addPlayer("Dan Public", 1, 9000);
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        signIn(activity, "cat@example.org", "Cat Green");
        int cat = App.instance.getSyncState().user.getUID();
        // Her teacher adds her to a school with classic school leaderboards; she signs in again.
        server.enrol(cat, "school1", "Hill School");
        server.schoolSetting(cat, "homeCustomization", "[\"classic_mode\",\"leaderboards\"]");
        server.schoolSetting(cat, "classicModeSchoolLeaderboards", true);
        signOut(activity);
        signIn(activity, "cat@example.org", null);
        assertTrue(App.instance.getSyncState().user.isAStudent());

        playDrill113(activity, true, true);
        // The drill's result went to the server as a score event.
        waitFor(activity, () -> server.scoreEvents(cat).size() == 1);
        Map<String, Object> event = server.scoreEvents(cat).get(0);
        assertEquals("classic_mode", event.get("section"));
        assertEquals("1.1.3", event.get("drill"));
        assertEquals(4650.0, event.get("score"));
        assertEquals(4.0, event.get("stars"));
        assertEquals("", App.getEncryptedStringPref("pendingUserScoreEvents", "", true));

        // Leaderboards are off, yet a student's scores go up for the school board, which lists only her
        // school: not the public board's leader.
        assertFalse(App.instance.appInfo.leaderboards);
        openClassicLeaderboard(activity);
        waitFor(activity, () -> activity.findViewById(R.id.user_rank_layout).isShown());
        assertEquals("Cat Green", text(activity, R.id.rank1_name));
        assertEquals("-", text(activity, R.id.rank2_name));
        assertOwnRow(activity, "1", "Cat Green", "4,650");
    }

    @Test
    public void aLongBoardIsPagedAndEqualScoresShareARank() throws Exception {
        // Thirty players of easy mode on their own devices; the fifth scored as much as the fourth.
        for (int i = 1; i <= 30; i++) {
            addPlayer(String.format("Player %02d", i), 2, i == 5 ? 2960 : 3000 - 10 * i);
        }
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        openLeaderboard(activity, activity.getString(R.string.easy_mode_title));
        LeaderboardFragment board = (LeaderboardFragment) activity.getCurrentFragment();
        assertEquals("Player 01", text(activity, R.id.rank1_name));
        assertEquals("2,990", text(activity, R.id.rank1_score));
        assertEquals("Player 03", text(activity, R.id.rank3_name));
        // The list goes on from rank 4: the first page holds 25 players, and a loading row ends it.
        RecyclerView list = board.getView().findViewById(R.id.main_content_layout);
        assertEquals(23, list.getAdapter().getItemCount());
        assertEquals("4 Player 04 2,960", row(list, 0));
        assertEquals("4 Player 05 2,960", row(list, 1));
        assertEquals("6 Player 06 2,940", row(list, 2));
        // Scrolling down loads the second page.
        list.scrollToPosition(22);
        waitFor(activity, () -> board.pages.size() == 2);
        list.scrollToPosition(26);
        Screen.settle();
        assertEquals(27, list.getAdapter().getItemCount());
        assertEquals("30 Player 30 2,700", row(list, 26));

        // Signed out, the switch leads to the sign-in screen and is put back; signing in comes back
        // to the board and turns leaderboards on (with no score of this user to show).
        assertTrue(fixedRowOffersTheSwitch(activity));
        Screen.click(activity, activity.getString(R.string.label_enable_leaderboards));
        waitFor(activity, () -> activity.getCurrentFragment() instanceof LoginFragment);
        assertFalse(board.enableSwitch.isChecked());
        int eve = ApiReplacement.signInByEmail(activity, server, "eve@example.org", "Eve White");
        waitFor(activity, () -> Boolean.TRUE.equals(server.user(eve).get("leaderboardsEnabled")));
        waitFor(activity, () -> activity.getCurrentFragment() == board && !board.isLoadingPage && board.pages.size() == 1);
        assertFalse(activity.findViewById(R.id.user_rank_layout).isShown());
        assertFalse(activity.findViewById(R.id.enable_leaderboards_layout).isShown());
    }

    /** The texts of the list's row at this adapter position, as shown. */
    private static String row(RecyclerView list, int position) {
        View view = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) view.findViewById(R.id.rank)).getText() + " " + ((TextView) view.findViewById(R.id.name)).getText()
                + " " + ((TextView) view.findViewById(R.id.score)).getText();
    }

    /** A player on another device: signs up by e-mail code, turns leaderboards on and sends a mode's total. */
    private static void addPlayer(String name, int section, int score) throws Exception {
        String email = name.replace(" ", "").toLowerCase() + "@example.org";
        post("emailAuthCode/create", JSONObject.quote(email));
        JSONObject user = post("emailAuthCode", new JSONObject().put("email", email).put("code", server.codeFor(email)).toString());
        String auth = "?user=" + user.getInt("uid") + "&secret=" + user.getString("secret");
        post("user/name" + auth, JSONObject.quote(name));
        post("user/leaderboardsEnabled" + auth, "1");
        JSONObject entry = new JSONObject().put("node0", section).put("node1", 0).put("node2", 0).put("node3", 0)
                .put("scoringVersion", 1).put("score", score).put("datetime", 1000L);
        post("leaderboards" + auth, JSONObject.quote(new JSONArray().put(entry).toString()));
    }

    private static JSONObject post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(answer.toString(), 0, answer.getInt("status"));
        return answer.optJSONObject("data");
    }

    /** Plays classic drill 113 to its results (the first drill on a device starts with its tutorial), then goes home. */
    private static void playDrill113(CETActivity activity, boolean firstDrill, boolean oneWrong) {
        MultiTypeHolder.showDrill(113, 0, activity.currentFragment.uuid);
        ShadowLooper.idleMainLooper();
        if (firstDrill) DrillTest.passTutorial(activity, "Listen");
        DrillTest.next(activity);
        for (int q = 0; q < 32; q++) {
            IntervalRecognitionFragment drill = (IntervalRecognitionFragment) activity.currentFragment;
            int number = drill.currentInterval.getNumber() + 1;
            // Drill 113: perfect fourths, fifths and octaves.
            if (oneWrong && q == 3) number = number == 4 ? 5 : 4;
            ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
            DrillTest.clickText(activity, "P" + number);
            DrillTest.idleAll();
            if (q < 31) DrillTest.click(activity, R.id.next);
        }
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        DrillTest.idleAll();
        assertTrue(activity.currentFragment instanceof DrillResultsFragment);
        closeLeaderboards(activity);
        DrillTest.idleAll();
    }

    private static void openClassicLeaderboard(CETActivity activity) {
        openLeaderboard(activity, activity.getString(R.string.classic_mode_title));
    }

    /** Main menu, Leaderboards, then a mode's board; waits for its first page. */
    private static void openLeaderboard(CETActivity activity, String mode) {
        Screen.click(activity, activity.getString(R.string.leaderboards_title));
        // The screen change ends once its header image has loaded.
        waitFor(activity, () -> activity.currentFragment instanceof LeaderboardsFragment && !NavigationManager.getInstance().navigationPending);
        Screen.click(activity, mode);
        waitFor(activity, () -> activity.getCurrentFragment() instanceof LeaderboardFragment
                && ((LeaderboardFragment) activity.getCurrentFragment()).pages.size() > 0);
    }

    private static void closeLeaderboards(CETActivity activity) {
        for (int i = 0; i < 5 && !(activity.getCurrentFragment() instanceof MainFragment); i++) {
            activity.getOnBackPressedDispatcher().onBackPressed();
            Screen.settle();
        }
        assertTrue(activity.getCurrentFragment() + " " + Screen.visibleTexts(activity), activity.getCurrentFragment() instanceof MainFragment);
    }

    private static boolean fixedRowOffersTheSwitch(CETActivity activity) {
        return activity.findViewById(R.id.enable_leaderboards_layout).isShown() && !activity.findViewById(R.id.user_rank_layout).isShown();
    }

    private static void assertOwnRow(CETActivity activity, String rank, String name, String score) {
        assertTrue(activity.findViewById(R.id.user_rank_layout).isShown());
        assertFalse(activity.findViewById(R.id.enable_leaderboards_layout).isShown());
        View row = activity.findViewById(R.id.user_rank_layout);
        assertEquals(rank, ((TextView) row.findViewById(R.id.rank)).getText().toString());
        assertEquals(name, ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(score, ((TextView) row.findViewById(R.id.score)).getText().toString());
    }

    private static String text(CETActivity activity, int id) {
        return ((TextView) activity.getCurrentFragment().getView().findViewById(id)).getText().toString();
    }

    /** E-mail code sign-in from the overflow menu's My account; a new user gives a name. */
    private static void signIn(CETActivity activity, String email, String newName) {
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_my_account);
        Screen.settle();
        ApiReplacement.signInByEmail(activity, server, email, newName);
        // Signed in, the account is synced and My account shows.
        waitFor(activity, () -> activity.getCurrentFragment() instanceof MyAccountFragment);
        closeLeaderboards(activity);
    }

    private static void signOut(CETActivity activity) {
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_my_account);
        Screen.settle();
        Screen.click(activity, activity.getString(R.string.my_account_sign_out));
        closeLeaderboards(activity);
    }

    /** Lets the app's threads and the server work (up to 10 s) until the screen shows what is expected. */
    private static void waitFor(Activity activity, BooleanSupplier shown) {
        for (int i = 0; i < 50 && !shown.getAsBoolean(); i++) {
            Screen.settle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("not shown: " + Screen.visibleTexts(activity), shown.getAsBoolean());
    }
}
