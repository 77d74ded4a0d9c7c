/*
 * Adapts a buffered sink to java.io.OutputStream. Writes append to the sink's buffer and then call
 * emitCompleteSegments, while flush and close pass through to the sink. A write after close does
 * not write anything and reports an illegal state through ErrorLogger instead.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BufferOutputStream extends OutputStream {
    public final BufferedSinkImpl sink;

    public BufferOutputStream(BufferedSinkImpl sink) {
        this.sink = sink;
    }

    @Override // java.io.OutputStream
    public final void close() {
        this.sink.close();
    }

    @Override // java.io.OutputStream, java.io.Flushable
    public final void flush() throws IOException {
        BufferedSinkImpl sink = this.sink;
        // Flushing a closed sink is silently ignored, unlike writing to one.
        if (sink.closed) {
            return;
        }
        sink.flush();
    }

    @Override // java.lang.Object
    public final String toString() {
        return this.sink + ".outputStream()";
    }

    @Override // java.io.OutputStream
    public final void write(byte[] bArr, int i, int i2) {
        bArr.getClass();
        BufferedSinkImpl sink = this.sink;
        if (!sink.closed) {
            sink.buffer.writeRange(bArr, i, i2);
            // Emitting after each write pushes out any completed segments while leaving a partial
            // tail buffered until flush.
            sink.emitCompleteSegments();
        } else {
            ErrorLogger.reportIllegalState("closed");
        }
    }

    @Override // java.io.OutputStream
    public final void write(int i) {
        BufferedSinkImpl sink = this.sink;
        if (!sink.closed) {
            // The byte cast keeps only the low eight bits, so 0x1FF is written as 0xFF.
            sink.buffer.writeByte((byte) i);
            sink.emitCompleteSegments();
        } else {
            ErrorLogger.reportIllegalState("closed");
        }
    }
}
