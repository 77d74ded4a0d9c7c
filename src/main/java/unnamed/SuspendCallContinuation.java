/*
 * Continuation for a suspending call on ContinuationHandler. Each resume stores the result, sets
 * the top bit of label and re-enters ContinuationHandler.process with this continuation.
 */
package unnamed;

public final class SuspendCallContinuation extends ContinuationImpl {
    public int label;
    public ContinuationHandler flow;
    public boolean started;
    public Elvis callbackState;
    public Object result;
    public final ContinuationHandler owner;

    public SuspendCallContinuation(ContinuationHandler owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= 0x80000000;
        // The owner is passed in explicitly along with false, and process works from the state
        // stored above.
        return ContinuationHandler.process(this.owner, false, this);
    }
}
