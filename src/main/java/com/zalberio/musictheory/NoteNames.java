/*
 * Defines integer codes for the note-naming notations that Note.getName switches on, plus helpers
 * that describe each notation's output. The codes are not contiguous, and DEFAULT and ENGLISH
 * share 0.
 */
package com.zalberio.musictheory;

public class NoteNames {

    public static final int DEFAULT = 0;

    public static final int ENGLISH = 0;

    public static final int FRENCH = 1;

    public static final int GERMAN = 3;

    public static final int GERMAN_FULL = 33;

    public static final int LATIN = 4;

    public static final int PORTUGUESE = 5;

    public static final int UKRAINIAN = 9;

    public static final int RUSSIAN = 10;

    public static final int BULGARIAN = 18;

    public static final int DUTCH_FULL = 35;

    public static final int KOREAN_HANGUL = 40;

    public static final int KOREAN_ALPHABET = 41;


    /**
     * Estimates a name's maximum character count. Korean notations start at 2, other notations at
     * 1. Syllable notations add 2 or 3. A flat wins over a sharp when both are requested. Example:
     * RUSSIAN with addSharp gives 1+3+2=6; GERMAN_FULL with addFlat gives 1+2=3.
     */
    public static int getMaximumLength(int notation, boolean addFlat,
                                       boolean addSharp) {
        int length = (notation == KOREAN_HANGUL || notation == KOREAN_ALPHABET
                ? 2 : 1);
        if (notation == FRENCH || notation == LATIN || notation == PORTUGUESE
                || notation == BULGARIAN) {
            length += 2;
        }
        if (notation == UKRAINIAN || notation == RUSSIAN) {
            length += 3;
        }
        if (notation != KOREAN_HANGUL && notation != KOREAN_ALPHABET) {
            if (addFlat) {
                length = length
                        + (notation == GERMAN_FULL
                        || notation == DUTCH_FULL ? 2 : 1);
            } else if (addSharp) {
                length = length
                        + (notation == GERMAN_FULL
                        || notation == DUTCH_FULL ? 4 : 2);
            }
        }
        return length;
    }


    /**
     * False exactly for the notations where Note.getName spells accidentals as letters or
     * syllables instead of "b" and "#".
     */
    public static boolean isUsingStandardAlterationSymbols(int notation) {
        return notation != GERMAN_FULL && notation != DUTCH_FULL
                && notation != KOREAN_HANGUL
                && notation != KOREAN_ALPHABET;
    }
}
