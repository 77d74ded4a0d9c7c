/*
 * Saves a position and an expanded flag with a view's parent state. They are written after the
 * parent's data and must be read back in that same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedState extends AbstractSavedState {

    public int position;

    public boolean expanded;

    public static final Parcelable.Creator<SavedState> CREATOR =
            new StateCreator(9);

    public SavedState(Parcelable superState) {
        super(superState);
    }

    public SavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        position = source.readInt();
        // The flag is written as 1 for true and 0 for false.
        expanded = source.readInt() != 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(position);
        dest.writeInt(expanded ? 1 : 0);
    }
}
