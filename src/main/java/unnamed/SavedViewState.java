/*
 * Saved state for a view that adds a position and an offset after the base view state. The parcel
 * constructor reads them back in the order writeToParcel writes them.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public final class SavedViewState extends View.BaseSavedState {
    public static final Parcelable.Creator<SavedViewState> CREATOR = new SavedStateCreator(9);
    public int position;
    public int offset;

    public SavedViewState(Parcelable superState) {
        // Both ints start at 0 until the owner sets them before saving.
        super(superState);
    }

    public SavedViewState(Parcel source) {
        super(source);
        // The superclass reads its own data first, so these reads must follow it in the same order
        // as the writes.
        this.position = source.readInt();
        this.offset = source.readInt();
    }

    @Override  // android.view.View$BaseSavedState
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.position);
        out.writeInt(this.offset);
    }
}
