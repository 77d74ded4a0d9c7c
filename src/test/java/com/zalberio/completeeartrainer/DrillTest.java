package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.activities.WizardActivity;
import com.zalberio.completetrainerapps.fragments.DrillResultsFragment;
import com.zalberio.completetrainerapps.fragments.drills.IntervalRecognitionFragment;
import com.zalberio.completetrainerapps.fragments.drills.IntervalSpellingFragment;
import com.zalberio.musictheory.Note;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import unnamed.AudioSource;
import unnamed.AudioSourceListener;
import unnamed.DrillNumber;
import unnamed.DrillScoreResult;
import unnamed.GlobalStatsDb;
import unnamed.MiscHelpers;
import unnamed.MultiTypeHolder;
import unnamed.NoteSession;
import unnamed.StoreBillingClient;
import unnamed.ToastManager;

/** J6 (interval drills), J7 results, J28 first-drill tutorial, J19 unlock from a drill. */
@RunWith(RobolectricTestRunner.class)
public class DrillTest {
    private static volatile NoteSession lastSession;

    @Test
    public void intervalRecognitionDrillIsPlayedToItsResults() {
        CETActivity activity = openDrill(113);
        // First press of Start shows the sound-drill tutorial instead of the first question.
        passTutorial(activity, "Listen");
        listen();
        // Unlock toasts come and go in the activity's toast container. Their queue is the process's:
        // what earlier tests left there (shown at their later clock times) is dropped.
        ToastManager.getInstance().pendingToasts.clear();
        ToastManager.getInstance().lastShown = 0;
        List<String> toasts = new java.util.ArrayList<>();
        ((ViewGroup) activity.findViewById(R.id.achievement_unlock_toast_container)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                toasts.add(((TextView) child.findViewById(R.id.achievement_title)).getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        click(activity, R.id.next);

        String[] labels = {"P4", "P5", "P8"};
        for (int q = 0; q < 32; q++) {
            // What the user hears: the two notes of the question handed to the audio engine.
            int[] pitches = lastPlayedPitches();
            int semitones = Math.abs(pitches[1] - pitches[0]);
            assertTrue("not a drill 113 interval: " + semitones, semitones == 5 || semitones == 7 || semitones == 12);
            String heard = semitones == 5 ? "P4" : semitones == 7 ? "P5" : "P8";
            String answer = q == 5 ? labels[(java.util.Arrays.asList(labels).indexOf(heard) + 1) % 3] : heard;
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            clickText(activity, answer);
            idleAll();
            List<String> texts = Screen.visibleTexts(activity);
            if (q == 5) {
                assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Wrong! The answer was")));
            } else if (q < 31) {
                assertTrue(texts.toString(), texts.contains("Correct!"));
            }
            // After the last answer the finish countdown runs on to the results.
            if (q < 31) click(activity, R.id.next);
        }
        // The finish countdown opens the results; then the score counters run.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idleAll();

        assertTrue(activity.currentFragment instanceof DrillResultsFragment);
        List<String> results = Screen.visibleTexts(activity);
        assertEquals("4650", ((TextView) activity.findViewById(R.id.total_score)).getText().toString());
        assertTrue(results.toString(), results.contains("31/32"));
        assertTrue(results.toString(), results.contains("You earned 4 stars!"));
        int starsShown = 0;
        for (int id : new int[] {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5}) {
            if (activity.findViewById(id).isShown()) starsShown++;
        }
        assertEquals(4, starsShown);

        // Stored: best score and stars, last drill, one stats row per answer.
        assertEquals(4650, (int) DrillNumber.getScore(113));
        assertEquals(4, (int) DrillNumber.getStars(113));
        assertEquals(113, DrillNumber.getLastDrill());
        // Ten right answers completed the "Practice" achievement, and its unlock toast was shown.
        assertEquals(10, (int) App.getEncryptedIntPref("achievement_practice_status", 0));
        assertTrue(toasts.toString(), toasts.contains("Practice"));
        assertEquals("32 31 2 32", statsRows(activity, "COUNT(*), SUM(isCorrect), MAX(drillType), SUM(isRecognition)", 113));

        // Back leaves the results screen.
        click(activity, R.id.back);
        assertTrue(!(activity.currentFragment instanceof DrillResultsFragment));
    }

    @Test
    public void resultsOfAChaptersLastDrillLeadToTheNextChapter() {
        // The user has the full version, and chapter 2 of level 1 is open by progression.
        DrillTypesTest.licence();
        App.setEncryptedIntPref("12_unlocked", 1);
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        idleAll();
        for (String card : new String[] {"Classic mode", "Level 1", "Chapter 2", "Exercise 1.2.6"}) Screen.click(activity, card);
        passTutorial(activity, "Listen");
        click(activity, R.id.next);
        IntervalRecognitionFragment drill = (IntervalRecognitionFragment) activity.currentFragment;
        // Drill 1.2.6, the last of level 1 chapter 2, played to its end after a first right answer.
        drill.numberOfQuestions = 1;
        clickText(activity, MiscHelpers.getShortIntervalName(drill.currentInterval, activity.getResources()));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        idleAll();
        assertTrue(activity.currentFragment instanceof DrillResultsFragment);
        assertEquals("Drill 1.2.6", activity.getSupportActionBar().getTitle().toString());
        // The details say in words what each figure counts.
        click(activity, R.id.drill_results_layout);
        click(activity, R.id.details_time_bonus_layout);
        List<String> details = Screen.visibleTexts(activity);
        assertTrue(details.toString(), details.contains("1 bonus point per fast answer"));
        assertTrue(details.toString(), details.stream().noneMatch(t -> t.startsWith("Drill results details")));

        // Next opens the drills of level 1 chapter 3, above the chapters of level 1.
        Screen.click(activity, "Next");
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).contains("Exercise 1.3.1"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.settle();
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).contains("Chapter 7"));
        StoreBillingClient.clearTestPurchases();
    }

    @Test
    public void spellingDrillMarksRightAndWrongSpellings() {
        CETActivity activity = openDrill(111);
        passTutorial(activity, "Spell");
        click(activity, R.id.next);

        IntervalSpellingFragment drill = (IntervalSpellingFragment) activity.currentFragment;
        Note expected = drill.currentTopNote;
        click(activity, 666 + expected.getNote());
        click(activity, expected.getAlteration() == 0 ? 555 : 677 + expected.getAlteration());
        assertTrue(Screen.visibleTexts(activity).contains("Correct!"));

        click(activity, R.id.next);
        expected = drill.currentTopNote;
        String answer = expected.getName(0, false, "", "").substring(0, 1);
        click(activity, 666 + expected.getNote() % 7 + 1);
        // An unconfirmed note is submitted after 1.6 s.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        idleAll();
        assertTrue(Screen.visibleTexts(activity) + answer, Screen.visibleTexts(activity).stream().anyMatch(t -> t.startsWith("Wrong! The answer was " + answer)));
        assertEquals("2 1 1 2", statsRows(activity, "COUNT(*), SUM(isCorrect), MAX(drillType), SUM(isSpelling)", 111));

        // The back key leaves the drill, also while a note waits for its alteration.
        click(activity, R.id.next);
        click(activity, 666 + drill.currentTopNote.getNote());
        assertTrue(drill.correctButton.isEnabled());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screen.settle();
        assertFalse(activity.currentFragment instanceof IntervalSpellingFragment);
    }

    @Test
    public void starsAndScoreFollowWrongAnswersAndTime() {
        // 32 questions: 150 points per right answer, 0 wrong for 5 stars, 2 for 4, 4 for 3, 8 for 2.
        assertEquals("5 7800", rate(32, 1000));   // 4800 + time bonus 4000 - 1000
        assertEquals("4 4650", rate(31, 1000));
        assertEquals("3 4200", rate(28, 1000));
        assertEquals("2 3600", rate(24, 1000));
        assertEquals("1 3450", rate(23, 1000));
        // Too slow on average: at most 2 stars and the score capped at (32 - 4 - 1) * 150.
        assertEquals("2 4050", rate(32, 5000));
    }

    private static String rate(int correct, int averageResponseTime) {
        DrillScoreResult result = new DrillScoreResult();
        result.numberOfQuestions = 32;
        result.numberOfCorrectQuestions = correct;
        result.averageResponseTime = averageResponseTime;
        DrillNumber.updateRating(result, DrillNumber.getMaxScore(113), 150, DrillNumber.getWeightedScore(32, 5),
                DrillNumber.getWeightedScore(32, 4), DrillNumber.getWeightedScore(32, 3), DrillNumber.getWeightedScore(32, 2));
        return result.stars + " " + result.score;
    }

    static CETActivity openDrill(int drillNumber) {
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        // The start-up work (the store's purchases, the licence state) runs on the app's threads.
        Screen.settle();
        idleAll();
        MultiTypeHolder.showDrill(drillNumber, 0, activity.currentFragment.uuid);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Start opens the tutorial once; its pages are read and closed with Next and Done. */
    static void passTutorial(CETActivity activity, String firstTitle) {
        next(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no tutorial", intent);
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(Screen.visibleTexts(wizard).toString(), Screen.visibleTexts(wizard).contains(firstTitle));
        wizard.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();
        wizard.findViewById(R.id.done).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(wizard.isFinishing());
    }

    /** Start/Next: two-player drills show it as next_duo or next_solo. */
    static void next(CETActivity activity) {
        for (int id : new int[] {R.id.next, R.id.next_alt, R.id.next_duo, R.id.next_solo}) {
            View view = activity.findViewById(id);
            if (view != null && view.isShown()) {
                click(activity, id);
                return;
            }
        }
        throw new AssertionError("no Next button shown");
    }

    static void click(CETActivity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("not shown: " + id, view.isShown());
        view.performClick();
        idleAll();
    }

    static void clickText(CETActivity activity, String text) {
        View button = find(activity.findViewById(R.id.fragment_container), text);
        assertNotNull("no button " + text, button);
        button.performClick();
    }

    static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the user hears: each session of notes the drill hands to the audio engine. */
    static void listen() {
        App.instance.audioSession.addListener(new AudioSourceListener() {
            @Override
            public void onSessionStarted(NoteSession session) {
                lastSession = session;
            }

            @Override
            public void onSessionFinished() {
            }
        });
    }

    /** Pitches (semitones) of the notes of the last session given to the audio engine. */
    static int[] lastPlayedPitches() {
        // The engine reports a session from its own thread once it starts mixing it.
        for (int wait = 0; lastSession == null && wait < 300; wait++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        NoteSession session = lastSession;
        lastSession = null;
        int[] pitches = new int[session.sources.size()];
        for (int i = 0; i < pitches.length; i++) {
            AudioSource source = session.sources.get(i);
            String[] key = source.sourceId.substring(source.sourceId.lastIndexOf('/') + 1).split("_");
            pitches[i] = Integer.parseInt(key[0]) * 12 + Integer.parseInt(key[1]);
        }
        assertEquals(2, pitches.length);
        return pitches;
    }

    static void idleAll() {
        shadowOf(App.instance.getBackgroundHandler().getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    static String statsRows(CETActivity activity, String columns, int drillNumber) {
        idleAll();
        // The app's own connection (its stats helper is shared by the whole process).
        SQLiteDatabase db = GlobalStatsDb.getInstance(activity).helper.getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT " + columns + " FROM entry WHERE drillNumber = ?", new String[] {"" + drillNumber})) {
            c.moveToFirst();
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? " " : "").append(c.getInt(i));
            return row.toString();
        }
    }
}
