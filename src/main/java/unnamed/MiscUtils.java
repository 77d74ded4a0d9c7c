/*
 * Sorted-array search, identity hashing and motion-event source checks are pure helpers. The
 * logging and crash-report methods send work through a shared crash handler. They take the handler
 * from the CrashReporter singleton and enqueue a task on its worker queue rather than doing the
 * work on the calling thread. Key setters and exception recording run only while the app's
 * crashReportEnabled flag is set. recordException first pushes the navigation state keys, so those
 * tasks are queued ahead of the exception task.
 */
package unnamed;

import android.util.Log;
import android.view.MotionEvent;

import com.zalberio.completetrainerapps.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Static helpers for searching, logging and crash-report keys, plus abstract hooks for
 * subclasses.
 */
public abstract class MiscUtils
{
    /**
     * Shared zero-length arrays, so callers need not allocate a new empty array each time.
     */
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
        VERSION_010 = new byte[] { 48, 49, 48, 0 };
        SECONDARY_VERSION_002 = new byte[] { 48, 48, 50, 0 };
        VERSION_009 = new byte[] { 48, 48, 57, 0 };
        VERSION_001 = new byte[] { 48, 48, 49, 0 };
        VERSION_015 = new byte[] { 48, 49, 53, 0 };
        VERSION_005 = new byte[] { 48, 48, 53, 0 };
        SECONDARY_VERSION_001 = new byte[] { 48, 48, 49, 0 };
    }
    
    /**
     * Classic binary search over the first size elements of an ascending array. It returns the
     * match index, or the bitwise complement of the insertion point when there is no match. For
     * example, searching [1, 3, 5] for 4 moves i to 2, and j falls to 1, so the result is ~2 = -3.
     */
    public static final int binarySearchInts(final int size, final int key, final int[] array) {
        int i = 0;
        int j = size - 1;
        while (i <= j) {
            // The addition binds tighter than the unsigned shift, so this is (i + j) >>> 1, which
            // stays correct even when i + j overflows int.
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
     * Same algorithm as binarySearchInts for longs, but the parameters come in array, size, key
     * order.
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
    
    public static final String identityHexString(final Object o) {
        // Uses the identity hash, so overridden hashCode methods do not affect the result.
        return Integer.toHexString(System.identityHashCode(o));
    }
    
    public static boolean hasSource(final MotionEvent motionEvent, final int source) {
        // True only when every bit of the given source mask is present in the event's source, not
        // just any one of them.
        return (motionEvent.getSource() & source) == source;
    }
    
    public static void logBreadcrumb(final String str) {
        try {
            final CrashHandlerHolder holder = CrashReporter.getInstance().holder;
            // The breadcrumb carries milliseconds elapsed since the handler's start time, not
            // wall-clock time.
            final long n = System.currentTimeMillis() - holder.startTime;
            holder.worker.queue.enqueue(new BreadcrumbTask(holder, n, str, 0));
        }
        catch (Exception ex) {}
    }
    
    public static void logVerbose(final String s) {
        // The message is written only when the tag allows that level.
        if (Log.isLoggable("InstallReferrerClient", Log.VERBOSE)) {
            Log.v("InstallReferrerClient", s);
        }
    }
    
    public static void logWarning(final String msg) {
        // Written under the same tag as logVerbose, and only when that tag allows warnings.
        if (Log.isLoggable("InstallReferrerClient", Log.WARN)) {
            Log.w("InstallReferrerClient", msg);
        }
    }
    
    public static void recordException(final Throwable ex) {
        if (App.instance.crashReportEnabled) {
            // Runs before the null check, so navigation keys are queued even when the exception
            // turns out to be null.
            logNavigationState();
            try {
                final CrashReporter instance = CrashReporter.getInstance();
                if (ex == null) {
                    Log.w("FirebaseCrashlytics", "A null value was passed to recordException. Ignoring.", (Throwable)null);
                    return;
                }
                final CrashHandlerHolder crashHandlerHolder = instance.holder;
                final Map map = Collections.EMPTY_MAP;
                // The exception is handed to the worker queue; the reporting happens later on the
                // worker, not here.
                crashHandlerHolder.worker.queue.enqueue(new TaskRunnable(crashHandlerHolder, ex));
            }
            catch (Exception ex2) {}
            return;
        }
        // With crash reporting off, only the message text is logged locally and nothing is queued.
        AppLogger.log("Silent exception thrown: " + ex.getMessage());
    }
    
    /**
     * The value comes first and the key second, the reverse of setCustomKey and setCustomKeyBool.
     */
    public static void setCustomKeyInt(final int i, final String s) {
        if (App.instance.crashReportEnabled) {
            try {
                final CrashHandlerHolder crashHandlerHolder = CrashReporter.getInstance().holder;
                final String string = Integer.toString(i);
                // All three key setters enqueue a SourceTask with kind 3, differing only in how
                // the value is turned into a string.
                crashHandlerHolder.worker.queue.enqueue(new SourceTask(crashHandlerHolder, s, string, 3));
            }
            catch (Exception ex2) {}
        }
    }
    
    public static void setCustomKey(final String s, final String s2) {
        if (App.instance.crashReportEnabled) {
            try {
                final CrashHandlerHolder crashHandlerHolder = CrashReporter.getInstance().holder;
                crashHandlerHolder.worker.queue.enqueue(new SourceTask(crashHandlerHolder, s, s2, 3));
            }
            catch (Exception ex2) {}
        }
    }
    
    public static void setCustomKeyBool(final String s, final boolean b) {
        if (App.instance.crashReportEnabled) {
            try {
                final CrashHandlerHolder crashHandlerHolder = CrashReporter.getInstance().holder;
                final String string = Boolean.toString(b);
                crashHandlerHolder.worker.queue.enqueue(new SourceTask(crashHandlerHolder, s, string, 3));
            }
            catch (Exception ex2) {}
        }
    }
    
    public static void logNavigationState() {
        setCustomKey("Settings", App.instance.appInfo.toString());
        // Each setCustomKey call enqueues its own task, so the three keys reach the worker in this
        // order.
        setCustomKey("NavigationStack", NavigationManager.getInstance().backStack.toString());
        final MultiTypeHolder backStack = NavigationManager.getInstance().backStack;
        final StringBuilder sb = new StringBuilder("[");
        final ArrayList history = (ArrayList)backStack.history;
        // Walks the history from last element to first; for example, a history of a, b, c is
        // written as "[c, b, a]", and an empty history gives "[]".
        for (int i = history.size() - 1; i >= 0; i--) {
            sb.append(history.get(i));
            if (i > 0) {
                sb.append(", ");
            }
        }
        setCustomKey("NavigationHistory", sb.append(']').toString());
    }
    
    public abstract void setError(final Throwable p0);
    
    public abstract Object getValue();
}
