/*
 * Models a diatonic interval as a zero-based number (UNISON 0 up to EIGHTEENTH 17) plus a quality,
 * and applies it to notes. isValid keeps perfect quality on unisons, fourths, fifths and their
 * compounds, and major/minor on the rest; the constructor and every setter check it.
 * numberOfSemitones turns an interval into a size. addInterval and addDescendingInterval use that
 * size to work out the accidental a target note needs. getInterval runs the other way, finding the
 * interval between two notes by trying qualities until the semitone count matches.
 */
package com.zalberio.musictheory;

import java.io.Serializable;

import unnamed.GmsUtils;
import unnamed.StringUtils;

public class Interval implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int UNISON = 0;
    public static final int SECOND = 1;
    public static final int THIRD = 2;
    public static final int FOURTH = 3;
    public static final int FIFTH = 4;
    public static final int SIXTH = 5;
    public static final int SEVENTH = 6;
    public static final int OCTAVE = 7;
    public static final int NINTH = 8;
    public static final int TENTH = 9;
    public static final int ELEVENTH = 10;
    public static final int TWELFTH = 11;
    public static final int THIRTEENTH = 12;
    public static final int FOURTEENTH = 13;
    public static final int FIFTEENTH = 14;
    public static final int SIXTEENTH = 15;
    public static final int SEVENTEENTH = 16;
    public static final int EIGHTEENTH = 17;

    public static final int PERFECT = 0;
    public static final int MINOR = 1;
    public static final int MAJOR = 2;
    public static final int DIMINISHED = 3;
    public static final int AUGMENTED = 4;

    private int number;
    private int quality;

    public static int getId(int number, int quality) {
        // Quality stays below 10, so /10 and %10 split the id again. A major third is 2 * 10 + 2 =
        // 22.
        return number * 10 + quality;
    }

    public static int getNumberFromId(int id) {
        return id / 10;
    }

    public static int getQualityFromId(int id) {
        return id % 10;
    }

    public Interval() {
        this(UNISON, PERFECT);
    }

    public Interval(int number, int quality) {
        if (number < 0 || number > EIGHTEENTH
                || quality < 0 || quality > AUGMENTED
                || !isValid(number, quality)) {
            GmsUtils.throwInvalidArgument();
        }
        this.number = number;
        this.quality = quality;
    }

    public int getId() {
        return getId(number, quality);
    }

    public int getNumber() {
        return number;
    }

    public int getQuality() {
        return quality;
    }

    /**
     * Validity is checked against the current quality, so moving a major third to a fifth is
     * refused; setNumberAndQuality changes both at once.
     */
    public void setNumber(int number) {
        if (number < 0 || number > EIGHTEENTH
                || !isValid(number, quality)) {
            GmsUtils.throwInvalidArgument();
        }
        this.number = number;
    }

    /**
     * Checked against the current number, so PERFECT on a second or MAJOR on a fifth is refused.
     */
    public void setQuality(int quality) {
        if (quality < 0 || quality > AUGMENTED
                || !isValid(number, quality)) {
            GmsUtils.throwInvalidArgument();
        }
        this.quality = quality;
    }

    public void setNumberAndQuality(int number, int quality) {
        if (number < 0 || number > EIGHTEENTH
                || quality < 0 || quality > AUGMENTED
                || !isValid(number, quality)) {
            GmsUtils.throwInvalidArgument();
        }
        this.number = number;
        this.quality = quality;
    }

    /**
     * Goes through setNumberAndQuality, so the target is validated as well.
     */
    public void cloneInto(Interval i) {
        i.setNumberAndQuality(number, quality);
    }

    /**
     * Overloads rather than overrides Object.equals, so equals(Object) callers and collections do
     * not use this comparison. A null argument raises NullPointerException.
     */
    public boolean equals(Interval i) {
        return number == i.getNumber() && quality == i.getQuality();
    }

    public static boolean isValid(int number, int quality) {
        // Reducing modulo 7 lets compound intervals follow the rule of their simple form: ELEVENTH
        // (10) gives 3, a fourth. Diminished and augmented pass for every number.
        int n = number % 7;
        boolean isPerfect = (n == 0 || n == 3 || n == 4) ? true : false;

        // No major/minor for unisons, fourths, fifths and octaves, simple or compound
        if (isPerfect && (quality == MAJOR || quality == MINOR)) return false;

        // No perfect quality for seconds, thirds, sixths, sevenths and so on
        if (!isPerfect && quality == PERFECT) return false;

        return true;
    }

    public static boolean isEnharmonicallyEquivalentTo(int number1, int quality1, int number2, int quality2) {
        return numberOfSemitones(number1, quality1) == numberOfSemitones(number2, quality2);
    }

    public int numberOfSemitones() {
        return numberOfSemitones(number, quality);
    }

    public static int numberOfSemitones(int number, int quality) {
        // Starts from two semitones per step, then takes off one for each half step passed. FIFTH
        // (4) gives 8 - 1 = 7, and OCTAVE (7) gives 14 - 2 = 12.
        int result = 2 * number;

        // Subtract 1 for every semitone step (E to F, B to C) covered when counting up from C
        if (number > THIRD) result--;
        if (number > SEVENTH) result--;
        if (number > TENTH) result--;
        if (number > FOURTEENTH) result--;
        if (number > SEVENTEENTH) result--;

        // A quality outside 0..4 matches no case and keeps the perfect/major count.
        switch (quality) {
            case PERFECT:
            case MAJOR:
                // NOP
                break;
            case MINOR:
                result--;
                break;
            case DIMINISHED:
                // Diminished is 1 semitone less than perfect,
                // 2 semitones less than major
                if (number == UNISON
                        || number == FOURTH
                        || number == FIFTH
                        || number == OCTAVE
                        || number == ELEVENTH
                        || number == TWELFTH
                        || number == FIFTEENTH
                        || number == EIGHTEENTH) {
                    // The listed numbers are exactly those isValid treats as perfect. A diminished
                    // fifth is 7 - 1 = 6, while a diminished third is 4 - 2 = 2.
                    result--;
                } else {
                    result -= 2;
                }
                break;
            case AUGMENTED:
                result++;
                break;
        }

        return result;
    }

    public static Note addInterval(Note referenceNote, int number, int quality) throws IllegalStateException {
        Note result = new Note(1);
        addInterval(referenceNote, number, quality, result);
        return result;
    }

    public Note addTo(Note referenceNote) throws IllegalStateException {
        return addInterval(referenceNote, number, quality);
    }

    public void addTo(Note referenceNote, Note result) throws IllegalStateException {
        addInterval(referenceNote, number, quality, result);
    }

    public static void addInterval(Note referenceNote, int number, int quality, Note result) throws IllegalStateException {
        // Steps the note value by the interval number, with the octave derived separately below.
        // The value passed can exceed 7: note 5 plus FIFTH gives 9.
        result.setNote(referenceNote.getNote() + number);
        // Cleared first so the comparison below starts from an unaltered result.
        result.setAlteration(0);

        int referenceNoteNumber = referenceNote.getNumber();
        int intervalSemitones = numberOfSemitones(number, quality);

        // Brings the target value into 0..11. The single +12 covers any value of a from -12 to -1.
        int a = referenceNoteNumber + intervalSemitones;
        if (a < 0) {
            a += 12;
        } else {
            a = a % 12;
        }
        int accidentals = a - result.getNumber();

        // Differences are wrapped into -4..4 so that crossing the 12 boundary reads as a small
        // accidental. For example, a = 1 against an unaltered value of 11 gives -10, which becomes
        // 2.
        if (accidentals > 4) {
            accidentals -= 12;
        } else if (accidentals < -4) {
            accidentals += 12;
        }

        // Anything beyond two sharps or two flats raises IllegalStateException before the result's
        // alteration is set.
        if (accidentals > 2 || accidentals < -2)
            throw new IllegalStateException(
                    "A " + new Interval(number, quality) + " from " + referenceNote.getName() + " implies a triple sharp or a triple flat!");
        result.setAlteration(accidentals);
        int referenceNoteOctave = referenceNote.getOctave();
        // The octave carries when the note value passes 7. Note 5 up a FIFTH gives (5 + 4 - 1) / 7
        // = 1, one octave up.
        result.setOctave(referenceNoteOctave + ((referenceNote.getNote() + number - 1) / 7));
    }

    public static Note addDescendingInterval(Note referenceNote, int number, int quality) throws IllegalStateException {
        Note result = new Note(1);
        addDescendingInterval(referenceNote, number, quality, result);
        return result;
    }

    public static void addDescendingInterval(Note referenceNote, int number, int quality, Note result)
            throws IllegalStateException {
        // Adding 7 keeps short downward steps from dropping below 1. Note 2 down a THIRD gives 2 -
        // 2 + 7 = 7.
        result.setNote(referenceNote.getNote() - number + 7);
        result.setAlteration(0);

        int referenceNoteNumber = referenceNote.getNumber();
        int intervalSemitones = numberOfSemitones(number, quality);

        int a = referenceNoteNumber - intervalSemitones;
        // This loop handles any negative value before the modulo.
        while (a < 0) {
            a += 12;
        }
        a = a % 12;
        int accidentals = a - result.getNumber();

        if (accidentals > 4) {
            accidentals -= 12;
        } else if (accidentals < -4) {
            accidentals += 12;
        }

        if (accidentals > 2 || accidentals < -2)
            throw new IllegalStateException(
                    "A " + new Interval(number, quality).toString() + " from " + referenceNote.getName() + " implies a triple sharp or a triple flat!");
        result.setAlteration(accidentals);

        int nn = (referenceNote.getNote() - number) - 1;
        // Floor division for negative steps. Note 2 down a THIRD gives nn = -1, so 0 / 7 - 1 = -1,
        // the octave below; note 5 down a THIRD gives nn = 2 and stays in the same octave.
        int noteOctave = (nn < 0) ? ((referenceNote.getNote() - number) / 7 - 1) : (nn / 7);
        result.setOctave(referenceNote.getOctave() + noteOctave);
    }

    public boolean isEnharmonicallyEquivalentTo(int number, int quality) {
        return numberOfSemitones(number, quality) == numberOfSemitones();
    }

    public boolean isEnharmonicallyEquivalentTo(Interval i) {
        return i.numberOfSemitones() == numberOfSemitones();
    }

    @Override
    public String toString() {
        String q;
        switch (quality) {
            case PERFECT:
                q = "P";
                break;
            case MINOR:
                q = "m";
                break;
            case MAJOR:
                q = "M";
                break;
            case DIMINISHED:
                q = "d";
                break;
            case AUGMENTED:
                q = "A";
                break;
            default:
                // An unknown quality yields an empty string.
                return "";
        }
        // Numbers are shown one-based, so MAJOR with THIRD (2) prints M3.
        return StringUtils.newBuilder(q).append(number + 1).toString();
    }

    public static boolean getInterval(Note referenceNote, Note n2, Interval result) {
        // With a null result, the match is built on a local object and only the direction flag
        // reaches the caller.
        if (result == null) result = new Interval();

        boolean flipped = false;

        // The step distance counts seven per octave; the semitone distance below uses
        // getSoundingOctave.
        int alphaDelta = n2.getNote() + n2.getOctave() * 7 - (referenceNote.getNote() + referenceNote.getOctave() * 7);
        int semitonesDelta = n2.getNumber() + n2.getSoundingOctave() * 12 - (referenceNote.getNumber() + referenceNote.getSoundingOctave() * 12);

        // A downward pair is measured upward by negating both deltas, and true is returned so the
        // caller knows.
        if (semitonesDelta < 0) {
            flipped = true;
            alphaDelta *= -1;
            semitonesDelta *= -1;
        }

        if (alphaDelta > EIGHTEENTH) {
            throw new IllegalStateException("We don't handle intervals bigger than eighteenth. n1: " + referenceNote + ", n2: " + n2);
        } else {
            boolean matchFound = false;
            // AUGMENTED is valid for every number. Setting it first lets the number change without
            // the check against the old quality that setNumber would apply.
            result.setNumberAndQuality(alphaDelta, AUGMENTED);

            // For a given number, each quality gives a different semitone count, so at most one
            // can match; invalid qualities are skipped. A step delta of 2 with 3 semitones fails
            // PERFECT validity and matches MINOR.
            for (int i = PERFECT; !matchFound && i <= AUGMENTED; i++) {
                if (isValid(alphaDelta, i)) {
                    result.setQuality(i);
                    if ((flipped ? result.numberOfSemitones() : result.numberOfSemitones()) == semitonesDelta)
                        matchFound = true;
                }
            }

            if (!matchFound) {
                // When nothing matched, the result is left holding the last quality tried.
                throw new IllegalStateException("Unable to find the interval. n1: " + referenceNote + ", n2: " + n2);
            }
        }

        return flipped;
    }

}
