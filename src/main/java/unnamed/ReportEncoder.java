/*
 * Encodes an execution record into a DataEncoderContext as five named fields, using one shared
 * instance.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

public final class ReportEncoder implements FieldEncoder {

   public static final ReportEncoder INSTANCE = new ReportEncoder();

   public static final EncodedField threadsKey = EncodedField.of("threads");

   public static final EncodedField exceptionKey = EncodedField.of("exception");

   public static final EncodedField appExitInfoKey = EncodedField.of("appExitInfo");

   public static final EncodedField signalKey = EncodedField.of("signal");

   public static final EncodedField binariesKey = EncodedField.of("binaries");

   @Override
   public final void encode(Object obj, Object obj1) throws IOException {
      ExecutionInfo execution = (ExecutionInfo) obj;
      DataEncoderContext dataEncoderContext = (DataEncoderContext) obj1;
      // The argument is read as ExecutionInfoImpl, so any other ExecutionInfo implementation
      // throws ClassCastException.
      List list = ((ExecutionInfoImpl)execution).threads;

      // Fields are written in the order threads, exception, app exit info, signal, binaries. Each
      // value is passed as an object and left to the context to encode.
      dataEncoderContext.add(threadsKey, list);
      ExecutionInfoImpl executionImpl = (ExecutionInfoImpl)execution;
      ExceptionInfo exception = executionImpl.exception;

      dataEncoderContext.add(exceptionKey, exception);
      dataEncoderContext.add(appExitInfoKey, executionImpl.appExitInfo);
      dataEncoderContext.add(signalKey, executionImpl.signal);
      dataEncoderContext.add(binariesKey, executionImpl.binaries);
   }
}
