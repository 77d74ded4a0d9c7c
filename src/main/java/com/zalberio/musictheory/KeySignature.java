/*
 * Encodes a major key signature as a count from -7 (seven flats) to 7 (seven sharps) and reports
 * how it alters each of seven note positions. Each position becomes sharp once the count reaches
 * its own threshold, and flat once the count falls to its own negative threshold; otherwise it
 * stays natural.
 */
package com.zalberio.musictheory;

import unnamed.Logger2;
import unnamed.StringFormatter;

public class KeySignature {

    public static final int C_FLAT_MAJOR = -7;
    public static final int G_FLAT_MAJOR = -6;
    public static final int D_FLAT_MAJOR = -5;
    public static final int A_FLAT_MAJOR = -4;
    public static final int E_FLAT_MAJOR = -3;
    public static final int B_FLAT_MAJOR = -2;
    public static final int F_MAJOR = -1;
    public static final int C_MAJOR = 0;
    public static final int G_MAJOR = 1;
    public static final int D_MAJOR = 2;
    public static final int A_MAJOR = 3;
    public static final int E_MAJOR = 4;
    public static final int B_MAJOR = 5;
    public static final int F_SHARP_MAJOR = 6;
    public static final int C_SHARP_MAJOR = 7;

    // Returns -1 for flat, 0 for natural and 1 for sharp
    public static int getAlteration(int keySignatureIndex, int position) {
        // D_MAJOR (2) sharpens positions 4 and 1, whose thresholds are G_MAJOR and D_MAJOR. Counts
        // beyond ±7 still meet every threshold on their side.
        switch (position) {

            case 1:
                if (keySignatureIndex >= D_MAJOR) {
                    return 1;
                } else if (keySignatureIndex <= G_FLAT_MAJOR) {

                    return -1;
                }
                break;

            case 2:
                if (keySignatureIndex >= E_MAJOR) {
                    return 1;
                } else if (keySignatureIndex <= A_FLAT_MAJOR) {
                    return -1;
                }
                break;

            case 3:
                if (keySignatureIndex >= F_SHARP_MAJOR) {
                    return 1;
                } else if (keySignatureIndex <= B_FLAT_MAJOR) {
                    return -1;
                }
                break;

            case 4:
                if (keySignatureIndex >= G_MAJOR) {
                    return 1;
                } else if (keySignatureIndex <= C_FLAT_MAJOR) {
                    return -1;
                }
                break;

            case 5:
                if (keySignatureIndex >= A_MAJOR) {
                    return 1;
                } else if (keySignatureIndex <= D_FLAT_MAJOR) {
                    return -1;
                }
                break;

            case 6:
                if (keySignatureIndex >= B_MAJOR) {
                    return 1;
                } else if (keySignatureIndex <= E_FLAT_MAJOR) {
                    return -1;
                }
                break;

            case 7:
                if (keySignatureIndex >= C_SHARP_MAJOR) {
                    return 1;
                } else if (keySignatureIndex <= F_MAJOR) {
                    return -1;
                }
                break;

            default:
                // A position outside 1..7 is only logged, and the method falls through to natural.
                Logger2.log(StringFormatter.enclose(position, "Not a valid note (", ")"));
        }

        return 0;

    }

    public static int getNumberOfSharps(int keySignatureIndex) {
        // Negative counts mean flats, so they report no sharps.
        if (keySignatureIndex <= 0) return 0;
        return keySignatureIndex;
    }

    public static int getNumberOfFlats(int keySignatureIndex) {
        // Positive counts mean sharps, so zero or more reports no flats.
        if (keySignatureIndex >= 0) return 0;
        return -keySignatureIndex;
    }

}
