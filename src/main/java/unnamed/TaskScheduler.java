package unnamed;

import java.util.concurrent.Executor;

/**
 * The executor that DispatchRunnable hands its delivery runnables to.
 */
public final class TaskScheduler {
    public final Executor executor;

    public TaskScheduler(Executor executor) {
        this.executor = executor;
    }
}
