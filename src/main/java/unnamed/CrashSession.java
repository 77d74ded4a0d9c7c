package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A crash-reporting session; crashing is set while a fatal crash is being written.
 */
public final class CrashSession {
    public final AtomicBoolean crashing = new AtomicBoolean(false);
}
