/*
 * Continuation object for a suspending call in ContinuationHandler. It stores the resumed value
 * and sets the sign bit of label, then re-enters dispatch with itself so the handler can carry on
 * from its saved state.
 */
package unnamed;

public final class SuspendContinuation extends ContinuationImpl
{
    public final ContinuationHandler outer;
    public Object value;
    public Object result;
    public SuspendState state;
    public ContinuationHandler handler;
    public int label;

    public SuspendContinuation(final ContinuationHandler outer, final ContinuationImpl completion) {
        super(completion);
        this.outer = outer;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.value = result;
        this.label |= Integer.MIN_VALUE;
        return ContinuationHandler.dispatch(this.outer, null, this);
    }
}
