package unnamed;

public final class ResumeContinuation extends BaseContinuation {
   public Throwable exception;
   public Object result;
   public int label;

   /**
    * Stores the resumed value and re-enters execute with this continuation.
    */
   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks that the call is being resumed.
      this.label |= Integer.MIN_VALUE;
      return CoroutineHelpers.execute(null, null, null, this);
   }

   public ResumeContinuation(CoroutineFrame completion) {
      super(completion);
   }
}
