/*
 * Runnable that stores the arguments of a JobRecord transition and, when run, passes them to
 * JobRecordManager.applyTransition with null as the last argument, so the transition can be queued
 * and carried out later.
 */
package unnamed;

public final class DeferredInvocation implements Runnable {

    public final JobRecord fromState;
    public final JobRecord toState;
    public final long timeoutMs;
    public final boolean retryable;
    public final JobRecordManager manager;

    public DeferredInvocation(JobRecordManager manager, JobRecord from, JobRecord to, long timeoutMs, boolean retryable) {
        this.fromState = from;
        this.toState = to;
        this.timeoutMs = timeoutMs;
        this.retryable = retryable;
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.applyTransition(fromState, toState, timeoutMs, retryable, null);
    }
}
