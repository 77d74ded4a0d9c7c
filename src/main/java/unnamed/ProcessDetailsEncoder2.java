/*
 * Encodes a ProcessDetails value field by field into a DataEncoderContext under four fixed keys,
 * using one shared instance.
 */
package unnamed;

import java.io.IOException;

public final class ProcessDetailsEncoder2 implements FieldEncoder {

   public static final ProcessDetailsEncoder2 INSTANCE = new ProcessDetailsEncoder2();

   public static final EncodedField processNameKey = EncodedField.of("processName");

   public static final EncodedField pidKey = EncodedField.of("pid");

   public static final EncodedField importanceKey = EncodedField.of("importance");

   public static final EncodedField defaultProcessKey = EncodedField.of("defaultProcess");

   @Override
   public final void encode(Object obj, Object obj1) throws IOException {
      // Both arguments are cast without checks, so arguments of any other type throw
      // ClassCastException.
      ProcessDetails processDetails = (ProcessDetails) obj;
      DataEncoderContext dataEncoderContext = (DataEncoderContext) obj1;
      // Fields are written in the order name, pid, importance, default flag; pid and importance
      // use the int writer and the flag uses the boolean writer.
      dataEncoderContext.add(processNameKey, processDetails.processName);
      dataEncoderContext.addInt(pidKey, processDetails.pid);
      dataEncoderContext.addInt(importanceKey, processDetails.importance);
      dataEncoderContext.addBoolean(defaultProcessKey, processDetails.defaultProcess);
   }
}
