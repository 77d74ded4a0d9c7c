/*
 * A TimeoutException that records an empty stack trace, skipping the cost of capturing frames.
 */
package unnamed;

import java.util.concurrent.TimeoutException;

public final class LightTimeoutException extends TimeoutException {
   @Override
   public final synchronized Throwable fillInStackTrace() {
      this.setStackTrace(new StackTraceElement[0]);
      return this;
   }

   public LightTimeoutException(String message) {
      super(message);
   }
}
