/*
 * Parcelable holding two ints and a Bundle, written as one framed object: beginObject returns a
 * start position that finishObject needs to close it, and fields 1 and 2 are each headed as 4-byte
 * ints while field 3 is written by writeBundle.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntBundleParcelable extends ParcelBase {
    public static final Parcelable.Creator<IntBundleParcelable> CREATOR = new ParcelCreator(25);

    public final int type;
    public final int value;
    public final Bundle extras;

    public IntBundleParcelable(int type, int value, Bundle extras) {
        this.type = type;
        this.value = value;
        this.extras = extras;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = MessageMap.beginObject(parcel, 20293);
        // Each int gets a header with its field number and size 4 just before its value; a reader
        // depends on this order and these sizes.
        MessageMap.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.type);
        MessageMap.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.value);
        MessageMap.writeBundle(parcel, 3, this.extras);
        MessageMap.finishObject(parcel, start);
    }
}
