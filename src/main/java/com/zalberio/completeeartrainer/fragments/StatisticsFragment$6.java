/*
 * Takes the start date chosen for a custom statistics period, stores year, month and day on the
 * fragment and under the App keys ending in 1, and then opens a second dialog for the end date.
 * That second dialog reports to StatisticsFragment$8, which saves the end date.
 * StatisticsFragment$9 handles its cancel by resetting the period spinner.
 */
package com.zalberio.completeeartrainer.fragments;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.R;

import g.j.a.e.g_2;

import java.util.Calendar;

public class StatisticsFragment$6 implements g_2.b {
    public final StatisticsFragment fragment;

    public StatisticsFragment$6(StatisticsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(g_2 dialog, int year, int month, int day) {
        this.fragment.fromYear = year;
        this.fragment.fromMonth = month;
        this.fragment.fromDay = day;
        App.putInt("statistics_customPeriod_year1", this.fragment.fromYear);
        App.putInt("statistics_customPeriod_month1", this.fragment.fromMonth);
        App.putInt("statistics_customPeriod_day1", this.fragment.fromDay);
        StatisticsFragment statisticsFragment = this.fragment;
        Calendar calendar = Calendar.getInstance();
        calendar.set(statisticsFragment.fromYear, statisticsFragment.fromMonth, statisticsFragment.fromDay);
        long fromTime = calendar.getTimeInMillis();
        // A stored end date is used only when all three parts are set, since -1 marks an unset
        // part. Otherwise the calendar still holds the new start date.
        if (statisticsFragment.toYear != -1 && statisticsFragment.toMonth != -1 && statisticsFragment.toDay != -1) {
            int toYear = statisticsFragment.toYear;
            int toMonth = statisticsFragment.toMonth;
            int toDay = statisticsFragment.toDay;
            calendar.set(toYear, toMonth, toDay);
        }
        // An end date not after the start date is replaced by the start date plus one week
        if (calendar.getTimeInMillis() <= fromTime) {
            calendar.set(statisticsFragment.fromYear, statisticsFragment.fromMonth, statisticsFragment.fromDay);
            calendar.add(3, 1);
        }
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, so the dialog opens on the
        // computed end date. With no stored end date, that is one week after the start.
        g_2 toPicker = g_2.O0(new StatisticsFragment$8(statisticsFragment), calendar.get(1), calendar.get(2), calendar.get(5));
        toPicker.B0 = statisticsFragment.helper.getAccentColor();
        toPicker.C0 = true;
        toPicker.z0 = statisticsFragment.getResources().getString(R.string.statistics_custom_period_dialog_to_title);
        toPicker.o0 = new StatisticsFragment$9(statisticsFragment);
        toPicker.I0(statisticsFragment.fragmentManager, "ToDatePicker");
    }
}
