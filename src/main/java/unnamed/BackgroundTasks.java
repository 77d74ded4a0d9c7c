package unnamed;

import com.zalberio.completetrainerapps.App;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs named jobs (saving drills, statistics, deletions) on the app's background queue and keeps
 * a record of the jobs that are marked as running (startTask/finishTask), so that it can be told
 * whether background writes are still under way.
 */
public final class BackgroundTasks {
    private static BackgroundTasks instance;

    private final Set runningTasks = new HashSet();
    private long nextTaskId = 1;

    public static synchronized BackgroundTasks getInstance() {
        if (instance == null) {
            instance = new BackgroundTasks();
        }
        return instance;
    }

    /** Queues the job on the background thread; the name only labels it in error reports. */
    public void post(final String name, final Runnable job) {
        App.postToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                long id = startTask();
                try {
                    job.run();
                } catch (RuntimeException e) {
                    throw new RuntimeException("Background task " + name + " failed", e);
                } finally {
                    finishTask(id);
                }
            }
        });
    }

    /** Marks a job as running; the id returned must be passed to finishTask. */
    public synchronized long startTask() {
        long id = nextTaskId++;
        runningTasks.add(Long.valueOf(id));
        return id;
    }

    public synchronized void finishTask(long id) {
        runningTasks.remove(Long.valueOf(id));
    }

    /** true while any job is marked as running */
    public synchronized boolean isBusy() {
        return !runningTasks.isEmpty();
    }
}
