package unnamed;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Drill-type helpers. Types: 1 interval spelling, 2 interval recognition, 3 interval
 * spelling-recognition, 4-6 the same for chords, 7-9 for scales, 10 melodic dictation,
 * 11 chord degree recognition.
 */
public final class ChainSolver {
    // Distinct drill types seen by registerDrillType, in the order first seen
    private static final ArrayList<Integer> registeredDrillTypes = new ArrayList<>();

    /** Drills whose question is heard: recognition, spelling-recognition, dictation, degrees. */
    public static boolean isRecognition(int drillType) {
        return isSoundDrillType(drillType);
    }

    public static boolean isRecognitionType(int drillType) {
        return isSoundDrillType(drillType);
    }

    public static boolean isSoundDrillType(int drillType) {
        switch (drillType) {
            case 2: case 3: case 5: case 6: case 8: case 9: case 10: case 11:
                return true;
            default:
                return false;
        }
    }

    /** Drills where the answer is spelled (types 1, 4 and 7 and the two-player types 3, 6, 9). */
    public static boolean isSpellingDrillType(int drillType) {
        switch (drillType) {
            case 1: case 3: case 4: case 6: case 7: case 9:
                return true;
            default:
                return false;
        }
    }

    public static synchronized void registerDrillType(Integer drillType) {
        if (drillType != null && !registeredDrillTypes.contains(drillType)) {
            registeredDrillTypes.add(drillType);
        }
    }

    public static synchronized int getDrillTypeCount() {
        return registeredDrillTypes.size();
    }

    /** Upper-cases the first letter of every word: "perfect fifth" gives "Perfect Fifth". */
    public static String toTitleCase(String text, Locale locale) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        Locale loc = locale != null ? locale : Locale.getDefault();
        StringBuilder sb = new StringBuilder(text.length());
        boolean startOfWord = true;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            if (Character.isWhitespace(cp)) {
                startOfWord = true;
                sb.append(ch);
            } else if (startOfWord) {
                sb.append(ch.toUpperCase(loc));
                startOfWord = false;
            } else {
                sb.append(ch);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /** Upper-cases only the first letter: "major scale" gives "Major scale". */
    public static String formatName(String name, Locale locale) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        Locale loc = locale != null ? locale : Locale.getDefault();
        int first = name.offsetByCodePoints(0, 1);
        return name.substring(0, first).toUpperCase(loc) + name.substring(first);
    }
}
