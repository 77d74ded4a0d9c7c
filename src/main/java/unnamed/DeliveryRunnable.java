package unnamed;

/**
 * Runs a task handed over by DispatchRunnable on the scheduler's executor. mode 0 runs it as it
 * is; mode 1 and 2 run it and log a failure instead of letting it escape the executor thread
 * (mode 2 also logs the start). The Analytics handle is kept for the caller.
 */
public final class DeliveryRunnable implements Runnable {
    public final Runnable task;
    public final Analytics callback;
    public final int mode;

    public DeliveryRunnable(Runnable task, Analytics callback, int mode) {
        this.task = task;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            task.run();
            return;
        }
        if (mode == 2) {
            AppLogger.log("DeliveryRunnable: running " + task);
        }
        try {
            task.run();
        } catch (RuntimeException e) {
            AppLogger.logError("DeliveryRunnable: task failed: " + e);
        }
    }
}
