/*
 * Plays interval drill 113 through the DrillTest helpers, then opens the statistics screen and
 * compares its list with answer counts the test keeps itself. answer records right and total
 * answers per interval, rows pulls name and value pairs out of the visible texts, and loaded waits
 * for the background read before any texts are taken. The export test points Downloads at /proc
 * through a symbolic link to force the permission request. It then exports, adds answers and
 * imports the file back, checking that the import replaces the database. The stats connection is
 * static, so it is closed before and after each test.
 */
package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.drills.IntervalRecognitionFragment;
import com.zalberio.completetrainerapps.widget.LineGraphView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import unnamed.GlobalStatsDb;
import unnamed.MultiTypeHolder;

/** J20 statistics (items, periods, export and import of the stats DB) and J19 the achievements list. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    /**
     * Full interval names in the order the statistics list shows them; each index matches the
     * label at the same index in answer and the heard value computed there.
     */
    private static final String[] NAMES = {"Perfect fourth", "Perfect fifth", "Perfect octave"};

    /**
     * Each test is a new start of the app, but the stats connection lives in a static field until
     * CETActivity.onDestroy closes it: close it as the app does, so that no test reads another's rows.
     */
    @Before
    @After
    public void closeStatsDatabase() {
        // Clearing the static field before closing makes the next access open a new connection,
        // and the null checks cover a test that never opened the database.
        GlobalStatsDb stats = GlobalStatsDb.instance;
        GlobalStatsDb.instance = null;
        if (stats != null && stats.helper != null) stats.helper.close();
    }

    @Test
    public void answeredQuestionsShowPerItemAndPeriod() {
        // Drill 113 is the interval drill every test here plays; its tutorial is passed and its
        // first question started.
        CETActivity activity = DrillTest.openDrill(113);
        DrillTest.passTutorial(activity, "Listen");
        DrillTest.click(activity, R.id.next);
        // Four answers, three of them right; the totals per interval depend on which intervals the
        // drill asked.
        Map<String, int[]> answered = answer(activity, "RWRR");
        openStatistics(activity);

        List<String> texts = Screen.visibleTexts(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("Interval recognition", "Last 7 days", "All intervals", "Success rate")));
        // One row per interval heard (in interval order), with its success rate, then its melodic sub-row.
        List<String> expected = new ArrayList<>();
        // Walks NAMES rather than the map, so expected follows the list's interval order and skips
        // intervals never asked. Example: a perfect fourth answered right 2 times out of 3 gives
        // "Perfect fourth" then "67%", since 66.67 is rounded.
        for (String name : NAMES) {
            int[] counts = answered.get(name);
            if (counts == null) continue;
            expected.add(name);
            expected.add(Math.round(counts[0] * 100f / counts[1]) + "%");
        }
        assertEquals(expected, rows(texts));
        assertFalse(texts.contains("Not enough data"));
        // The three graphs (success rate, response time, counts) draw the series.
        for (int id : new int[] {R.id.line_graph_view_1, R.id.line_graph_view_2, R.id.line_graph_view_3}) {
            View graph = activity.findViewById(id);
            // Each graph is laid out at 600 by 400 and drawn into an off-screen bitmap, so its
            // drawing code runs with a real size and must not throw.
            graph.layout(0, 0, 600, 400);
            graph.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        }
        // The series of all answers is drawn in the theme's first level colour.
        assertEquals(0xFFE53935, ((LineGraphView) activity.findViewById(R.id.line_graph_view_1)).seriesColors[0]);
        // Tapping the graph twice shows the third graph, with right and total counts per item.
        activity.findViewById(R.id.line_graph_view_1).performClick();
        activity.findViewById(R.id.line_graph_view_2).performClick();
        texts = Screen.visibleTexts(activity);
        assertTrue(texts.contains("Correct and total questions"));
        String first = expected.get(0);
        int[] counts = answered.get(first);
        // Next to the first item's name, the counts graph shows right/total, for example 3/4.
        assertEquals(counts[0] + "/" + counts[1], texts.get(texts.indexOf(first) + 1));

        // An item opens its answers by day: its total, then today's row.
        Screen.click(activity, first);
        loaded();
        texts = Screen.visibleTexts(activity);
        // The last 7 days, one row each: only today has answers.
        List<String> days = new ArrayList<>(List.of(first, counts[0] + "/" + counts[1]));
        // Dates run from six days ago to today in the medium date format the screen uses; only the
        // seventh date, today, carries the counts, and the other six show a dash.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -6);
        for (int i = 0; i < 7; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            days.add(DateFormat.getDateInstance(DateFormat.MEDIUM).format(day.getTime()));
            days.add(i == 6 ? counts[0] + "/" + counts[1] : "-");
        }
        // The last occurrence of the name anchors the check, so an earlier text with the same name
        // cannot.
        int row = texts.lastIndexOf(first);
        assertEquals(days, texts.subList(row, row + days.size()));
        // Back returns to all intervals.
        activity.getOnBackPressedDispatcher().onBackPressed();
        loaded();
        assertTrue(Screen.visibleTexts(activity).contains("All intervals"));

        // A custom period in 2020 (picked from and to with the date pickers) has none of today's answers.
        ((Spinner) activity.findViewById(R.id.statistics_period)).setSelection(6);
        Screen.settle();
        // Months are zero-based as in Calendar: 0 is January and 11 is December, shown as Jan 1,
        // 2020 and Dec 31, 2020.
        pickDate(activity, "FromDatePicker", 2020, 0, 1);
        pickDate(activity, "ToDatePicker", 2020, 11, 31);
        loaded();
        texts = Screen.visibleTexts(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("Custom period", "From", "Jan 1, 2020", "To", "Dec 31, 2020", "Not enough data")));
        assertFalse(texts.contains(first));
        // The period and the custom range are kept in preferences, for example the end month as
        // 11.
        assertEquals(7, (int) App.getIntPref("statistics_period", 0));
        assertEquals(11, (int) App.getIntPref("statistics_customPeriod_month2", 0));
    }

    @Test
    public void exportWritesTheDatabaseThatImportReadsBack() throws Exception {
        CETActivity activity = DrillTest.openDrill(113);
        DrillTest.passTutorial(activity, "Listen");
        DrillTest.click(activity, R.id.next);
        answer(activity, "RR");
        openStatistics(activity);
        List<String> exportedRows = rows(Screen.visibleTexts(activity));

        // While Downloads can't be written (here: a link to /proc) each action asks for the storage
        // permission; granting it opens the dialog of the action that asked.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The default Downloads directory is removed so that a link can take its place; delete
        // only succeeds while the directory is empty.
        assertTrue(downloads.delete());
        Files.createSymbolicLink(downloads.toPath(), Paths.get("/proc"));
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_import_database);
        grantStorage(activity, downloads);
        assertTrue(dialogTexts().contains("Import statistics"));
        ShadowDialog.getLatestDialog().dismiss();
        // grantStorage replaced the link with a real directory, so the link is made again to force
        // a second permission request, this time for export.
        Files.delete(downloads.toPath());
        Files.createSymbolicLink(downloads.toPath(), Paths.get("/proc"));
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_export_database);
        grantStorage(activity, downloads);
        assertTrue(dialogTexts().contains("Export statistics"));

        // Export finishes off the main thread, so the test polls up to 100 times at 20 ms, about 2
        // s in all, for the toast, settling the main looper each time.
        clickDialog("Export");
        for (int wait = 0; wait < 100 && ShadowToast.getTextOfLatestToast() == null; wait++) {
            Thread.sleep(20);
            Screen.settle();
        }
        assertEquals("The statistics were exported to Downloads.", ShadowToast.getTextOfLatestToast());
        // Exactly one .db file must be in Downloads: the one just exported.
        File[] files = downloads.listFiles((dir, name) -> name.endsWith(".db"));
        assertEquals(1, files.length);
        File exported = files[0];
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(exported.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT COUNT(*), SUM(isCorrect) FROM entry WHERE drillNumber = ?", new String[] {"113"})) {
            c.moveToFirst();
            assertEquals("2 2", c.getInt(0) + " " + c.getInt(1));
        }

        // Two wrong answers more, then the import brings back the exported answers.
        MultiTypeHolder.showDrill(113, 0, activity.currentFragment.uuid);
        ShadowLooper.idleMainLooper();
        DrillTest.next(activity);
        answer(activity, "WW");
        openStatistics(activity);
        // The 2 exported answers plus 2 new ones give 4 rows, and the changed success rates make
        // the list differ from the exported one.
        assertEquals("4", DrillTest.statsRows(activity, "COUNT(*)", 113));
        assertFalse(exportedRows.equals(rows(Screen.visibleTexts(activity))));

        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_import_database);
        Screen.settle();
        clickDialog("Import");
        // The import asks for a file with ACTION_GET_CONTENT, and the test answers with the Uri of
        // the exported file.
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Shadows.shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        // Waits for the import's own toast text, because the export toast is still the latest one
        // until then.
        for (int wait = 0; wait < 100 && !"The statistics were imported.".equals(ShadowToast.getTextOfLatestToast()); wait++) {
            Thread.sleep(20);
            Screen.settle();
        }
        assertEquals("The statistics were imported.", ShadowToast.getTextOfLatestToast());
        // Queued work and then the main looper must finish before the list reloads with the
        // imported data.
        DrillTest.idleAll();
        Screen.settle();
        assertEquals(exportedRows, rows(Screen.visibleTexts(activity)));
        // Back to 2 rows: the import replaced the database instead of adding the exported rows to
        // the 4.
        assertEquals("2", DrillTest.statsRows(activity, "COUNT(*)", 113));
    }

    @Test
    public void achievementReachedInADrillShowsUnlockedInTheList() {
        CETActivity activity = DrillTest.openDrill(113);
        DrillTest.passTutorial(activity, "Listen");
        DrillTest.click(activity, R.id.next);
        // Ten right answers in a row.
        answer(activity, "RRRRRRRRRR");
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.settle();
        Screen.click(activity, "Achievements");

        List<String> texts = Screen.visibleTexts(activity);
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        // Ten right answers: "Practice" (10) and "This is not luck" (10 in a row) are unlocked today;
        // "Additional practice" (50) is at 20%.
        assertEquals(List.of("Practice", "Answer 10 questions correctly.", "Unlocked on " + today), card(texts, "Practice"));
        assertEquals(List.of("This is not luck", "Answer 10 questions in a row correctly.", "Unlocked on " + today), card(texts, "This is not luck"));
        int additional = texts.indexOf("Additional practice");
        // The percentage is the text just before the title, 10 of the 50 needed giving 20%; the
        // update date is two texts after the title, past the description.
        assertEquals("20%", texts.get(additional - 1));
        assertEquals("Updated on " + today, texts.get(additional + 2));
        // Two texts after a title is its status line, here Locked.
        assertEquals("Locked", texts.get(texts.indexOf("Every chapter has an ending") + 2));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith("Achievements (2 unlocked)")));
    }

    /**
     * Answers questions of the started interval drill 113 right (R) or wrong (W) as the pattern says;
     * returns the right and total answers per interval name.
     */
    private static Map<String, int[]> answer(CETActivity activity, String pattern) {
        // One entry per interval name; callers only read it by name.
        Map<String, int[]> counts = new TreeMap<>();
        // Button labels in the same order as NAMES.
        String[] labels = {"P4", "P5", "P8"};
        for (int q = 0; q < pattern.length(); q++) {
            // The caller has already started the first question, so only later ones need Next.
            if (q > 0) DrillTest.click(activity, R.id.next);
            IntervalRecognitionFragment drill = (IntervalRecognitionFragment) activity.currentFragment;
            int semitones = drill.currentInterval.numberOfSemitones();
            // 5 semitones is the fourth (0) and 7 the fifth (1); any other size counts as the
            // octave (2).
            int heard = semitones == 5 ? 0 : semitones == 7 ? 1 : 2;
            boolean right = pattern.charAt(q) == 'R';
            // Lets 1.5 s of main looper time pass before the answer is tapped.
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            // A wrong answer taps the next label round the list, so a heard octave (2) taps P4
            // (0).
            DrillTest.clickText(activity, labels[right ? heard : (heard + 1) % 3]);
            DrillTest.idleAll();
            // Counts are kept as {right, total}.
            int[] c = counts.computeIfAbsent(NAMES[heard], k -> new int[2]);
            c[0] += right ? 1 : 0;
            c[1]++;
        }
        return counts;
    }

    private static void openStatistics(CETActivity activity) {
        // Back from the drill to the screen whose options menu has the statistics entry.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.settle();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_statistics);
        loaded();
    }

    /** The statistics are read on the background thread and then shown. */
    private static void loaded() {
        // Settle, run the background read, then settle again so its result gets shown.
        Screen.settle();
        DrillTest.idleAll();
        Screen.settle();
    }

    /** The item rows of the statistics list: each interval name followed by its shown value. */
    private static List<String> rows(List<String> texts) {
        List<String> rows = new ArrayList<>();
        // The bound i + 1 < size keeps the value read inside the list, so a name that is the last
        // text is not taken.
        for (int i = 0; i + 1 < texts.size(); i++) {
            if (List.of(NAMES).contains(texts.get(i))) {
                rows.add(texts.get(i));
                rows.add(texts.get(i + 1));
            }
        }
        return rows;
    }

    private static List<String> card(List<String> texts, String title) {
        int i = texts.indexOf(title);
        assertTrue(title + " not in " + texts, i >= 0);
        // subList throws if fewer than two texts follow the title.
        return texts.subList(i, i + 3);
    }

    private static void pickDate(CETActivity activity, String tag, int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, picker);
        // Selects the date as a tap on a day would, then confirms with the picker's OK button.
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        Screen.settle();
    }

    private static void grantStorage(CETActivity activity, File downloads) {
        Screen.settle();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", request);
        // Downloads cannot be written while it points at /proc, so the action must first ask for
        // the write permission.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
        // The link is replaced by a real directory before the grant, so the action's dialog can
        // then use Downloads.
        assertTrue(downloads.delete() && downloads.mkdirs());
        // The grant is delivered straight to the activity, which then opens the dialog of the
        // action that asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Screen.settle();
    }

    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void clickDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = Screen.find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text + " not in " + dialogTexts(), view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        Screen.settle();
    }

    private static void collect(View view, List<String> texts) {
        // Depth-first with a TextView before its children, so texts come in layout order; buttons
        // count too, being TextViews.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
