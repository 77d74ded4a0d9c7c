/*
 * One fixed-size segment in a linked chain of segments, keeping each slot's element and state in
 * one atomic array. Cancelling a slot moves a waiter state to a cancelled marker and clears the
 * element; a lower-half cancellation also reports the slot's global index to the owner. State
 * reads, compare-and-set and writes use the odd index of a slot, and element writes use the even
 * index.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class Segment extends LinkedSegment {
    public final SegmentOwner owner;
    // Two entries per slot: the element at 2 * i and the slot state at 2 * i + 1.
    public final AtomicReferenceArray slots;

    public Segment(long id, Segment previous, SegmentOwner owner, int count) {
        super(id, previous, count);
        this.owner = owner;
        this.slots = new AtomicReferenceArray(SegmentConstants.SEGMENT_SIZE * 2);
    }

    @Override
    public final int getSize() {
        return SegmentConstants.SEGMENT_SIZE;
    }

    @Override
    public final void onCancellation(int i, ExecutionContext context) {
        int size = SegmentConstants.SEGMENT_SIZE;
        // Indices in the upper half address the same slot from the other side.
        boolean upperHalf = i >= size;
        if (upperHalf) {
            i -= size;
        }
        int elementIndex = i * 2;
        this.slots.get(elementIndex);
        while (true) {
            Object state = getState(i);
            SegmentOwner owner = this.owner;
            if (!(state instanceof SuspendedWaiter) && !(state instanceof WrappedWaiter)) {
                if (state != SegmentConstants.CANCELLED_UPPER && state != SegmentConstants.CANCELLED_LOWER) {
                    // RESUMING and BUSY are passing states, so the loop spins until the state
                    // settles.
                    if (state == SegmentConstants.RESUMING || state == SegmentConstants.BUSY) {
                        continue;
                    }
                    // Slots already DONE, BUFFERED or CLOSED need no work; any other state is
                    // passed to Checks2.illegalState.
                    if (state != SegmentConstants.DONE && state != SegmentConstants.BUFFERED && state != SegmentConstants.CLOSED) {
                        Checks2.illegalState("unexpected state: ", state);
                        return;
                    }
                } else {
                    // An already cancelled slot has only its element cleared, without notifying
                    // the owner again.
                    lazySetState(i, null);
                    if (upperHalf) {
                        owner.getClass();
                        return;
                    }
                }
            } else {
                // If the compare-and-set loses a race, the state is read again and all cases are
                // rechecked.
                if (!compareAndSetState(i, state, upperHalf ? SegmentConstants.CANCELLED_UPPER : SegmentConstants.CANCELLED_LOWER)) {
                    continue;
                }
                lazySetState(i, null);
                // Only a lower-half cancellation reports to the owner.
                finishSlot(i, !upperHalf);
                if (upperHalf) {
                    owner.getClass();
                }
            }
            return;
        }
    }

    /**
     * Retries a failed compare-and-set while the slot still holds the expected value, and fails
     * only once it sees another value.
     */
    public final boolean compareAndSetState(int i, Object expected, Object update) {
        int index = (i * 2) + 1;
        AtomicReferenceArray slots;
        do {
            slots = this.slots;
            if (slots.compareAndSet(index, expected, update)) {
                return true;
            }
        } while (slots.get(index) == expected);
        return false;
    }

    public final Object getState(int i) {
        return this.slots.get((i * 2) + 1);
    }

    public final void finishSlot(int i, boolean notifyOwner) {
        if (notifyOwner) {
            SegmentOwner owner = this.owner;
            owner.getClass();
            long size = SegmentConstants.SEGMENT_SIZE;
            // The global index is segment id times SEGMENT_SIZE plus the slot, so segment 2, slot
            // 5 gives 2 * SEGMENT_SIZE + 5.
            owner.cancelAt((this.id * size) + i);
        }
        onSlotCleaned();
    }

    // Lazily writes the element stored for slot i.
    public final void lazySetState(int i, Object value) {
        this.slots.lazySet(i * 2, value);
    }

    /**
     * Writes the state at the odd index with a volatile set, while lazySetState writes the
     * element.
     */
    public final void setState(int i, Object value) {
        this.slots.set((i * 2) + 1, value);
    }
}
