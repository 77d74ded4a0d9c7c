package unnamed;

public final class DispatchRunnable implements Runnable
{
  public final int kind;
  public final TaskScheduler scheduler;
  public final Runnable task;
  public final Analytics callback;
  // Kind 6 only: the stats database and the entry it stores, and whether the call came from the UI thread
  public final GlobalStatsDb database;
  public final StatsEntry entry;
  public final boolean usedOnUiThread;

  public DispatchRunnable(TaskScheduler scheduler, Runnable task, Analytics callback, int kind) {
    this.kind = kind;
    this.scheduler = scheduler;
    this.task = task;
    this.callback = callback;
    this.database = null;
    this.entry = null;
    this.usedOnUiThread = false;
  }

  /** Kind 6: stores the stats entry when run (on the background thread it is posted to). */
  public DispatchRunnable(GlobalStatsDb database, StatsEntry entry, int kind, boolean usedOnUiThread) {
    this.kind = kind;
    this.scheduler = null;
    this.task = null;
    this.callback = null;
    this.database = database;
    this.entry = entry;
    this.usedOnUiThread = usedOnUiThread;
  }

  public final void run()
  {
    int i = kind;
    Analytics analytics = callback;
    Runnable runnable = task;
    TaskScheduler taskScheduler = scheduler;
    if (i == 6 && database != null) {
        database.insertEntry(entry, usedOnUiThread);
        return;
    }
    // Maps kind to a DeliveryRunnable mode: 0 gives 0, 1 gives 2, and any other value gives 1.
    // Every case runs the work on the scheduler's executor, not on this thread.
    switch (i) {
        case 0:
            (taskScheduler.executor).execute(new DeliveryRunnable(runnable, analytics, 0));
            break;
        case 1:
            (taskScheduler.executor).execute(new DeliveryRunnable(runnable, analytics, 2));
            break;
        default:
            (taskScheduler.executor).execute(new DeliveryRunnable(runnable, analytics, 1));
            break;
    }
  }
}
