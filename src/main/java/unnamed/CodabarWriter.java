package unnamed;

// Encodes Codabar contents into a row of bars (true) and spaces (false).
public final class CodabarWriter extends OneDimensionalCodeWriter {

    public static final char[] guardChars = {'A', 'B', 'C', 'D'};
    public static final char[] guardAltChars = {'T', 'N', '*', 'E'};
    // Characters that take 10 modules instead of 9.
    public static final char[] symbolChars = {'/', ':', '+', '.'};
    public static final char startGuard = guardChars[0];

    @Override
    public final boolean[] encode(String contents) {
        int length = contents.length();
        // Fewer than two characters cannot hold both guards, so 'A' is added at each end: ""
        // becomes "AA" and "5" becomes "A5A".
        if (length < 2) {
            // Can't have a start/end guard, so tentatively add default guards
            contents = startGuard + contents + startGuard;
        } else {
            // else already has start/end guards
            char first = Character.toUpperCase(contents.charAt(0));
            // Guards are matched case-insensitively, so "a123b" counts as having guards.
            char last = Character.toUpperCase(contents.charAt(length - 1));
            boolean startsNormal = CodabarUtils.contains(guardChars, first);
            boolean endsNormal = CodabarUtils.contains(guardChars, last);
            boolean startsAlt = CodabarUtils.contains(guardAltChars, first);
            boolean endsAlt = CodabarUtils.contains(guardAltChars, last);
            if (startsNormal) {
                if (!endsNormal) {
                    AppLogger.warn("Invalid start/end guards: " + contents);
                    return null;
                }
                // else already has valid start/end
            } else if (startsAlt) {
                if (!endsAlt) {
                    AppLogger.warn("Invalid start/end guards: " + contents);
                    return null;
                }
                // else already has valid start/end
            } else {
                // Doesn't start with a guard
                if (endsNormal || endsAlt) {
                    AppLogger.warn("Invalid start/end guards: " + contents);
                    return null;
                }
                // else doesn't end with guard either, so add a default
                contents = startGuard + contents + startGuard;
            }
        }

        // The start character and the end character are decided to be any A, B, C and D.
        int resultLength = 20;
        // Only interior characters are sized here. The base of 20 covers the two guards at 10
        // modules each.
        for (int i = 1; i < contents.length() - 1; i++) {
            if (Character.isDigit(contents.charAt(i)) || contents.charAt(i) == '-' || contents.charAt(i) == '$') {
                resultLength += 9;
            } else if (CodabarUtils.contains(symbolChars, contents.charAt(i))) {
                resultLength += 10;
            } else {
                // Unlike bad guards, which return null, a bad interior character throws. Interior
                // letters, including A-D, always land here.
                throw new IllegalArgumentException("Cannot encode : '" + contents.charAt(i) + '\'');
            }
        }
        // A blank is placed between each character.
        resultLength += contents.length() - 1;
        boolean[] result = new boolean[resultLength];

        int position = 0;
        for (int index = 0; index < contents.length(); index++) {
            // Position the correct bars for the text
            char c = Character.toUpperCase(contents.charAt(index));
            // Only the first and last positions are remapped, and the guard checks above limit
            // them to the two guard sets.
            if (index == 0 || index == contents.length() - 1) {
                // Alternate start/end chars are mapped onto A, B, C and D.
                switch (c) {
                    case 'T':
                        c = 'A';
                        break;
                    case 'N':
                        c = 'B';
                        break;
                    case '*':
                        c = 'C';
                        break;
                    case 'E':
                        c = 'D';
                        break;
                    default:
                        break;
                }
            }
            int code = 0;
            for (int i = 0; i < CodabarUtils.keys.length; i++) {
                // Found the character so update the barcode map
                if (c == CodabarUtils.keys[i]) {
                    code = CodabarUtils.patterns[i];
                    break;
                }
            }
            // Take thick bars depending on every 7th bit.
            boolean color = true;
            int counter = 0;
            int bit = 0;
            // Bits are read from bit 6 down. A 0 bit gives a one-module element and a 1 bit a
            // two-module element, because counter allows one extra module before the flip. Colours
            // alternate starting with a bar.
            while (bit < 7) { // A character consists of 7 kinds of bars.
                result[position] = color;
                position++;
                if (((code >> (6 - bit)) & 1) == 0 || counter == 1) {
                    color = !color; // Flip the color.
                    bit++;
                    counter = 0;
                } else {
                    counter++;
                }
            }
            // No space follows the last character, which matches the length counted above.
            if (index < contents.length() - 1) {
                result[position] = false;
                position++;
            }
        }


        return result;
    }

}
