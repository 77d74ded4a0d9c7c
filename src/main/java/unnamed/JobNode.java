/*
 * A node that can sit in a lock-free list or stand alone as a job's whole state, and keeps a back
 * reference to its ParentJob in job. Subclasses supply onCancellation. notifyCompletion detaches
 * the node from its job, either by swapping a state equal to this node for the completed marker or
 * by unlinking the node from a list-holding state. job must be set before getJob, toString or
 * notifyCompletion run.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class JobNode extends LockFreeListNode implements DisposableHandle, IncompleteState, SuspendHandler {
    public ParentJob job;

    public abstract void onCancellation(Throwable reason);

    public ParentJob getParent() {
        return getJob();
    }

    /**
     * When job is unset, ResultUtils.fail is called. If fail returns normally, throw null raises
     * NullPointerException, so this method never returns null.
     */
    public final ParentJob getJob() {
        ParentJob job = this.job;
        if (job != null) {
            return job;
        }
        ResultUtils.fail("job");
        throw null;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '@' + MiscUtils.identityHexString(this) + "[job@" + MiscUtils.identityHexString(getJob()) + ']';
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final NodeList getNodeList() {
        return null;
    }

    @Override
    public final void notifyCompletion() {
        ParentJob parentJob = getJob();
        while (true) {
            Object state = parentJob.getState();
            if (!(state instanceof JobNode)) {
                // The job holds a list of nodes: unlink this node from it
                if ((state instanceof IncompleteState) && ((IncompleteState) state).getNodeList() != null) {
                    while (true) {
                        Object next = nextNode();
                        // A RemovedNode as next means this node is already logically removed, so
                        // the call ends. A next equal to this also ends it.
                        if (next instanceof RemovedNode) {
                            return;
                        }
                        if (next == this) {
                            return;
                        }
                        LockFreeListNode nextListNode = (LockFreeListNode) next;
                        AtomicReferenceFieldUpdater removedUpdater = LockFreeListNode.removedUpdater;
                        // The successor's RemovedNode wrapper is created once and cached in its
                        // removed field, so repeated attempts reuse it.
                        RemovedNode removedNode = (RemovedNode) removedUpdater.get(nextListNode);
                        if (removedNode == null) {
                            removedNode = new RemovedNode(nextListNode);
                            removedUpdater.lazySet(nextListNode, removedNode);
                        }
                        AtomicReferenceFieldUpdater nextUpdater;
                        do {
                            nextUpdater = LockFreeListNode.nextUpdater;
                            // Swinging next from the successor to its wrapper marks this node
                            // removed, and finishRemove then completes the unlink. If the CAS
                            // fails while next is unchanged it retries; if next changed, the inner
                            // loop reads it again.
                            if (nextUpdater.compareAndSet(this, next, removedNode)) {
                                nextListNode.finishRemove();
                                return;
                            }
                        } while (nextUpdater.get(this) == next);
                    }
                }
                return;
            }
            // Another node is the job's single state, so this node has nothing to detach there.
            if (state != this) {
                return;
            }
            // This node is the job's only state: replace it with the empty marker
            AtomicReferenceFieldUpdater jobUpdater = ParentJob.jobUpdater;
            EmptyMarker emptyMarker = ChoiceDialogHelper.completed;
            do {
                if (jobUpdater.compareAndSet(parentJob, state, emptyMarker)) {
                    return;
                }
            } while (jobUpdater.get(parentJob) == state);
        }
    }
}
