package unnamed;

import com.zalberio.musictheory.Interval;

import java.util.List;

public final class StringFormatter {
    public static String concat(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    /** A numbered key or message: (111, "_score") gives "111_score". */
    public static String concat(int value, String suffix) {
        return value + suffix;
    }

    public static String append(StringBuilder builder, String a, String b, String c) {
        return builder.append(a).append(b).append(c).toString();
    }

    public static String enclose(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    /** Builder holding start followed by separator, ready for the next part. */
    public static StringBuilder builderOf(String start, String separator) {
        return new StringBuilder(start).append(separator);
    }

    /** The integer option key of a custom drill, or fallback when the drill does not set it. */
    public static int getIntProperty(int fallback, CustomDrill customDrill, String key) {
        return customDrill.getInteger(key, fallback);
    }

    /**
     * Adds the interval (number, quality) once to the answer list and count times to the question
     * pool, which so asks it more often.
     */
    public static void addIntervalRange(int number, int quality, List<Interval> intervals, List<Interval> pool, int count) {
        Interval interval = new Interval(number, quality);
        intervals.add(interval);
        for (int i = 0; i < count; i++) {
            pool.add(interval);
        }
    }

    // Facebook login constants, kept as 1-based ordinals by the decompiled SDK code.

    private static final String[] DEFAULT_AUDIENCES = {"NONE", "ONLY_ME", "FRIENDS", "EVERYONE"};
    private static final String[] TARGET_APPS = {"facebook", "instagram"};
    private static final String[] LOGIN_BEHAVIORS = {"NATIVE_WITH_FALLBACK", "NATIVE_ONLY",
            "KATANA_ONLY", "WEB_ONLY", "DIALOG_ONLY", "DEVICE_AUTH"};

    /** Name of a default audience (3 = FRIENDS). */
    public static String r(int audience) {
        return DEFAULT_AUDIENCES[audience - 1];
    }

    /** Name of a login target app (1 = facebook). */
    public static String g(int targetApp) {
        return TARGET_APPS[targetApp - 1];
    }

    /** Name of a login behaviour, used as the login activity's intent action. */
    public static String s(int behavior) {
        return LOGIN_BEHAVIORS[behavior - 1];
    }
}
