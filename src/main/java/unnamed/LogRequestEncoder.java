/*
 * Encodes a log request as a single logRequest field whose value is the logRequests list of a
 * LogRequestDataImpl, through one shared instance.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;

public final class LogRequestEncoder implements ObjectEncoder {
    public static final LogRequestEncoder INSTANCE = new LogRequestEncoder();

    public static final FieldDescriptor LOG_REQUEST_DESCRIPTOR =
            FieldDescriptor.of("logRequest");

    @Override
    public final void encode(Object value, Object encoderContext) throws IOException {
        // If value is not a LogRequestDataImpl, or the context is not a DataEncoderContext, the
        // casts throw ClassCastException.
        LogRequestData request = (LogRequestData) value;
        DataEncoderContext context = (DataEncoderContext) encoderContext;

        ArrayList logRequests = ((LogRequestDataImpl) request).logRequests;
        context.add(LOG_REQUEST_DESCRIPTOR, logRequests);
    }
}
