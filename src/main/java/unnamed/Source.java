package unnamed;

import java.io.Closeable;

/**
 * Readable byte source; callers must close it because it extends Closeable.
 */
public interface Source extends Closeable {
    long read(IoBuffer sink, long byteCount);

    IoTimeout timeout();
}
