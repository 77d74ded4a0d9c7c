package unnamed;

/**
 * Reports states the app should never reach as silent exceptions (see MiscUtils.recordException:
 * sent to the crash reporter when reporting is on, else only logged).
 */
public final class Diagnostics {
    private Diagnostics() {
    }

    /** A drill number that DrillNumber cannot map to a drill type. */
    public static void reportUnknownDrill() {
        MiscUtils.recordException(new IllegalArgumentException("Unknown drill number"));
    }
}
