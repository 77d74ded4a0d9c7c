package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import apiserver.ApiServer;
import androidx.recyclerview.widget.RecyclerView;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.activities.SettingsActivity;
import com.zalberio.completetrainerapps.fragments.drills.DrillFragment;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import unnamed.AppUtils;
import unnamed.CloudSyncManager;
import unnamed.CrashReporter;
import unnamed.EventWriter;
import unnamed.NavigationManager;
import unnamed.StoreBillingClient;

/**
 * J24, B3: the buy dialog and the purchase flow against the store stand-in; B2: cloud sync of
 * progress through the API replacement. Each test is a fresh install: the cloud (the server) and
 * the store account (the stand-in's purchases) are what a user's two devices share, so the
 * cloud-sync tests run in name order, the second device after the first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiReplacement.start();
    }

    @AfterClass
    public static void stopServer() {
        StoreBillingClient.clearTestPurchases();
        ApiReplacement.stop(server);
    }

    @Before
    public void storeAccountWithoutPurchases() {
        StoreBillingClient.clearTestPurchases();
    }

    @Test
    public void buyDialogFromTheMenuEndsUnpaid() {
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_full_version);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The store stand-in knows no product, so the price is the server's (GET prices).
        assertTrue(texts(dialog).toString(), texts(dialog).contains(activity.getString(R.string.dialog_full_version_title)));
        assertTrue(texts(dialog).toString(), texts(dialog).contains("Buy ($4.99)"));
        dialog.findViewById(R.id.button_buy).performClick();
        Screen.settle();
        // The store answers "cancelled": nothing is bought and the locks stay.
        assertFalse(dialog.isShowing());
        assertFalse(App.instance.activityTracker.licenseStateKnown);
        assertFalse(App.getEncryptedStringPref("localLicenses", "", false).contains("full_app_unlock"));
        assertNull(openFirstDrillOfChapter2(activity));
    }

    @Test
    public void boughtFullVersionOpensALockedDrill() {
        ActivityController<CETActivity> controller = Robolectric.buildActivity(CETActivity.class).setup();
        CETActivity activity = controller.get();
        Screen.settle();
        giveStorePurchase("a1b2c3d4e5f60718");
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_full_version);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_buy).performClick();
        Screen.settle();
        assertTrue(App.instance.activityTracker.licenseStateKnown);
        // Signed out: the licence is kept in the encrypted store, for this device.
        assertTrue(App.getEncryptedStringPref("localLicenses", "", false).contains("full_app_unlock"));
        assertEquals("a1b2c3d4e5f60718", App.getEncryptedStringPref("lastLicenceCheck_AndroidID", null, false));
        assertNotNull(openFirstDrillOfChapter2(activity));

        // Refunded: the store no longer reports it, and on the return to the app the lock is back.
        StoreBillingClient.clearTestPurchases();
        controller.pause().resume();
        Screen.settle();
        assertFalse(App.instance.activityTracker.licenseStateKnown);
        assertFalse(App.getEncryptedStringPref("localLicenses", "", false).contains("full_app_unlock"));
    }

    @Test
    public void cloudSync1_progressUploadsToSlot1() throws Exception {
        App.setEncryptedIntPref("111_score", 420);
        App.setEncryptedIntPref("111_averageResponseTime", 1500);
        giveStorePurchase("d1d1d1d1d1d1d1d1");
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        int uid = signIn(activity, "cara@example.org", "Cara Lee");
        shown(activity, R.id.cloud_sync_switch).performClick();
        for (int i = 0; i < 20 && App.getIntPref("lastCloudSyncStatus", 0) != 1; i++) Screen.settle();

        assertEquals(1, (int) App.getIntPref("lastCloudSyncStatus", 0));
        Map<?, ?> slot = server.cloudSlot(uid, 1);
        assertNotNull("nothing uploaded to slot 1", slot);
        JSONObject progress = new JSONObject(AppUtils.xorWithKey(new String(CloudSyncManager.decode((String) slot.get("data"))), CloudSyncManager.SLOT_KEY));
        assertEquals(420, progress.getInt("111_score"));
        assertEquals(slot.get("uid"), App.getEncryptedStringPref("dataUID_Slot1", null, false));
    }

    @Test
    public void cloudSync2_secondDeviceMergesIt() {
        giveStorePurchase("d2d2d2d2d2d2d2d2");
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        assertEquals(0, (int) App.getEncryptedIntPref("111_score", 0));
        signIn(activity, "cara@example.org", null);
        shown(activity, R.id.cloud_sync_switch).performClick();
        for (int i = 0; i < 20 && App.getIntPref("lastCloudSyncStatus", 0) != 1; i++) Screen.settle();

        assertEquals(420, (int) App.getEncryptedIntPref("111_score", 0));
        // The merged data went back up: the cloud's slot 1 is this device's now.
        assertEquals(server.cloudSlot(App.instance.getSyncState().user.getUID(), 1).get("uid"), App.getEncryptedStringPref("dataUID_Slot1", null, false));
        // The user opens the app again: classic mode shows the score played on the first device.
        activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        Resources res = activity.getResources();
        tap(activity, res.getString(R.string.classic_mode_title));
        tap(activity, res.getStringArray(R.array.levels)[0]);
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).contains(String.format(res.getString(R.string.score), "420")));
    }

    @Test
    public void withoutLicenceCloudSyncStopsAtTheGate() {
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        int uid = signIn(activity, "dan@example.org", "Dan Moss");
        // My account offers no cloud-sync switch, only the note that it comes with the full version.
        assertTrue(Screen.visibleTexts(activity).contains(activity.getString(R.string.my_account_cloud_sync_unavailable)));
        assertFalse(activity.findViewById(R.id.cloud_sync_switch).isShown());
        // A score save asks for a sync as after every drill: nothing reaches the cloud.
        App.setBooleanPref("cloud_sync", true);
        App.instance.appInfo.cloudSync = true;
        CloudSyncManager.getInstance().sync(true, false);
        Screen.settle();
        assertEquals(0, CloudSyncManager.getInstance().syncState);
        assertEquals(null, server.cloudSlot(uid, 1));
    }

    @Test
    public void analyticsAndCrashReportsFollowTheirSettings() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(App.instance);
        ActivityController<CETActivity> main = Robolectric.buildActivity(CETActivity.class).setup();
        Screen.settle();
        // Screen views go to analytics; playing a locked drill is reported to the crash reporter.
        int reported = CrashReporter.getInstance().holder.controller.writer.events.size();
        assertNull(openFirstDrillOfChapter2(main.get()));
        Shadows.shadowOf(App.instance.getBackgroundHandler().getLooper()).idle();
        List<String> events = new ArrayList<>();
        for (FirebaseAnalytics.Event event : analytics.getLoggedEvents()) events.add(event.name + " " + event.params.getString("screen_name", event.params.getString("content_type") + " " + event.params.getString("item_id")));
        // The screens shown, and the drill asked for (DrillStatusReporter).
        assertTrue(events.toString(), events.contains("screen_view DrillsFragment"));
        assertTrue(events.toString(), events.contains("select_content drill 121"));
        assertTrue(lockedDrillReported(reported));
        // Sharing is reported too, with the screen shared from.
        Shadows.shadowOf(main.get()).clickMenuItem(R.id.menu_share);
        FirebaseAnalytics.Event shared = analytics.getLoggedEvents().get(analytics.getLoggedEvents().size() - 1);
        assertEquals("sharing " + main.get().currentFragment.getClass().getSimpleName(), shared.params.getString("content_type") + " " + shared.params.getString("item_id"));

        // Usage statistics turned off in Settings: no more screen views are sent.
        Shadows.shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, Shadows.shadowOf(main.get()).getNextStartedActivity()).setup();
        Screen.settle();
        RecyclerView list = settings.get().findViewById(androidx.preference.R.id.recycler_view);
        for (int i = 0; i < 40 && Screen.find(list, "Send usage statistics") == null; i++) {
            list.scrollBy(0, 100);
            Screen.settle();
        }
        Screen.click(settings.get(), "Send usage statistics");
        settings.get().getOnBackPressedDispatcher().onBackPressed();
        settings.pause().stop();
        main.resume();
        Screen.settle();
        // The main screen restarts to apply the settings: the screen it shows is not reported.
        int sent = analytics.getLoggedEvents().size();
        CETActivity restarted = Robolectric.buildActivity(CETActivity.class, Shadows.shadowOf(main.get()).getNextStartedActivity()).setup().get();
        Screen.settle();
        assertFalse(Screen.visibleTexts(restarted).isEmpty());
        Shadows.shadowOf(restarted).clickMenuItem(R.id.menu_share);
        assertEquals(sent, analytics.getLoggedEvents().size());
    }

    /** Whether the crash reporter got the report of a locked drill (its queue runs on its own thread). */
    private static boolean lockedDrillReported(int from) {
        for (int wait = 0; wait < 100; wait++) {
            synchronized (CrashReporter.getInstance().holder.controller.writer.events) {
                List<EventWriter.Record> reports = CrashReporter.getInstance().holder.controller.writer.events;
                for (EventWriter.Record report : reports.subList(from, reports.size())) {
                    if ("Playing a locked drill.".equals(report.throwable.getMessage())) return true;
                }
            }
            Screen.settle();
        }
        return false;
    }

    /** The store account owns the full version (this device's id is the one the licence is checked on). */
    private static void giveStorePurchase(String androidId) {
        Settings.Secure.putString(App.instance.getContentResolver(), "android_id", androidId);
        try {
            StoreBillingClient.grantTestPurchase(new Purchase("{\"productId\":\"full_app_unlock\",\"purchaseToken\":\"t-cara\",\"orderId\":\"GPA.1\"}", "inapp"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in by e-mail code from My account (a new account is asked for a name); returns the uid. */
    private static int signIn(CETActivity activity, String email, String newName) {
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_my_account);
        Screen.settle();
        int uid = ApiReplacement.signInByEmail(activity, server, email, newName);
        shown(activity, R.id.cloud_sync_title);
        return uid;
    }

    /** Classic mode, level 1, chapter 2 (open by progression), its first drill: the drill screen, or null when it stays shut. */
    private static DrillFragment openFirstDrillOfChapter2(CETActivity activity) {
        App.setEncryptedIntPref("12_unlocked", 1);
        Resources res = activity.getResources();
        tap(activity, res.getString(R.string.classic_mode_title));
        tap(activity, res.getStringArray(R.array.levels)[0]);
        tap(activity, res.getStringArray(R.array.l1_chapters)[1]);
        tap(activity, res.getStringArray(R.array.l1_c2_drills)[0]);
        return activity.currentFragment instanceof DrillFragment ? (DrillFragment) activity.currentFragment : null;
    }

    /** Clicks the text once it shows and the last screen change is done, as a user waits for a screen. */
    private static void tap(CETActivity activity, String text) {
        for (int i = 0; i < 40 && (NavigationManager.getInstance().navigationPending || Screen.find(activity.getWindow().getDecorView(), text) == null); i++) Screen.settle();
        Screen.click(activity, text);
    }

    /** The view once it shows (My account and the sign-in steps come after server answers). */
    private static View shown(CETActivity activity, int id) {
        for (int i = 0; i < 40 && (activity.findViewById(id) == null || !activity.findViewById(id).isShown()); i++) Screen.settle();
        return activity.findViewById(id);
    }

    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
