/*
 * Creates threads through the default factory from Executors, first wrapping each task in a
 * TaskRunnable that is also given this factory. Each thread is named from the shared prefix plus a
 * running counter.
 */
package unnamed;

import android.os.StrictMode;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class NamedThreadFactory implements ThreadFactory {

    public static final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    /**
     * The counter is atomic, so concurrent newThread calls each get a distinct number, starting at
     * 0.
     */
    public final AtomicLong threadCount = new AtomicLong();
    public final String namePrefix;
    public final int priority;
    public final StrictMode.ThreadPolicy threadPolicy;

    public NamedThreadFactory(String str, int i, StrictMode.ThreadPolicy threadPolicy2) {
        this.namePrefix = str;
        this.priority = i;
        this.threadPolicy = threadPolicy2;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Runnable taskRunnable = new TaskRunnable(18, this, runnable);
        Thread newThread = defaultFactory.newThread(taskRunnable);
        Locale locale = Locale.ROOT;
        long andIncrement = this.threadCount.getAndIncrement();
        // Example: the prefix "Sync" gives "Sync Thread #0", then "Sync Thread #1", and so on.
        newThread.setName(this.namePrefix + " Thread #" + andIncrement);
        return newThread;
    }
}
