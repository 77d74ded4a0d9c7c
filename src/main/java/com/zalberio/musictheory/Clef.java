/*
 * Maps notes to staff positions and back for nine clefs numbered 1 to 9, several of which also
 * have alias names. Each clef is described by two private lookups: the note number and the octave
 * that sit at position 0. getPositionOf subtracts those values and getNoteAt adds them back,
 * counting seven positions per octave. The SHARPS and FLATS tables hold one row per clef, picked
 * with clef - 1, and give the positions where key signature accidentals are drawn.
 */
package com.zalberio.musictheory;

public class Clef {

    public static final int G1 = 1;
    public static final int G2 = 2;
    public static final int F3 = 3;
    public static final int F4 = 4;
    public static final int F5 = 5;
    public static final int C1 = 6;
    public static final int C2 = 7;
    public static final int C3 = 8;
    public static final int C4 = 9;

    public static final int FRENCH_VIOLIN_CLEF = G1;
    public static final int G_CLEF = G2;
    public static final int VIOLIN_CLEF = G2;
    public static final int TREBLE_CLEF = VIOLIN_CLEF;
    public static final int BARITONE_CLEF = F3;
    public static final int F_CLEF = F4;
    public static final int BASS_CLEF = F_CLEF;
    public static final int SUB_BASS_CLEF = F5;
    public static final int SOPRANO_CLEF = C1;
    public static final int MEZZO_SOPRANO_CLEF = C2;
    public static final int ALTO_CLEF = C3;
    public static final int TENOR_CLEF = C4;

    // Staff positions of the key signature sharps, one row per clef
    private static final int[][] SHARPS = new int[][] {
        {6, 3, 7, 4, 8, 5, 9}, {8, 5, 9, 6, 3, 7, 4},
        {4, 8, 5, 9, 6, 3, 7}, {6, 3, 7, 4, 1, 5, 2},
        {8, 5, 9, 6, 3, 7, 4}, {3, 7, 4, 8, 5, 9, 6},
        {5, 2, 6, 3, 7, 4, 8}, {7, 4, 8, 5, 2, 6, 3},
        {2, 6, 3, 7, 4, 8, 5}
    };

    // Staff positions of the key signature flats, one row per clef
    private static final int[][] FLATS = new int[][] {
        {2, 5, 1, 4, 7, 3, 6}, {4, 7, 3, 6, 2, 5, 1},
        {7, 3, 6, 2, 5, 1, 4}, {2, 5, 1, 4, 0, 3, -1},
        {4, 7, 3, 6, 2, 5, 1}, {6, 9, 5, 8, 4, 7, 3},
        {8, 4, 7, 3, 6, 2, 5}, {3, 6, 2, 5, 1, 4, 0},
        {5, 8, 4, 7, 3, 6, 2}
    };

    public static int[] getKeySignatureFlatPositions(int clef) {
        // Rows are indexed from 0 while clef numbers start at 1, so a clef outside 1..9 raises
        // ArrayIndexOutOfBoundsException. Callers receive the table row itself.
        return FLATS[clef - 1];
    }

    public static int[] getKeySignatureSharpPositions(int clef) {
        return SHARPS[clef - 1];
    }

    public static int getPositionOf(int clef, int note, int octave) {
        int positionAtZero = getNoteAtPositionZero(clef);
        int noteDelta = note - positionAtZero;
        // There are seven positions per octave. Example with the treble clef (note 3, octave 4 at
        // position 0): note 5 in octave 5 gives (5 - 3) + (5 - 4) * 7 = 9.
        return noteDelta + (octave - getOctaveAtPositionZero(clef)) * 7;
    }

    public static int getPositionOf(int clef, Note n) {
        return getPositionOf(clef, n.getNote(), n.getOctave());
    }

    public static Note getNoteAt(int clef, int position) {
        Note result = new Note();
        getNoteAt(clef, position, result);
        return result;
    }

    // Note: position is 0 based, i.e. the bottom staff line is position 0
    public static void getNoteAt(int clef, int position, Note result) {
        // Clears any alteration left in a reused result, so the note produced here is always
        // natural.
        result.setAlteration(0);

        int positionAtZero = getNoteAtPositionZero(clef);

        // Find the note
        int note = positionAtZero + position;
        // If our position is too low, add 7 until
        // we have a number of at least 1
        while (note < 1) {
            // Treble position -3 gives 3 - 3 = 0, which is raised to 7.
            note += 7;
        }

        result.setNote(note);

        // Find the octave
        int positionOctave = getOctaveAtPositionZero(clef);
        // Zero-based step count from the start of the octave that holds position 0; dividing it by
        // 7 gives the octave offset.
        int notePositionInOctaveZero = (positionAtZero - 1) + position;
        if (notePositionInOctaveZero < 0) {
            // Floor division for negative steps, which Java's / would otherwise round toward zero.
            // Treble position -3 gives -1, so 0 / 7 - 1 = -1 and octave 3; a step count of -8
            // gives -7 / 7 - 1 = -2.
            positionOctave = positionOctave + (notePositionInOctaveZero + 1) / 7 - 1;
        } else {
            positionOctave = positionOctave + (notePositionInOctaveZero) / 7;
        }

        result.setOctave(positionOctave);
    }

    private static int getOctaveAtPositionZero(int clef) {
        switch (clef) {
            case FRENCH_VIOLIN_CLEF:
            case VIOLIN_CLEF:
                return 4;
            case BARITONE_CLEF:
            case BASS_CLEF:
            case SUB_BASS_CLEF:
                return 2;
            case SOPRANO_CLEF:
                return 4;
            case MEZZO_SOPRANO_CLEF:
            case ALTO_CLEF:
            case TENOR_CLEF:
                return 3;
            default:
                // An unknown clef is not rejected. Both helpers return -1, and the position
                // arithmetic continues with that value.
                return -1;
        }
    }

    private static int getNoteAtPositionZero(int clef) {
        switch (clef) {
            case FRENCH_VIOLIN_CLEF:
                return 5;
            case VIOLIN_CLEF:
                return 3;
            case BARITONE_CLEF:
                return 7;
            case BASS_CLEF:
                return 5;
            case SUB_BASS_CLEF:
                return 3;
            case SOPRANO_CLEF:
                return 1;
            case MEZZO_SOPRANO_CLEF:
                return 6;
            case ALTO_CLEF:
                return 4;
            case TENOR_CLEF:
                return 2;
            default:
                return -1;
        }
    }

}
