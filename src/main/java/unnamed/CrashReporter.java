package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the crash reporting service (its library is not served): exceptions, log
 * lines and custom keys are kept in memory while reporting is enabled ("crash_report"
 * preference); nothing leaves the device. holder carries the queue that MiscUtils posts its
 * breadcrumbs and non-fatal events to.
 */
public final class CrashReporter {
    private static CrashReporter instance;

    public final CrashHandlerHolder holder = new CrashHandlerHolder();
    public volatile boolean enabled = true;
    public final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, String> values = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    /**
     * Enabled, a session is open (as the library opens one at start-up) and non-fatal events that
     * MiscUtils queues are written to its EventWriter; disabled, the session is closed.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        CrashController controller = holder.controller;
        synchronized (controller) {
            if (enabled && controller.currentSessionId == null) {
                controller.currentSessionId = java.util.UUID.randomUUID().toString().replace("-", "");
                controller.session = new CrashSession();
                controller.writer = new EventWriter();
            } else if (!enabled) {
                controller.currentSessionId = null;
                controller.session = null;
            }
        }
    }

    public static void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w("CrashReporter", "A null value was passed to recordException. Ignoring.");
            return;
        }
        CrashReporter reporter = getInstance();
        Log.w("CrashReporter", "Non-fatal exception", throwable);
        if (reporter.enabled) {
            reporter.exceptions.add(throwable);
        }
    }

    /** Same as recordException; used by library code paths. */
    public static void report(Throwable throwable) {
        recordException(throwable);
    }

    public static void log(String message) {
        CrashReporter reporter = getInstance();
        if (reporter.enabled) {
            reporter.logs.add(message);
        }
    }

    public static void putValue(String key, String value) {
        CrashReporter reporter = getInstance();
        if (reporter.enabled) {
            reporter.values.put(key, value);
        }
    }
}
