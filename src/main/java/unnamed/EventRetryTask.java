/*
 * Two kinds of deferred work share this class, and the constructor chosen fixes what the untyped
 * fields hold. The SchedulerHolder constructor stores a Runnable or Callable, a delay and a
 * TimeUnit, and schedule submits it to the holder's executor. The EventStore constructor stores
 * event ids and a record, and execute does the database retry bookkeeping and then re-enqueues the
 * record. Each method casts the fields to the types its own constructor stored, so schedule fits
 * only the first form and execute only the second.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class EventRetryTask implements DelayedTask, ValueTask {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;
    public final long delay;

    /**
     * Database form: kind is 2, payload holds the event ids, and delay is added to the current
     * time when execute enqueues the record.
     */
    public EventRetryTask(EventStore eventStore, Iterable iterable, EventRecord2 eventRecord2, long j) {
        this.kind = 2;
        this.target = eventStore;
        this.payload = iterable;
        this.extra = eventRecord2;
        this.delay = j;
    }

    @Override
    public ScheduledFuture schedule(TipManager tipManager) {
        int n = this.kind;
        Object object = this.extra;
        long l = this.delay;
        Object object2 = this.payload;
        SchedulerHolder schedulerHolder = (SchedulerHolder)this.target;
        // Kind 0 wraps the payload as a Runnable in DispatchRunnable, and any other kind treats it
        // as a Callable. Both run on the holder's executor after delay, in the TimeUnit kept in
        // extra.
        switch (n) {
            default: {
                Callable callable = (Callable)object2;
                TimeUnit timeUnit = (TimeUnit)object;
                return schedulerHolder.executor.schedule(new CallableTask(schedulerHolder, callable, tipManager), l, timeUnit);
            }
            case 0: {
                Runnable runnable = (Runnable)object2;
                TimeUnit timeUnit = (TimeUnit)object;
                return schedulerHolder.executor.schedule(new DispatchRunnable(schedulerHolder, runnable, tipManager, 1), l, timeUnit);
            }
        }
    }

    @Override
    public Object execute() {
        EventStore eventStore = (EventStore)this.target;
        Iterable inClause = (Iterable)this.payload;
        EventRecord2 eventRecord2 = (EventRecord2)this.extra;
        ActionDispatcher actionDispatcher = (ActionDispatcher)eventStore.dispatcher;
        actionDispatcher.getClass();
        // An empty id list skips all database work, but the record is still enqueued below.
        if (inClause.iterator().hasNext()) {
            String string2 = ActionDispatcher.buildInClause(inClause);
            string2 = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in ".concat(string2);
            Object object = actionDispatcher.getDatabase();
            ((SQLiteDatabase)object).beginTransaction();
            try {
                ((SQLiteDatabase)object).compileStatement(string2).execute();
                // Runs after the increment, so rows that just reached the limit are counted. For
                // example, a listed row at 15 attempts becomes 16, is reported as a drop for its
                // transport, and is then deleted.
                Cursor cursor = ((SQLiteDatabase)object).rawQuery("SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name", null);
                try {
                    while (cursor.moveToNext()) {
                        int n = cursor.getInt(0);
                        String string3 = cursor.getString(1);
                        actionDispatcher.recordDrop(n, DropReason.MAX_RETRIES_REACHED, string3);
                    }
                }
                finally {
                    cursor.close();
                }
                ((SQLiteDatabase)object).compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
                ((SQLiteDatabase)object).setTransactionSuccessful();
            }
            finally {
                ((SQLiteDatabase)object).endTransaction();
            }
        }
        // The record becomes due at current time plus delay, so a time of 1000 and a delay of 500
        // give 1500.
        long l = ((Resolver)eventStore.resolver).currentTime();
        long l2 = this.delay;
        actionDispatcher.enqueue(new DelayedRecord(l + l2, eventRecord2));
        return null;
    }

    /**
     * Scheduling form: n picks Runnable (0) or Callable (any other value), and the TimeUnit goes
     * into extra.
     */
    public EventRetryTask(SchedulerHolder schedulerHolder, Object object, long j, TimeUnit timeUnit, int n) {
        this.kind = n;
        this.target = schedulerHolder;
        this.payload = object;
        this.delay = j;
        this.extra = timeUnit;
    }
}
