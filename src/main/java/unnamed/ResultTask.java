/*
 * A Runnable that fills a shared AtomicReference for another thread, with its work chosen by type.
 * Types 0, 1 and 2 read a value, string or long flag for the app's package from the measurement
 * service's client. They store the result while holding the reference's monitor and notify in a
 * finally block, so a waiter on the same reference wakes even if the read throws. Any other type
 * queues a task on the service's task queue, passing the reference, a new event and the session
 * config as a Bundle, and leaves that task to fill the reference.
 */
package unnamed;

import android.os.Bundle;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class ResultTask implements Runnable {
  public final AtomicReference result;
  public final int type;
  public final ResultOwner holder;
  
  /**
   * Only type 3 skips the requireNonNull check on holder; every other type rejects a null holder
   * here.
   */
  public ResultTask(ResultOwner holder, AtomicReference result, int type) {
    this.type = type;
    switch (this.type) {
    case 1:
      this.result = result;
      this.holder = (ResultOwner)Objects.<ResultOwner>requireNonNull(holder);
      return;
    case 2:
      this.result = result;
      this.holder = (ResultOwner)Objects.<ResultOwner>requireNonNull(holder);
      return;
    case 3:
      this.holder = holder;
      this.result = result;
      return;
    } 
    this.result = result;
    this.holder = (ResultOwner)Objects.<ResultOwner>requireNonNull(holder);
  }

  private final void fetchFirst() {
    // A caller waiting for the result must wait on this same reference object, and notify wakes
    // one such waiter.
    synchronized (this.result) {
      try {
        MeasurementService ms = (MeasurementService) this.holder.service;
        FlagValueProvider flagValues = ms.client;
        String packageName = ms.getContext().getPackageName();
        Flag flag = FlagRegistry.STRING_FLAG;
        AtomicReference atomicReference = this.result;
        atomicReference.set(flagValues.getString(packageName, flag));
        return;
      } finally {
        this.result.notify();
      }
    } 
  }
  
  private final void fetchSecond() {
    synchronized (this.result) {
      try {
        MeasurementService ms = (MeasurementService) this.holder.service;
        FlagValueProvider flagValues = ms.client;
        String packageName = ms.getContext().getPackageName();
        Flag flag = FlagRegistry.LONG_FLAG;
        AtomicReference atomicReference = this.result;
        atomicReference.set(flagValues.getLong(packageName, flag));
        return;
      } finally {
        this.result.notify();
      }
    } 
  }
  
  @Override
  public final void run() {
    switch (this.type) {
    case 0:
      synchronized (this.result) {
        try {
          MeasurementService ms = (MeasurementService) this.holder.service;
          FlagValueProvider flagValues = ms.client;
          String packageName = ms.getContext().getPackageName();
          Flag flag = FlagRegistry.VALUE_FLAG;
          AtomicReference atomicReference = this.result;
          atomicReference.set(flagValues.getValue(packageName, flag));
          return;
        } finally {
          this.result.notify();
        } 
      } 
    case 1:
      fetchFirst();
      return;
    case 2:
      fetchSecond();
      return;
    default:
      MeasurementService ms = (MeasurementService) this.holder.service;
      // This is called on the session before its config is read into the bundle.
      MeasurementService.ensureInitialized(ms.session);
      Bundle bundle = ms.session.config.toBundle();
      TaskQueue taskQueue = ms.getTaskQueue();
      AtomicReference atomicReference = this.result;
      taskQueue.beginBatch();
      taskQueue.endBatch();
      Event event = taskQueue.createEvent(false);
      // The reference is handed to the queued task, so that task, not this run, sets the result.
      taskQueue.submit(new QueuedTask(taskQueue, atomicReference, event, bundle, 8, false));
      return;
    }
  }
}
