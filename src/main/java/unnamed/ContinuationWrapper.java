/*
 * Continuation handed to ConnectionHolder.handleSuspend: invokeSuspend stores the resume value in
 * result, marks label, and calls the owner's handleSuspend again with this same object.
 */
package unnamed;

public final class ContinuationWrapper extends hu {
    public ConnectionHolder savedHolder;
    public Object result;
    public int label;
    public final ConnectionHolder owner;

    public ContinuationWrapper(ConnectionHolder holder, hu continuation) {
        super(continuation);
        this.owner = holder;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags the continuation as resumed before re-entering the owner.
        this.label |= 0x80000000;
        return this.owner.handleSuspend(this);
    }
}
