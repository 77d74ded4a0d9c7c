/*
 * Parcelable set of limits on which calendar dates may be chosen. A date is limited by optional
 * start and end calendars, a year range, an optional set of selected dates that, when not empty,
 * alone decides the bounds and snapping, and a set of disabled dates. getMinDate and getMaxDate
 * give the effective bounds. isDisabled tests one day. getValidDate moves an arbitrary calendar
 * onto the nearest allowed date. zoneProvider is transient and is not written to the parcel; when
 * it is null, the default time zone is used.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.TreeSet;

public final class DateSelectionLimits implements Parcelable {
    public static final Parcelable.Creator<DateSelectionLimits> CREATOR = new ParcelCreator(11);
    public Calendar start;
    public Calendar end;
    public TreeSet selectedDates;
    public HashSet disabledDates;
    public transient ZoneProvider zoneProvider;
    public int minYear;
    public int maxYear;

    /**
     * The default range is 1900 to 2100 with empty date sets. The int constructor leaves both sets
     * null.
     */
    public DateSelectionLimits() {
        super();
        this.minYear = 1900;
        this.maxYear = 2100;
        this.selectedDates = new TreeSet();
        this.disabledDates = new HashSet();
    }

    // Leaves every field at its default value
    public DateSelectionLimits(int unused) {
    }

    /**
     * Checks in order: the last selected date, then end, then 31 December of maxYear. The last
     * case keeps the current time of day, because only year, month and day are set.
     */
    public final Calendar getMaxDate() {
        TreeSet selected = this.selectedDates;
        if(!selected.isEmpty()) {
            return (Calendar)((Calendar)selected.last()).clone();
        }

        if(this.end != null) {
            return (Calendar)this.end.clone();
        }

        ZoneProvider provider = this.zoneProvider;
        TimeZone zone;
        if(provider == null) {
            zone = TimeZone.getDefault();
        }
        else {
            zone = provider.getTimeZone();
        }

        Calendar calendar = Calendar.getInstance(zone);
        calendar.set(1, this.maxYear);
        calendar.set(5, 31);
        calendar.set(2, 11);
        return calendar;
    }

    public final Calendar getMinDate() {
        TreeSet selected = this.selectedDates;
        if(!selected.isEmpty()) {
            return (Calendar)((Calendar)selected.first()).clone();
        }

        if(this.start != null) {
            return (Calendar)this.start.clone();
        }

        ZoneProvider provider = this.zoneProvider;
        TimeZone zone;
        if(provider == null) {
            zone = TimeZone.getDefault();
        }
        else {
            zone = provider.getTimeZone();
        }

        Calendar calendar = Calendar.getInstance(zone);
        calendar.set(1, this.minYear);
        calendar.set(5, 1);
        calendar.set(2, 0);
        return calendar;
    }

    public final boolean isAfterMax(Calendar calendar) {
        // && binds tighter than ||, so the year test applies even when end is set. With maxYear
        // 2100, any date in 2101 is after the max.
        return this.end != null && calendar.after(this.end) || calendar.get(1) > this.maxYear;
    }

    public final boolean isBeforeMin(Calendar calendar) {
        return this.start != null && calendar.before(this.start) || calendar.get(1) < this.minYear;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final boolean isDisabled(Calendar calendar) {
        // The caller's calendar is passed through AppInfoStore.setMidnight before the checks. A
        // disabled date then matches only if it equals this adjusted Calendar.
        AppInfoStore.setMidnight(calendar);
        return this.disabledDates.contains(calendar) || this.isBeforeMin(calendar) || this.isAfterMax(calendar);
    }

    /**
     * If selected dates exist, the input snaps to one of them. With disabled dates, it searches
     * day by day for an enabled date. Otherwise it is clamped into the bounds, and an in-range
     * input is returned as the same object, not a copy.
     */
    public final Calendar getValidDate(Calendar calendar) {
        TreeSet selected = this.selectedDates;
        if(!selected.isEmpty()) {
            // ceiling includes an equal date, so an input that is itself selected comes back
            // unchanged (distance 0).
            Calendar higher = (Calendar)selected.ceiling(calendar);
            Calendar lower = (Calendar)selected.lower(calendar);
            Calendar only;
            if(higher == null && lower != null) {
                only = lower;
            }
            else if(lower == null && higher != null) {
                only = higher;
            }
            else {
                only = null;
            }

            // Both neighbours exist: pick the closer one, the later one on a tie
            if(only == null && higher != null) {
                long higherDistance = Math.abs(higher.getTimeInMillis() - calendar.getTimeInMillis());
                // Strict comparison sends ties to the later date. With the 1st and 11th selected,
                // an input of the 6th is 5 days from each and yields the 11th.
                if(Math.abs(calendar.getTimeInMillis() - lower.getTimeInMillis()) < higherDistance) {
                    return (Calendar)lower.clone();
                }

                return (Calendar)higher.clone();
            }

            if(only != null) {
                calendar = only;
            }

            ZoneProvider provider = this.zoneProvider;
            // The zone is set on the chosen selected calendar itself, and then a copy is returned.
            calendar.setTimeZone(provider == null ? TimeZone.getDefault() : provider.getTimeZone());
            return (Calendar)calendar.clone();
        }

        if(!this.disabledDates.isEmpty()) {
            Calendar forward = this.isBeforeMin(calendar) ? this.getMinDate() : (Calendar)calendar.clone();
            Calendar backward = this.isAfterMax(calendar) ? this.getMaxDate() : (Calendar)calendar.clone();
            // Both probes step one day outward per round. With the 9th, 10th and 11th disabled and
            // an input of the 10th, the probes reach the 8th and 12th, and the 8th is returned.
            // The loop stops only once a probe is enabled, so one of the two returns below is
            // always taken. The clamping after this block therefore runs only when both sets are
            // empty.
            while(this.isDisabled(forward) && this.isDisabled(backward)) {
                forward.add(5, 1);
                backward.add(5, -1);
            }

            // The earlier date wins when both probes become enabled in the same round.
            if(!this.isDisabled(backward)) {
                return backward;
            }

            if(!this.isDisabled(forward)) {
                return forward;
            }
        }

        ZoneProvider provider = this.zoneProvider;
        TimeZone zone;
        if(provider == null) {
            zone = TimeZone.getDefault();
        }
        else {
            zone = provider.getTimeZone();
        }

        if(this.isBeforeMin(calendar)) {
            if(this.start != null) {
                return (Calendar)this.start.clone();
            }

            Calendar minDate = Calendar.getInstance(zone);
            minDate.set(1, this.minYear);
            minDate.set(2, 0);
            minDate.set(5, 1);
            // Unlike getMinDate, the clamped bound is set to midnight.
            AppInfoStore.setMidnight(minDate);
            return minDate;
        }

        if(this.isAfterMax(calendar)) {
            if(this.end != null) {
                return (Calendar)this.end.clone();
            }

            calendar = Calendar.getInstance(zone);
            calendar.set(1, this.maxYear);
            calendar.set(2, 11);
            calendar.set(5, 31);
            AppInfoStore.setMidnight(calendar);
        }

        return calendar;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Fields are written in a fixed order: the two years, start, end, selected, then disabled.
        // Any reader must consume them in that order.
        parcel.writeInt(this.minYear);
        parcel.writeInt(this.maxYear);
        parcel.writeSerializable(this.start);
        parcel.writeSerializable(this.end);
        parcel.writeSerializable(this.selectedDates);
        parcel.writeSerializable(this.disabledDates);
    }
}
