/*
 * An immutable record pairing a ParcelBase value and a label with a long timestamp.
 */
package unnamed;

public final class TimedEntry {
    public final ParcelBase type;
    public final String label;
    public final long timestamp;

    public TimedEntry(ParcelBase type, String label, long timestamp) {
        this.type = type;
        this.label = label;
        this.timestamp = timestamp;
    }
}
