package unnamed;

public final class DispatchRunnable implements Runnable
{
  public final int kind;
  public final TaskScheduler scheduler;
  public final Runnable task;
  public final Analytics callback;

  public DispatchRunnable(TaskScheduler scheduler, Runnable task, Analytics callback, int kind) {
    this.kind = kind;
    this.scheduler = scheduler;
    this.task = task;
    this.callback = callback;
  }

  public final void run()
  {
    int i = kind;
    Analytics analytics = callback;
    Runnable runnable = task;
    TaskScheduler taskScheduler = scheduler;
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
