package unnamed;

import java.util.Map;

/**
 * A non-fatal exception event of the crash reporter: the session it belongs to, its time in
 * whole seconds and the custom keys recorded with it (TaskRunnable kind 15 builds it and hands it
 * to the session's EventWriter).
 */
public final class NonFatalEvent {
    public final String sessionId;
    public final long timestampSeconds;
    public final Map customKeys;

    public NonFatalEvent(String sessionId, long timestampSeconds, Map customKeys) {
        this.sessionId = sessionId;
        this.timestampSeconds = timestampSeconds;
        this.customKeys = customKeys;
    }

    @Override
    public final String toString() {
        return "NonFatalEvent{sessionId=" + sessionId + ", timestamp=" + timestampSeconds
                + ", customKeys=" + customKeys + "}";
    }
}
