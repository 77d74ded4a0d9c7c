/*
 * FutureTask that hands the outcome of a background callable back to its AsyncTaskBase once the
 * future finishes. A normal result, or null after cancellation, is posted only while the task's
 * taskInvoked flag is still false. Failures inside the callable are reported through ErrorLogger.
 */
package unnamed;

import android.util.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AsyncTaskFuture extends FutureTask {
    public final AsyncTaskBase task;

    public AsyncTaskFuture(AsyncTaskBase task, AsyncCallable callable) {
        super(callable);
        this.task = task;
    }

    @Override  // java.util.concurrent.FutureTask
    public final void done() {
        AsyncTaskBase task = this.task;
        AtomicBoolean taskInvoked = task.taskInvoked;
        try {
            // done() runs only after completion, so get() returns or throws at once without
            // blocking.
            Object result = this.get();
            if (!taskInvoked.get()) {
                task.postResult(result);
            }
        } catch (InterruptedException e) {
            Log.w("AsyncTask", e);
        } catch (ExecutionException e) {
            // The callable's own exception comes wrapped, so its cause is reported rather than the
            // wrapper.
            ErrorLogger.report("An error occurred while executing doInBackground()", e.getCause());
        } catch (CancellationException e) {
            if (!taskInvoked.get()) {
                task.postResult(null);
            }
        } catch (Throwable e) {
            ErrorLogger.report("An error occurred while executing doInBackground()", e);
        }
    }
}
