package unnamed;

public final class StringFormatter {
    public static String concat(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    public static String append(StringBuilder builder, String a, String b, String c) {
        return builder.append(a).append(b).append(c).toString();
    }

    public static String enclose(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
