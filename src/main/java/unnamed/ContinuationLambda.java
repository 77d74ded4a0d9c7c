/*
 * A two-argument suspendable lambda that picks its behaviour from kind and holds one captured
 * value plus a receiver. Each call to invoke goes through create, which builds a new instance with
 * the same kind and captured value, binds the first argument as receiver and the second as
 * continuation, and then runs invokeSuspend on that copy. Kind 0 tests a received CoroutineJob
 * against the captured job and returns a Boolean. Kind 2 writes the captured String into a
 * received Emitter and returns UnitValue.
 */
package unnamed;

public final class ContinuationLambda extends SuspendBlock implements BinaryFunction {
    public Object receiver;
    public final int kind;
    public final Object getCurrentRunId;

    /**
     * kind selects the branch in create, invoke and invokeSuspend; obj is the captured value,
     * which is cast per kind to CoroutineJob, ValueSource or String.
     */
    public ContinuationLambda(Object obj, TaskContinuation continuation, int i) {
        this.kind = i;
        this.getCurrentRunId = obj;
        super(2, continuation);
    }

    @Override
    public final TaskContinuation create(Object obj, TaskContinuation continuation) {
        switch (kind) {
            case 0:
                // create never reuses this instance, so the receiver set here belongs only to the
                // fresh copy that invokeSuspend later reads.
                ContinuationLambda r1 = new ContinuationLambda((CoroutineJob) this.getCurrentRunId, continuation, 0);
                r1.receiver = obj;
                return r1;
            case 1:
                ContinuationLambda r12 = new ContinuationLambda((ValueSource) this.getCurrentRunId, continuation, 1);
                r12.receiver = obj;
                return r12;
            default:
                ContinuationLambda r13 = new ContinuationLambda((String) this.getCurrentRunId, continuation, 2);
                r13.receiver = obj;
                return r13;
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        UnitValue unitVar = UnitValue.INSTANCE;
        switch (i) {
            case 0:
                // For kind 0 the Boolean produced by invokeSuspend is passed straight back to the
                // caller.
                return ((ContinuationLambda) create((CoroutineJob) obj, (TaskContinuation) obj2)).invokeSuspend(unitVar);
            case 1:
                ContinuationLambda r2 = (ContinuationLambda) create((ValueCollector) obj, (TaskContinuation) obj2);
                r2.invokeSuspend(unitVar);
                throw null;
            default:
                ((ContinuationLambda) create((Emitter) obj, (TaskContinuation) obj2)).invokeSuspend(unitVar);
                return unitVar;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.kind;
        Object obj2 = this.getCurrentRunId;
        switch (i) {
            case 0:
                ResultUtils.checkResult(obj);
                CoroutineJob r1 = (CoroutineJob) receiver;
                boolean z = true;
                // z stays true only when the receiver is a CancelledJob whose order is not above
                // the captured job's order: orders 3 and 5 give true, 7 and 5 give false, and any
                // job that is not a CancelledJob gives false.
                if (!(r1 instanceof CancelledJob) || r1.order > ((CoroutineJob) obj2).order) {
                    z = false;
                }
                return Boolean.valueOf(z);
            case 1:
                ResultUtils.checkResult(obj);
                ValueCollector collector = (ValueCollector) receiver;
                throw null;
            default:
                ResultUtils.checkResult(obj);
                Emitter emitter = (Emitter) receiver;
                Scope scope = ResultUtils.defaultScope;
                String s = (String) obj2;
                // The captured string is stored into the emitter under the shared default scope
                // before UnitValue is returned.
                emitter.set(scope, s);
                return UnitValue.INSTANCE;
        }
    }
}
