/*
 * A Parcelable that writes six values in a tagged layout through MessageLogger: an outer header,
 * then fields numbered 1 to 6, each preceded by its own header. The booleans go out as the ints 1
 * or 0. The int arrays are written only when non-null, so a null array leaves no trace in the
 * parcel. Reading back is done by the shared ParcelCreator built with 21.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SafeParcelData extends ParcelBase {

    public static final Parcelable.Creator<SafeParcelData> CREATOR = new ParcelCreator(21);
    public final SafeHeader header;
    public final boolean autoTrim;
    public final boolean useDefaults;
    public final int[] primaryIds;
    public final int flags;
    public final int[] secondaryIds;

    public SafeParcelData(SafeHeader header, boolean autoTrim, boolean useDefaults, int[] primaryIds, int flags, int[] secondaryIds) {
        this.header = header;
        this.autoTrim = autoTrim;
        this.useDefaults = useDefaults;
        this.primaryIds = primaryIds;
        this.flags = flags;
        this.secondaryIds = secondaryIds;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int parcelFlags) {
        // The outer header is opened first and closed by the last call, so every field must be
        // written between the two.
        int beginHeader = MessageLogger.beginHeader(parcel, 20293);
        MessageLogger.writeParcelable(parcel, 1, this.header, parcelFlags);
        // Each fixed-size field gets a header call with 4 just before its single writeInt.
        MessageLogger.writeFieldHeader(parcel, 2, 4);
        parcel.writeInt(this.autoTrim ? 1 : 0);
        MessageLogger.writeFieldHeader(parcel, 3, 4);
        parcel.writeInt(this.useDefaults ? 1 : 0);
        int[] primary = this.primaryIds;
        // Arrays of variable length are wrapped in beginHeader and finishHeader instead of a
        // fixed-size field header.
        if (primary != null) {
            int beginHeader2 = MessageLogger.beginHeader(parcel, 4);
            parcel.writeIntArray(primary);
            MessageLogger.finishHeader(parcel, beginHeader2);
        }
        MessageLogger.writeFieldHeader(parcel, 5, 4);
        parcel.writeInt(this.flags);
        int[] secondary = this.secondaryIds;
        if (secondary != null) {
            int beginHeader3 = MessageLogger.beginHeader(parcel, 6);
            parcel.writeIntArray(secondary);
            MessageLogger.finishHeader(parcel, beginHeader3);
        }
        MessageLogger.finishHeader(parcel, beginHeader);
    }
}
