/*
 * Static state made of a cached reflected Method, an initialization flag, and an API-27-or-later
 * check computed once at class load.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.Method;

public abstract class ReflectionUtils {
    public static Method cachedMethod;
    public static boolean initialized;
    public static final boolean isApi27OrLater = Build.VERSION.SDK_INT >= 27;
}
