/*
 * Encoder context that accepts exactly one value and writes it through the proto field writer,
 * using the fieldDescriptor and inline values that callers set beforehand. A second add, of either
 * type, throws EncodingException.
 */
package unnamed;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;

public final class SingleValueEncoderContext implements EncoderValueContext {
    public boolean valueEncoded = false;
    public boolean inline = false;
    /**
     * Must be assigned before add is called, since it is passed unchanged to the writer.
     */
    public FieldInfo fieldDescriptor;
    public final ProtoFieldWriter writer;

    public SingleValueEncoderContext(ProtoFieldWriter writer) {
        this.writer = writer;
    }

    @Override // unnamed.EncoderValueContext
    public final EncoderValueContext add(String str) throws IOException {
        if (this.valueEncoded) {
            throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
        }
        // The flag is set before writing, so even a write that throws blocks any later add.
        this.valueEncoded = true;
        this.writer.writeString(this.fieldDescriptor, str, this.inline);
        return this;
    }

    @Override // unnamed.EncoderValueContext
    public final EncoderValueContext add(boolean z) throws IOException {
        if (this.valueEncoded) {
            throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
        }
        this.valueEncoded = true;
        // Booleans are written as ints, with true as 1 and false as 0.
        this.writer.writeInt(this.fieldDescriptor, z ? 1 : 0, this.inline);
        return this;
    }
}
