/*
 * A plain job record whose tag, label, delay, retry flag and deadline are fixed at construction,
 * while sent starts false and can change.
 */
package unnamed;

public final class JobRecord
{
    public final String tag;
    public final String label;
    public final long delayMs;
    public final boolean retryable;
    public final long deadlineMs;
    public boolean sent;

    public JobRecord(final String tag, final String label, final long delayMs, final boolean retryable, final long deadlineMs) {
        this.tag = tag;
        this.label = label;
        this.delayMs = delayMs;
        this.sent = false;
        this.retryable = retryable;
        this.deadlineMs = deadlineMs;
    }

    /**
     * The short form builds a job that is not retryable and has a deadline of 0.
     */
    public JobRecord(final String tag, final String label, final long delayMs) {
        this(tag, label, delayMs, false, 0L);
    }
}
