/*
 * Walks from the home screen to the easy-mode and arcade lists. One drill from each is played to
 * its results, and the test checks the scores stored in preferences and shown back on the lists.
 * The played drills use DrillTest's helpers: listen captures each question's notes from the audio
 * engine, heardSemitones turns them into an interval, and clickText presses the answer button
 * whose label matches. Two more tests check the second arcade drill: its lock is shown and opening
 * it is refused without a licence, while with licence() it opens. Purchases are cleared after each
 * test.
 */
package com.zalberio.completeeartrainer;

import static com.zalberio.completeeartrainer.DrillTest.click;
import static com.zalberio.completeeartrainer.DrillTest.clickText;
import static com.zalberio.completeeartrainer.DrillTest.idleAll;
import static com.zalberio.completeeartrainer.DrillTest.passTutorial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.ArcadeFragment;
import com.zalberio.completetrainerapps.fragments.DrillResultsFragment;
import com.zalberio.completetrainerapps.fragments.drills.IntervalRecognitionFragment;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import unnamed.EasyDrill;
import unnamed.StoreBillingClient;

/** J4 easy mode and J5 arcade: the lists, a drill of each played to its results, scores kept, the licence lock. */
@RunWith(RobolectricTestRunner.class)
public class EasyArcadeTest {
    /**
     * Titles are looked up from the app's resources, so they match the texts the screens show.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @After
    public void forgetPurchases() {
        StoreBillingClient.clearTestPurchases();
    }

    @Test
    public void easyChapterOneListsItsDrillsAndOnePlaysToItsResults() {
        CETActivity activity = home();
        Screen.click(activity, res.getString(R.string.easy_mode_title));
        Screen.click(activity, res.getStringArray(R.array.easy_chapters)[0]);
        List<String> texts = Screen.visibleTexts(activity);
        for (String lesson : res.getStringArray(R.array.easy_c1_drills)) {
            assertTrue(lesson + " missing from " + texts, texts.contains(lesson));
        }
        // Exactly three entries on the chapter 1 list read "Interval recognition".
        assertEquals(3, texts.stream().filter("Interval recognition"::equals).count());

        Screen.click(activity, res.getStringArray(R.array.easy_c1_drills)[0]);
        passTutorial(activity, "Listen");
        DrillTest.listen();
        click(activity, R.id.next);
        for (int q = 0; q < 32; q++) {
            // Easy drill 1.1 asks a minor third or an octave; question 4 is answered wrong.
            int semitones = heardSemitones();
            assertTrue("not a drill 1.1 interval: " + semitones, semitones == 3 || semitones == 12);
            String heard = semitones == 3 ? "m3" : "P8";
            // Advances 1.5 s of main-looper time before each answer, as DrillTest does.
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            // Only question 4 (q == 3) swaps m3 and P8, giving exactly one wrong answer.
            clickText(activity, q == 3 ? (semitones == 3 ? "P8" : "m3") : heard);
            idleAll();
            if (q < 31) click(activity, R.id.next);
        }
        toResults();

        assertTrue(activity.currentFragment instanceof DrillResultsFragment);
        List<String> results = Screen.visibleTexts(activity);
        // 31 right answers out of 32 give 4650 and 4 stars, the same figures as rate(31, 1000) in
        // DrillTest.
        assertEquals("4650", ((TextView) activity.findViewById(R.id.total_score)).getText().toString());
        assertTrue(results.toString(), results.contains("31/32") && results.contains("You earned 4 stars!"));
        // Stored under the easy keys: the drill, its chapter and the easy total.
        assertEquals(4650, (int) EasyDrill.getDrillScore(11));
        assertEquals(4, (int) EasyDrill.getDrillStars(11));
        // The chapter 1 score and the easy total both equal the one drill's score.
        assertEquals(4650, EasyDrill.getChapterScore(1));
        assertEquals(4650, EasyDrill.getTotalScore());

        // Back on the list the drill shows its score; one drill of three done is a third of chapter 1.
        click(activity, R.id.back);
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).contains("4650"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.settle();
        texts = Screen.visibleTexts(activity);
        // The percentage is the visible text right after the chapter title: one drill done out of
        // three shown gives 33%.
        assertEquals(texts.toString(), "33%", texts.get(texts.indexOf(res.getStringArray(R.array.easy_chapters)[0]) + 1));
    }

    @Test
    public void arcadeDrillOnePlaysUntilTheThirdWrongAnswer() {
        CETActivity activity = home();
        Screen.click(activity, res.getString(R.string.arcade_mode_title));
        Screen.click(activity, res.getStringArray(R.array.arcade_drills)[0]);
        passTutorial(activity, "Beat the clock");
        DrillTest.listen();
        // The answer bar moves one frame per step of the main looper, not to its end at once.
        ShadowChoreographer.setPaused(true);
        click(activity, R.id.next);
        // Indexed by the semitone count. Empty entries mark counts this drill is not expected to
        // ask, and a count above 12 would throw.
        String[] names = {"", "m2", "M2", "m3", "M3", "P4", "", "P5", "m6", "M6", "", "", "P8"};
        for (int q = 0; q < 8; q++) {
            String heard = names[heardSemitones()];
            if (q == 5) {
                // No answer before the bar runs out: a wrong answer. The bar moves one frame per step.
                int step = 0;
                // Up to 2000 steps of 16 ms, about 32 s. Every 50th step also sleeps 10 ms of real
                // time.
                for (; step < 2000 && !shown(activity, "Time is up!"); step++) {
                    ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
                    if (step % 50 == 0) pause();
                }
                assertTrue(Screen.visibleTexts(activity).toString(), shown(activity, "Time is up!"));
                // The sixth question's bar lasts about 8 s (16 ms per step).
                assertTrue("timed out after " + step * 16 + " ms", step * 16 > 7000);
            } else {
                ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
                // Questions 7 and 8 are answered wrongly: m2 when P8 was heard, otherwise P8. With
                // the timed-out sixth question this makes three wrong answers.
                clickText(activity, q < 5 ? heard : (heard.equals("P8") ? "m2" : "P8"));
                idleAll();
            }
            if (q < 7) click(activity, R.id.next);
        }
        // The arcade drill ends after its third wrong answer, at question 8.
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).contains("Question 8/* - wrong 3/3"));
        toResults();

        assertTrue(activity.currentFragment instanceof DrillResultsFragment);
        List<String> results = Screen.visibleTexts(activity);
        // 150 points per question asked.
        assertTrue(results.toString(), results.contains("1200") && results.contains("5/8"));
        // The -1 defaults make the assertions fail if a key was never written.
        assertEquals(1200, (int) App.getEncryptedIntPref("arcade_1_score", -1));
        assertEquals(8, (int) App.getEncryptedIntPref("arcade_1_numberOfQuestions", -1));
        assertEquals(5, (int) App.getEncryptedIntPref("arcade_1_numberOfCorrectQuestions", -1));

        click(activity, R.id.back);
        assertTrue(activity.currentFragment instanceof ArcadeFragment);
        // The arcade list now shows the stored score for drill one.
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).contains("Score: 1200"));
    }

    @Test
    public void arcadeDrillTwoIsLockedWithoutALicence() {
        CETActivity activity = home();
        Screen.click(activity, res.getString(R.string.arcade_mode_title));
        // Without a licence the first drill has no lock and the second shows one.
        assertEquals(View.GONE, lockOf(activity, res.getStringArray(R.array.arcade_drills)[0]).getVisibility());
        assertEquals(View.VISIBLE, lockOf(activity, res.getStringArray(R.array.arcade_drills)[1]).getVisibility());
        // The drill screen turns a locked drill away: the user stays on the list.
        Screen.click(activity, res.getStringArray(R.array.arcade_drills)[1]);
        // String.valueOf names the current fragment in the failure message.
        assertTrue(String.valueOf(activity.currentFragment), activity.currentFragment instanceof ArcadeFragment);
    }

    @Test
    public void arcadeDrillTwoPlaysWithALicence() {
        DrillTypesTest.licence();
        CETActivity activity = home();
        Screen.click(activity, res.getString(R.string.arcade_mode_title));
        // With a licence the second drill's lock is gone.
        assertEquals(View.GONE, lockOf(activity, res.getStringArray(R.array.arcade_drills)[1]).getVisibility());
        Screen.click(activity, res.getStringArray(R.array.arcade_drills)[1]);
        assertTrue(String.valueOf(activity.currentFragment), activity.currentFragment instanceof IntervalRecognitionFragment);
    }

    private static CETActivity home() {
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        // Lets start-up work settle before a list is opened.
        Screen.settle();
        return activity;
    }

    private static View lockOf(CETActivity activity, String title) {
        View card = Screen.find(activity.getWindow().getDecorView(), title);
        while (card.findViewById(R.id.card_lock) == null) card = (View) card.getParent();
        return card.findViewById(R.id.card_lock);
    }

    /** The finish countdown opens the results; then the score counters run. */
    private static void toResults() {
        // Four seconds for the finish countdown, then five separate one-second steps so that each
        // tick of the score counters runs.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idleAll();
    }

    private static boolean shown(CETActivity activity, String start) {
        // Matches by prefix, e.g. a text that starts with "Time is up!".
        return Screen.visibleTexts(activity).stream().anyMatch(t -> t.startsWith(start));
    }

    private static void pause() {
        try {
            // Real time, not looper time, is slept here.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Semitones between the two notes the drill handed to the audio engine for this question. */
    private static int heardSemitones() {
        int[] pitches = DrillTest.lastPlayedPitches();
        // Always the absolute distance, so the order of the two notes does not matter, e.g. 60 and
        // 48 give 12.
        return Math.abs(pitches[1] - pitches[0]);
    }
}
