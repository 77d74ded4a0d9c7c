/*
 * On each scroll of the month list, works out which month is showing, stores it on the fragment,
 * writes its month-and-year text into the fragment's label, and asks the fragment to display that
 * month after clamping it to the calendar constraints. The month is found by offsetting the
 * constraints' start month by a position taken from the fragment's layout manager.
 */
package unnamed;

import android.icu.text.DateFormat;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A scroll listener which sets the displayed month when the user has scrolled to a new month.
 */
public final class MonthScrollListener extends ScrollListener
{
    public final MaterialCalendarFragment fragment;
    public final com.google.android.material.datepicker.c adapter;

    public MonthScrollListener(
            MaterialCalendarFragment materialCalendarFragment,
            com.google.android.material.datepicker.c
                    calendarAdapter)
    {
        this.fragment = materialCalendarFragment;
        this.adapter = calendarAdapter;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        DatePickerState monthAdapter = adapter.d;

        // Uses O0 when dx is negative and Q0 otherwise; the position is then used as a month
        // offset from the constraints' start.
        int currentMonthPosition = dx < 0 ?
                ((LinearLayoutManager) fragment.recyclerView.getLayoutManager()).O0() :
                ((LinearLayoutManager) fragment.recyclerView.getLayoutManager()).Q0();

        Calendar calendar = CalendarUtils.utcCopy(monthAdapter.constraints.start);
        // Example: a start month of January and position 3 gives April of the same year; offsets
        // past December roll into later years.
        calendar.add(Calendar.MONTH, currentMonthPosition);
        CalendarMonth currentMonth = fragment.currentMonth = new CalendarMonth(calendar);

        Calendar firstOfMonth = CalendarUtils.utcCopy(monthAdapter.constraints.start);
        firstOfMonth.add(Calendar.MONTH, currentMonthPosition);
        // Pinning day 1 makes startDate the first day of that month, whatever day the start
        // carried.
        firstOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        Calendar firstOfMonthUtc = CalendarUtils.utcCopy(firstOfMonth);
        firstOfMonthUtc.get(Calendar.MONTH);
        firstOfMonthUtc.get(Calendar.YEAR);
        firstOfMonthUtc.getMaximum(Calendar.DAY_OF_WEEK);
        firstOfMonthUtc.getActualMaximum(Calendar.DAY_OF_MONTH);
        firstOfMonthUtc.getTimeInMillis();
        long startDate = firstOfMonthUtc.getTimeInMillis();
        String monthYearText;
        // ICU DateFormat is used only from API 24 (N); older devices fall back to DateUtils, with
        // the month day hidden, the year shown, and formatting also in UTC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Month and year in the default locale, formatted in UTC
            Locale locale = Locale.getDefault();
            DateFormat format = DateFormat.getInstanceForSkeleton("yMMMM", locale);
            format.setTimeZone(IcuDateCompat.utcTimeZone());
            IcuDateCompat.applyStandaloneContext(format);
            monthYearText = IcuFormatCompat.format(format, new Date(startDate));
        }
        else
        {
            monthYearText = DateUtils.formatDateTime(null, startDate,
                    DateUtils.FORMAT_NO_MONTH_DAY
                            | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_UTC);
        }
        fragment.monthLabel.setText(monthYearText);
        // The label shows the unclamped month, while displayMonth receives the month after clamp.
        CalendarMonth month = monthAdapter.constraints.clamp(currentMonth);

        fragment.displayMonth(month);
    }
}
