/*
 * A closeable byte source that reads up to byteCount bytes into an okio Buffer and exposes its
 * Timeout.
 */
package unnamed;

import java.io.Closeable;

public interface Source extends Closeable {
    long read(okio.Buffer sink, long byteCount);

    okio.Timeout timeout();
}
