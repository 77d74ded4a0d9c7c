package com.zalberio.musictheory;

import java.io.Serializable;

import unnamed.GmsUtils;

/**
 * Holds a spelled note (letter, alteration, octave), not just a pitch, so C sharp and D flat stay
 * distinct until compared with getNumber.
 */
public class Note implements Serializable {
    /**
     * Kept fixed so serialized notes stay readable while the three int fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Letters run 1 to 7 so each fits in one digit of an id; alterations count semitones from -2
     * to 2.
     */
    public static final int C = 1, D = 2, E = 3, F = 4, G = 5, A = 6, B = 7,
            FLAT = -1, NATURAL = 0, SHARP = 1, DOUBLE_FLAT = -2,
            DOUBLE_SHARP = 2, DEFAULT_OCTAVE = 3;


    /**
     * The constructor and setters keep alteration within -2..2 and octave within 1..8; note is
     * 1..7 for inputs 1 to 14.
     */
    private int note, alteration, octave;


    /**
     * Only alteration and octave are range-checked here; the note letter is wrapped instead.
     */
    public Note(int note, int alteration, int octave) {
        super();

        if (alteration < DOUBLE_FLAT || alteration > DOUBLE_SHARP || octave < 1
                || octave > 8) {
            GmsUtils.throwInvalidArgument();
            // If the helper ever returns, this throws a NullPointerException, so no Note is built
            // with an out-of-range alteration or octave.
            throw null;
        }
        // Wraps letters above 7 back to C upward, e.g. 8 becomes 1 and 9 becomes 2. Java's
        // remainder keeps the sign of the dividend, so 0 gives 0 and is not mapped to B.
        this.note = ((note - 1) % 7) + 1;
        this.alteration = alteration;
        this.octave = octave;
    }


    public Note(int note, int alteration) {
        this(note, alteration, DEFAULT_OCTAVE);
    }


    public Note(int note) {
        this(note, NATURAL, DEFAULT_OCTAVE);
    }


    public Note() {
        this(C, NATURAL, DEFAULT_OCTAVE);
    }


    /**
     * Are two notes enharmonically equivalent (regardless of the octave)?
     */
    public static boolean areEnharmonicallyEquivalent(int note1,
                                                      int alteration1, int note2, int alteration2) {
        // Compares pitch classes only, so C sharp and D flat match, as do B sharp and C.
        return (getNumber(note1, alteration1) == getNumber(note2, alteration2));
    }

    /**
     * Gets the note id for the specified pitch and octave and alteration.
     */
    public static int getId(int note, int alteration, int octave) {
        // Adding 2 shifts alteration -2..2 to a last digit of 0..4; e.g. D sharp in octave 4 gives
        // 400 + 20 + 3 = 423. Must match the instance getId.
        return note * 10 + octave * 100 + alteration + 2;
    }


    /**
     * Gets the alteration from a note id.
     */
    public static int getAlterationFromId(int id) {
        // Undoes the +2 in getId, e.g. 423 gives 3 - 2 = 1 (sharp).
        return (id % 10) - 2;
    }


    /**
     * Gets the localized name for the specified note, alteration and octave;
     * the notation is the same as in
     * {@link com.zalberio.musictheory.NoteNames} (default is 0).
     */
    public static String getName(int note, int alteration, int octave,
                                 int notation, boolean showOctave, String prefix, String suffix) {
        // A note outside 1..7 matches no case below, leaving the base name empty so only the
        // alteration and octave are appended.
        String name = "";
        switch (notation) {
            case NoteNames.ENGLISH:
            case NoteNames.GERMAN:
                switch (note) {
                    case C:
                        name = "C";
                        break;
                    case D:
                        name = "D";
                        break;
                    case E:
                        name = "E";
                        break;
                    case F:
                        name = "F";
                        break;
                    case G:
                        name = "G";
                        break;
                    case A:
                        name = "A";
                        break;
                    case B:
                        // Plain German writes B natural as "H" but keeps "B" for B flat, which
                        // then gets the "b" symbol: "Bb".
                        name = (notation == NoteNames.GERMAN && alteration != FLAT ? "H"
                                : "B");
                        break;
                }
                break;
            case NoteNames.GERMAN_FULL:
            case NoteNames.DUTCH_FULL:
                switch (note) {
                    case C:
                        name = "C";
                        break;
                    case D:
                        name = "D";
                        break;
                    case E:
                        name = "E";
                        break;
                    case F:
                        name = "F";
                        break;
                    case G:
                        name = "G";
                        break;
                    case A:
                        name = "A";
                        break;
                    case B:
                        // In GERMAN_FULL, B flat stays "B" and the suffix step below adds nothing
                        // to it; every other B, double flat included, starts from "H", e.g.
                        // "Heses", "His".
                        name = (notation == NoteNames.GERMAN_FULL
                                && alteration != FLAT ? "H" : "B");
                        break;
                }
                break;
            // Any notation value not listed here, not only FRENCH, falls through to the French
            // syllables.
            default:
            case NoteNames.FRENCH:
                switch (note) {
                    case C:
                        name = "Do";
                        break;
                    case D:
                        name = "Ré";
                        break;
                    case E:
                        name = "Mi";
                        break;
                    case F:
                        name = "Fa";
                        break;
                    case G:
                        name = "Sol";
                        break;
                    case A:
                        name = "La";
                        break;
                    case B:
                        name = "Si";
                        break;
                }
                break;
            case NoteNames.LATIN:
            case NoteNames.PORTUGUESE:
                switch (note) {
                    case C:
                        name = (notation == NoteNames.PORTUGUESE ? "Dó"
                                : "Do");
                        break;
                    case D:
                        name = (notation == NoteNames.PORTUGUESE ? "Ré"
                                : "Re");
                        break;
                    case E:
                        name = "Mi";
                        break;
                    case F:
                        name = (notation == NoteNames.PORTUGUESE ? "Fá"
                                : "Fa");
                        break;
                    case G:
                        name = "Sol";
                        break;
                    case A:
                        name = (notation == NoteNames.PORTUGUESE ? "Lá"
                                : "La");
                        break;
                    case B:
                        name = "Si";
                        break;
                }
                break;
            case NoteNames.UKRAINIAN:
                switch (note) {
                    case C:
                        name = "До";
                        break;
                    case D:
                        name = "Ре";
                        break;
                    case E:
                        name = "Мі";
                        break;
                    case F:
                        name = "Фа";
                        break;
                    case G:
                        name = "Соль";
                        break;
                    case A:
                        name = "Ля";
                        break;
                    case B:
                        name = "Сі";
                        break;
                }
                break;
            case NoteNames.RUSSIAN:
                switch (note) {
                    case C:
                        name = "До";
                        break;
                    case D:
                        name = "Ре";
                        break;
                    case E:
                        name = "Ми";
                        break;
                    case F:
                        name = "Фа";
                        break;
                    case G:
                        name = "Соль";
                        break;
                    case A:
                        name = "Ля";
                        break;
                    case B:
                        name = "Си";
                        break;
                }
                break;
            case NoteNames.BULGARIAN:
                switch (note) {
                    case C:
                        name = "До";
                        break;
                    case D:
                        name = "Ре";
                        break;
                    case E:
                        name = "Ми";
                        break;
                    case F:
                        name = "Фа";
                        break;
                    case G:
                        name = "Сол";
                        break;
                    case A:
                        name = "Ла";
                        break;
                    case B:
                        name = "Си";
                        break;
                }
                break;
            case NoteNames.KOREAN_HANGUL:
                switch (note) {
                    case C:
                        // Each Hangul syllable already carries the alteration, so no suffix is
                        // added later for this notation.
                        switch (alteration) {
                            case FLAT:
                                name = "데";
                                break;
                            case NATURAL:
                                name = "다";
                                break;
                            case SHARP:
                                name = "디";
                                break;
                            case DOUBLE_FLAT:
                                name = "도";
                                break;
                            case DOUBLE_SHARP:
                                name = "두";
                                break;
                        }
                        break;
                    case D:
                        switch (alteration) {
                            case FLAT:
                                name = "레";
                                break;
                            case NATURAL:
                                name = "라";
                                break;
                            case SHARP:
                                name = "리";
                                break;
                            case DOUBLE_FLAT:
                                name = "로";
                                break;
                            case DOUBLE_SHARP:
                                name = "루";
                                break;
                        }
                        break;
                    case E:
                        switch (alteration) {
                            case FLAT:
                                name = "메";
                                break;
                            case NATURAL:
                                name = "마";
                                break;
                            case SHARP:
                                name = "미";
                                break;
                            case DOUBLE_FLAT:
                                name = "모";
                                break;
                            case DOUBLE_SHARP:
                                name = "무";
                                break;
                        }
                        break;
                    case F:
                        switch (alteration) {
                            case FLAT:
                                name = "베";
                                break;
                            case NATURAL:
                                name = "바";
                                break;
                            case SHARP:
                                name = "비";
                                break;
                            case DOUBLE_FLAT:
                                name = "보";
                                break;
                            case DOUBLE_SHARP:
                                name = "부";
                                break;
                        }
                        break;
                    case G:
                        switch (alteration) {
                            case FLAT:
                                name = "세";
                                break;
                            case NATURAL:
                                name = "사";
                                break;
                            case SHARP:
                                name = "시";
                                break;
                            case DOUBLE_FLAT:
                                name = "소";
                                break;
                            case DOUBLE_SHARP:
                                name = "수";
                                break;
                        }
                        break;
                    case A:
                        switch (alteration) {
                            case FLAT:
                                name = "게";
                                break;
                            case NATURAL:
                                name = "가";
                                break;
                            case SHARP:
                                name = "기";
                                break;
                            case DOUBLE_FLAT:
                                name = "고";
                                break;
                            case DOUBLE_SHARP:
                                name = "구";
                                break;
                        }
                        break;
                    case B:
                        switch (alteration) {
                            case FLAT:
                                name = "네";
                                break;
                            case NATURAL:
                                name = "나";
                                break;
                            case SHARP:
                                name = "니";
                                break;
                            case DOUBLE_FLAT:
                                name = "노";
                                break;
                            case DOUBLE_SHARP:
                                name = "누";
                                break;
                        }
                        break;
                }
                break;
            case NoteNames.KOREAN_ALPHABET:
                switch (note) {
                    case C:
                        name = "D";
                        break;
                    case D:
                        name = "R";
                        break;
                    case E:
                        name = "M";
                        break;
                    case F:
                        name = "B";
                        break;
                    case G:
                        name = "S";
                        break;
                    case A:
                        name = "G";
                        break;
                    case B:
                        name = "N";
                        break;
                }
                break;
        }
        // Full German and Dutch spell alterations as suffixes; A and E drop the leading "e"
        // because they are vowels, e.g. "As", "Es", "Asas", "Eses", while C sharp gives "Cis" and
        // D double sharp "Disis".
        if (notation == NoteNames.GERMAN_FULL
                || notation == NoteNames.DUTCH_FULL) {
            if (notation == NoteNames.GERMAN_FULL && note == B
                    && alteration == FLAT) {
                // Special case: in German, B flat is simply "B"
            } else if ((note == A || note == E) && alteration == FLAT) {
                // Special case: A flat is "As" and E flat is "Es"
                name += "s";
            } else if (note == E && alteration == DOUBLE_FLAT) {
                // Special case: E double flat is "Eses"
                name += "ses";
            } else if (note == A && alteration == DOUBLE_FLAT) {
                // Special case: A double flat is "Asas"
                name += "sas";
            } else {
                // Natural adds nothing, so C natural stays "C".
                switch (alteration) {
                    case FLAT:
                        name += "es";
                        break;
                    case DOUBLE_FLAT:
                        name += "eses";
                        break;
                    case SHARP:
                        name += "is";
                        break;
                    case DOUBLE_SHARP:
                        name += "isis";
                        break;
                }
            }
        } else if (notation == NoteNames.KOREAN_ALPHABET) {
            // Unlike the other notations, natural also gets a vowel here, e.g. C natural is "Da"
            // and F sharp is "Bi".
            switch (alteration) {
                case FLAT:
                    name += "e";
                    break;
                case DOUBLE_FLAT:
                    name += "o";
                    break;
                case SHARP:
                    name += "i";
                    break;
                case DOUBLE_SHARP:
                    name += "u";
                    break;
                case NATURAL:
                    name += "a";
                    break;
            }
        } else if (notation != NoteNames.KOREAN_HANGUL) {
            // Prefix and suffix wrap only the alteration symbol and are skipped for naturals; with
            // "[" and "]" C sharp becomes "C[#]". They are dereferenced only when the note is
            // altered, so a null prefix or suffix fails only then.
            if (alteration != NATURAL && !prefix.isEmpty()) {
                name += prefix;
            }
            switch (alteration) {
                case FLAT:
                    name += "b";
                    break;
                case SHARP:
                    name += "#";
                    break;
                case DOUBLE_FLAT:
                    name += "bb";
                    break;
                case DOUBLE_SHARP:
                    name += "##";
                    break;
            }
            if (alteration != NATURAL && !suffix.isEmpty()) {
                name += suffix;
            }
        }
        // Octave
        if (showOctave) {
            // Appends the written octave, not the sounding one, so B sharp in octave 3 prints
            // "B#3".
            name += octave;
        }
        return name;
    }


    /**
     * Gets the localized name for the specified note, alteration and octave;
     * the notation is the same as in
     * {@link com.zalberio.musictheory.NoteNames} (default is 0).
     */
    public static String getName(int note, int alteration, int octave,
                                 int notation, boolean showOctave) {
        return getName(note, alteration, octave, notation, showOctave, "", "");
    }


    /**
     * Gets the note letter from a note id.
     */
    public static int getNoteFromId(int id) {
        // Drops the octave digit, then the alteration digit, e.g. 423 gives 2 (D). Relies on the
        // letter being a single digit.
        return (id % 100) / 10;
    }

    /**
     * Gets the number (0 for C, 1 for C# Db, 2 for D ecc) corresponding to a
     * note letter and to an alteration.
     */
    public static int getNumber(int note, int alteration) {
        // Each letter step counts as two semitones, which overcounts from F on because E to F is
        // one semitone.
        int n = (((note - 1) * 2) + alteration);
        // Corrects that for F, G, A and B: F gives 6 - 1 = 5 and B gives 12 - 1 = 11.
        if (note > 3) {
            n = n - 1;
        }
        // With letters 1..7 and alterations -2..2 the raw value lies in -2..13, so one wrap of 12
        // is enough: C flat gives -1 + 12 = 11 and B double sharp gives 13 - 12 = 1.
        if (n < 0) {
            n = n + 12;
        } else if (n > 11) {
            n = n - 12;
        }
        return n;
    }


    /**
     * Gets the octave from a note id.
     */
    public static int getOctaveFromId(int id) {
        // Valid because octave is the only digit above the tens, e.g. 423 gives 4.
        return id / 100;
    }


    /**
     * Clone the current note
     *
     * @param clone note to which the clone should be stored
     */
    public void cloneInto(Note clone) {
        // Goes through the setters, so the target gets the same checks and wrapping as any other
        // caller. The target must not be null.
        clone.setNote(note);
        clone.setAlteration(alteration);
        clone.setOctave(octave);
    }


    /**
     * Does the note pitches correspond? Is the alteration the same? If
     * considerOctave is true, is the octave the same too?
     */
    public boolean equals(Note n, boolean considerOctave) {
        // Compares spelling, not pitch: C sharp and D flat are not equal here. This overloads
        // rather than overrides Object.equals, so collections still compare notes by identity.
        return (note == n.getNote())
                && (alteration == n.getAlteration())
                && (!considerOctave || (octave == n.getOctave()));
    }


    /**
     * Gets the alteration of the note.
     */
    public int getAlteration() {
        return alteration;
    }


    /**
     * Gets the note id: it's a three digit integer carrying the pitch, the
     * octave and the alteration of the note. For example "313" is C in the
     * third octave with the sharp alteration; "110" is C with the double flat
     * alteration in the first octave.
     *
     * @return note id
     */
    public int getId() {
        // Three digits: octave, letter, alteration + 2. Must stay in step with the static getId
        // and the three getXFromId decoders.
        return (octave * 100) + (note * 10) + alteration + 2;
    }


    /**
     * Gets the pitch of the note (1 for C, 2 for D, 3 for E ecc).
     */
    public int getNote() {
        return note;
    }


    /**
     * Gets the number (0 for C, 1 for C# Db, 2 for D ecc) of the note,
     * regardless of the octave.
     */
    public int getNumber() {
        return getNumber(note, alteration);
    }


    /**
     * Gets the octave of the note.
     */
    public int getOctave() {
        return octave;
    }


    /**
     * Gets the sounding octave of the note.
     */
    public int getSoundingOctave() {
        // B sharp and B double sharp sound in the next octave and C flat and C double flat in the
        // previous one, e.g. B#3 sounds in octave 4. The result can therefore be 0 or 9 at the
        // ends of the 1..8 range.
        return (note == B && alteration >= SHARP ? octave + 1
                : (note == C && alteration <= FLAT ? octave - 1 : octave));
    }


    /**
     * Gets the localized name for the note; if notation is equal to
     * NoteNames.GERMAN, the letter B is translated to the letter H.
     */
    public String getName(int notation, boolean showOctave, String prefix,
                          String suffix) {
        return getName(note, alteration, octave, notation, showOctave, prefix,
                suffix);
    }


    /**
     * Gets the localized name for the note; if notation is equal to
     * NoteNames.GERMAN, the letter B is translated to the letter H.
     */
    public String getName(int notation, boolean showOctave) {
        return getName(note, alteration, octave, notation, showOctave);
    }


    /**
     * Gets the localized name for the note; if notation is equal to
     * NoteNames.GERMAN, the letter B is translated to the letter H.
     */
    public String getName(int notation) {
        return getName(notation, false);
    }


    /**
     * Gets the name for the note using the default English notation; if
     * showOctave is true, the octave is added at the end of the note name.
     */
    public String getName(boolean showOctave) {
        return getName(NoteNames.ENGLISH, showOctave);
    }


    /**
     * Gets the name for the note using the default English notation, without
     * the octave.
     */
    public String getName() {
        return getName(false);
    }


    /**
     * Is the note enharmonically equivalent to the specified note, regardless
     * of the octave?
     */
    public boolean isEnharmonicallyEquivalentTo(Note n) {
        return isEnharmonicallyEquivalentTo(n, false);
    }


    /**
     * Is the note enharmonically equivalent to the specified note? If
     * equalOctaves is true, the specified note must be in the same octave as
     * this note.
     */
    public boolean isEnharmonicallyEquivalentTo(Note n, boolean equalOctaves) {
        // With equalOctaves, sounding octaves are compared, so B#3 matches C4, but B#3 and C3 do
        // not match.
        return getNumber() == n.getNumber()
                && (!equalOctaves || getSoundingOctave() == n
                .getSoundingOctave());
    }


    /**
     * Rejects values outside -2..2.
     */
    public void setAlteration(int alteration) {
        if (alteration < DOUBLE_FLAT || alteration > DOUBLE_SHARP) {
            GmsUtils.throwInvalidArgument();
            // If the helper returns, the previous alteration is kept unchanged.
            return;
        }
        this.alteration = alteration;
    }


    public void setNote(int note) {
        // Same wrapping as the constructor; the letter is not range-checked.
        this.note = ((note - 1) % 7) + 1;
    }


    /**
     * Rejects octaves outside 1..8; if the helper returns, the previous octave is kept.
     */
    public void setOctave(int octave) {
        if (octave < 1 || octave > 8) {
            GmsUtils.throwInvalidArgument();
            return;
        }
        this.octave = octave;
    }


    /**
     * Simplify the note: if it has the DOUBLE_FLAT or DOUBLE_SHARP alteration,
     * or it is C flat, E sharp, F flat or B sharp, it is replaced by the
     * enharmonically equivalent natural note or by C#, Eb, F#, G# or Bb; the
     * octave is left unchanged.
     */
    public void simplify() {
        if (alteration == DOUBLE_FLAT || alteration == DOUBLE_SHARP
                || (note == C && alteration == FLAT)
                || (note == E && alteration == SHARP)
                || (note == F && alteration == FLAT)
                || (note == B && alteration == SHARP)) {
            // Respells by pitch class, preferring C#, Eb, F#, G# and Bb for the black keys, e.g. E
            // sharp becomes F and C double flat becomes B flat. The octave field is kept, so for
            // Cb, Cbb, B# and B## the sounding octave changes, e.g. Cb3 (sounding octave 2)
            // becomes B3.
            switch (getNumber()) {
                case 0:
                    note = C;
                    alteration = NATURAL;
                    break;
                case 1:
                    note = C;
                    alteration = SHARP;
                    break;
                case 2:
                    note = D;
                    alteration = NATURAL;
                    break;
                case 3:
                    note = E;
                    alteration = FLAT;
                    break;
                case 4:
                    note = E;
                    alteration = NATURAL;
                    break;
                case 5:
                    note = F;
                    alteration = NATURAL;
                    break;
                case 6:
                    note = F;
                    alteration = SHARP;
                    break;
                case 7:
                    note = G;
                    alteration = NATURAL;
                    break;
                case 8:
                    note = G;
                    alteration = SHARP;
                    break;
                case 9:
                    note = A;
                    alteration = NATURAL;
                    break;
                case 10:
                    note = B;
                    alteration = FLAT;
                    break;
                case 11:
                    note = B;
                    alteration = NATURAL;
                    break;
            }
        }
    }


    @Override
    public String toString() {
        // English notation with octave, e.g. "C#3".
        return getName(true);
    }
}
