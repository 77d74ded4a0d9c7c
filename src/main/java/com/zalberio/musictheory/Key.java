/*
 * Describes a major or minor key and the chords built on its degrees, indexed from 0. Major keys
 * have 7 degrees and minor keys 9, because the minor tables list both Vm and V, and both bVII and
 * VII°. getChord, getChordDegreesNames, getChordDegreeName and getRootNote all take the degree by
 * this same index. getChord writes a type code into a Chord, the name methods produce Roman
 * numeral labels, and getRootNote finds a root by adding an interval above a reference note.
 * Static ids pack mode, triad-or-seventh flag and degree into one int.
 */
package com.zalberio.musictheory;

import java.io.Serializable;
import java.util.ArrayList;

import unnamed.GmsUtils;
import unnamed.StringFormatter;

public class Key implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int MAJOR = 0;
    public static final int MINOR = 1;

    private int mode;

    public static int getChordDegreeId(int keyMode, boolean fourNotes, int degree) {
        // The degree must stay under 100 for the getters to unpack the id. MINOR, four notes,
        // degree 8 gives 1108, read back as mode 1, flag 1, degree 8.
        return keyMode * 1000 + (fourNotes ? 1 : 0) * 100 + degree;
    }

    public static int getModeFromId(int id) {
        return id / 1000;
    }

    public static boolean isFourNotesFromId(int id) {
        return (id % 1000) / 100 == 1;
    }

    public static int getIndexFromId(int id) {
        return id % 100;
    }

    public Key() {
        this(MAJOR);
    }

    public Key(int mode) {
        // Only MAJOR (0) and MINOR (1) pass.
        if (mode < MAJOR || mode > MINOR) GmsUtils.throwInvalidArgument();
        this.mode = mode;
    }

    /**
     * A degree outside the mode's range matches no case and leaves the chord's type unchanged.
     * Codes follow the same degree order as getChordDegreeName.
     */
    public void getChord(int degree, boolean fourNotes, Chord chord) {
        if (mode == MAJOR) {
            if (!fourNotes) {
                switch (degree) {
                    case 0:
                        chord.setType(0);
                        break;
                    case 1:
                        chord.setType(1);
                        break;
                    case 2:
                        chord.setType(1);
                        break;
                    case 3:
                        chord.setType(0);
                        break;
                    case 4:
                        chord.setType(0);
                        break;
                    case 5:
                        chord.setType(1);
                        break;
                    case 6:
                        chord.setType(3);
                        break;
                }
            } else {
                switch (degree) {
                    case 0:
                        chord.setType(4);
                        break;
                    case 1:
                        chord.setType(6);
                        break;
                    case 2:
                        chord.setType(6);
                        break;
                    case 3:
                        chord.setType(4);
                        break;
                    case 4:
                        chord.setType(5);
                        break;
                    case 5:
                        chord.setType(6);
                        break;
                    case 6:
                        chord.setType(8);
                        break;
                }
            }
        } else {
            // Nine minor cases: indexes 4 and 5 are the Vm and V chords, and 7 and 8 are bVII and
            // VII°.
            if (!fourNotes) {
                switch (degree) {
                    case 0:
                        chord.setType(1);
                        break;
                    case 1:
                        chord.setType(3);
                        break;
                    case 2:
                        chord.setType(0);
                        break;
                    case 3:
                        chord.setType(1);
                        break;
                    case 4:
                        chord.setType(1);
                        break;
                    case 5:
                        chord.setType(0);
                        break;
                    case 6:
                        chord.setType(0);
                        break;
                    case 7:
                        chord.setType(0);
                        break;
                    case 8:
                        chord.setType(3);
                        break;
                }
            } else {
                switch (degree) {
                    case 0:
                        chord.setType(6);
                        break;
                    case 1:
                        chord.setType(8);
                        break;
                    case 2:
                        chord.setType(4);
                        break;
                    case 3:
                        chord.setType(6);
                        break;
                    case 4:
                        chord.setType(6);
                        break;
                    case 5:
                        chord.setType(5);
                        break;
                    case 6:
                        chord.setType(4);
                        break;
                    case 7:
                        chord.setType(5);
                        break;
                    case 8:
                        chord.setType(9);
                        break;
                }
            }
        }
    }

    public static ArrayList<String> getChordDegreesNames(int keyMode, boolean fourNotes, String divider, String postSuffix) {
        // After the invalid-argument call, null is returned for any mode other than MAJOR or
        // MINOR.
        if (keyMode < MAJOR || keyMode > MINOR) {
            GmsUtils.throwInvalidArgument();
            return null;
        }
        // List position equals the degree index used by getChordDegreeName, getChord and
        // getRootNote, and the list size matches getNumberOfChordDegrees.
        ArrayList<String> list = new ArrayList<>();

        if (keyMode == MAJOR) {
            if (!fourNotes) {
                list.add("I");
                list.add("IIm");
                list.add("IIIm");
                list.add("IV");
                list.add("V");
                list.add("VIm");
                list.add("VII\u00b0");
            } else {
                // divider goes between the numeral and the chord figure, and postSuffix goes at
                // the end. With both empty this gives IM7.
                list.add("IM" + divider + "7" + postSuffix);
                list.add("IIm" + divider + "7" + postSuffix);
                list.add("IIIm" + divider + "7" + postSuffix);
                list.add("IVM" + divider + "7" + postSuffix);
                list.add("V" + divider + "7" + postSuffix);
                list.add("VIm" + divider + "7" + postSuffix);
                // The seventh degree uses the Ø sign in place of 7, with no 7 appended.
                list.add("VII" + divider + "\u00d8" + postSuffix);
            }
        } else {
            if (!fourNotes) {
                list.add("Im");
                list.add("II\u00b0");
                list.add("III");
                list.add("IVm");
                list.add("Vm");
                list.add("V");
                list.add("VI");
                list.add("bVII");
                list.add("VII\u00b0");
            } else {
                list.add("Im" + divider + "7" + postSuffix);
                list.add("II" + divider + "\u00d8" + postSuffix);
                list.add("IIIM" + divider + "7" + postSuffix);
                list.add("IVm" + divider + "7" + postSuffix);
                list.add("Vm" + divider + "7" + postSuffix);
                list.add("V" + divider + "7" + postSuffix);
                list.add("VIM" + divider + "7" + postSuffix);
                list.add("bVII" + divider + "7" + postSuffix);
                list.add("VII\u00b0" + divider + "7" + postSuffix);
            }
        }

        return list;
    }

    /**
     * Gives the same labels as getChordDegreesNames, built one degree at a time with
     * StringFormatter.concat.
     */
    public static String getChordDegreeName(int keyMode, boolean fourNotes, int degree, String divider, String postSuffix) {
        if (keyMode < MAJOR || keyMode > MINOR) {
            GmsUtils.throwInvalidArgument();
            return null;
        }

        if (keyMode == MAJOR) {
            if (!fourNotes) {
                switch (degree) {
                    case 0:
                        return "I";
                    case 1:
                        return "IIm";
                    case 2:
                        return "IIIm";
                    case 3:
                        return "IV";
                    case 4:
                        return "V";
                    case 5:
                        return "VIm";
                    case 6:
                        return "VII\u00b0";
                }
            } else {
                switch (degree) {
                    case 0:
                        return StringFormatter.concat("IM", divider, "7", postSuffix);
                    case 1:
                        return StringFormatter.concat("IIm", divider, "7", postSuffix);
                    case 2:
                        return StringFormatter.concat("IIIm", divider, "7", postSuffix);
                    case 3:
                        return StringFormatter.concat("IVM", divider, "7", postSuffix);
                    case 4:
                        return StringFormatter.concat("V", divider, "7", postSuffix);
                    case 5:
                        return StringFormatter.concat("VIm", divider, "7", postSuffix);
                    case 6:
                        return StringFormatter.concat("VII", divider, "\u00d8", postSuffix);
                }
            }
        } else {
            if (!fourNotes) {
                switch (degree) {
                    case 0:
                        return "Im";
                    case 1:
                        return "II\u00b0";
                    case 2:
                        return "III";
                    case 3:
                        return "IVm";
                    case 4:
                        return "Vm";
                    case 5:
                        return "V";
                    case 6:
                        return "VI";
                    case 7:
                        return "bVII";
                    case 8:
                        return "VII\u00b0";
                }
            } else {
                switch (degree) {
                    case 0:
                        return StringFormatter.concat("Im", divider, "7", postSuffix);
                    case 1:
                        return StringFormatter.concat("II", divider, "\u00d8", postSuffix);
                    case 2:
                        return StringFormatter.concat("IIIM", divider, "7", postSuffix);
                    case 3:
                        return StringFormatter.concat("IVm", divider, "7", postSuffix);
                    case 4:
                        return StringFormatter.concat("Vm", divider, "7", postSuffix);
                    case 5:
                        return StringFormatter.concat("V", divider, "7", postSuffix);
                    case 6:
                        return StringFormatter.concat("VIM", divider, "7", postSuffix);
                    case 7:
                        return StringFormatter.concat("bVII", divider, "7", postSuffix);
                    case 8:
                        return StringFormatter.concat("VII\u00b0", divider, "7", postSuffix);
                }
            }
        }

        // Reached when the degree is outside the mode's range.
        return "";
    }

    public void getRootNote(int degree, Note refNote, Note rootNote) {
        int interval;
        int intervalType;

        // Minor indexes 4 and 5 (Vm and V) both sit on the fifth, so later minor degrees step back
        // by one to reach their interval number.
        if (mode == MINOR && degree > 4) {
            interval = degree - 1;
        } else {
            interval = degree;
        }

        // Within range, only minor degree 8 exceeds 6 here; it shares the seventh with degree 7.
        if (interval > 6) interval = 6;

        switch (interval) {
            case 0:
            case 3:
            case 4:
                intervalType = Interval.PERFECT;
                break;
            default:
                intervalType = Interval.MAJOR;
                // Minor degrees 2, 6 and 7 (III, VI, bVII) take minor intervals above the
                // reference. Degree 8 keeps MAJOR, so degree 7 gives a minor seventh and degree 8
                // a major seventh from the same clamped number.
                if (mode == MINOR) {
                    switch (degree) {
                        case 2:
                        case 6:
                        case 7:
                            intervalType = Interval.MINOR;
                            break;
                    }
                }
                break;
        }

        // May raise IllegalStateException from Interval.addInterval when the root would need more
        // than two accidentals.
        Interval.addInterval(refNote, interval, intervalType, rootNote);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        if (mode < MAJOR || mode > MINOR)
            GmsUtils.throwInvalidArgument();
        this.mode = mode;
    }

    public int getNumberOfChordDegrees() {
        // Matches the sizes of the name lists for each mode.
        return (mode == MAJOR) ? 7 : 9;
    }

}
