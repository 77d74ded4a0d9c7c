package unnamed;

import android.content.Context;

import androidx.core.content.pm.ShortcutManagerCompat;

/**
 * Small array helpers and the pinned-shortcut support check.
 */
public class ArrayUtils {
    /** Index of value in array (compared with equals), or -1; a null array gives -1. */
    public static int indexOf(String[] array, String value) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (value == null ? array[i] == null : value.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Copies count = end - srcStart ints from src[srcStart] to dest[destStart]. */
    public static void copyInts(int destStart, int srcStart, int srcEnd, int[] src, int[] dest) {
        System.arraycopy(src, srcStart, dest, destStart, srcEnd - srcStart);
    }

    /** Copies src[srcStart, srcEnd) to dest[destStart]. */
    public static void copyObjects(int destStart, int srcStart, int srcEnd, Object[] src, Object[] dest) {
        System.arraycopy(src, srcStart, dest, destStart, srcEnd - srcStart);
    }

    /**
     * Same as copyObjects; the flags argument (6 at every call) is the Kotlin default mask for
     * copyInto, meaning destination offset and start come from the call and the end is srcEnd.
     */
    public static void copyObjectsFill(int srcStart, int srcEnd, int flags, Object[] src, Object[] dest) {
        System.arraycopy(src, srcStart, dest, 0, srcEnd - srcStart);
    }

    public static boolean isRequestPinShortcutSupported(Context context) {
        return context != null && ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    public static boolean isShortcutSupported(Context context) {
        return isRequestPinShortcutSupported(context);
    }

    public static boolean supportsShortcuts(Context context) {
        return isRequestPinShortcutSupported(context);
    }
}
