/*
 * Wraps a Bundle of extras in a parcelable whose CREATOR is a ParcelCreator built with 10.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ExtrasParcelable extends ParcelBase {
    public static final Parcelable.Creator<ExtrasParcelable> CREATOR = new ParcelCreator(10);
    public final Bundle extras;

    public ExtrasParcelable(final Bundle extras) {
        this.extras = extras;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int n) {
        // Writes the bundle as field 1 between beginHeader and finishHeader. The flags argument is
        // not used.
        final int beginHeader = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeBundle(parcel, 1, this.extras);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
