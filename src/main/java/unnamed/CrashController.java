package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Crash-reporting session control. CrashReporter.setEnabled opens and closes the session; while
 * none is open getCurrentSessionId() is null and non-fatal events are dropped with a warning
 * (TaskRunnable kind 15); behaviour flags are kept by name.
 */
public final class CrashController {
    public CrashSession session;
    public EventWriter writer;
    public String currentSessionId;
    public final Map<String, Boolean> flags = new HashMap<>();

    public final String getCurrentSessionId() {
        return currentSessionId;
    }

    public final synchronized void setFlag(String name, Boolean value) {
        flags.put(name, value);
    }
}
