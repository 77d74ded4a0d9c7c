package unnamed;

/**
 * Adds one log line, stamped with its time since the reporter started, to the breadcrumbs of
 * the crash reporter (the last 64 are kept).
 */
public final class BreadcrumbTask implements Runnable {
    public static final int MAX_BREADCRUMBS = 64;

    public final CrashHandlerHolder holder;
    public final long timeOffset;
    public final String message;
    public final int kind;

    public BreadcrumbTask(CrashHandlerHolder holder, long timeOffset, String message, int kind) {
        this.holder = holder;
        this.timeOffset = timeOffset;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public final void run() {
        synchronized (holder.breadcrumbs) {
            holder.breadcrumbs.add(timeOffset + " " + message);
            while (holder.breadcrumbs.size() > MAX_BREADCRUMBS) {
                holder.breadcrumbs.remove(0);
            }
        }
    }
}
