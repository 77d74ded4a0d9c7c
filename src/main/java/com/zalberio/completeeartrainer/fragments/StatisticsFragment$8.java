/*
 * Receives the chosen end date, sets period to 7 and saves it together with the end date on the
 * fragment and under the App keys ending in 2. It then reloads the statistics, shows the
 * custom-period views if they are hidden, and redraws. The start date must already be stored by
 * StatisticsFragment$6, which opens this dialog.
 */
package com.zalberio.completeeartrainer.fragments;

import com.zalberio.completeeartrainer.App;

import g.j.a.e.g_2;

public class StatisticsFragment$8 implements g_2.b {
    public final StatisticsFragment fragment;

    public StatisticsFragment$8(StatisticsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(g_2 dialog, int year, int month, int day) {
        this.fragment.period = 7;
        App.putInt("statistics_period", this.fragment.period);
        this.fragment.toYear = year;
        this.fragment.toMonth = month;
        this.fragment.toDay = day;
        App.putInt("statistics_customPeriod_year2", this.fragment.toYear);
        App.putInt("statistics_customPeriod_month2", this.fragment.toMonth);
        App.putInt("statistics_customPeriod_day2", this.fragment.toDay);
        this.fragment.loadStatistics();
        if (this.fragment.customPeriodLayout.getVisibility() != 0) {
            this.fragment.customPeriodLayout.setVisibility(0);
            this.fragment.customPeriodEnd.setVisibility(0);
        }
        this.fragment.refreshView();
    }
}
