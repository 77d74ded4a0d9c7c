/*
 * Holds the saved locals, resume result and label of a suspended AppUtils.collectSuspending call,
 * and re-enters that call on resume.
 */
package unnamed;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Continuation state for the suspending call in {@link AppUtils#collectSuspending}.
 */
public final class IteratorContinuation extends ContinuationImpl
{
    public Serializable source;
    public Iterator iterator;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object result)
    {
        this.result = result;
        // Sets the sign bit of label, then re-enters collectSuspending with null arguments and
        // this continuation, which carries the stored result.
        this.label |= Integer.MIN_VALUE;

        return AppUtils.collectSuspending(null, null, this);
    }

    public IteratorContinuation(Continuation continuation)
    {
        super(continuation);
    }
}
