/*
 * Holds the state of a suspended SuspendFlow call: its label, three saved values, handlers and the
 * last result. On resume it stores the result, sets the label's sign bit, and calls flow.run again
 * with a null first argument and itself as the continuation.
 */
package unnamed;

public final class SuspendStateContinuation extends ContinuationImpl {
    public final SuspendFlow flow;
    public int label;
    public Object result;
    public Object value1;
    public Object value2;
    public Object value3;
    public ContinuationHandler continuationHandler;
    public ErrorHolder errorHolder;

    public SuspendStateContinuation(SuspendFlow suspendFlow, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.flow = suspendFlow;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.flow.run(null, this);
    }
}
