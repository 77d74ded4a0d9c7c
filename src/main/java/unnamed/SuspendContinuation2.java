/*
 * Holds resume state for owner's suspend function: invokeSuspend stores the incoming value in
 * result, marks label, and re-enters owner.invoke with this object.
 */
package unnamed;

public final class SuspendContinuation2 extends hu {
    public final SuspendHandler owner;
    public SuspendHandler function;
    public Object result;
    public int label;
    public Object tempValue;

    public SuspendContinuation2(SuspendHandler owner, hu completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object param) {
        this.result = param;
        // Flag the call as a resumption before re-entering the suspend function.
        this.label |= 0x80000000;
        return this.owner.invoke(null, this);
    }
}
