/*
 * Holds resume state for a suspending call: invokeSuspend stores the result, sets the label's sign
 * bit and re-enters CoroutineUtils.execute with itself.
 */
package unnamed;

public final class CoroutineState extends BaseContinuation {

    public Object result;
    public int label;
    public ErrorHolder continuation;

    public CoroutineState(final Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return CoroutineUtils.execute(null, null, this);
    }
}
