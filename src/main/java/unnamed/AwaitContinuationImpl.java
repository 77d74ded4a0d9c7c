/*
 * Reports why an awaited deferred value did not produce a result, based on the deferred's current
 * state, and falls back to the parent job's cancellation exception.
 */
package unnamed;

public final class AwaitContinuationImpl extends ContinuationBase {

    public final DeferredValue deferred;

    public AwaitContinuationImpl(DelegateContinuation completion, DeferredValue deferred) {
        super(1, completion);
        this.deferred = deferred;
    }

    @Override
    public final Throwable getFailure(ParentJob job) {
        // Order matters: an ExceptionHolder with a null cause falls through to the Failure check,
        // and any other state yields the job's cancellation exception.
        Object state = deferred.getState();
        if (state instanceof ExceptionHolder) {
            Throwable cause = ((ExceptionHolder) state).getCause();
            if (cause != null) {
                return cause;
            }
        }
        if (state instanceof Failure) {
            return ((Failure) state).cause;
        }
        return job.getCancellationException();
    }

    @Override
    public final String getName() {
        return "AwaitContinuation";
    }
}
