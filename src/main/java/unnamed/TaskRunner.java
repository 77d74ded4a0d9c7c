package unnamed;

import android.os.Handler;

import com.zalberio.completetrainerapps.App;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs named data tasks one after another on the app's critical-data queue, so that tasks which
 * read or write the preferences never overlap. A caller on another thread can block until its
 * task is done with waitFor.
 */
public final class TaskRunner {
    private static final TaskRunner instance = new TaskRunner();

    private final AtomicLong nextId = new AtomicLong(1);
    private final ConcurrentHashMap<Long, CountDownLatch> running = new ConcurrentHashMap<>();

    public static TaskRunner getInstance() {
        return instance;
    }

    /** Queues the task and returns its id for waitFor. The name only shows in the log. */
    public long start(final String name, final Runnable task) {
        final long id = nextId.getAndIncrement();
        final CountDownLatch done = new CountDownLatch(1);
        running.put(id, done);
        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    AppLogger.logError("TaskRunner: task '" + name + "' failed: " + e);
                } finally {
                    done.countDown();
                }
            }
        };
        Handler handler = App.instance.getCriticalDataHandler();
        // Already on the queue's thread: run now, as waiting for a later turn would block it.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            wrapper.run();
        } else {
            handler.post(wrapper);
        }
        return id;
    }

    /** Blocks until the task with this id has run; returns at once for an unknown id. */
    public void waitFor(long id) {
        CountDownLatch done = running.get(id);
        if (done == null) {
            return;
        }
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        running.remove(id);
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
