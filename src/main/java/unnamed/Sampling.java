package unnamed;

/**
 * Joins two values into a string in argument order (the keys and messages built across the app,
 * e.g. concat("level", 2) gives "level2" and withSuffix(1, "_right") gives "1_right").
 */
public final class Sampling {

    private Sampling() {
    }

    public static String concat(Object first, Object second) {
        return String.valueOf(first) + second;
    }

    public static String format(String text, int value) {
        return text + value;
    }

    public static String formatIndex(int index, String suffix) {
        return index + suffix;
    }

    public static String formatScaleKey(String prefix, int scaleType) {
        return prefix + scaleType;
    }

    public static String numberWithSuffix(int number, String suffix) {
        return number + suffix;
    }

    public static String withSuffix(int number, String suffix) {
        return number + suffix;
    }

    public static String prefixWithInt(int number, String text) {
        return number + text;
    }

    public static String suffixWithInt(String text, int number) {
        return text + number;
    }
}
