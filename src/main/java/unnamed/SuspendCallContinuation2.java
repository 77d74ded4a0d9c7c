/*
 * Continuation for SuspendingOperation.perform. Its fields hold state saved across a suspension,
 * and invokeSuspend stores the incoming result, sets the highest bit of label and calls perform
 * again with null as the first argument.
 */
package unnamed;

/**
 * Continuation of a suspending call to {@link SuspendingOperation#perform}.
 */
public final class SuspendCallContinuation2 extends ContinuationBase {

    public Object savedState;
    public StateHolder savedHolder;
    public Object result;
    public int label;
    public final SuspendingOperation operation;

    public SuspendCallContinuation2(SuspendingOperation operation, ContinuationBase completion) {
        super(completion);
        this.operation = operation;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return operation.perform(null, this);
    }
}
