package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Crash-report event store of the stand-in crash reporter. Events are kept in memory only (nothing
 * is written to disk or sent).
 */
public final class EventWriter {
    public final List<Record> events = Collections.synchronizedList(new ArrayList<>());

    /** One persisted event: the exception, its thread, its type ("error", "crash"), the event data. */
    public static final class Record {
        public final Throwable throwable;
        public final String threadName;
        public final String type;
        public final NonFatalEvent event;
        public final boolean fatal;

        Record(Throwable throwable, String threadName, String type, NonFatalEvent event, boolean fatal) {
            this.throwable = throwable;
            this.threadName = threadName;
            this.type = type;
            this.event = event;
            this.fatal = fatal;
        }
    }

    public final void persist(Throwable throwable, Thread thread, String type, NonFatalEvent event, boolean fatal) {
        events.add(new Record(throwable, thread == null ? null : thread.getName(), type, event, fatal));
    }
}
