package unnamed;

import java.util.concurrent.Executor;

/**
 * Runs each task directly on the calling thread.
 */
public final class DirectExecutor implements Executor 
{
    @Override
    public final void execute(Runnable runnable) 
    {
        // Runs synchronously; any exception from the task propagates to the caller of execute.
        runnable.run();
    }
}
