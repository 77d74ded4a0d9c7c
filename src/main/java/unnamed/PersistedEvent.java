/*
 * Value type that pairs a stored id with its transport context and event, with field-by-field
 * equality and hashing.
 */
package unnamed;

public final class PersistedEvent {
    public final long id;
    public final TransportContext transportContext;
    public final EventPayload2 event;

    public PersistedEvent(long id, TransportContext transportContext, EventPayload2 event) {
        this.id = id;
        this.transportContext = transportContext;
        this.event = event;
    }

    /**
     * Both object fields are dereferenced here and in hashCode, so they must be non-null. Ids are
     * compared by value.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (o instanceof PersistedEvent) {
            PersistedEvent that = (PersistedEvent) o;
            return ((this.id == that.id) &&
                (this.transportContext.equals(that.transportContext)) &&
                (this.event.equals(that.event)));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int h = 1;
        h *= 1000003;
        // Folds the 64-bit id into 32 bits by XORing its high and low halves. For id 1: h = 1 *
        // 1000003 = 1000003, then 1000003 ^ 1 = 1000002.
        h ^= (int) ((id >>> 32) ^ id);
        h *= 1000003;
        h ^= transportContext.hashCode();
        h *= 1000003;
        h ^= event.hashCode();
        return h;
    }

    @Override
    public final String toString() {
        return "PersistedEvent{"
            + "id=" + id
            + ", transportContext=" + transportContext
            + ", event=" + event
            + "}";
    }
}
