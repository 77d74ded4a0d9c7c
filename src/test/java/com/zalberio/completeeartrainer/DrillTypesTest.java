/*
 * Drives the chord, scale, melody, chord-degree and interval-spelling drill screens under
 * Robolectric. Each drill is answered once right and once wrong by clicking views, and then the
 * stats rows stored under its drill number are checked. Every test opens its drill with
 * DrillTest's helpers (openDrill, passTutorial, next, click). It reads the expected answer from
 * the live fragment's fields and taps the view ids built from it. Free progression is switched on
 * before each test, and test purchases are cleared after it. The aggregates from statsRows come
 * back space-separated in the query's column order, so each expected string must list its figures
 * in that same order.
 */
package com.zalberio.completeeartrainer;

import static com.zalberio.completeeartrainer.DrillTest.click;
import static com.zalberio.completeeartrainer.DrillTest.idleAll;
import static com.zalberio.completeeartrainer.DrillTest.next;
import static com.zalberio.completeeartrainer.DrillTest.openDrill;
import static com.zalberio.completeeartrainer.DrillTest.passTutorial;
import static com.zalberio.completeeartrainer.DrillTest.statsRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.drills.ChordDegreeRecognitionFragment;
import com.zalberio.completetrainerapps.fragments.drills.MelodicDictationFragment;
import com.zalberio.musictheory.Note;
import android.provider.Settings;
import com.android.billingclient.api.Purchase;
import com.zalberio.completetrainerapps.fragments.drills.ChordRecognitionFragment;
import com.zalberio.completetrainerapps.fragments.drills.ScaleRecognitionFragment;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import com.zalberio.completetrainerapps.fragments.drills.ChordSpellingRecognitionFragment;
import com.zalberio.completetrainerapps.fragments.drills.ScaleSpellingRecognitionFragment;
import com.zalberio.completetrainerapps.fragments.drills.ChordSpellingFragment;
import com.zalberio.completetrainerapps.fragments.drills.ScaleSpellingFragment;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import unnamed.DrillWheelView;
import unnamed.MiscHelpers;
import unnamed.ScaleWheelView;
import com.zalberio.completetrainerapps.fragments.drills.IntervalSpellingRecognitionFragment;
import unnamed.ServiceNotifier;
import unnamed.StoreBillingClient;

/** J6, drill types 4-11: each drill takes one right and one wrong answer through the screen. */
@RunWith(RobolectricTestRunner.class)
public class DrillTypesTest {
    /**
     * Runs before each test. It writes the preference and then has ServiceNotifier reload the
     * settings from App.instance.appInfo, so the reload sees the new value.
     */
    @Before
    public void freeProgression() {
        // The user turned on free progression in the settings, so every level is open.
        App.setBooleanPref("free_progression", true);
        ServiceNotifier.loadSettings(App.instance.appInfo);
    }

    /**
     * Removes any purchase granted through licence() after each test, so a later test starts
     * without the full version.
     */
    @After
    public void forgetPurchases() {
        StoreBillingClient.clearTestPurchases();
    }

    @Test
    public void freeMelodicDictationDrill() {
        // Drill 351 is opened without calling licence(), unlike the tests further down.
        CETActivity activity = openDrill(351);
        passTutorial(activity, "Listen");
        next(activity);
        MelodicDictationFragment drill = (MelodicDictationFragment) activity.currentFragment;
        // The melody length is read now because after Next the fragment holds the next melody,
        // which spellRightThenWrong then answers wrongly.
        int notes = drill.dictationNotes.size();
        // A lambda rather than the list itself, so each call inside the helper reads the
        // fragment's current field.
        spellRightThenWrong(activity, () -> drill.dictationNotes);
        // One right stats row per interval of the right melody; intervals of the wrong one are wrong.
        assertEquals((notes - 1) + " 10", statsRows(activity, "SUM(isCorrect), MAX(drillType)", 351));
    }

    @Test
    public void freeChordDegreeDrill() {
        CETActivity activity = openDrill(371);
        passTutorial(activity, "Listen");
        next(activity);
        // The key is introduced (tonic, dominant, tonic) before the first question.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        idleAll();
        ChordDegreeRecognitionFragment drill = (ChordDegreeRecognitionFragment) activity.currentFragment;
        // The wheel segment id is DEGREE_ID plus the index of the degree being asked.
        click(activity, DrillWheelView.DEGREE_ID + drill.currentChordDegreeIndex);
        assertShown(activity, "Correct!");
        next(activity);
        settle();
        // The index one past the right one, wrapped by the count of degree names, is another
        // degree whenever there are at least two. For example, with 7 names and index 6 it taps
        // index 0.
        click(activity, DrillWheelView.DEGREE_ID + (drill.currentChordDegreeIndex + 1) % drill.chordDegreeNames.size());
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).stream().anyMatch(t -> t.startsWith("Wrong!")));
        assertCounted(activity, "right 1/2");
        // Two rows, one of them correct, drill type 11, and both flagged as chord degree.
        assertEquals("2 1 11 2", statsRows(activity, "COUNT(*), SUM(isCorrect), MAX(drillType), SUM(isChordDegree)", 371));
    }

    @Test
    public void recognitionDrillsOfChordsAndScales() {
        // Grants the full version before drills 133 and 315 are opened.
        licence();
        CETActivity activity = startDrill(133, "Listen");
        ChordRecognitionFragment chords = (ChordRecognitionFragment) activity.currentFragment;
        // Answer buttons have the id 844 plus the chord type. The supplier is re-read after Next,
        // so the wrong pick avoids the new question's type.
        rightThenWrong(activity, 844, () -> chords.currentChord.getType());
        assertEquals("2 1 5 2", statsRows(activity, "COUNT(*), SUM(isCorrect), MAX(drillType), SUM(isChord)", 133));

        // null skips passTutorial: the Listen tutorial was already passed for drill 133 in this
        // test, and passTutorial fails when no tutorial activity starts.
        activity = startDrill(315, null);
        ScaleRecognitionFragment scales = (ScaleRecognitionFragment) activity.currentFragment;
        // Same pattern as for chords, with 944 plus the scale type as the button id.
        rightThenWrong(activity, 944, () -> scales.currentScale.getType());
        assertEquals("2 1 8 2", statsRows(activity, "COUNT(*), SUM(isCorrect), MAX(drillType), SUM(isScale)", 315));
    }

    @Test
    public void spellingDrillsOfChordsAndScales() {
        licence();
        CETActivity activity = startDrill(131, "Spell");
        ChordSpellingFragment chord = (ChordSpellingFragment) activity.currentFragment;
        // Chord notes go through the note wheel: a letter id, then an alteration id when the note
        // has one.
        spellRightThenWrong(activity, () -> chord.currentChordNotes);
        assertEquals("2 1 4 2", statsRows(activity, "COUNT(*), SUM(isCorrect), MAX(drillType), SUM(isSpelling)", 131));

        activity = startDrill(311, null);
        ScaleSpellingFragment scale = (ScaleSpellingFragment) activity.currentFragment;
        // The question names the scale to spell: its root and its kind.
        String name = MiscHelpers.getScaleName(activity.getResources(), scale.currentScale.getType());
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).stream().anyMatch(t -> t.startsWith("Spell the scale ") && t.endsWith(" " + name)));
        spellRightThenWrong(activity, () -> scale.currentScaleNotes);
        assertEquals("2 1 7 2", statsRows(activity, "COUNT(*), SUM(isCorrect), MAX(drillType), SUM(isSpelling)", 311));
    }

    @Test
    public void aLetterTappedAfterAChordIsCompleteIsIgnored() {
        // Grants the full version before drill 132 is opened.
        licence();
        // Not 131, whose stats rows the test above counts: the stats connection outlives a test.
        CETActivity activity = startDrill(132, "Spell");
        List<?> notes = ((ChordSpellingFragment) activity.currentFragment).currentChordNotes;
        for (int i = 0; i < notes.size(); i++) {
            Note note = (Note) notes.get(i);
            // The letter of each expected note in turn.
            click(activity, 666 + note.getNote());
            // A slip on the last note: another letter before its alteration or the wait's end.
            if (i == notes.size() - 1) click(activity, 666 + note.getNote() % 7 + 1);
            if (note.getAlteration() != 0) click(activity, 677 + note.getAlteration());
        }
        settle();
        // The answer is still marked right even with the extra letter.
        assertShown(activity, "Correct!");
    }

    @Test
    public void spellingRecognitionDrillsOfChordsAndScales() {
        licence();
        CETActivity activity = startDrill(284, "Spell");
        ChordSpellingRecognitionFragment chord = (ChordSpellingRecognitionFragment) activity.currentFragment;
        // The question text must end with the chord's note letters in order.
        assertAsksAbout(activity, "Identify the chord and the inversion of", chord.currentChordNotes);
        // The chord type and then its inversion (both asked in this drill).
        click(activity, 844 + chord.currentChord.getType());
        click(activity, 888 + chord.currentInversion);
        assertShown(activity, "Correct!");
        next(activity);
        settle();
        // Type 1 when the current type is 0, and type 0 otherwise, is always another chord type.
        // The inversion stays right, so only the type makes the answer wrong.
        click(activity, 844 + (chord.currentChord.getType() == 0 ? 1 : 0));
        click(activity, 888 + chord.currentInversion);
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).stream().anyMatch(t -> t.startsWith("Wrong!")));
        assertCounted(activity, "right 1/2");
        assertEquals("2 1 6 2", statsRows(activity, "COUNT(*), SUM(isCorrect), MAX(drillType), SUM(isSpellingRecognition)", 284));

        // A Listen tutorial is expected here because the only one passed in this test so far was
        // the Spell tutorial of drill 284.
        activity = startDrill(343, "Listen");
        ScaleSpellingRecognitionFragment scale = (ScaleSpellingRecognitionFragment) activity.currentFragment;
        // The scale question also shows its notes' letters after the words.
        assertAsksAbout(activity, "Identify the scale", scale.currentScaleNotes);
        rightThenWrong(activity, 944, () -> scale.currentScale.getType());
        assertEquals("2 1 9 2", statsRows(activity, "COUNT(*), SUM(isCorrect), MAX(drillType), SUM(isSpellingRecognition)", 343));
    }

    @Test
    public void intervalSpellingRecognitionDrill() {
        licence();
        CETActivity activity = startDrill(282, "Spell");
        IntervalSpellingRecognitionFragment drill = (IntervalSpellingRecognitionFragment) activity.currentFragment;
        // Fourteen intervals: the wheel asks for the number, then the quality.
        click(activity, ScaleWheelView.NUMBER_ID + drill.currentInterval.getNumber());
        click(activity, ScaleWheelView.QUALITY_ID + drill.currentInterval.getQuality());
        assertShown(activity, "Correct!");
        next(activity);
        settle();
        click(activity, ScaleWheelView.NUMBER_ID + drill.currentInterval.getNumber());
        // The right number with another quality (minor or major, both on the inner ring) is wrong.
        click(activity, ScaleWheelView.QUALITY_ID + (drill.currentInterval.getQuality() == 2 ? 1 : 2));
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).stream().anyMatch(t -> t.startsWith("Wrong!")));
        assertCounted(activity, "right 1/2");
        // Drill type 3 with both rows flagged as spelling-recognition.
        assertEquals("2 1 3 2", statsRows(activity, "COUNT(*), SUM(isCorrect), MAX(drillType), SUM(isSpellingRecognition)", 282));
    }

    /** Enters the expected notes on the note wheel, then after Next the same count of wrong notes. */
    private static void spellRightThenWrong(CETActivity activity, Supplier<List<?>> expected) {
        // Taps each expected note's letter, then its alteration only when it is non-zero. A
        // natural note is left to the wait instead.
        for (Object o : expected.get()) {
            Note note = (Note) o;
            click(activity, 666 + note.getNote());
            if (note.getAlteration() != 0) click(activity, 677 + note.getAlteration());
        }
        // Two seconds of main-looper time outlast the 1.6 s wait, so a natural last note is
        // submitted before Correct! is looked for.
        settle();
        assertShown(activity, "Correct!");

        next(activity);
        settle();
        // After Next the supplier returns the new question's notes. Its first note sets the one
        // wrong letter used throughout.
        Note first = (Note) expected.get().get(0);
        // The same wrong letter is tapped as many times as the new question has notes, so the
        // answer has the right length but starts with a wrong letter.
        for (int i = 0; i < expected.get().size(); i++) click(activity, 666 + first.getNote() % 7 + 1);
        // An answer left without an alteration is submitted after 1.6 s.
        settle();
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).stream().anyMatch(t -> t.startsWith("Wrong!")));
        assertCounted(activity, "right 1/2");
    }

    /** The user has bought the full version (the store stand-in reports the purchase). */
    static void licence() {
        // The device id the licence check stores with the purchase.
        Settings.Secure.putString(App.instance.getContentResolver(), "android_id", "a1b2c3d4e5f60718");
        try {
            StoreBillingClient.grantTestPurchase(new Purchase("{\"productId\":\"full_app_unlock\",\"purchaseToken\":\"t1\"}", "inapp"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static CETActivity startDrill(int drillNumber, String tutorial) {
        CETActivity activity = openDrill(drillNumber);
        if (tutorial != null) passTutorial(activity, tutorial);
        next(activity);
        settle();
        return activity;
    }

    /** Presses the button of the right answer, then Next and another shown answer button. */
    private static void rightThenWrong(CETActivity activity, int firstId, IntSupplier answer) {
        click(activity, firstId + answer.getAsInt());
        assertShown(activity, "Correct!");
        next(activity);
        settle();
        int wrong = 0;
        while (wrong == answer.getAsInt() || activity.findViewById(firstId + wrong) == null || !activity.findViewById(firstId + wrong).isShown()) wrong++;
        click(activity, firstId + wrong);
        idleAll();
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).stream().anyMatch(t -> t.startsWith("Wrong!")));
        assertCounted(activity, "right 1/2");
    }

    /**
     * Two seconds on the main looper, then the background looper and the main looper once more,
     * for work the answer posts.
     */
    private static void settle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        idleAll();
    }

    private static void assertCounted(CETActivity activity, String count) {
        List<String> texts = Screen.visibleTexts(activity);
        // contains rather than equals, because the count sits inside a longer line of visible
        // text.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains(count)));
    }

    /** The question shows the notes it asks about: after its words, their letters in order. */
    private static void assertAsksAbout(CETActivity activity, String question, List<?> notes) {
        // For example, "Identify the scale" followed by notes C, E and G gives "Identify the scale
        // C E G".
        StringBuilder letters = new StringBuilder(question);
        for (Object note : notes) letters.append(' ').append(((Note) note).getName(0, false, "", "").charAt(0));
        List<String> texts = Screen.visibleTexts(activity);
        // Characters outside ASCII are stripped from each screen text before the exact comparison.
        assertTrue(letters + " not in " + texts, texts.stream().anyMatch(t -> t.replaceAll("[^\\x00-\\x7F]", "").equals(letters.toString())));
    }

    /**
     * Needs an exact match with one visible text, not a prefix.
     */
    private static void assertShown(CETActivity activity, String text) {
        List<String> texts = Screen.visibleTexts(activity);
        assertTrue(texts.toString(), texts.contains(text));
    }
}
