package unnamed;

/**
 * A screen returned to by a back action, kept in the navigation stack's forward list with the
 * moment of the return.
 */
public final class ForwardEntry {
    public final OverlayState entry;
    public final long time;

    public ForwardEntry(OverlayState entry) {
        this.entry = entry;
        this.time = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "{back to " + entry.screen.simpleName + " at " + time + "}";
    }
}
