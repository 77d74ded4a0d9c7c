/*
 * A hours, minutes and seconds value that can be written to a Parcel. Ordering, equality and hash
 * all use the total seconds, hours*3600 + minutes*60 + seconds, so 1h 0m 0s equals 0h 60m 0s even
 * though toString prints them differently.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class Duration implements Parcelable, Comparable {

    public static final Parcelable.Creator<Duration> CREATOR = new ParcelCreator(22);

    public int hours;
    public int minutes;
    public int seconds;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written as hours, minutes, seconds; reading them back must use the same
        // order.
        out.writeInt(hours);
        out.writeInt(minutes);
        out.writeInt(seconds);
    }

    @Override
    public int compareTo(Object o) {
        Duration other = (Duration) o;
        // The difference of the totals gives the sign. Example: 0h 1m 30s against 0h 2m 0s gives
        // 90 - 120 = -30, so this one sorts first.
        int thisTotalSeconds = hours * 3600 + minutes * 60 + seconds;
        int otherTotalSeconds = other.hours * 3600 + other.minutes * 60 + other.seconds;
        return thisTotalSeconds - otherTotalSeconds;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj != null && getClass() == obj.getClass()) {
            Duration other = (Duration) obj;
            int thisTotal = hours * 3600 + minutes * 60 + seconds;
            int otherTotal = other.hours * 3600 + other.minutes * 60 + other.seconds;
            return thisTotal == otherTotal;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return hours * 3600 + minutes * 60 + seconds;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(hours).append("h ");
        sb.append(minutes).append("m ");
        sb.append(seconds).append("s");
        return sb.toString();
    }
}
