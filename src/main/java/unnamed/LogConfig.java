package unnamed;

/**
 * Log tag of the app's own log lines.
 */
public final class LogConfig {

    public static final String tag = "App";

    private LogConfig() {
    }
}
