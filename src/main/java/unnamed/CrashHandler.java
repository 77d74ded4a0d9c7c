package unnamed;

/**
 * Default uncaught-exception handler: hands the crash to the crash reporter (when crash reports
 * are enabled) and then to the previous handler, which ends the process.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler() {
        this(Thread.getDefaultUncaughtExceptionHandler());
    }

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            MiscUtils.recordException(throwable);
        } catch (Throwable ignored) {
        }
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
