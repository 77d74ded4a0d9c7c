/*
 * One Parcelable creator serves eleven saved-state types, chosen by the kind given at
 * construction. Kinds 0 to 9 map to fixed types and any other kind maps to PagerSavedState. Both
 * createFromParcel variants and newArray use the same mapping, so a creator made with one kind
 * always builds and sizes arrays of one type.
 */
package unnamed;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public final class StateCreator implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public StateCreator(int i) {
        this.kind = i;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                // Kind 0 reads one parcelable. Only null is valid and yields the shared
                // EMPTY_STATE; anything else logs a warning and returns null.
                if (parcel.readParcelable(null) == null) {
                    return BaseSavedState.EMPTY_STATE;
                }
                Logger2.warn("superState must be null");
                return null;
            case 1:
                return new CheckableSavedState(parcel, null);
            case 2:
                return new LayoutSavedState(parcel, null);
            case 3:
                return new DrawerSavedState(parcel, null);
            case 4:
                return new ListSavedState(parcel, null);
            case 5:
                return new PanelSavedState(parcel, null);
            case 6:
                return new ScrollSavedState(parcel, null);
            case 7:
                return new TextSavedState(parcel, null);
            case 8:
                return new ToolbarSavedState(parcel, null);
            case 9:
                return new SavedState(parcel, null);
            default:
                // From API 24 the two-argument PagerSavedState constructor reads the parcel. Below
                // that, the one-argument constructor runs and the id, index and nested state are
                // read here, in the order they sit in the parcel.
                if (Build.VERSION.SDK_INT >= 24) {
                    return new PagerSavedState(parcel, null);
                }
                PagerSavedState state = new PagerSavedState(parcel);
                state.storedId = parcel.readInt();
                state.storedIndex = parcel.readInt();
                state.storedState = parcel.readParcelable(null);
                return state;
        }
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns an array of the requested length typed to match this kind.
        switch (this.kind) {
            case 0:
                return new BaseSavedState[i];
            case 1:
                return new CheckableSavedState[i];
            case 2:
                return new LayoutSavedState[i];
            case 3:
                return new DrawerSavedState[i];
            case 4:
                return new ListSavedState[i];
            case 5:
                return new PanelSavedState[i];
            case 6:
                return new ScrollSavedState[i];
            case 7:
                return new TextSavedState[i];
            case 8:
                return new ToolbarSavedState[i];
            case 9:
                return new SavedState[i];
            default:
                return new PagerSavedState[i];
        }
    }

    @Override
    public final Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        // This matches the variant above, but passes the given class loader to the kind 0 read and
        // to each constructor from API 24.
        switch (this.kind) {
            case 0:
                if (parcel.readParcelable(classLoader) == null) {
                    return BaseSavedState.EMPTY_STATE;
                }
                Logger2.warn("superState must be null");
                return null;
            case 1:
                return new CheckableSavedState(parcel, classLoader);
            case 2:
                return new LayoutSavedState(parcel, classLoader);
            case 3:
                return new DrawerSavedState(parcel, classLoader);
            case 4:
                return new ListSavedState(parcel, classLoader);
            case 5:
                return new PanelSavedState(parcel, classLoader);
            case 6:
                return new ScrollSavedState(parcel, classLoader);
            case 7:
                return new TextSavedState(parcel, classLoader);
            case 8:
                return new ToolbarSavedState(parcel, classLoader);
            case 9:
                return new SavedState(parcel, classLoader);
            default:
                if (Build.VERSION.SDK_INT >= 24) {
                    return new PagerSavedState(parcel, classLoader);
                }
                PagerSavedState state = new PagerSavedState(parcel);
                state.storedId = parcel.readInt();
                state.storedIndex = parcel.readInt();
                state.storedState = parcel.readParcelable(null);
                return state;
        }
    }
}
