/*
 * Holds one volatile object reference that callers can swap atomically through the shared static
 * field updater.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicStateHolder {
    private volatile Object _state;
    public static final AtomicReferenceFieldUpdater stateUpdater = AtomicReferenceFieldUpdater.newUpdater(AtomicStateHolder.class, Object.class, "_state");
}
