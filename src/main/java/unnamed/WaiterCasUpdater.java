/*
 * Supplies the compare-and-set steps a Task needs by locking the Task itself, so that each check
 * and write of its listeners, value or waiters field acts as one step for any thread that also
 * locks it.
 */
package unnamed;

// Performs the compare-and-set operations of a Task inside synchronized
// blocks on the Task itself.
public final class WaiterCasUpdater extends AbstractSyncHelper {

    @Override
    public final boolean casHead(Task t, CompletionHandle expected, CompletionHandle update) {
        synchronized (t) {
            // The comparison is by reference, not by equals, so only the exact expected object
            // lets the swap happen.
            if (t.listeners != expected) return false;
            t.listeners = update;
            return true;
        }
    }

    @Override
    public final boolean casState(Task t, Object expected, Object update) {
        synchronized (t) {
            if (t.value != expected) return false;
            t.value = update;
            return true;
        }
    }

    @Override
    public final boolean casTail(Task t, WaiterNode expected, WaiterNode update) {
        synchronized (t) {
            if (t.waiters != expected) return false;
            t.waiters = update;
            return true;
        }
    }

    /**
     * The waiter setters take no lock and only write plain fields of the node.
     */
    @Override
    public final void setNextWaiter(WaiterNode node, WaiterNode next) {
        node.next = next;
    }

    @Override
    public final void setWaiterThread(WaiterNode node, Thread thread) {
        node.thread = thread;
    }
}
