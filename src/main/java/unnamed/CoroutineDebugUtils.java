/*
 * A static initializer that sets DEBUG to 0 and resolves two class names, each with a fixed fully
 * qualified fallback.
 */
package unnamed;

public abstract class CoroutineDebugUtils {

  public static final int DEBUG;

  static {
    DEBUG = 0;
    Throwable throwable = new Exception();
    String className = StackFrameMarker.class.getSimpleName();
    // Frame 0 of a fresh Exception is this initializer, so the built element takes this class's
    // file name and line.
    StackTraceElement elem = throwable.getStackTrace()[0];
    new StackTraceElement("_COROUTINE.".concat(className), "_", elem.getFileName(),
            elem.getLineNumber());
    Object baseContinuationResult;
    try {
      baseContinuationResult = ((Object) BaseContinuation.class.getCanonicalName());
    } catch (Throwable error) {
      baseContinuationResult = new FailedInit(error);
    }
    Throwable baseContinuationCause = ResultUtils.exceptionOrNull(baseContinuationResult);
    // A non-null cause selects the literal name, so the result is cast to String only when no
    // cause is reported.
    String baseContinuationClassName = (baseContinuationCause == null) ? ((String) baseContinuationResult) :
            "kotlin.coroutines.jvm.internal.BaseContinuationImpl";
    Object stackTraceRecoveryResult;
    try {
      stackTraceRecoveryResult = ((Object) CoroutineDebugUtils.class.getCanonicalName());
    } catch (Throwable error) {
      stackTraceRecoveryResult = new FailedInit(error);
    }
    Throwable stackTraceRecoveryCause = ResultUtils.exceptionOrNull(stackTraceRecoveryResult);
    String stackTraceRecoveryClassName = (stackTraceRecoveryCause == null) ? ((String) stackTraceRecoveryResult) :
            "kotlinx.coroutines.internal.StackTraceRecoveryKt";
  }
}
