/*
 * Writes a process description into a DataEncoderContext as four named fields read from a
 * ProcessDetails value: processName, pid, importance and defaultProcess, in that order.
 */
package unnamed;

import java.io.IOException;

public final class ProcessDetailsEncoder implements ObjectEncoder {
    public static final ProcessDetailsEncoder INSTANCE = new ProcessDetailsEncoder();

    public static final FieldDescriptor PROCESS_NAME_DESCRIPTOR = FieldDescriptor.of("processName");
    public static final FieldDescriptor PID_DESCRIPTOR = FieldDescriptor.of("pid");
    public static final FieldDescriptor IMPORTANCE_DESCRIPTOR = FieldDescriptor.of("importance");
    public static final FieldDescriptor DEFAULT_PROCESS_DESCRIPTOR = FieldDescriptor.of("defaultProcess");

    @Override
    public final void encode(Object value, Object encoderContext) throws IOException {
        // Both casts expect a ProcessDetails and a DataEncoderContext; any other type throws
        // ClassCastException before the first field is added.
        ProcessDetailsValue details = (ProcessDetailsValue) value;
        DataEncoderContext context = (DataEncoderContext) encoderContext;

        context.add(PROCESS_NAME_DESCRIPTOR, ((ProcessDetails) details).processName);
        context.add(PID_DESCRIPTOR, ((ProcessDetails) details).pid);
        context.add(IMPORTANCE_DESCRIPTOR, ((ProcessDetails) details).importance);
        context.add(DEFAULT_PROCESS_DESCRIPTOR, ((ProcessDetails) details).defaultProcess);
    }
}
