/*
 * Implements ParcelWriter's atomic operations with reflection-based AtomicReferenceFieldUpdater
 * instances. There are two on each Waiter node (thread field a, next field b) and three on
 * FutureState (waiter field n, listener field m, value field l). The take methods swap in a
 * TOMBSTONE marker and return the previous value. The lazy setters do ordered writes without a
 * full fence, and the cas methods delegate to FieldUpdaters.compareAndSet.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

// Atomic access to waiter, listener and value fields through field updaters.
public final class FieldUpdaterHelper extends ParcelWriter {

    /**
     * newUpdater requires each named field to exist, be volatile and have the given type, or class
     * initialization fails, so renaming a field breaks every updater.
     */
    public static final AtomicReferenceFieldUpdater threadUpdater =
	    AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Thread.class, "a");
    public static final AtomicReferenceFieldUpdater nextUpdater =
	    AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Waiter.class, "b");
    public static final AtomicReferenceFieldUpdater headUpdater =
	    AtomicReferenceFieldUpdater.newUpdater(FutureState.class, Waiter.class, "n");
    public static final AtomicReferenceFieldUpdater tailUpdater =
	    AtomicReferenceFieldUpdater.newUpdater(FutureState.class, Listener.class, "m");
    public static final AtomicReferenceFieldUpdater stateUpdater =
	    AtomicReferenceFieldUpdater.newUpdater(FutureState.class, Object.class, "l");

    @Override
    public final Listener takeListeners(AsyncFuture future) {
	return (Listener) tailUpdater.getAndSet(future, Listener.TOMBSTONE);
    }

    @Override
    public final Waiter takeWaiters(AsyncFuture future) {
	return (Waiter) headUpdater.getAndSet(future, Waiter.TOMBSTONE);
    }

    @Override
    public final void lazySetNext(Waiter node, Waiter next) {
	nextUpdater.lazySet(node, next);
    }

    @Override
    public final void lazySetThread(Waiter node, Thread newValue) {
	threadUpdater.lazySet(node, newValue);
    }

    @Override
    public final boolean casListeners(AsyncFuture future, Listener expect, Listener update) {
	return FieldUpdaters.compareAndSet(tailUpdater, future, expect, update);
    }

    @Override
    public final boolean casState(FutureState future, Object expect, Object update) {
	return FieldUpdaters.compareAndSet(stateUpdater, future, expect, update);
    }

    @Override
    public final boolean casWaiters(FutureState future, Waiter expect, Waiter update) {
	return FieldUpdaters.compareAndSet(headUpdater, future, expect, update);
    }
}
