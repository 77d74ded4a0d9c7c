package unnamed;

import java.util.concurrent.atomic.AtomicMarkableReference;

/**
 * Session metadata owner of the crash reporter: the store its files are written to, the user id
 * (marked when changed since the last write), and the sink and endpoint reports are sent to.
 */
public final class CallbackTarget {
    public final Object metadataStore;
    public final AtomicMarkableReference<String> userIdReference = new AtomicMarkableReference<>(null, false);
    public final Object sink;
    public final Object endpoint;

    public CallbackTarget(Object metadataStore, Object sink, Object endpoint) {
        this.metadataStore = metadataStore;
        this.sink = sink;
        this.endpoint = endpoint;
    }
}
