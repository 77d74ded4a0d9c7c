/*
 * Exercises the sound banks screen against a local API server: choosing a bank, then downloading,
 * size-checking, installing, queueing, cancelling and previewing banks, and finally hearing a
 * drill play from the installed archive. One server is started per class, and its base URL is
 * rewritten into two system properties for bank archives and previews. Before each test, the
 * device gets mounted storage, free space on the data partition and the download provider package.
 * Each test then opens the screen from the main menu. Robolectric's DownloadManager never fetches
 * files, so the test steps in around it. awaitRequest waits until the app has stored a download id
 * and enqueued the request. deliver then fetches the file, marks the download successful,
 * broadcasts completion and waits for the app's receiver to finish. DownloadHost, registered as a
 * shadow for the whole class, makes each new download report as pending.
 */
package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import apiserver.ApiServer;
import com.zalberio.completetrainerapps.App;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import unnamed.AudioSource;
import unnamed.AudioSourceListener;
import unnamed.NoteSession;
import unnamed.MultiTypeHolder;
import unnamed.SoundBankUtil;
import unnamed.SoundPreviewManager;
import unnamed.TipManager;

/** J21, B4: a sound bank chosen on the sound banks screen is downloaded through DownloadManager and installed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundBankTest.DownloadHost.class)
public class SoundBankTest {
    /**
     * Shared by every test in the class, from startServer to stopServer.
     */
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiReplacement.start();
        // The /v3/ segment of the base URL is swapped for /soundbanks/ here and /preview/ on the
        // next line. Bank file names and preview paths are then appended to these bases.
        System.setProperty("soundBank.baseUrl", server.baseUrl().replace("/v3/", "/soundbanks/"));
        System.setProperty("preview.baseUrl", server.baseUrl().replace("/v3/", "/preview/"));
    }

    @AfterClass
    public static void stopServer() {
        // The properties are cleared before the server stops, so no later class is left holding
        // addresses of a stopped server.
        System.clearProperty("soundBank.baseUrl");
        System.clearProperty("preview.baseUrl");
        ApiReplacement.stop(server);
    }

    /** The device: shared storage mounted, room on the data partition, the system's download provider installed. */
    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats takes the total, free and available block counts for the data directory.
        // Here 900,000 of 1,000,000 blocks are free and available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 900_000, 900_000);
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        shadowOf(App.instance.getPackageManager()).installPackage(provider);
    }

    @Test
    public void guitarChosenOnTheScreenIsDownloadedInstalledAndPlayed() throws Exception {
        CETActivity activity = openSoundBanks();
        // A bank not yet on the device offers Download.
        assertEquals("Download", button(activity, "Guitar", R.id.button_download).getText().toString());
        choose(activity, "Guitar");

        // Chosen before it is on the device: it is stored as the choice and its download starts.
        assertEquals("1", App.getStringPref("sound_bank", ""));
        DownloadManager.Request request = awaitRequest(activity);
        // While its download runs, the same button offers Cancel.
        assertEquals("Cancel", button(activity, "Guitar", R.id.button_download).getText().toString());
        // A cut of 0 delivers the whole archive.
        deliver(activity, request, 0);

        // The installed name is built from bank 1, its version entry and the 48000 rate, inside
        // the app's files directory.
        File installed = new File(activity.getFilesDir(), SoundBankUtil.soundBankFileName(1, SoundBankUtil.SOUND_BANK_VERSIONS[1], 48000));
        // The length must equal bank 1's entry in the 48000 size table. This size check is what
        // decides whether an archive stays.
        assertEquals(SoundBankUtil.SOUND_BANK_SIZES_48000[1], installed.length());
        assertFalse(button(activity, "Guitar", R.id.button_download).isShown());
        assertTrue(button(activity, "Guitar", R.id.button_delete).isShown());
        // -1 means no download is current, so the stored id was cleared once the install ended.
        assertEquals(-1L, (long) App.getLongPref("currentDownloadID", -1L));
        // The running app's bank is now 1, not only the stored preference.
        assertEquals(1, App.instance.appInfo.soundBank);

        // A drill now plays its notes from the guitar archive.
        assertDrillPlaysFrom(activity, installed);
    }

    @Test
    public void randomBankPlaysTheChosenBanksAtTheChosenFrequency() throws Exception {
        // A user who has the guitar bank (as the host serves it).
        File guitar = new File(App.instance.getFilesDir(), SoundBankUtil.soundBankFileName(1, SoundBankUtil.SOUND_BANK_VERSIONS[1], 48000));
        // The archive is copied straight from the server into the files directory, so the screen
        // finds the guitar already installed and no download runs.
        try (InputStream in = new URL(System.getProperty("soundBank.baseUrl") + guitar.getName()).openStream()) {
            Files.copy(in, guitar.toPath());
        }
        CETActivity activity = openSoundBanks();
        // Choosing Random opens two dialogs in turn: first which banks to use, then how often to
        // switch.
        choose(activity, "Random");
        // Offered: the banks on the device, all checked; the piano is unchecked.
        Dialog banks = ShadowDialog.getLatestDialog();
        assertTrue(Screen.visibleTexts(activity).toString(), banks != null && banks.isShowing());
        View dialogView = banks.getWindow().getDecorView();
        assertNotNull(Screen.find(dialogView, "Guitar"));
        // The harp was never installed, so it is not offered.
        assertNull(Screen.find(dialogView, "Harp"));
        // Toggles the piano off before confirming.
        Screen.find(dialogView, "Piano").performClick();
        Screen.find(dialogView, activity.getString(R.string.dialog_ok)).performClick();
        Screen.settle();
        Dialog frequency = ShadowDialog.getLatestDialog();
        // A second dialog, the frequency one, must now be showing in place of the banks dialog.
        assertTrue(frequency != banks && frequency.isShowing());
        Screen.find(frequency.getWindow().getDecorView(), "Every 4 questions").performClick();
        Screen.find(frequency.getWindow().getDecorView(), activity.getString(R.string.dialog_ok)).performClick();
        Screen.settle();

        // Random is stored as -2, the excluded list holds the piano's number 0, and the frequency
        // is 4.
        assertEquals("-2", App.getStringPref("sound_bank", ""));
        assertEquals("0", App.getStringPref("random_excluded_sound_banks", ""));
        assertEquals(4, (int) App.getIntPref("random_sound_bank_frequency", 1));
        // The piano left out, the guitar is the only bank left to pick.
        assertDrillPlaysFrom(activity, guitar);
    }

    /** The first question of the free interval drill 113 is played from this bank archive. */
    private static void assertDrillPlaysFrom(CETActivity activity, File archive) throws InterruptedException {
        // The listener may be called off the test thread, so each add is synchronized on the list.
        List<NoteSession> sessions = new ArrayList<>();
        App.instance.getAudioSession().addListener(new AudioSourceListener() {
            @Override
            public void onSessionStarted(NoteSession session) {
                synchronized (sessions) {
                    sessions.add(session);
                }
            }

            @Override
            public void onSessionFinished() {
            }
        });
        TipManager.showTip("wizard_sound_drill", true, 1, true); // a user who has seen the tutorial
        // Opens drill 113 with 0 and the current fragment's uuid.
        MultiTypeHolder.showDrill(113, 0, activity.currentFragment.uuid);
        Screen.settle();
        Screen.click(activity, activity.getString(R.string.drill_button_start));
        // Polls every 10 ms for up to 1000 tries, about 10 seconds, until the first note session
        // starts.
        for (int wait = 0; wait < 1000 && sessions.isEmpty(); wait++) Thread.sleep(10);
        assertFalse("nothing played", sessions.isEmpty());
        // Every source in the first session must name the given archive file and have a status
        // other than -1.
        for (AudioSource source : sessions.get(0).sources) {
            assertEquals(archive.getName(), source.filename);
            assertTrue("not loaded: " + source, source.status != -1);
        }
    }

    @Test
    public void bankFilesOfTheWrongSizeAreDeleted() throws Exception {
        // A harp archive left cut short is found and deleted when the screen checks the banks.
        File harp = new File(App.instance.getFilesDir(), SoundBankUtil.soundBankFileName(5, SoundBankUtil.SOUND_BANK_VERSIONS[5], 48000));
        // Writes 1000 zero bytes under the harp's installed name. Opening the screen runs the size
        // check, which removes the file.
        Files.write(harp.toPath(), new byte[1000]);
        CETActivity activity = openSoundBanks();
        assertFalse(harp.exists());
        assertEquals("Download", button(activity, "Harp", R.id.button_download).getText().toString());

        // A download that ends one byte short is copied in, found of the wrong size and deleted.
        button(activity, "Pizzicato strings", R.id.button_download).performClick();
        // A cut of 1 removes the last byte, so the copied file is one byte short of its size table
        // entry.
        deliver(activity, awaitRequest(activity), 1);
        File pizzicato = new File(activity.getFilesDir(), SoundBankUtil.soundBankFileName(7, SoundBankUtil.SOUND_BANK_VERSIONS[7], 48000));
        assertFalse(pizzicato.exists());
        assertEquals("Download", button(activity, "Pizzicato strings", R.id.button_download).getText().toString());
        assertFalse(button(activity, "Pizzicato strings", R.id.button_delete).isShown());
        // The app's bank stays at 0, since nothing was installed.
        assertEquals(0, App.instance.appInfo.soundBank);
    }

    @Test
    public void aBankTappedDuringADownloadStartsAfterItAndCancelRemovesItsDownload() throws Exception {
        CETActivity activity = openSoundBanks();
        button(activity, "Harp", R.id.button_download).performClick();
        DownloadManager.Request harp = awaitRequest(activity);
        // Tapped while the harp is still downloading, so the pizzicato bank waits in a queue
        // instead of starting.
        button(activity, "Pizzicato strings", R.id.button_download).performClick();
        Screen.settle();
        assertEquals("Queued", button(activity, "Pizzicato strings", R.id.button_download).getText().toString());

        // The harp installed, the queued bank downloads.
        deliver(activity, harp, 0);
        assertTrue(button(activity, "Harp", R.id.button_delete).isShown());
        // Once the harp is delivered, the queued bank starts. Its request URI ends with bank 7's
        // file name.
        DownloadManager.Request pizzicato = awaitRequest(activity);
        assertTrue(shadowOf(pizzicato).getUri().toString(), shadowOf(pizzicato).getUri().toString().endsWith(SoundBankUtil.soundBankFileName(7, SoundBankUtil.SOUND_BANK_VERSIONS[7], 48000)));
        assertEquals("Cancel", button(activity, "Pizzicato strings", R.id.button_download).getText().toString());

        // Cancel takes the running download out of the system's download manager.
        long id = App.getLongPref("currentDownloadID", -1L);
        button(activity, "Pizzicato strings", R.id.button_download).performClick();
        Screen.settle();
        assertNull(shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
        assertEquals("Download", button(activity, "Pizzicato strings", R.id.button_download).getText().toString());
    }

    @Test
    public void previewPlaysTheBankLevelsFromThePreviewHost() {
        // The media framework's part: it fetches the address and reads the WAV's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try (InputStream in = new URL(ReflectionHelpers.<String>getField(source, "dataSource")).openStream()) {
                byte[] wav = in.readAllBytes();
                // In a standard WAV header, bytes 28 to 31 hold the byte rate in little-endian
                // order; the top byte is left out here. Duration in ms is the bytes after the
                // 44-byte header, times 1000, divided by the byte rate. For example, 105,840 data
                // bytes at 88,200 bytes per second gives 1200 ms.
                int byteRate = (wav[28] & 0xFF) | (wav[29] & 0xFF) << 8 | (wav[30] & 0xFF) << 16;
                return new ShadowMediaPlayer.MediaInfo((int) ((wav.length - 44) * 1000L / byteRate), 0);
            } catch (Exception e) {
                return null;
            }
        });
        CETActivity activity = openSoundBanks();
        String host = System.getProperty("preview.baseUrl");
        // Four taps over three levels: (level - 1) % 3 + 1 gives 1, 2, 3, then 1 again, so the
        // fourth tap wraps around.
        for (int level = 1; level <= 4; level++) {
            button(activity, "Guitar", R.id.button_preview).performClick();
            // Preview work posted to the app's background handler is run first, then the main
            // looper settles.
            idleAll();
            MediaPlayer player = (MediaPlayer) SoundPreviewManager.getInstance().primaryPlayer;
            // Each tap plays the next of the bank's 3 levels.
            assertEquals(host + "guitar/" + ((level - 1) % 3 + 1), shadowOf(player).getSourceUri().toString());
            ShadowMediaPlayer.State state = shadowOf(player).getState();
            // Either state passes, since a short clip may already have finished by the time it is
            // checked.
            assertTrue(state.toString(), state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
            assertEquals(1200, player.getDuration());
            // The row's loading bar must be hidden once the player has its source.
            assertFalse(row(activity, "Guitar").findViewById(R.id.sound_bank_preview_progress_bar).isShown());
        }
    }

    private static void idleAll() {
        shadowOf(App.instance.getBackgroundHandler().getLooper()).idle();
        Screen.settle();
    }

    private static CETActivity openSoundBanks() {
        // A fresh main activity each time, with the sound banks screen opened from its menu.
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        shadowOf(activity).clickMenuItem(R.id.menu_sound_banks);
        Screen.settle();
        return activity;
    }

    /** Picks this entry of the sound bank spinner, as a user does from its list. */
    private static void choose(CETActivity activity, String name) {
        Spinner spinner = activity.findViewById(R.id.sound_bank);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Compared with equals against the spinner's items, so the adapter must hold the bank
            // names as strings.
            if (name.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                Screen.settle();
                return;
            }
        }
        throw new AssertionError(name + " is not in the spinner");
    }

    /** The button of this id in the row of the bank named so. */
    private static TextView button(CETActivity activity, String name, int id) {
        return row(activity, name).findViewById(id);
    }

    private static View row(CETActivity activity, String name) {
        ViewGroup rows = activity.findViewById(R.id.sound_banks_layout);
        // Rows without a sound_bank_name view are skipped. The first row whose title matches is
        // returned.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.sound_bank_name);
            if (title != null && name.equals(title.getText().toString())) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + name + ": " + Screen.visibleTexts(activity));
    }

    /**
     * The stored id and a matching shadow request must both be present before the request is
     * returned.
     */
    private static DownloadManager.Request awaitRequest(CETActivity activity) throws InterruptedException {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        long id = App.getLongPref("currentDownloadID", -1L);
        // Up to 300 tries of 10 ms, about 3 seconds. The id is re-read each time, since the app
        // stores it when it enqueues.
        for (int wait = 0; wait < 300 && (id == -1L || downloads.getRequest(id) == null); wait++) {
            Thread.sleep(10);
            Screen.settle();
            id = App.getLongPref("currentDownloadID", -1L);
        }
        // If the wait ran out without an id, the test fails here. An id with no matching request
        // still returns null.
        assertTrue("no download", id != -1L);
        Screen.settle();
        return downloads.getRequest(id);
    }

    /**
     * What the system's download manager does, which Robolectric's shadow leaves out: fetches the file
     * into the request's destination (cutting short by this many bytes), reports it successful in its
     * table and broadcasts the completion.
     */
    private static void deliver(CETActivity activity, DownloadManager.Request request, int cut) throws Exception {
        ShadowDownloadManager.ShadowRequest download = shadowOf(request);
        // The destination is the file URI the app set on its request.
        File destination = new File(download.getDestination().getPath());
        destination.getParentFile().mkdirs();
        try (InputStream in = new URL(download.getUri().toString()).openStream()) {
            // REPLACE_EXISTING overwrites any file already at the destination.
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (cut > 0) {
            try (RandomAccessFile file = new RandomAccessFile(destination, "rw")) {
                // For example, a cut of 1 on a 1,000,000-byte file leaves 999,999 bytes.
                file.setLength(file.length() - cut);
            }
        }
        // Total size and bytes so far both equal the file's length, as a finished download reports
        // them, and the status is marked successful.
        download.setTotalSize(destination.length());
        download.setBytesSoFar(destination.length());
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the request's id, the id the app stored for this download.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.getId()));
        // Until the app's status thread has copied the file and ended, or started the next queued bank (30 s at most).
        for (int wait = 0; wait < 200 && (activity.receiverManager.downloadId == download.getId() || activity.receiverManager.downloadId == -1L && activity.receiverManager.downloadThread != null); wait++) {
            Screen.settle();
        }
        Screen.settle();
    }

    /** Android's download manager as Robolectric's shadow lacks it: a new download is pending at once. */
    @Implements(DownloadManager.class)
    public static class DownloadHost extends ShadowDownloadManager {
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // The shadow's own enqueue records the request and returns its id. The status is then
            // set to pending, so the app sees a download that has started but not finished.
            long id = super.enqueue(request);
            ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
            return id;
        }
    }
}
