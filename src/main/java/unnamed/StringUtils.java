package unnamed;

import android.util.Base64;
import android.util.Log;

import com.zalberio.musictheory.Chord;
import com.zalberio.musictheory.IntervalCache;
import com.zalberio.musictheory.Key;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class StringUtils {
    /** Log tag of the app's own messages. */
    public static final String TAG = "App";

    /** The element fromEnd places from the end of the list: 1 is the last one. */
    public static Object getFromEnd(List<?> list, int fromEnd) {
        return list.get(list.size() - fromEnd);
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    // Small string builders split out of the callers.

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** Appends a and b to the builder and returns its text. */
    public static String appendAll(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    /** Appends value and suffix to the builder and returns its text. */
    public static String appendToString(StringBuilder builder, int value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    /** An id from a provider, kept apart from the same id of other providers: "google1234". */
    public static String prefixed(String provider, String id) {
        return provider + id;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    // Logging.

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    // Music theory lists.

    /** Adds the chord of the given type to the list. */
    public static void addChord(int type, IntervalCache cache, List<Chord> chords) {
        chords.add(new Chord(type, cache));
    }

    /** Adds the chords of both types to the list, first then second. */
    public static void addChords(int type1, IntervalCache cache1, List<Chord> chords, int type2, IntervalCache cache2) {
        chords.add(new Chord(type1, cache1));
        chords.add(new Chord(type2, cache2));
    }

    /** Adds the statistics id of a chord degree (key mode, three or four notes, degree index). */
    public static void addChordDegreeId(int keyMode, boolean fourNotes, int degree, List<Integer> ids) {
        ids.add(Key.getChordDegreeId(keyMode, fourNotes, degree));
    }

    /**
     * Decodes a key or value of the encrypted preference store: Base64 text whose bytes are the
     * UTF-8 bytes of the plain text, each xored with the key char at the same index (key repeated).
     */
    public static String xorWithKey(String encoded, char[] key) {
        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % key.length]);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // Facebook login constants, kept as 1-based ordinals by the decompiled SDK code.

    /** Request code of a callback offset (1 = login): the SDK base 0xface plus the offset. */
    public static int a(int offset) {
        return 0xface + (offset - 1);
    }

    public static String u(String a, String b, String c) {
        return a + b + c;
    }

    // Conversions API fields (decompiled SDK code keeps enums as 1-based ordinals).

    private static final String[] USER_AND_APP_DATA_FIELDS = {"anon_id", "fb_login_id", "madid",
            "page_id", "page_scoped_user_id", "ud", "advertiser_tracking_enabled",
            "application_tracking_enabled", "consider_views", "device_token", "extinfo",
            "include_dwell_data", "include_video_data", "install_referrer", "installer_package",
            "receipt_data", "url_schemes"};

    private static final String[] CUSTOM_EVENT_FIELDS = {"value", "event_time", "event_name",
            "content_ids", "contents", "content_type", "delivery_category", "currency",
            "description", "level", "max_rating_value", "num_items", "payment_info_available",
            "registration_method", "search_string", "success", "order_id", "ad_type"};

    /** Index of a 1-based enum value in a two-way switch (section or event type): 0 or 1. */
    public static int mapType(int value) {
        return value - 1;
    }

    /** Output name of a user or app data field. */
    public static String keyName(int field) {
        return USER_AND_APP_DATA_FIELDS[field - 1];
    }

    /** Output name of a custom event field. */
    public static String keyNameOf(int field) {
        return CUSTOM_EVENT_FIELDS[field - 1];
    }

    /** All values 1..count of a 1-based enum. */
    public static int[] allOptions(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
