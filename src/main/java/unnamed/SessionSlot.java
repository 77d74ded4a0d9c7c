package unnamed;

import java.util.ArrayList;

/**
 * A group of slices of a NoteSession that share one gain. The slices are kept in start order,
 * which the mixer relies on (it stops walking a slot at the first slice that starts later).
 */
public final class SessionSlot {
    public final ArrayList<SourceSlice> slices = new ArrayList<>();
    public float gain = 1.0F;
    /** Index of the last slice the mixer knows to be over; the walk starts after it. */
    public int resumeIndex = -1;

    /** Inserts slice after every slice that starts at or before it. */
    public void add(SourceSlice slice) {
        int index = slices.size();
        while (index > 0 && slices.get(index - 1).startFrame > slice.startFrame) {
            index--;
        }
        slices.add(index, slice);
    }
}
