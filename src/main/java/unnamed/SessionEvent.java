/*
 * Immutable crash event that holds a timestamp, a type and four parts. It provides value equality,
 * a matching hash, a readable string, and a toBuilder that copies every field into an EventBuilder
 * so an edited copy can be made. Log and rollouts may be null, while type, app and device are
 * dereferenced directly in equals and hashCode.
 */
package unnamed;

public final class SessionEvent extends CrashEvent {

    public final long timestamp;

    public final String type;

    public final EventApp app;

    public final EventDevice device;

    public final EventLog log;

    public final EventRollouts rollouts;

    public SessionEvent(long timestamp, String type, EventApp app, EventDevice device, EventLog log, EventRollouts rollouts) {
        this.timestamp = timestamp;
        this.type = type;
        this.app = app;
        this.device = device;
        this.log = log;
        this.rollouts = rollouts;
    }

    public final EventBuilder toBuilder() {
        EventBuilder builder = new EventBuilder();

        builder.timestamp = this.timestamp;
        builder.type = this.type;
        builder.app = this.app;
        builder.device = this.device;
        builder.log = this.log;
        builder.rollouts = this.rollouts;
        builder.setFlags = 1;

        return builder;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof CrashEvent) {
            SessionEvent sessionEvent = (SessionEvent) ((CrashEvent) obj);

            // Timestamp, type, app and device must all match, and these are compared without null
            // checks.
            if (this.timestamp == sessionEvent.timestamp &&
                    this.type.equals(sessionEvent.type) &&
                    this.app.equals(sessionEvent.app) &&
                    this.device.equals(sessionEvent.device)) {

                EventLog otherLog = sessionEvent.log;
                EventLog ownLog = this.log;

                // Log and rollouts are optional: two nulls count as equal, but a null and a
                // non-null do not.
                if (ownLog == null ? otherLog == null : ownLog.equals(otherLog)) {

                    EventRollouts otherRollouts = sessionEvent.rollouts;
                    EventRollouts ownRollouts = this.rollouts;

                    if (ownRollouts == null ? otherRollouts == null : ownRollouts.equals(otherRollouts)) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        long time = this.timestamp;
        // The long timestamp is folded to an int by xoring its high and low halves. Each field is
        // then mixed in with multiplier 1000003, in the same order that equals compares them.
        int hash = (((((int) (time ^ (time >>> 32)) ^ 1000003) * 1000003 ^ this.type.hashCode()) * 1000003 ^ this.app.hashCode()) * 1000003 ^ this.device.hashCode()) * 1000003;

        EventLog ownLog = this.log;
        // A null log or null rollouts adds 0, which keeps the hash consistent with the
        // null-tolerant equals.
        int withLog = (hash ^ (ownLog == null ? 0 : ownLog.hashCode())) * 1000003;
        EventRollouts ownRollouts = this.rollouts;

        return withLog ^ (ownRollouts != null ? ownRollouts.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // The label reads Event rather than the class name.
        StringBuilder sb = new StringBuilder("Event{timestamp=");
        sb.append(this.timestamp);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", app=");
        sb.append(this.app);
        sb.append(", device=");
        sb.append(this.device);
        sb.append(", log=");
        sb.append(this.log);
        sb.append(", rollouts=");
        sb.append(this.rollouts);
        sb.append("}");

        return sb.toString();
    }
}
