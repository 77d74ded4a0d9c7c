/*
 * Opens the first theory card of classic mode by tapping through the menus, checks its text and
 * taps a play button. It then inspects the newest session in the app's audio engine. The expected
 * sound ids are computed from the fragment's playNote and the perfect fifth above it, so the test
 * does not fix the root itself.
 */
package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.TheoryFragment;
import com.zalberio.musictheory.Interval;
import com.zalberio.musictheory.Note;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.AudioSource;
import unnamed.NoteSession;

/** J8: the theory card of level 1 chapter 1 shows its text and play buttons that sound the interval. */
@RunWith(RobolectricTestRunner.class)
public class TheoryTest {
    @Test
    public void theoryPagePlaysItsIntervals() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();
        // Titles are read from resources, so each tap follows the strings the menus show.
        Screen.click(activity, res.getString(R.string.classic_mode_title));
        Screen.click(activity, res.getStringArray(R.array.levels)[0]);
        Screen.click(activity, res.getStringArray(R.array.l1_chapters)[0]);
        Screen.click(activity, res.getString(R.string.label_theory));

        List<String> texts = Screen.visibleTexts(activity);
        assertTrue(texts.toString(), texts.contains("Perfect fifths and fourths"));
        assertTrue(texts.toString(), texts.contains("Perfect fifth"));

        // Read the engine right after the click: a session leaves its list once it has played out.
        Screen.find(activity.getWindow().getDecorView(), "Perfect fifth").performClick();
        // The theory page is the fragment now in the container, and its playNote is the root that
        // the first sound must match.
        TheoryFragment theory = (TheoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Note root = theory.playNote;
        Note fifth = new Interval(Interval.FIFTH, Interval.PERFECT).addTo(root);
        ArrayList<?> sessions = App.instance.audioSession.sessions;
        // The newest session is the one the click just started.
        NoteSession played = (NoteSession) sessions.get(sessions.size() - 1);
        List<String> sources = new ArrayList<>();
        for (AudioSource source : played.sources) sources.add(source.sourceId);
        assertTrue("session not started", played.status > 0);
        assertEquals(2, sources.size());
        // Sound ids end in /octave_number and use the sounding octave, which can differ from the
        // written one, as B#3 sounds in octave 4.
        assertTrue(sources.toString(), sources.get(0).endsWith("/" + root.getSoundingOctave() + "_" + root.getNumber()));
        assertTrue(sources.toString(), sources.get(1).endsWith("/" + fifth.getSoundingOctave() + "_" + fifth.getNumber()));
    }
}
