package unnamed;

/**
 * State of the crash reporter: its start time (breadcrumb times are relative to it), the worker
 * whose queue runs reporting tasks one at a time, and the controller of the current session.
 */
public final class CrashHandlerHolder {
    public final long startTime = System.currentTimeMillis();
    public final Worker worker = new Worker();
    public final CrashController controller = new CrashController();
    // Breadcrumbs written by BreadcrumbTask, oldest first
    public final java.util.List<String> breadcrumbs = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
    // Custom keys attached to crash reports, by name; a key set again replaces its value
    public final java.util.Map<String, String> customKeys = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<String, String>());

    /** Runs on the worker's queue (SourceTask kind 3). */
    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public static final class Worker {
        public final EventQueue queue = new EventQueue();
    }
}
