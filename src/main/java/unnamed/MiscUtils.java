package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalberio.completetrainerapps.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Static helpers for searching, logging, crash-report keys, tooltips and JSON array callbacks,
 * plus abstract hooks for subclasses.
 */
public abstract class MiscUtils
{
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    public static final byte[] VERSION_010;
    public static final byte[] SECONDARY_VERSION_002;
    public static final byte[] VERSION_009;
    public static final byte[] VERSION_001;
    public static final byte[] VERSION_015;
    public static final byte[] VERSION_005;
    public static final byte[] SECONDARY_VERSION_001;
    
    static {
        // Each array is three ASCII digits followed by a zero byte. 48 is '0' and 49 is '1', so
        // this one reads "010".
        VERSION_010 = new byte[] { 48, 49, 48, 0 };
        SECONDARY_VERSION_002 = new byte[] { 48, 48, 50, 0 };
        VERSION_009 = new byte[] { 48, 48, 57, 0 };
        VERSION_001 = new byte[] { 48, 48, 49, 0 };
        VERSION_015 = new byte[] { 48, 49, 53, 0 };
        VERSION_005 = new byte[] { 48, 48, 53, 0 };
        SECONDARY_VERSION_001 = new byte[] { 48, 48, 49, 0 };
    }
    
    /**
     * Searches the first size entries, which must be sorted ascending. Returns the index of a
     * match (any one of them if duplicated), or else ~insertionPoint, which is always negative.
     * For {1, 3, 5} and key 4 the result is ~2 = -3; size 0 returns -1.
     */
    public static final int binarySearchInts(final int size, final int key, final int[] array) {
        int i = 0;
        int j = size - 1;
        while (i <= j) {
            // + binds before >>>, so this is (i + j) >>> 1. The unsigned shift keeps the midpoint
            // right even when the sum passes Integer.MAX_VALUE.
            final int mid = i + j >>> 1;
            final int value = array[mid];
            if (value < key) {
                i = mid + 1;
            }
            else if (value > key) {
                j = mid - 1;
            }
            else {
                return mid;
            }
        }
        return ~i;
    }
    
    /**
     * Same contract as binarySearchInts, for long values; note that the array is the first
     * parameter here.
     */
    public static final int binarySearchLongs(final long[] array, final int size, final long key) {
        int i = 0;
        int end = size - 1;
        while (i <= end) {
            final int mid = i + end >>> 1;
            final long value = array[mid];
            if (value < key) {
                i = mid + 1;
            }
            else if (value > key) {
                end = mid - 1;
            }
            else {
                return mid;
            }
        }
        return ~i;
    }
    
    /**
     * Uses the identity hash, so an overridden hashCode has no effect.
     */
    public static final String identityHexString(final Object o) {
        return Integer.toHexString(System.identityHashCode(o));
    }
    
    public static boolean hasSource(final MotionEvent motionEvent, final int source) {
        // True only when every bit of source is set, so a source of 0 always matches.
        return (motionEvent.getSource() & source) == source;
    }
    
    public static void logBreadcrumb(final String str) {
        try {
            final CrashHandlerHolder holder = CrashReporter.getInstance().holder;
            // Breadcrumb time is milliseconds since holder.startTime. Any exception while queueing
            // is dropped, so logging never throws to the caller.
            final long n = System.currentTimeMillis() - holder.startTime;
            ((EventQueue)holder.worker.queue).enqueue(new BreadcrumbTask(holder, n, str, 0));
        }
        catch (Exception ex) {}
    }
    
    public static void logVerbose(final String s) {
        // Level 2 is Log.VERBOSE; the message is written only when the tag allows that level.
        if (Log.isLoggable("InstallReferrerClient", 2)) {
            Log.v("InstallReferrerClient", s);
        }
    }
    
    public static void logWarning(final String msg) {
        // Level 5 is Log.WARN.
        if (Log.isLoggable("InstallReferrerClient", 5)) {
            Log.w("InstallReferrerClient", msg);
        }
    }
    
    public static void recordException(final Exception ex) {
        final String packageName = AppConfig.packageName;
        // With reporting on, the navigation keys are queued ahead of the exception. With it off,
        // only the message goes to AppLogger.
        if (App.instance.crashReportEnabled) {
            logNavigationState();
            try {
                final CrashReporter instance = CrashReporter.getInstance();
                // A null exception is logged and dropped instead of queued.
                if (ex == null) {
                    Log.w("FirebaseCrashlytics", "A null value was passed to recordException. Ignoring.", (Throwable)null);
                    return;
                }
                final CrashHandlerHolder crashHandlerHolder = instance.holder;
                final Map map = Collections.EMPTY_MAP;
                ((EventQueue)crashHandlerHolder.worker.queue).enqueue(new TaskRunnable(crashHandlerHolder, ex));
            }
            catch (Exception ex2) {}
            return;
        }
        AppLogger.log("Silent exception thrown: " + ex.getMessage());
    }
    
    /**
     * The value comes first and the key second, unlike setCustomKey. The int is stored as its
     * decimal string.
     */
    public static void setCustomKeyInt(final int i, final String s) {
        if (App.instance.crashReportEnabled) {
            try {
                final CrashHandlerHolder crashHandlerHolder = CrashReporter.getInstance().holder;
                final String string = Integer.toString(i);
                ((EventQueue)crashHandlerHolder.worker.queue).enqueue(new SourceTask(crashHandlerHolder, s, string, 3));
            }
            catch (Exception ex2) {}
        }
    }
    
    public static void setCustomKey(final String s, final String s2) {
        // Keys are set only while crash reporting is enabled, and failures are dropped.
        if (App.instance.crashReportEnabled) {
            try {
                final CrashHandlerHolder crashHandlerHolder = CrashReporter.getInstance().holder;
                ((EventQueue)crashHandlerHolder.worker.queue).enqueue(new SourceTask(crashHandlerHolder, s, s2, 3));
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Stored as "true" or "false".
     */
    public static void setCustomKeyBool(final String s, final boolean b) {
        if (App.instance.crashReportEnabled) {
            try {
                final CrashHandlerHolder crashHandlerHolder = CrashReporter.getInstance().holder;
                final String string = Boolean.toString(b);
                ((EventQueue)crashHandlerHolder.worker.queue).enqueue(new SourceTask(crashHandlerHolder, s, string, 3));
            }
            catch (Exception ex2) {}
        }
    }
    
    public static void setTooltipText(final View view, final CharSequence text) {
        // API 26 and above hand the text to xn1.a. Below that, tooltips are emulated with
        // TooltipHelper.
        if (Build.VERSION.SDK_INT >= 26) {
            xn1.a(view, text);
            return;
        }
        final TooltipHelper visibleTooltip = TooltipHelper.visibleTooltip;
        // A tooltip showing for this view is dismissed first, whatever the new text.
        if (visibleTooltip != null && visibleTooltip.anchor == view) {
            TooltipHelper.setActive(null);
        }
        // Null or empty text removes the tooltip: the pending one is hidden and the long-press and
        // hover listeners are detached.
        if (TextUtils.isEmpty(text)) {
            final TooltipHelper pendingTooltip = TooltipHelper.pendingTooltip;
            if (pendingTooltip != null && pendingTooltip.anchor == view) {
                pendingTooltip.hide();
            }
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
            view.setOnHoverListener(null);
            return;
        }
        new TooltipHelper(view, text);
    }
    
    public static final String safeToString(final Continuation continuation) {
        // SafeToString continuations use their own toString directly.
        if (continuation instanceof SafeToString) {
            return continuation.toString();
        }
        Object invoke;
        try {
            invoke = continuation + "@" + identityHexString(continuation);
        }
        catch (Throwable t) {
            invoke = new FailedInit(t);
        }
        // toString() threw: fall back to the class name
        if (NullGuard.unwrap(invoke) != null) {
            invoke = continuation.getClass().getName() + "@" + identityHexString(continuation);
        }
        return (String)invoke;
    }
    
    public static void logNavigationState() {
        setCustomKey("Settings", App.instance.appInfo.toString());
        setCustomKey("NavigationStack", NavigationManager.getInstance().backStack.toString());
        final MultiTypeHolder backStack = NavigationManager.getInstance().backStack;
        final StringBuilder sb = new StringBuilder("[");
        final ArrayList history = (ArrayList)backStack.history;
        // History is written from its last entry back to its first, so [A, B, C] is recorded as
        // "[C, B, A]".
        for (int i = history.size() - 1; i >= 0; i--) {
            sb.append(history.get(i));
            if (i > 0) {
                sb.append(", ");
            }
        }
        setCustomKey("NavigationHistory", sb.append(']').toString());
    }
    
    /**
     * Reduces the array with a callback. b true walks up from index 0; false walks down from the
     * end. list holds the callback and an optional initial value, so it must have one or two
     * entries.
     */
    public static JsonElement reduceArray(final JsonArray jsonArray, final ConnectionHolder connectionHolder, final ArrayList list, final boolean b) {
        AppInfoStore.checkMinArgs(list, 1, "reduce");
        AppInfoStore.checkMaxArgs(2, "reduce", list);
        final JsonElement resolve = ((ResultHolder2)connectionHolder.resolver).resolve(connectionHolder, (JsonElement)list.get(0));
        if (resolve instanceof JsonFunction) {
            JsonElement value;
            if (list.size() == 2) {
                value = ((ResultHolder2)connectionHolder.resolver).resolve(connectionHolder, (JsonElement)list.get(1));
                if (value instanceof JsonError) {
                    Logger2.warn("Failed to parse initial value");
                    return null;
                }
            }
            else {
                // Without an initial value, an empty array has nothing to seed the result, so it
                // returns null.
                if (jsonArray.size() == 0) {
                    Logger2.error("Empty array with no initial value error");
                    return null;
                }
                value = null;
            }
            final JsonFunction function = (JsonFunction)resolve;
            final int size = jsonArray.size();
            int n;
            // n is the current index, i is the last index to visit and n2 is the step, +1 forward
            // or -1 backward.
            if (b) {
                n = 0;
            }
            else {
                n = size - 1;
            }
            int i;
            if (b) {
                i = size - 1;
            }
            else {
                i = 0;
            }
            int n2;
            if (b) {
                n2 = 1;
            }
            else {
                n2 = -1;
            }
            // Without an initial value the first element seeds the accumulator
            if (value == null) {
                value = jsonArray.get(n);
                n += n2;
            }
            // (i - n) * n2 >= 0 holds while n has not passed i in the walking direction. For size
            // 3 forward with no initial value, index 0 seeds the result, then 1 and 2 are visited.
            for (; (i - n) * n2 >= 0; n += n2) {
                // Holes are skipped. The callback receives the accumulator, the element, the index
                // as a number and the array.
                if (jsonArray.hasValue(n)) {
                    final JsonElement value2 = jsonArray.get(n);
                    final Double index = (double)n;
                    value = function.invoke(connectionHolder, Arrays.asList(new JsonElement[] { value, value2, new JsonNumber(index), jsonArray }));
                    // The first callback error aborts the whole reduce with null.
                    if (value instanceof JsonError) {
                        Logger2.error("Reduce operation failed");
                        return null;
                    }
                }
            }
            return value;
        }
        Logger2.warn("Callback should be a method");
        return null;
    }
    
    /**
     * Visits indices in the iterator's order and skips holes. The callback result is stored at the
     * element's original index, so the output can have gaps.
     */
    public static JsonArray filterArray(final JsonArray jsonArray, final ConnectionHolder connectionHolder, final JsonPredicate jsonPredicate, final Boolean b, final Boolean b2) {
        final JsonArray jsonArray2 = new JsonArray();
        final Iterator iterator = jsonArray.indices();
        while (iterator.hasNext()) {
            final int intValue = (Integer)iterator.next();
            if (!jsonArray.hasValue(intValue)) {
                continue;
            }
            final JsonElement element = jsonArray.get(intValue);
            final Double index = (double)intValue;
            final JsonElement invoke = jsonPredicate.invoke(connectionHolder, Arrays.asList(new JsonElement[] { element, new JsonNumber(index), jsonArray }));
            // A result equal to b stops the walk at once, and that result is not stored.
            if (invoke.value().equals(b)) {
                break;
            }
            // A null b2 keeps every result; otherwise only results equal to b2 are stored.
            if (b2 != null && !invoke.value().equals(b2)) {
                continue;
            }
            jsonArray2.put(intValue, invoke);
        }
        return jsonArray2;
    }
    
    public abstract void execute(final ConnectionHolder connectionHolder);
    
    public abstract void setError(final Throwable p0);
    
    public abstract Object getValue();
    
    public Controller createClient(final Context context, final Looper looper, final ClientOptions clientOptions, final Object o, final ConnectedCallbacks connectedCallbacks, final FailedCallbacks failedCallbacks) {
        // Both callbacks are cast to ApiClient, which throws ClassCastException otherwise.
        // buildClient must be overridden, or this call throws.
        return this.buildClient(context, looper, clientOptions, o, (ApiClient)connectedCallbacks, (ApiClient)failedCallbacks);
    }
    
    public Controller buildClient(final Context context, final Looper looper, final ClientOptions clientOptions, final Object o, final ApiClient connectedCallbacks, final ApiClient failedCallbacks) {
        throw new UnsupportedOperationException("buildClient must be implemented");
    }
}
