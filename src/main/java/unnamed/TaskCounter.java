package unnamed;

import java.util.concurrent.ExecutionException;

/**
 * Aggregates the outcomes of a fixed number of tasks and completes one TaskCompletionSource2 when
 * all have reported. Success, failure and cancellation callbacks each bump their counter under a
 * shared lock, then check whether the total has been reached. Failure wins over cancellation,
 * which wins over success.
 */
public final class TaskCounter implements SuccessListener, ExceptionHandler, CancelListener
{
    public final int totalTasks;
    public final TaskCompletionSource2 completionSource;
    public final Object lock;
    public int successCount;
    public int failureCount;
    public int cancelCount;
    public boolean cancelled;
    /**
     * Holds the most recent failure; earlier exceptions are overwritten.
     */
    public Exception exception;
    
    public TaskCounter(final int totalTasks, final TaskCompletionSource2 completionSource) {
        this.lock = new Object();
        this.totalTasks = totalTasks;
        this.completionSource = completionSource;
    }
    
    // Completes the source once every task has reported; callers hold the lock
    public final void checkCompletion() {
        // Counters only grow by one per callback, so the sum can equal totalTasks at most once,
        // and the source is completed at most once. With totalTasks 0 no callback ever matches, so
        // it is never completed here.
        if (this.successCount + this.failureCount + this.cancelCount == this.totalTasks) {
            if (this.exception != null) {
                // For example, with three tasks where one fails and two succeed, the message reads
                // "1 out of 3 underlying tasks failed".
                this.completionSource.setException(new ExecutionException(this.failureCount + " out of " + this.totalTasks + " underlying tasks failed", this.exception));
            }
            else if (this.cancelled) {
                this.completionSource.setCanceled();
            }
            else {
                this.completionSource.setResult(null);
            }
        }
    }
    
    @Override
    public final void onCancel2() {
        synchronized (this.lock) {
            ++this.cancelCount;
            this.cancelled = true;
            this.checkCompletion();
        }
    }
    
    @Override
    public final void onSuccess(final Object o) {
        synchronized (this.lock) {
            ++this.successCount;
            this.checkCompletion();
        }
    }
    
    @Override
    public final void onFailure(final Exception ex) {
        synchronized (this.lock) {
            ++this.failureCount;
            this.exception = ex;
            this.checkCompletion();
        }
    }
}
