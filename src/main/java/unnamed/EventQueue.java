package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs queued tasks one after the other on a single daemon thread, in order of enqueue.
 */
public final class EventQueue {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CrashReporterQueue");
        thread.setDaemon(true);
        return thread;
    });

    public final void enqueue(Runnable task) {
        executor.execute(task);
    }
}
