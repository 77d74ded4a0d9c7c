/*
 * Plain JUnit checks of the music theory classes, with no Android runtime: note numbers and ids,
 * interval sizes and spelling, chord building, inversion and naming, and scale spelling with
 * enharmonic comparison. Expected notes are compared as text through names, which joins each
 * note's name and octave. JUnit builds a new instance for each test, so each test gets its own
 * IntervalCache, shared by every Chord and Scale that test builds.
 */
package com.zalberio.musictheory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The rules the drills rest on: note spelling, intervals, chords, inversions and scales. */
public class MusicTheoryTest {
    private final IntervalCache cache = new IntervalCache();

    private static String names(List<Note> notes) {
        StringBuilder s = new StringBuilder();
        // A space goes before each name except the first.
        for (Note n : notes) s.append(s.length() == 0 ? "" : " ").append(n.getName(true));
        return s.toString();
    }

    @Test
    public void notesKeepTheirSpellingAndPitch() {
        // Numbers are pitch classes from 0 to 11: C# and Db share 1, Cb wraps to 11 and B# to 0.
        assertEquals(1, Note.getNumber(Note.C, Note.SHARP));
        assertEquals(1, Note.getNumber(Note.D, Note.FLAT));
        assertEquals(11, Note.getNumber(Note.C, Note.FLAT));
        assertEquals(0, Note.getNumber(Note.B, Note.SHARP));
        Note dSharp4 = new Note(Note.D, Note.SHARP, 4);
        // The id turns back into the same note, alteration and octave it was built from.
        assertEquals(423, dSharp4.getId());
        assertEquals(Note.D, Note.getNoteFromId(423));
        assertEquals(Note.SHARP, Note.getAlterationFromId(423));
        assertEquals(4, Note.getOctaveFromId(423));
        assertEquals("D#4", dSharp4.getName(true));
        assertEquals("C[#]", new Note(Note.C, Note.SHARP).getName(NoteNames.ENGLISH, false, "[", "]"));
        assertEquals("H", new Note(Note.B).getName(NoteNames.GERMAN));
        assertEquals("Bb", new Note(Note.B, Note.FLAT).getName(NoteNames.GERMAN));
        // B#3 sounds at the pitch of C4, so its sounding octave is 4, and with the flag true it
        // matches C4 as the same pitch.
        assertEquals(4, new Note(Note.B, Note.SHARP, 3).getSoundingOctave());
        assertTrue(new Note(Note.B, Note.SHARP, 3).isEnharmonicallyEquivalentTo(new Note(Note.C, Note.NATURAL, 4), true));
        // With the flag false the spelling counts, so C# and Db differ.
        assertFalse(new Note(Note.C, Note.SHARP).equals(new Note(Note.D, Note.FLAT), false));
        assertThrows(IllegalArgumentException.class, () -> new Note(Note.C, 3, 4));
    }

    @Test
    public void intervalsAreCountedAndSpelled() {
        assertEquals(7, Interval.numberOfSemitones(Interval.FIFTH, Interval.PERFECT));
        assertEquals(12, Interval.numberOfSemitones(Interval.OCTAVE, Interval.PERFECT));
        // Example: a diminished seventh is a minor seventh (10) less one, giving 9; a major tenth
        // is an octave plus a major third, 12 + 4 = 16.
        assertEquals(9, Interval.numberOfSemitones(Interval.SEVENTH, Interval.DIMINISHED));
        assertEquals(16, Interval.numberOfSemitones(Interval.TENTH, Interval.MAJOR));
        assertEquals("M3", new Interval(Interval.THIRD, Interval.MAJOR).toString());

        Note c4 = new Note(Note.C, Note.NATURAL, 4);
        assertEquals("E4", Interval.addInterval(c4, Interval.THIRD, Interval.MAJOR).getName(true));
        // The spelling carries into the next octave: B4 up a major second is C#5, not Db5.
        assertEquals("C#5", Interval.addInterval(new Note(Note.B, Note.NATURAL, 4), Interval.SECOND, Interval.MAJOR).getName(true));
        assertEquals("Ab3", Interval.addDescendingInterval(c4, Interval.THIRD, Interval.MAJOR).getName(true));
        assertEquals("Gb4", Interval.addInterval(c4, Interval.FIFTH, Interval.DIMINISHED).getName(true));

        Interval found = new Interval();
        // The flag is false for the two higher notes and true only for A3, the one below C4, while
        // found holds the interval in either direction.
        assertFalse(Interval.getInterval(c4, new Note(Note.E, Note.FLAT, 4), found));
        assertEquals("m3", found.toString());
        assertTrue(Interval.getInterval(c4, new Note(Note.A, Note.NATURAL, 3), found));
        assertEquals("m3", found.toString());
        assertFalse(Interval.getInterval(c4, new Note(Note.D, Note.NATURAL, 5), found));
        // Compound intervals are kept as they are: C4 to D5 is a major ninth, not a second.
        assertEquals("M9", found.toString());

        // A third has no perfect quality, so the constructor rejects it.
        assertThrows(IllegalArgumentException.class, () -> new Interval(Interval.THIRD, Interval.PERFECT));
        assertThrows(IllegalStateException.class,
                () -> Interval.addInterval(new Note(Note.B, Note.SHARP), Interval.THIRD, Interval.AUGMENTED));
    }

    @Test
    public void chordsAreBuiltInvertedAndNamed() {
        ArrayList<Note> notes = new ArrayList<>();
        Note c4 = new Note(Note.C, Note.NATURAL, 4);
        // getNotes replaces the list's content, so the same list serves each chord in turn.
        new Chord(Chord.MAJOR, cache).getNotes(c4, notes);
        assertEquals("C4 E4 G4", names(notes));
        new Chord(Chord.HALF_DIMINISHED_SEVENTH, cache).getNotes(new Note(Note.B, Note.NATURAL, 3), notes);
        assertEquals("B3 D4 F4 A4", names(notes));
        new Chord(Chord.MINOR_SEVENTH, cache).getNotes(c4, notes);
        // The first inversion moves the root an octave up to the top: C4 Eb4 G4 Bb4 becomes Eb4 G4
        // Bb4 C5.
        Chord.invert(notes, 1);
        assertEquals("Eb4 G4 Bb4 C5", names(notes));

        new Chord(Chord.MAJOR, cache).getPosition(c4, 1, 0, notes, null);
        // Only the pitch number of the bass is checked, so any spelling of E passes.
        assertEquals(new Note(Note.E).getNumber(), notes.get(0).getNumber());
        assertEquals(Note.C, notes.get(notes.size() - 1).getNote());
        assertEquals(5, notes.get(notes.size() - 1).getOctave());

        assertEquals("M7", Chord.getName(Chord.MAJOR_SEVENTH));
        assertEquals("mIM7S", Chord.getName(Chord.MINOR_MAJOR_SEVENTH, "I", "S", true));
        // The boolean moves the opening marker: false puts it before 7b5, true puts it after the
        // 7.
        assertEquals("I7b5S", Chord.getName(Chord.DOMINANT_SEVENTH_FLAT_FIVE, "I", "S", false));
        assertEquals("7Ib5S", Chord.getName(Chord.DOMINANT_SEVENTH_FLAT_FIVE, "I", "S", true));
    }

    @Test
    public void scalesAreSpelledFromTheirRoot() {
        ArrayList<Note> notes = new ArrayList<>();
        // With true the list ends on the root an octave up, 8 notes; the call below without it
        // stops at the seventh degree.
        new Scale(Scale.MAJOR, cache).getNotes(new Note(Note.D, Note.NATURAL, 4), notes, true);
        assertEquals("D4 E4 F#4 G4 A4 B4 C#5 D5", names(notes));
        new Scale(Scale.HARMONIC_MINOR, cache).getNotes(new Note(Note.A, Note.NATURAL, 3), notes);
        assertEquals("A3 B3 C4 D4 E4 F4 G#4", names(notes));

        Scale wholeTone = new Scale(Scale.WHOLE_TONE, cache);
        ArrayList<Note> expected = new ArrayList<>();
        wholeTone.getNotes(new Note(Note.C), expected);
        ArrayList<Note> answer = new ArrayList<>(expected);
        // Index 3 of the C whole-tone scale is F#: Gb is the same pitch and passes, G does not,
        // and a shorter answer fails.
        answer.set(3, new Note(Note.G, Note.FLAT));
        assertTrue(wholeTone.isACorrectEnharmonicSet(expected, answer));
        answer.set(3, new Note(Note.G));
        assertFalse(wholeTone.isACorrectEnharmonicSet(expected, answer));
        answer.remove(5);
        assertFalse(wholeTone.isACorrectEnharmonicSet(expected, answer));
    }
}
