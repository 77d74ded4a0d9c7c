/*
 * Shows drill statistics for a chosen drill type and time period as three switchable graphs and a
 * list of rows, and can export or import the statistics database file. A change of type, period,
 * selected item or inversion goes through updateStatistics. That method clears the views and
 * starts loadDataTask on a background thread. The task fills the shared data fields and posts a UI
 * step that draws the graph series and rows. A generation counter and a lock make a load return
 * without rendering when a newer request has superseded it. Tapping a row opens that item's detail
 * view, and back returns to the list.
 */
package com.zalberio.completeeartrainer.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completeeartrainer.widget.LineGraphView;
import com.shared.core.Analytics;
import com.shared.core.ColorUtils;
import com.shared.core.StatsDatabase;
import com.shared.core.tasks.PostImportTask;
import com.shared.theory.ChordDegrees;
import com.shared.theory.ChordNames;
import com.shared.theory.Interval;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class StatisticsFragment extends BaseFragment {


	/**
	 * Used wherever the code passes or compares a literal zero, such as clearing the calendar's
	 * time fields and comparing the picked start date with today.
	 */
	public static final int ZERO = 0;
	
    /**
     * Written by the background loadDataTask and read by the UI step it posts. Each list holds a
     * summary map at index 0, followed by one map per date bucket, with keys such as
     * numberOfQuestions, numberOfCorrectQuestions, percentageOfCorrectQuestions and
     * averageResponseTime. A null list means that breakdown is not shown. Ascending rows are moved
     * to melodicData when no descending data exists.
     */
    public ArrayList<HashMap<String, Object>> allData, ascendingData, melodicData, descendingData, harmonicData;
    /**
     * Filled only in list mode (selectedItem == -1). It maps item ids to a totals map. That map
     * may also hold nested maps under "ascending", "descending" and "harmonic" and, for chords and
     * chord degrees, under the inversion keys "1" to "3".
     */
    public HashMap<Integer, HashMap<String, Object>> dataByItem;
    
    public Spinner typeSpinner, periodSpinner;
    public FrameLayout loadingLayout;
    public LinearLayout detailsItemsLayout, customPeriodFromLayout, customPeriodToLayout;
    public TextView titleText, graphLegendText, notEnoughDataText, detailsTitleText, detailsText, customPeriodFromText, customPeriodToText;
    public MaterialProgressBar loadingCircle;
    public LineGraphView percentageGraph, timeGraph, countGraph;

    /**
     * Drill type from 1 to 10, one more than the type spinner position. Types 1–3 pass 1 as the
     * first query argument, 4–6 pass 2, 7–9 pass 3 and type 10 passes 4. Within each group of
     * three the level is 1, 2 or 3; type 10 uses level 2.
     */
    public int statisticsType = 2;
    /**
     * -1 shows the list of all items. Any other value is an item id taken from dataByItem and
     * switches to the detail view for that item.
     */
    public int selectedItem = -1;
	public int selectedInversion = 0; // inversion of the selected chord, 0 for none

    /**
     * One more than the period spinner position. Periods 1, 2 and 3 cover the last 7, 14 and 30
     * days up to today. Periods 4 and 5 cover the current month plus the five or eleven months
     * before it. Period 7 is the custom range; any other value leaves both time bounds at -1.
     */
    public int statisticsPeriod = 1;
    /**
     * Start and end dates of the custom period, as given by the date picker. -1 in any field means
     * that date is unset. They are kept in preferences and restored in onCreateView.
     */
    public int customPeriodYear1, customPeriodMonth1, customPeriodDay1;
    public int customPeriodYear2, customPeriodMonth2, customPeriodDay2;

    /**
     * 1 selects the percentage graph, 2 the response time graph and 3 the question count graph. It
     * cycles on each graph tap and also decides which value column the rows show.
     */
    public int currentVisibleGraph = 1;
    /**
     * Series colors read from theme attributes in onCreateView: level1 for all data, level4 for
     * ascending or melodic, level2 for descending and level3 for harmonic.
     */
    public int level1Color, level2Color, level3Color, level4Color;
    /**
     * Held for the whole query step of loadDataTask, so two loads never run their database queries
     * at the same time.
     */
    private final Object loadLock = new Object();
    /**
     * Incremented by every updateStatistics call. A load or UI step whose captured value no longer
     * matches returns early, so only the latest request draws. It is volatile because background
     * threads read it.
     */
    private volatile int loadGeneration = 0;

    /**
     * Runs on a background thread. It computes the time bounds, queries StatsDatabase for the
     * selected type and item, stores the results in the fragment's fields and posts the rendering
     * to the UI thread. The generation is captured when the task object is created, which happens
     * right after the generation check in the runnable posted by updateStatistics.
     */
    public class loadDataTask implements Runnable {
        private final int generation = loadGeneration;

        @Override
        public void run() {
            synchronized (loadLock) {
            // A task that waited for the lock while updateStatistics ran again is stale, so it
            // returns without querying.
            if(generation != loadGeneration)
                return;
            try {
                // Compute start & end timestamps
                long ascendingInMillis = -1, descendingInMillis;
                // Bounds start from local midnight. The end is the start of tomorrow, so today is
                // included, and each short period counts back whole days from there. Worked: for
                // period 1, going back 7 days from tomorrow gives the seven days that end with
                // today.
                final Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, ZERO);
                calendar.set(Calendar.MINUTE, ZERO);
                calendar.set(Calendar.SECOND, ZERO);
                calendar.set(Calendar.MILLISECOND, ZERO);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                descendingInMillis = calendar.getTimeInMillis();
                if (statisticsPeriod == 1) {
                    calendar.add(Calendar.DAY_OF_MONTH, -7);
                    ascendingInMillis = calendar.getTimeInMillis();
                } else if (statisticsPeriod == 2) {
                    calendar.add(Calendar.DAY_OF_MONTH, -14);
                    ascendingInMillis = calendar.getTimeInMillis();
                } else if (statisticsPeriod == 3) {
                    calendar.add(Calendar.DAY_OF_MONTH, -30);
                    ascendingInMillis = calendar.getTimeInMillis();
                } else if (statisticsPeriod == 4) {
                    // Month ranges end on the first day of next month. Called in mid March, the
                    // end is 1 April, and going back 6 months puts the start at 1 October, so the
                    // current month and the five before it are covered. The calendar first steps
                    // back to today, since on a month's last day tomorrow is in the next month.
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.MONTH, 1);
                    descendingInMillis = calendar.getTimeInMillis();
                    calendar.add(Calendar.MONTH, -6);
                    ascendingInMillis = calendar.getTimeInMillis();
                } else if (statisticsPeriod == 5) {
                    // Uses the same month-aligned end as period 4. Going back one year from the
                    // first day of next month gives twelve months: the current month and the
                    // eleven before it.
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.MONTH, 1);
                    descendingInMillis = calendar.getTimeInMillis();
                    calendar.add(Calendar.YEAR, -1);
                    ascendingInMillis = calendar.getTimeInMillis();
                } else if (statisticsPeriod == 7 &&
                        customPeriodYear1 != -1 && customPeriodMonth1 != -1 && customPeriodDay1 != -1 &&
                        customPeriodYear2 != -1 && customPeriodMonth2 != -1 && customPeriodDay2 != -1) {
                    // Setting year, month and day keeps the midnight time set above, so the start
                    // is the beginning of the first chosen day. The end is moved on by one day so
                    // that the last chosen day is fully included.
                    calendar.set(customPeriodYear1, customPeriodMonth1, customPeriodDay1);
                    ascendingInMillis = calendar.getTimeInMillis();
                    calendar.set(customPeriodYear2, customPeriodMonth2, customPeriodDay2);
                    calendar.add(Calendar.DATE, 1);
                    descendingInMillis = calendar.getTimeInMillis();
                } else {
                    // Period 6, an unknown period or an incomplete custom range leaves both bounds
                    // at -1, and they are passed to the queries as they are.
                    descendingInMillis = -1;
                }

                // Query level for the selected statistics type
                int level = 1;
                // Worked: types 1, 4 and 7 get level 1; types 3, 6 and 9 get level 3; types 2, 5,
                // 8 and 10 get level 2.
                if(statisticsType != 1 && statisticsType != 4 && statisticsType != 7) {
                    if(statisticsType == 3 || statisticsType == 6 || statisticsType == 9)
                        level = 3;
                    else
                        level = 2;
                }

                // Cleared before querying, so lists from an earlier load never carry over when a
                // branch below skips a query.
                allData = null;
                ascendingData = descendingData = melodicData = harmonicData = null;
                dataByItem = null;

                // Retrieve stats
                if(statisticsType <= 3) {
                    // List mode for types 1–3. It fetches the overall totals; types 1 and 2 also
                    // fetch ascending and descending breakdowns, and type 2 adds harmonic. Type 3
                    // keeps only the overall series.
                    if(selectedItem == -1) {

                        // The getStatistics arguments are: the group number, the level, the item
                        // id or -1, the inversion or -1, a flag name or null for all rows, and the
                        // two time bounds.
                        allData = StatsDatabase.getInstance(activity).getStatistics(1,
                                level, -1, -1, null, ascendingInMillis, descendingInMillis);
                        if(statisticsType != 3) {
                            ascendingData = StatsDatabase.getInstance(activity).getStatistics(1,
                                    level, -1, -1, "isAscending", ascendingInMillis, descendingInMillis);
                            descendingData = StatsDatabase.getInstance(activity).getStatistics(1,
                                    level, -1, -1, "isDescending", ascendingInMillis, descendingInMillis);

                            // With no descending rows, the ascending rows are shown under the
                            // melodic label instead and the direction split is dropped.
                            if(descendingData.size() <= 0) {
                                melodicData = ascendingData;
                                ascendingData = descendingData = null;
                            }
                            if(statisticsType == 2)
                                harmonicData = StatsDatabase.getInstance(activity).getStatistics(1,
                                        level, -1, -1, "isHarmonic", ascendingInMillis, descendingInMillis);
                        }

                        // Per-item totals used to build the list rows; they are only fetched in
                        // list mode.
                        dataByItem = StatsDatabase.getInstance(activity).getStatisticsByItem(
                                1, level, ascendingInMillis, descendingInMillis);
                    } else {

                        // Detail mode for types 1–3. The breakdowns are only queried when the
                        // selected item has rows in the period.
                        allData = StatsDatabase.getInstance(activity).getStatistics(1,
                                level, selectedItem, -1, null, ascendingInMillis, descendingInMillis);
                        if(allData.size() > 0 && statisticsType != 3) {
                            ascendingData = StatsDatabase.getInstance(activity).getStatistics(1,
                                    level, selectedItem, -1, "isAscending", ascendingInMillis, descendingInMillis);
                            descendingData = StatsDatabase.getInstance(activity).getStatistics(1,
                                    level, selectedItem, -1, "isDescending", ascendingInMillis, descendingInMillis);

                            if(statisticsType == 2) {
                                harmonicData = StatsDatabase.getInstance(activity).getStatistics(1,
                                        level, selectedItem, -1, "isHarmonic", ascendingInMillis, descendingInMillis);

                                // For type 2, a descending summary with zero questions counts as
                                // absent, so the ascending data falls back to melodic below.
                                if(descendingData != null && descendingData.size() > 0 &&
                                        (Integer) descendingData.get(0).get("numberOfQuestions") <= 0)
                                    descendingData = null;
                            }
                            if(descendingData == null || descendingData.size() == 0) {
                                melodicData = ascendingData;
                                ascendingData = descendingData = null;
                            }
                        }
                    }
                } else if(statisticsType <= 6) {
                    if(selectedItem == -1) {

                        // List mode for types 4–6. Only type 5 fetches the directional and
                        // harmonic breakdowns, and a descending summary without questions turns
                        // the ascending data into melodic.
                        allData = StatsDatabase.getInstance(activity).getStatistics(2,
                                level, -1, -1, null, ascendingInMillis, descendingInMillis);
                        if(statisticsType == 5) {
                            ascendingData = StatsDatabase.getInstance(activity).getStatistics(2,
                                    level, -1, -1, "isAscending", ascendingInMillis, descendingInMillis);
                            descendingData = StatsDatabase.getInstance(activity).getStatistics(2,
                                    level, -1, -1, "isDescending", ascendingInMillis, descendingInMillis);

                            if(descendingData != null && descendingData.size() > 0 &&
                                    (Integer) descendingData.get(0).get("numberOfQuestions") <= 0)
                                descendingData = null;

                            if(descendingData == null || descendingData.size() == 0) {
                                melodicData = ascendingData;
                                ascendingData = descendingData = null;
                            }

                            harmonicData = StatsDatabase.getInstance(activity).getStatistics(2,
                                    level, -1, -1, "isHarmonic", ascendingInMillis, descendingInMillis);
                        }

                        dataByItem = StatsDatabase.getInstance(activity).getStatisticsByItem(
                                2, level, ascendingInMillis, descendingInMillis);
                    } else {

                        // In chord detail mode every query also passes the selected inversion,
                        // which is 0 for the chord itself.
                        allData = StatsDatabase.getInstance(activity).getStatistics(2,
                                level, selectedItem, selectedInversion, null, ascendingInMillis, descendingInMillis);
                        if(allData.size() > 0 && statisticsType == 5) {
                            ascendingData = StatsDatabase.getInstance(activity).getStatistics(2,
                                    level, selectedItem, selectedInversion, "isAscending", ascendingInMillis, descendingInMillis);
                            descendingData = StatsDatabase.getInstance(activity).getStatistics(2,
                                    level, selectedItem, selectedInversion, "isDescending", ascendingInMillis, descendingInMillis);

                            harmonicData = StatsDatabase.getInstance(activity).getStatistics(2,
                                    level, selectedItem, selectedInversion, "isHarmonic", ascendingInMillis, descendingInMillis);


                            if(descendingData != null && descendingData.size() > 0 &&
                                    (Integer) descendingData.get(0).get("numberOfQuestions") <= 0)
                                descendingData = null;

                            if(descendingData == null || descendingData.size() == 0) {
                                melodicData = ascendingData;
                                ascendingData = descendingData = null;
                            }
                        }
                    }
                } else if(statisticsType <= 9) {
                    if(selectedItem == -1) {

                        // Types 7–9. Only type 8 fetches directions, and there is no melodic
                        // fallback. When descending is empty or has no questions, both directions
                        // are dropped and only the overall series remains.
                        allData = StatsDatabase.getInstance(activity).getStatistics(3,
                                level, -1, -1, null, ascendingInMillis, descendingInMillis);
                        if(statisticsType == 8) {
                            ascendingData = StatsDatabase.getInstance(activity).getStatistics(3,
                                    level, -1, -1, "isAscending", ascendingInMillis, descendingInMillis);
                            descendingData = StatsDatabase.getInstance(activity).getStatistics(3,
                                    level, -1, -1, "isDescending", ascendingInMillis, descendingInMillis);

                            if(descendingData == null || descendingData.size() == 0 ||
                                    (Integer) descendingData.get(0).get("numberOfQuestions") <= 0)
                                ascendingData = descendingData = null;
                        }

                        dataByItem = StatsDatabase.getInstance(activity).getStatisticsByItem(
                                3, level, ascendingInMillis, descendingInMillis);
                    } else {

                        allData = StatsDatabase.getInstance(activity).getStatistics(3,
                                level, selectedItem, -1, null, ascendingInMillis, descendingInMillis);
                        if(allData.size() > 0 && statisticsType == 8) {
                            ascendingData = StatsDatabase.getInstance(activity).getStatistics(3,
                                    level, selectedItem, -1, "isAscending", ascendingInMillis, descendingInMillis);
                            descendingData = StatsDatabase.getInstance(activity).getStatistics(3,
                                    level, selectedItem, -1, "isDescending", ascendingInMillis, descendingInMillis);

                            if(descendingData == null || descendingData.size() == 0 ||
                                    (Integer) descendingData.get(0).get("numberOfQuestions") <= 0)
                                ascendingData = descendingData = null;
                        }
                    }
                } else {
                    if(selectedItem == -1) {

                        // Type 10 reads its melodic data from the isAscending query. Melodic and
                        // harmonic are kept only as a pair: if either one is empty or has zero
                        // questions in its summary, both are dropped.
                        allData = StatsDatabase.getInstance(activity).getStatistics(4,
                                level, -1, -1, null, ascendingInMillis, descendingInMillis);
                        melodicData = StatsDatabase.getInstance(activity).getStatistics(4,
                                level, -1, -1, "isAscending", ascendingInMillis, descendingInMillis);
                        harmonicData = StatsDatabase.getInstance(activity).getStatistics(4,
                                level, -1, -1, "isHarmonic", ascendingInMillis, descendingInMillis);

                        if(melodicData == null || melodicData.size() == 0 ||
                                (Integer) melodicData.get(0).get("numberOfQuestions") <= 0 ||
                                harmonicData == null || harmonicData.size() == 0 ||
                                (Integer) harmonicData.get(0).get("numberOfQuestions") <= 0)
                            melodicData = harmonicData = null;

                        dataByItem = StatsDatabase.getInstance(activity).getStatisticsByItem(
                                4, level, ascendingInMillis, descendingInMillis);
                    } else {

                        allData = StatsDatabase.getInstance(activity).getStatistics(4,
                                level, selectedItem, selectedInversion, null, ascendingInMillis, descendingInMillis);
                        if(allData.size() > 0) {
                            melodicData = StatsDatabase.getInstance(activity).getStatistics(4,
                                    level, selectedItem, selectedInversion, "isAscending", ascendingInMillis, descendingInMillis);
                            harmonicData = StatsDatabase.getInstance(activity).getStatistics(4,
                                    level, selectedItem, selectedInversion, "isHarmonic", ascendingInMillis, descendingInMillis);

                            if(melodicData == null || melodicData.size() == 0 ||
                                    (Integer) melodicData.get(0).get("numberOfQuestions") <= 0 ||
                                    harmonicData == null || harmonicData.size() == 0 ||
                                    (Integer) harmonicData.get(0).get("numberOfQuestions") <= 0)
                                melodicData = harmonicData = null;
                        }
                    }
                }

                if(!F())
                    return;

                // Update UI elements
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, because a newer updateStatistics call
                        // can happen between posting and running. A stale step then draws nothing.
                        if(!F() || generation != loadGeneration)
                            return;

                        try {
                            // With no summary, or a summary with zero questions, the
                            // not-enough-data text is shown and the step stops. The details layout
                            // stays hidden, as updateStatistics left it.
                            if (allData == null || allData.size() == 0 || (Integer) allData.get(0).get("numberOfQuestions") <= 0) {
                                notEnoughDataText.setVisibility(View.VISIBLE);
                                loadingLayout.setVisibility(View.GONE);
                                loadingCircle.setVisibility(View.GONE);
                                return;
                            }

                            // The details heading and text belong only to the list view; detail
                            // views hide them.
                            if (selectedItem == -1 && (allData != null && allData.size() != 0)) {
                                detailsTitleText.setVisibility(View.VISIBLE);
                                detailsText.setVisibility(View.VISIBLE);
                            } else {
                                detailsTitleText.setVisibility(View.GONE);
                                detailsText.setVisibility(View.GONE);
                            }

                            // Series are added in a fixed order (all, then ascending or melodic,
                            // then descending, then harmonic), each in its own theme color.
                            if(allData != null && allData.size() > 0)
                                addGraphSeries(level1Color, R.string.statistics_all, allData);

                            if(ascendingData != null && ascendingData.size() > 0)
                                addGraphSeries(level4Color, R.string.statistics_ascending, ascendingData);
                            else if(melodicData != null && melodicData.size() > 0)
                                addGraphSeries(level4Color, R.string.statistics_melodic, melodicData);

                            if(descendingData != null && descendingData.size() > 0)
                                addGraphSeries(level2Color, R.string.statistics_descending, descendingData);

                            if(harmonicData != null && harmonicData.size() > 0)
                                addGraphSeries(level3Color, R.string.statistics_harmonic, harmonicData);

                            if(statisticsType <= 3) {
                                if (selectedItem == -1) {
                                    // Item ids are sorted so rows appear in ascending id order.
                                    // Each row's click opens the detail view of that item with no
                                    // inversion.
                                    Object[] items = dataByItem.keySet().toArray();
                                    Arrays.sort(items);

                                    for(int i = 0; i < items.length; i++) {
                                        final int item = (Integer) items[i];

                                        String intervalText = g.a.a.k.a.f0(new Interval(
                                                Interval.getNumber(item), Interval.getQuality(item)), getResources());

                                        boolean hasSubitems = addStatisticsItem(intervalText, dataByItem.get(item), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                selectedItem = item;
                                                selectedInversion = 0;
                                                updateStatistics();
                                            }
                                        });

                                        // A separator goes only between rows, never after the last
                                        // one. Its layout depends on whether the row above
                                        // received a filled direction subrow.
                                        if (i < (items.length - 1)) {
                                            addSeparator(hasSubitems);
                                        }

                                    }
                                } else {
                                    // Detail view: the item's dated rows come first, then each
                                    // available breakdown, each one preceded by a separator.
                                    final Interval interval = new Interval(Interval.getNumber(selectedItem), Interval.getQuality(selectedItem));

                                    addDateItems(g.a.a.k.a.f0(interval, getResources()), allData);

                                    if (ascendingData != null && ascendingData.size() > 0) {
                                        addSeparator(true);
                                        addDateItems(getResources().getString(R.string.statistics_ascending), ascendingData);
                                    } else if (melodicData != null && melodicData.size() > 0) {
                                        addSeparator(true);
                                        addDateItems(getResources().getString(R.string.statistics_melodic), melodicData);
                                    }
                                    if (descendingData != null && descendingData.size() > 0) {
                                        addSeparator(true);
                                        addDateItems(getResources().getString(R.string.statistics_descending), descendingData);
                                    }
                                    if (harmonicData != null && harmonicData.size() > 0) {
                                        addSeparator(true);
                                        addDateItems(getResources().getString(R.string.statistics_harmonic), harmonicData);
                                    }
                                }
                            } else if(statisticsType <= 6) {
                                if (selectedItem == -1) {
                                    Object[] items = dataByItem.keySet().toArray();
                                    Arrays.sort(items);

                                    for(int i = 0; i < items.length; i++) {
                                        final int item = (Integer) items[i];

                                        String chordName = ChordNames.getName(item, "{", "}", true);

                                        // For the last chord only, maxInversion finds the highest
                                        // inversion key present, so that no separator follows the
                                        // final row. Worked: if the last chord has data for
                                        // inversions 1 and 2, maxInversion is 2. The chord row and
                                        // inversion 1 then get separators, and inversion 2 does
                                        // not.
                                        final boolean lastItem = (i == items.length - 1);
                                        int maxInversion = 0;
                                        if(lastItem) {
                                            for(int j = 1; j <= 3; j++)
                                                if(dataByItem.get(item).get(Integer.toString(j)) != null)
                                                    maxInversion = j;
                                        }

                                        boolean hasSubitems = false;
                                        // A chord may have only inversion data. Without
                                        // numberOfQuestions at the top level of its map, its own
                                        // row is skipped and only its inversion rows are added.
                                        if(dataByItem.get(item).get("numberOfQuestions") != null) {
                                            hasSubitems = addStatisticsItem(chordName, dataByItem.get(item), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    selectedItem = item;
                                                    selectedInversion = 0;
                                                    updateStatistics();
                                                }
                                            });

                                            if (!lastItem || maxInversion > 0) {
                                                addSeparator(hasSubitems);
                                            }
                                        }

                                        Resources resources = getResources();
                                        // Inversion rows read keys "1" to "3" of the chord's map.
                                        // Each row opens the detail view for that chord and that
                                        // inversion.
                                        for(int j = 1; j <= 3; j++) {
                                            final int inversion = j;

                                            Object o = dataByItem.get(item).get(Integer.toString(j));
                                            if(o != null) {
                                                String subName = chordName + ", " +
                                                        g.a.a.k.a.R(j, resources);

                                                hasSubitems = addStatisticsItem(subName, (HashMap<String, Object>) o, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        selectedItem = item;
                                                        selectedInversion = inversion;
                                                        updateStatistics();
                                                    }
                                                });

                                                if (!lastItem || inversion != maxInversion) {
                                                    addSeparator(hasSubitems);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    String chordName = ChordNames.getName(selectedItem, "{", "}", true);

                                    if(selectedInversion > 0)
                                        chordName += ", " + g.a.a.k.a.R(selectedInversion, getResources());

                                    addDateItems(chordName, allData);

                                    // Breakdowns in the chord detail view are shown only for type
                                    // 5, the only chord type whose breakdowns were queried.
                                    if(statisticsType == 5) {
                                        if(ascendingData != null && ascendingData.size() > 0) {
                                            addSeparator(true);
                                            addDateItems(getResources().getString(R.string.statistics_ascending), ascendingData);
                                        } else if (melodicData != null && melodicData.size() > 0) {
                                            addSeparator(true);
                                            addDateItems(getResources().getString(R.string.statistics_melodic), melodicData);
                                        }
                                        if(descendingData != null && descendingData.size() > 0) {
                                            addSeparator(true);
                                            addDateItems(getResources().getString(R.string.statistics_descending), descendingData);
                                        }
                                        if(harmonicData != null && harmonicData.size() > 0) {
                                            addSeparator(true);
                                            addDateItems(getResources().getString(R.string.statistics_harmonic), harmonicData);
                                        }
                                    }
                                }
                            } else if(statisticsType <= 9) {
                                // Scale rows follow the same pattern as interval rows and have no
                                // inversions.
                                if (selectedItem == -1) {
                                    Object[] items = dataByItem.keySet().toArray();
                                    Arrays.sort(items);

                                    for(int i = 0; i < items.length; i++) {
                                        final int item = (Integer) items[i];

                                        String scaleName = g.a.a.k.a.r0(
                                                item, getResources(), "[[b]]", "[[n]]", "[[#]]");

                                        boolean hasSubitems = addStatisticsItem(scaleName, dataByItem.get(item), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                selectedItem = item;
                                                selectedInversion = 0;
                                                updateStatistics();
                                            }
                                        });

                                        if (i < (items.length - 1)) {
                                            addSeparator(hasSubitems);
                                        }

                                    }
                                } else {

                                    String intervalText = g.a.a.k.a.r0(
                                            selectedItem, getResources(), "[[b]]", "[[n]]", "[[#]]");

                                    addDateItems(intervalText, allData);

                                    // Scales show only ascending and descending rows; melodic and
                                    // harmonic stay null for types 7–9 from the reset before
                                    // querying.
                                    if (ascendingData != null && ascendingData.size() > 0) {
                                        addSeparator(true);
                                        addDateItems(getResources().getString(R.string.statistics_ascending), ascendingData);
                                    }
                                    if (descendingData != null && descendingData.size() > 0) {
                                        addSeparator(true);
                                        addDateItems(getResources().getString(R.string.statistics_descending), descendingData);
                                    }
                                }
                            } else {
                                if (selectedItem == -1) {
                                    Object[] items = dataByItem.keySet().toArray();
                                    Arrays.sort(items);

                                    for(int i = 0; i < items.length; i++) {
                                        final int item = (Integer) items[i];

                                        // The row label joins two parts, both built from the parts
                                        // that ChordDegrees extracts from the item id.
                                        String intervalText = g.a.a.k.a.i0(
                                                ChordDegrees.getDegree(item), getResources()) + " - " +
                                                ChordDegrees.getChordName(ChordDegrees.getDegree(item),
                                                        ChordDegrees.getAlteration(item), ChordDegrees.getChordType(item), "{", "}");

                                        intervalText = intervalText.substring(0, 1).
                                                toUpperCase(app.locale) + intervalText.substring(1);

                                        final boolean lastItem = (i == items.length - 1);
                                        int maxInversion = 0;
                                        if(lastItem) {
                                            for(int j = 1; j <= 3; j++)
                                                if(dataByItem.get(item).get(Integer.toString(j)) != null)
                                                    maxInversion = j;
                                        }

                                        boolean hasSubitems = false;
                                        if(dataByItem.get(item).get("numberOfQuestions") != null) {
                                            hasSubitems = addStatisticsItem(intervalText, dataByItem.get(item), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    selectedItem = item;
                                                    selectedInversion = 0;
                                                    updateStatistics();
                                                }
                                            });

                                            if (!lastItem || maxInversion > 0) {
                                                addSeparator(hasSubitems);
                                            }
                                        }

                                        Resources resources = getResources();
                                        for(int j = 1; j <= 3; j++) {
                                            final int inversion = j;

                                            Object o = dataByItem.get(item).get(Integer.toString(j));
                                            if(o != null) {
                                                // Degree rows put the inversion on a new line, while
                                                // chord rows append it after a comma on the same
                                                // line.
                                                String subName = intervalText + ",\n" +
                                                        g.a.a.k.a.R(j, resources);

                                                hasSubitems = addStatisticsItem(subName, (HashMap<String, Object>) o, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        selectedItem = item;
                                                        selectedInversion = inversion;
                                                        updateStatistics();
                                                    }
                                                });

                                                if (!lastItem || inversion != maxInversion) {
                                                    addSeparator(hasSubitems);
                                                }

                                            }
                                        }

                                    }
                                } else {
                                    String intervalText = g.a.a.k.a.i0(
                                            ChordDegrees.getDegree(selectedItem), getResources()) + " - " +
                                            ChordDegrees.getChordName(ChordDegrees.getDegree(selectedItem),
                                                    ChordDegrees.getAlteration(selectedItem), ChordDegrees.getChordType(selectedItem),
                                                    "{", "}");

                                    intervalText = intervalText.substring(0, 1).
                                            toUpperCase(app.locale) + intervalText.substring(1);

                                    if(selectedInversion > 0)
                                        intervalText += ",\n" + g.a.a.k.a.R(selectedInversion, getResources());

                                    addDateItems(intervalText, allData);

                                    // Melodic and harmonic are either both set or both null, as
                                    // the query step guarantees for type 10.
                                    if (melodicData != null && melodicData.size() > 0) {
                                        addSeparator(true);
                                        addDateItems(getResources().getString(R.string.statistics_melodic), melodicData);
                                    }
                                    if (harmonicData != null && harmonicData.size() > 0) {
                                        addSeparator(true);
                                        addDateItems(getResources().getString(R.string.statistics_harmonic), harmonicData);
                                    }
                                }
                            }

                            // The new rows need the current graph's column shown and the other
                            // columns hidden before the list is revealed.
                            updateItemVisibility(currentVisibleGraph);

                            detailsItemsLayout.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                            loadingCircle.setVisibility(View.GONE);
                        } catch (Exception e) {
                            g.a.a.k.a.b1(e);
                        }
                    }
                });
            } catch (IllegalStateException e) {
                // Only an IllegalStateException from the query step is caught here, and it leads
                // to an error toast.
                ColorUtils.showToast(R.string.statistics_query_error);
                g.a.a.k.a.b1(e);
            }
            }
        }

    }

    @Override
    public boolean shouldKeepState() {
        return false;
    }

    /**
     * Only the export and import menu entries belong to this screen.
     */
    @Override
    public boolean hasMenuItem(int id) {
        return id == R.id.menu_export_database || id == R.id.menu_import_database;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        level1Color = g.a.a.k.a.w0(activity, R.attr.App_ActionBarLevel1Color);
        level4Color = g.a.a.k.a.w0(activity, R.attr.App_ActionBarLevel4Color);
        level2Color = g.a.a.k.a.w0(activity, R.attr.App_ActionBarLevel2Color);
        level3Color = g.a.a.k.a.w0(activity, R.attr.App_ActionBarLevel3Color);

        rootView = inflateBaseLayout(R.layout.fragment_base, R.layout.fragment_statistics, container);

        loadingLayout = rootView.findViewById(R.id.loading_layout);
        loadingCircle = rootView.findViewById(R.id.loading_circle);
        titleText = rootView.findViewById(R.id.statistics_title);
        graphLegendText = rootView.findViewById(R.id.graph_legend);
        notEnoughDataText = rootView.findViewById(R.id.not_enough_data);
        detailsTitleText = rootView.findViewById(R.id.statistics_details_title);
        detailsText = rootView.findViewById(R.id.statistics_details_text);
        detailsItemsLayout = rootView.findViewById(R.id.details_items_layout);
        // The details container takes the content width but is never wider than
        // statistics_layout_maxWidth.
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) ((ViewGroup) detailsItemsLayout.getParent()).getLayoutParams();
        layoutParams.width = Math.min(activity.displayHelper.getContentWidth(),
                getResources().getDimensionPixelSize(R.dimen.statistics_layout_maxWidth));
        ((ViewGroup) detailsItemsLayout.getParent()).setLayoutParams(layoutParams);

        ImageView backgroundImage = rootView.findViewById(R.id.background_image);
        Analytics.loadImage("drill_results_background.png", backgroundImage);
        // A zero tint attribute leaves the background image untinted. Otherwise SRC_IN recolors
        // its visible pixels with the tint.
        int filterColor = g.a.a.k.a.w0(activity,
                R.attr.App_DrillResultsBackgroundImageTint);
        if(filterColor != 0)
            backgroundImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        // In landscape the background image gets the fixed width from about_background_width.
        if(activity.displayHelper.isLandscape()) {
            RelativeLayout.LayoutParams backgroundImageParams =
                    (RelativeLayout.LayoutParams) backgroundImage.getLayoutParams();
            backgroundImageParams.width =
                    getResources().getDimensionPixelSize(R.dimen.about_background_width);
            backgroundImage.setLayoutParams(backgroundImageParams);
        }

        // Tapping any of the three graphs cycles 1 → 2 → 3 → 1 and updates both the graphs and the
        // row columns to match.
        View.OnClickListener graphClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(++currentVisibleGraph > 3)
                    currentVisibleGraph = 1;

                updateGraphVisibility();
            }
        };
        percentageGraph = rootView.findViewById(R.id.line_graph_view_1);
        percentageGraph.setOnClickListener(graphClickListener);
        timeGraph = rootView.findViewById(R.id.line_graph_view_2);
        timeGraph.setOnClickListener(graphClickListener);
        countGraph = rootView.findViewById(R.id.line_graph_view_3);
        countGraph.setOnClickListener(graphClickListener);

        typeSpinner = rootView.findViewById(R.id.statistics_type);

        // Ten entries, so spinner positions 0–9 map to statisticsType 1–10. Position 9 shows the
        // drill_type_11 string.
        ArrayList<String> types = new ArrayList<String>();
        types.add(getResources().getString(R.string.drill_type_1));
        types.add(getResources().getString(R.string.drill_type_2));
        types.add(getResources().getString(R.string.drill_type_3));
        types.add(getResources().getString(R.string.drill_type_4));
        types.add(getResources().getString(R.string.drill_type_5));
        types.add(getResources().getString(R.string.drill_type_6));
        types.add(getResources().getString(R.string.drill_type_7));
        types.add(getResources().getString(R.string.drill_type_8));
        types.add(getResources().getString(R.string.drill_type_9));
        types.add(getResources().getString(R.string.drill_type_11));
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(activity,
                R.layout.statistics_spinner_item, types);
        typeAdapter.setDropDownViewResource(R.layout.statistics_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        // A missing or out-of-range stored type falls back to 2.
        statisticsType = App.getIntPreference("statistics_type", -1);
        if(statisticsType < 1 || statisticsType > 10) {
            statisticsType = 2;
        }
        typeSpinner.setSelection(statisticsType - 1);

        // Callbacks that report the type already shown, such as the initial selection, are
        // ignored. A real change resets to the list view, reloads and stores the type.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                int selectedStatisticsType = position + 1;
                if(selectedStatisticsType != statisticsType) {
                    statisticsType = selectedStatisticsType;
                    selectedItem = -1;
                    selectedInversion = 0;
                    updateStatistics();
                    App.putIntPreference("statistics_type", statisticsType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}

        });

        periodSpinner = rootView.findViewById(R.id.statistics_period);
        ArrayAdapter<CharSequence> periodAdapter = ArrayAdapter.createFromResource(activity,
                R.array.statistics_periods, R.layout.statistics_spinner_item);
        periodAdapter.setDropDownViewResource(
                R.layout.statistics_spinner_dropdown_item);
        periodSpinner.setAdapter(periodAdapter);
        // Only values below 1 are replaced with 1; any other stored period is used as it is.
        statisticsPeriod = App.getIntPreference("statistics_period", -1);
        if(statisticsPeriod < 1)
            statisticsPeriod = 1;
        periodSpinner.setSelection(statisticsPeriod - 1);

        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Choosing the custom period only opens the date dialogs. statisticsPeriod and its
                // preference change only after an end date is picked, and a cancel moves the
                // spinner back.
                int selectedStatisticsPeriod = arg2 + 1;
                if(selectedStatisticsPeriod != statisticsPeriod) {
                    if(selectedStatisticsPeriod == 7)
                        showCustomPeriodDialog();
                    else {
                        statisticsPeriod = selectedStatisticsPeriod;
                        // This branch runs only for periods other than 7, so it hides the
                        // custom-range labels when they are visible.
                        if(statisticsPeriod == 7 ||
                                customPeriodFromLayout.getVisibility() == View.VISIBLE) {
                            customPeriodFromLayout.setVisibility(statisticsPeriod == 7 ? View.VISIBLE : View.GONE);
                            customPeriodToLayout.setVisibility(statisticsPeriod == 7 ? View.VISIBLE : View.GONE);
                        }
                        updateStatistics();
                        App.putIntPreference("statistics_period", statisticsPeriod);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}

        });

        customPeriodFromLayout = rootView.findViewById(R.id.statics_custom_period_from_layout);
        customPeriodToLayout = rootView.findViewById(R.id.statics_custom_period_to_layout);

        customPeriodFromText = rootView.findViewById(R.id.statics_custom_period_from);
        customPeriodToText = rootView.findViewById(R.id.statics_custom_period_to);

        customPeriodFromLayout.setVisibility(statisticsPeriod == 7 ? View.VISIBLE : View.GONE);
        customPeriodToLayout.setVisibility(statisticsPeriod == 7 ? View.VISIBLE : View.GONE);

        // Tapping either date label restarts the two-step choice from the start date.
        customPeriodFromLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustomPeriodDialog();
            }

        });
        customPeriodToLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showCustomPeriodDialog();
            }

        });

        // Custom dates survive across sessions; -1 from a missing preference marks a date as
        // unset.
        customPeriodYear1 = App.getIntPreference("statistics_customPeriod_year1", -1);
        customPeriodMonth1 = App.getIntPreference("statistics_customPeriod_month1", -1);
        customPeriodDay1 = App.getIntPreference("statistics_customPeriod_day1", -1);
        customPeriodYear2 = App.getIntPreference("statistics_customPeriod_year2", -1);
        customPeriodMonth2 = App.getIntPreference("statistics_customPeriod_month2", -1);
        customPeriodDay2 = App.getIntPreference("statistics_customPeriod_day2", -1);

        updateCustomPeriodTexts();

        // Restores the drill-down and graph choice; type and period come from preferences instead.
        if(savedInstanceState != null) {
            selectedItem = savedInstanceState.getInt("selectedItem");
            selectedInversion = savedInstanceState.getInt("selectedInversion");
            currentVisibleGraph = savedInstanceState.getInt("currentVisibleGraph");
        }

        updateGraphVisibility();

        // Starts the first load. It is called last, so every view that updateStatistics and the
        // load step use is already assigned.
        updateStatistics();

        return rootView;
    }

    /**
     * Asks for the custom range in two steps. The start picker opens on the saved start, or on
     * today; its callback then opens the end picker. Only a picked end date sets period 7 and
     * stores all six fields. Closing either picker without its date switches a custom period to 1
     * and reloads.
     */
    private void showCustomPeriodDialog() {
        Calendar calendar = new GregorianCalendar();
        if(customPeriodYear1 != -1 && customPeriodMonth1 != -1 && customPeriodDay1 != -1)
            calendar.set(customPeriodYear1, customPeriodMonth1, customPeriodDay1);

        DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // Picking a start clears the end, so an old end date cannot pair with the
                        // new start.
                        customPeriodYear1 = year;
                        customPeriodMonth1 = monthOfYear;
                        customPeriodDay1 = dayOfMonth;

                        customPeriodYear2 = -1;
                        customPeriodMonth2 = -1;
                        customPeriodDay2 = -1;

                        Calendar today = Calendar.getInstance();
                        Calendar selectedDateCalendar = new GregorianCalendar(customPeriodYear1,
                                customPeriodMonth1, customPeriodDay1);
                        int defaultYear, defaultMonth, defaultDay;
                        // The end picker opens on today when the start is in the past, and on the
                        // start date otherwise. Worked: a start of today has a midnight time, so
                        // it compares as earlier than now and the picker opens on today.
                        if(selectedDateCalendar.compareTo(today) < ZERO) {
                            defaultYear = today.get(Calendar.YEAR);
                            defaultMonth = today.get(Calendar.MONTH);
                            defaultDay = today.get(Calendar.DAY_OF_MONTH);
                        } else {
                            defaultYear = customPeriodYear1;
                            defaultMonth = customPeriodMonth1;
                            defaultDay = customPeriodDay1;
                        }

                        DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                customPeriodYear2 = year;
                                customPeriodMonth2 = monthOfYear;
                                customPeriodDay2 = dayOfMonth;

                                // Period 7 is only applied here, once both dates exist. The
                                // preferences below store the period and all six date fields
                                // together.
                                statisticsPeriod = 7;
                                customPeriodFromLayout.setVisibility(statisticsPeriod == 7 ? View.VISIBLE : View.GONE);
                                customPeriodToLayout.setVisibility(statisticsPeriod == 7 ? View.VISIBLE : View.GONE);
                                updateCustomPeriodTexts();

                                updateStatistics();
                                App.putIntPreference("statistics_period", statisticsPeriod);
                                App.putIntPreference("statistics_customPeriod_year1", customPeriodYear1);
                                App.putIntPreference("statistics_customPeriod_month1", customPeriodMonth1);
                                App.putIntPreference("statistics_customPeriod_day1", customPeriodDay1);
                                App.putIntPreference("statistics_customPeriod_year2", customPeriodYear2);
                                App.putIntPreference("statistics_customPeriod_month2", customPeriodMonth2);
                                App.putIntPreference("statistics_customPeriod_day2", customPeriodDay2);
                            }

                        }, defaultYear, defaultMonth,
                                defaultDay);

                        dialog.setThemeDark(app.isDarkTheme());
                        dialog.setTitle(getResources().getString(
                                R.string.statistics_custom_period_dialog_to_title));
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The end fields are still -1 when this dialog closes without a
                                // pick. The start date is then cleared and stored, and a custom
                                // period falls back to period 1.
                                if(customPeriodYear2 == -1 || customPeriodMonth2 == -1 || customPeriodDay2 == -1) {
                                    if(statisticsPeriod == 7)
                                        statisticsPeriod = 1;
                                    customPeriodFromLayout.setVisibility(View.GONE);
                                    customPeriodToLayout.setVisibility(View.GONE);

                                    customPeriodYear1 = customPeriodMonth1 = customPeriodDay1 = -1;
                                    App.putIntPreference("statistics_customPeriod_year1", customPeriodYear1);
                                    App.putIntPreference("statistics_customPeriod_month1", customPeriodMonth1);
                                    App.putIntPreference("statistics_customPeriod_day1", customPeriodDay1);

                                    App.putIntPreference("statistics_period", statisticsPeriod);

                                    updateCustomPeriodTexts();

                                    periodSpinner.setSelection(statisticsPeriod - 1);
                                    updateStatistics();
                                }
                            }
                        });
                        dialog.show(t_2, "ToDatePicker");
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        dialog.setThemeDark(app.isDarkTheme());
        dialog.setTitle(getResources().getString(
                R.string.statistics_custom_period_dialog_from_title));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The reset runs only when no start date was picked. The end fields are then
                // cleared and stored, a custom period falls back to 1, the labels are hidden and
                // the spinner is moved back before reloading.
                if(customPeriodYear1 == -1 || customPeriodMonth1 == -1 || customPeriodDay1 == -1) {
                    if(statisticsPeriod == 7)
                        statisticsPeriod = 1;
                    customPeriodFromLayout.setVisibility(View.GONE);
                    customPeriodToLayout.setVisibility(View.GONE);

                    customPeriodYear2 = customPeriodMonth2 = customPeriodDay2 = -1;
                    App.putIntPreference("statistics_customPeriod_year2", customPeriodYear2);
                    App.putIntPreference("statistics_customPeriod_month2", customPeriodMonth2);
                    App.putIntPreference("statistics_customPeriod_day2", customPeriodDay2);

                    App.putIntPreference("statistics_period", statisticsPeriod);

                    updateCustomPeriodTexts();

                    periodSpinner.setSelection(statisticsPeriod - 1);
                    updateStatistics();
                }
            }
        });
        dialog.show(t_2, "FromDatePicker");
    }

    /**
     * Both labels stay empty unless all six fields are set. When they are, each date is formatted
     * in the medium date style of the default locale.
     */
    public final void updateCustomPeriodTexts() {
        if(customPeriodYear1 == -1 || customPeriodMonth1 == -1 || customPeriodDay1 == -1 ||
                customPeriodYear2 == -1 || customPeriodMonth2 == -1 || customPeriodDay2 == -1) {
            customPeriodFromText.setText("");
            customPeriodToText.setText("");
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.set(customPeriodYear1, customPeriodMonth1, customPeriodDay1);
            customPeriodFromText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).
                    format(calendar.getTime()));

            calendar.set(customPeriodYear2, customPeriodMonth2, customPeriodDay2);
            customPeriodToText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).
                    format(calendar.getTime()));
        }
    }

    /**
     * Clears the background image animation that f0 starts, before calling the superclass.
     */
    @Override
    public void b0() {

        rootView.findViewById(R.id.background_image).clearAnimation();

        super.b0();
    }

    /**
     * Loads drillresults_background and starts it on the background image before calling the
     * superclass.
     */
    @Override
    public void f0() {

        Animation animation = AnimationUtils.loadAnimation(
                activity, R.anim.drillresults_background);
        rootView.findViewById(R.id.background_image).startAnimation(animation);

        super.f0();
    }

    /**
     * Stores the drill-down and graph choice that onCreateView restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("selectedItem", selectedItem);
        outState.putInt("selectedInversion", selectedInversion);
        outState.putInt("currentVisibleGraph", currentVisibleGraph);

        super.onSaveInstanceState(outState);
    }

    /**
     * In a detail view, back returns to the list of all items instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if(selectedItem != -1) {
            selectedItem = -1;
            selectedInversion = 0;
            updateStatistics();
        } else {
            super.onBackPressed();
            activity.afterBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the two menu entries handled here.
        if(item.getItemId() == R.id.menu_export_database) {
            showExportDialog();
            return true;
        } else if(item.getItemId() == R.id.menu_import_database) {
            showImportDialog();
            return true;
        }

        return false;
    }

    /**
     * Without storage write permission it requests the permission and returns without showing a
     * dialog. With the permission, a confirmation dialog starts the copy thread.
     */
    public void showExportDialog() {
        if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 5680);
            return;
        }

        ColorUtils.showDialog(activity,
                R.string.statistics_export_title,
                R.string.statistics_export_text,
                R.string.statistics_export_button, R.string.dialog_cancel, ZERO,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        (new ExportDatabaseThread()).start();
                    }
                }, null);

    }

    /**
     * Runs off the UI thread. It copies the file behind getDatabasePath("GlobalStats.db") byte for
     * byte into the public Downloads folder, then shows a success or error toast.
     */
    public class ExportDatabaseThread extends Thread {
        @Override
        public void run() {
            Calendar calendar = Calendar.getInstance();
            // The file name carries the current date as yyyyMMdd and the time as HHmmss, so each
            // export gets its own file unless two start in the same second.
            String outFileName = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getPath() + "/CompleteEarTrainerStatistics-" +
                    new SimpleDateFormat("yyyyMMdd").format(calendar.getTime()) + "-" +
                    new SimpleDateFormat("HHmmss").format(calendar.getTime()) + ".db";

            StatsDatabase.getInstance(activity);
            Context context = activity;
            g.a.a.k.a.b("Exporting database to " + outFileName);
            boolean success = false;
            try {
                File databasePath = context.getDatabasePath("GlobalStats.db");
                try (FileInputStream input = new FileInputStream(databasePath);
                     OutputStream output = new FileOutputStream(outFileName)) {
                // Copies in 1024-byte chunks until read returns a count of zero or less.
                byte[] buffer = new byte[1024];
                int read;
                while((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                output.flush();
                output.close();
                input.close();
                }
                // success is set only when opening, copying and closing all finished without an
                // IOException.
                success = true;
            } catch (FileNotFoundException e) {
                g.a.a.k.a.a("exportDatabase(): file not found.");
            } catch (IOException e) {
                g.a.a.k.a.a("exportDatabase(): IOException.");
            }
            if(success)
                ColorUtils.showToast(R.string.statistics_export_success);
            else
                ColorUtils.showToast(R.string.statistics_export_error);
        }
    }

    /**
     * Uses the same permission check as export. Confirming opens a system chooser for any file
     * type, and the result arrives in onActivityResult with request code 6489.
     */
    public void showImportDialog() {
        if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 5679);
            return;
        }

        ColorUtils.showDialog(activity,
                R.string.statistics_import_title,
                R.string.statistics_import_text,
                R.string.statistics_import_button, R.string.dialog_cancel, ZERO,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.setType("*/*");
                        startActivityForResult(Intent.createChooser(
                                i, getResources().getString(R.string.statistics_import_chooser_title)), 6489);
                    }
                }, null);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 6489) {
            if (data == null)
                return;

            // The path is the last URI segment with everything up to the first ':' removed, below
            // the external storage, so "primary:Download/stats.db" becomes
            // "<external storage>/Download/stats.db". When there is no ':', indexOf gives -1 and
            // the whole segment is kept.
            String inFileName = data.getData().getLastPathSegment();
            inFileName = Environment.getExternalStorageDirectory().getPath() + "/"
                    + inFileName.substring(inFileName.indexOf(":") + 1);

            (new ImportDatabaseThread(inFileName)).start();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Replaces the app's statistics database with the file at path, on a background thread.
     */
    public class ImportDatabaseThread extends Thread {
        public String path;

        public ImportDatabaseThread(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            StatsDatabase database = StatsDatabase.getInstance(activity);
            String inFileName = path;
            Context context = activity;
            g.a.a.k.a.b("Importing database from " + inFileName);
            boolean success = false;
            // A path that does not exist skips the copy and reports an error.
            if(!new File(inFileName).exists()) {
                g.a.a.k.a.a("importDatabase(): file does not exists.");
            } else {
                try {
                    // The open connection is closed, the chosen file is copied over GlobalStats.db,
                    // and the database is then opened for writing and closed.
                    database.helper.close();
                    g.a.a.k.a.z(inFileName, context.getDatabasePath("GlobalStats.db").getPath());
                    database.helper.getWritableDatabase().close();
                    success = true;
                } catch (IOException e) {
                    g.a.a.k.a.a("importDatabase(): IOException.");
                }
            }
            if(success)
                ColorUtils.showToast(R.string.statistics_import_success);
            else
                ColorUtils.showToast(R.string.statistics_import_error);

            // Runs on the UI thread after every import attempt, whether or not the copy succeeded.
            App.runOnUiThread(PostImportTask.INSTANCE);
        }
    }

    /**
     * Resets the screen for a new load. It scrolls to the top, clears the rows and graph data,
     * restores the default axis ranges and sets the title for the list or the selected item. It
     * then shows the loading indicator and schedules loadDataTask. It touches views, so it must
     * run on the UI thread.
     */
    public final void updateStatistics() {
        rootView.findViewById(R.id.scrollView).scrollTo(0, 0);

        detailsItemsLayout.removeAllViews();
        detailsItemsLayout.setVisibility(View.GONE);

        detailsTitleText.setVisibility(View.GONE);
        detailsText.findViewById(R.id.statistics_details_text).
                setVisibility(View.GONE);

        percentageGraph.clearData();
        timeGraph.clearData();
        countGraph.clearData();
        // Default axes are 0–100% with 6 lines, 0–1s with 3 lines and 0–5 with 6 lines.
        // addGraphSeries only raises the time and count maxima, so they must be reset for each
        // load.
        percentageGraph.setMinimumValue(0, "0%");
        percentageGraph.setMaximumValue(100, "100%");
        percentageGraph.setNumberOfYAxisLines(6);
        timeGraph.setMinimumValue(0, "0s");
        timeGraph.setMaximumValue(1, "1s");
        timeGraph.setNumberOfYAxisLines(3);
        countGraph.setMinimumValue(0, "0");
        countGraph.setMaximumValue(5, "5");
        countGraph.setNumberOfYAxisLines(6);

        notEnoughDataText.setVisibility(View.GONE);

        if(statisticsType <= 3) {
            if(selectedItem == -1) {
                titleText.setText(getResources().
                        getString(R.string.statistics_all_intervals_title));
            } else {
                // The id is split into tens and units. Worked: 53 gives the arguments 5 and 3.
                Interval interval = new Interval(
                        selectedItem / 10, selectedItem % 10);
                titleText.setText(g.j.a.c.c(g.a.a.k.a.f0(interval, getResources())));
            }
        } else if(statisticsType <= 6) {
            if(selectedItem == -1) {
                titleText.setText(getResources().
                        getString(R.string.statistics_all_chords_title));
            } else {
                String chordName = ChordNames.getName(selectedItem, "{", "}", true);

                if(selectedInversion > 0)
                    chordName += ", " + g.a.a.k.a.R(selectedInversion, getResources());

                titleText.setText(ColorUtils.getInstance().formatText(chordName, false));
            }
        } else if(statisticsType <= 9) {
            if(selectedItem == -1) {
                titleText.setText(getResources().
                        getString(R.string.statistics_all_scales_title));
            } else {
                String scaleName = g.a.a.k.a.r0(
                        selectedItem, getResources(), "[[b]]", "[[n]]", "[[#]]");
                titleText.setText(ColorUtils.getInstance().formatText(g.j.a.c.c(scaleName), false));
            }
        } else {
            if(selectedItem == -1) {
                titleText.setText(getResources().
                        getString(R.string.statistics_all_chord_degrees_title));
            } else {
                // Chord degree ids are split by division. Worked: for 2105, the first value is
                // 2105 / 1000 = 2 and the chord type is 2105 % 100 = 5; ChordDegrees reads the
                // alteration from the full id.
                String intervalText = g.a.a.k.a.i0(
                        selectedItem / 1000, getResources()) + " - " +
                        ChordDegrees.getChordName(selectedItem / 1000,
                        ChordDegrees.getAlteration(selectedItem), selectedItem % 100,
                                "{", "}");

                intervalText = intervalText.substring(0, 1).
                        toUpperCase(app.locale) + intervalText.substring(1);

                if(selectedInversion > 0)
                    intervalText += ",\n" + g.a.a.k.a.R(selectedInversion, getResources());

                titleText.setText(ColorUtils.getInstance().formatText(intervalText, false));
            }
        }

        loadingLayout.setVisibility(View.VISIBLE);
        loadingCircle.setVisibility(View.VISIBLE);

        // The new generation makes any queued or running older load stale. Posting to the view
        // defers the start until the current UI work is done. If another update comes first, this
        // post sees a newer generation and does nothing.
        final int generation = ++loadGeneration;
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if(generation != loadGeneration)
                    return;
                App.runInBackground(new loadDataTask());
            }
        });
    }
    
    /**
     * Adds one header row with the list's summary, then one subrow per date bucket. The list must
     * not be empty: index 0 is the summary, and each later entry is a bucket whose label depends
     * on which date fields are set.
     */
    private void addDateItems(String name, List list) {
    	View statisticsItemView = layoutInflater.inflate(
                R.layout.statistics_item, detailsItemsLayout, false);
        ((TextView) statisticsItemView.findViewById(R.id.name)).
                setText(ColorUtils.getInstance().formatText(name, false));
        final TextView percentageTextView = statisticsItemView.
                findViewById(R.id.value_percentage);
        final TextView averageTimeTextView = statisticsItemView.
                findViewById(R.id.value_average_response_time);
		final TextView numbersTextView = statisticsItemView.
        		findViewById(R.id.value_numbers);
        
        // A summary with zero questions shows dashes instead of values.
        if ((Integer) ((HashMap<String, Object>)list.get(0)).get("numberOfQuestions") > 0) {
        	percentageTextView.setText(Math.round(
        			(Float) ((HashMap<String, Object>)list.get(0)). 
        			get("percentageOfCorrectQuestions")) + "%");
        	// Response time is stored in milliseconds and shown in seconds with three decimals, in
        	// the default locale's number format. Worked: 1234 becomes 1.234s.
        	averageTimeTextView.setText(
        			String.format("%.3f", (
        			(Integer) ((HashMap<String, Object>)list.get(0)).
        	        	get("averageResponseTime") / 1000.0)) + "s");
            numbersTextView.setText(((HashMap<String, Object>)list.get(0)).
            		get("numberOfCorrectQuestions") + "/" +
            		((HashMap<String, Object>)list.get(0)).get("numberOfQuestions"));
        }
        else {
        	percentageTextView.setText("- %");
        	averageTimeTextView.setText("-");
        	numbersTextView.setText("-");
        }

        detailsItemsLayout.addView(statisticsItemView);

        Calendar calendar = Calendar.getInstance();

        // Starts at 1 because index 0 was already shown as the header row.
        for (int i = 1; i < list.size(); i++) {
        	statisticsItemView = layoutInflater.inflate(
                    R.layout.statistics_subitem, detailsItemsLayout, false);
        	
        	// A bucket with day above -1 is a single day; otherwise one with month above -1 is a
        	// month; otherwise it is a whole year. The calendar is reused, and only its date
        	// fields are reset each time.
        	if((Integer) ((HashMap<String, Object>)list.get(i)).get("day") > -1) {
        		calendar.set((Integer)((HashMap<String, Object>)list.get(i)).get("year"),
        					(Integer)((HashMap<String, Object>)list.get(i)).get("month"),
        					(Integer) ((HashMap<String, Object>)list.get(i)).get("day"));
                ((TextView) statisticsItemView.findViewById(R.id.name)).
                        setText(DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).
                                format(calendar.getTime()));
        	} else if ((Integer) ((HashMap<String, Object>)list.get(i)).get("month") > -1) {
        		calendar.set((Integer)((HashMap<String, Object>)list.get(i)).get("year"),
                		 	 (Integer)((HashMap<String, Object>)list.get(i)).get("month"),
                		 	 1);
        		 ((TextView) statisticsItemView.findViewById(R.id.name)).
        		 setText(new SimpleDateFormat("MMM yyyy", app.locale).
                		 format(calendar.getTime()));
        	} else {
        		calendar.set((Integer)((HashMap<String, Object>)list.get(i)).get("year"), 0, 1);
        		 ((TextView) statisticsItemView.findViewById(R.id.name)).
        		 setText(new SimpleDateFormat("yyyy", app.locale).
                		 format(calendar.getTime()));
        	}
        	
        	if ((Integer) ((HashMap<String, Object>)list.get(i)).get("numberOfQuestions") > 0) {
	            ((TextView)statisticsItemView.findViewById(R.id.value_percentage)).setText(Math.round(
	            		(Float) ((HashMap<String, Object>)list.get(i)).get("percentageOfCorrectQuestions")) + "%");
	            ((TextView)statisticsItemView.findViewById(R.id.value_average_response_time)).setText(
	            		String.format("%.3f", (
	            		(Integer) ((HashMap<String, Object>)list.get(i)).
	                    	get("averageResponseTime") / 1000.0)) + "s");
	            ((TextView)statisticsItemView.findViewById(R.id.value_numbers)).setText(
	            		((HashMap<String, Object>)list.get(i)).get("numberOfCorrectQuestions") + "/" +
	                    ((HashMap<String, Object>)list.get(i)).get("numberOfQuestions"));
        	}
        	else {
	        	((TextView)statisticsItemView.findViewById(R.id.value_percentage)).setText("- %");
	        	((TextView)statisticsItemView.findViewById(R.id.value_average_response_time)).setText("-");
	        	((TextView)statisticsItemView.findViewById(R.id.value_numbers)).setText("-");
        	}

            detailsItemsLayout.addView(statisticsItemView);
        }
    }
    
    // Adds an item row followed by its direction rows; returns whether a filled direction row was added
    private boolean addStatisticsItem(String name, HashMap<String, Object> item, View.OnClickListener listener) {
        View statisticsItemView = layoutInflater.inflate(
                R.layout.statistics_item, detailsItemsLayout, false);
        ((TextView) statisticsItemView.findViewById(R.id.name)).
                setText(ColorUtils.getInstance().formatText(name, false));
        final TextView percentageTextView = statisticsItemView.
                findViewById(R.id.value_percentage);
        final TextView averageTimeTextView = statisticsItemView.
                findViewById(R.id.value_average_response_time);
		final TextView numbersTextView = statisticsItemView.
        		findViewById(R.id.value_numbers);
		
        // The item map must hold all four total keys, because these unboxings throw if any of them
        // is missing.
        percentageTextView.setText(Math.round(
                (Float) item.get("percentageOfCorrectQuestions")) + "%");
        int responseTime = (Integer) item.get("averageResponseTime");
        averageTimeTextView.setText(
                String.format("%.3f", responseTime / 1000.0) + "s");
        numbersTextView.setText(item.get("numberOfCorrectQuestions") + "/" +
                item.get("numberOfQuestions"));
        
        statisticsItemView.setOnClickListener(listener);

        detailsItemsLayout.addView(statisticsItemView);
        
        boolean atLeastOneSubitem = false;
        // The ascending row needs descending data as well, unless the type is 1, 2, 5 or 10; type
        // 10 also needs harmonic data. When shown without descending data in types 2, 5 and 10 it
        // is labeled melodic, and otherwise ascending.
        if(item.get("ascending") != null &&
                (item.get("descending") != null || statisticsType == 2 ||
                statisticsType == 1 ||
                statisticsType == 5 ||
                statisticsType == 10) &&
                !(statisticsType == 10 &&
                    item.get("harmonic") == null)) {
            HashMap<String, Object> a = (HashMap<String, Object>) item.get("ascending");

            statisticsItemView = layoutInflater.inflate(
                    R.layout.statistics_subitem, detailsItemsLayout, false);
            ((TextView) statisticsItemView.findViewById(R.id.name)).setText(item.get("descending") != null ?
                    R.string.statistics_ascending : (statisticsType == 2 ||
                statisticsType == 5 ||
                statisticsType == 10) ?
                    R.string.statistics_melodic : R.string.statistics_ascending);
            ((TextView) statisticsItemView.findViewById(R.id.value_percentage)).
                    setText(Math.round(
                            (Float) a.get("percentageOfCorrectQuestions")) + "%");
            ((TextView) statisticsItemView.findViewById(R.id.value_average_response_time)).
                    setText(
                            String.format("%.3f", (
                                    (Integer) a.get("averageResponseTime") / 1000.0)) + "s");
            ((TextView) statisticsItemView.findViewById(R.id.value_numbers)).setText(
                    a.get("numberOfCorrectQuestions") + "/" +
                            a.get("numberOfQuestions"));
            statisticsItemView.setOnClickListener(listener);

            detailsItemsLayout.addView(statisticsItemView);
            
            atLeastOneSubitem = true;
        } else if(item.get("ascending") == null && statisticsType == 1) {
            // Type 1 always shows both direction rows, with dashes for a missing one. These
            // placeholders do not count as filled subrows.
            statisticsItemView = layoutInflater.inflate(
                    R.layout.statistics_subitem, detailsItemsLayout, false);
            ((TextView) statisticsItemView.findViewById(R.id.name)).setText(R.string.statistics_ascending);
            ((TextView) statisticsItemView.findViewById(R.id.value_percentage)).setText("- %");
            ((TextView) statisticsItemView.findViewById(R.id.value_average_response_time)).setText("-");
            ((TextView) statisticsItemView.findViewById(R.id.value_numbers)).setText("-");
            statisticsItemView.setOnClickListener(listener);

            detailsItemsLayout.addView(statisticsItemView);
        }
        // The descending row needs ascending data, unless the type is 1, 2 or 5. When shown
        // without ascending data in types 2 and 5 it is labeled melodic.
        if(item.get("descending") != null &&
                (item.get("ascending") != null || statisticsType == 2 ||
                statisticsType == 1 ||
                statisticsType == 5)) {
            HashMap<String, Object> d = (HashMap<String, Object>) item.get("descending");

            statisticsItemView = layoutInflater.inflate(
                    R.layout.statistics_subitem, detailsItemsLayout, false);
            ((TextView) statisticsItemView.findViewById(R.id.name)).setText(item.get("ascending") != null ?
                    R.string.statistics_descending : (statisticsType == 2 ||
                    statisticsType == 5) ?
                    R.string.statistics_melodic : R.string.statistics_descending);
            ((TextView) statisticsItemView.findViewById(R.id.value_percentage)).
                    setText(Math.round(
                            (Float) d.get("percentageOfCorrectQuestions")) + "%");
            ((TextView) statisticsItemView.findViewById(R.id.value_average_response_time)).
                    setText(
                            String.format("%.3f", (
                                    (Integer) d.get("averageResponseTime") / 1000.0)) + "s");
            ((TextView) statisticsItemView.findViewById(R.id.value_numbers)).setText(
                    d.get("numberOfCorrectQuestions") + "/" +
                            d.get("numberOfQuestions"));
            statisticsItemView.setOnClickListener(listener);

            detailsItemsLayout.addView(statisticsItemView);

            atLeastOneSubitem = true;
        } else if(item.get("descending") == null && statisticsType == 1) {
            // The same type 1 placeholder, for a missing descending breakdown.
            statisticsItemView = layoutInflater.inflate(
                    R.layout.statistics_subitem, detailsItemsLayout, false);
            ((TextView) statisticsItemView.findViewById(R.id.name)).setText(R.string.statistics_descending);
            ((TextView) statisticsItemView.findViewById(R.id.value_percentage)).setText("- %");
            ((TextView) statisticsItemView.findViewById(R.id.value_average_response_time)).setText("-");
            ((TextView) statisticsItemView.findViewById(R.id.value_numbers)).setText("-");
            statisticsItemView.setOnClickListener(listener);

            detailsItemsLayout.addView(statisticsItemView);
        }

        if(item.get("harmonic") != null) {
            // For type 10, harmonic data without any direction data adds no subrows at all.
            if(statisticsType == 10 &&
                    item.get("ascending") == null && item.get("descending") == null)
                return atLeastOneSubitem;

            // For other types, harmonic data alone gets a melodic placeholder above it, so the
            // melodic and harmonic rows always appear as a pair.
            if(statisticsType != 10 &&
                    item.get("ascending") == null && item.get("descending") == null) {
                statisticsItemView = layoutInflater.inflate(
                        R.layout.statistics_subitem, detailsItemsLayout, false);
                ((TextView) statisticsItemView.findViewById(R.id.name)).setText(R.string.statistics_melodic);
                ((TextView) statisticsItemView.findViewById(R.id.value_percentage)).setText("- %");
                ((TextView) statisticsItemView.findViewById(R.id.value_average_response_time)).setText("-");
                ((TextView) statisticsItemView.findViewById(R.id.value_numbers)).setText("-");
                statisticsItemView.setOnClickListener(listener);

                detailsItemsLayout.addView(statisticsItemView);
            }

            HashMap<String, Object> h = (HashMap<String, Object>) item.get("harmonic");

            statisticsItemView = layoutInflater.inflate(
                    R.layout.statistics_subitem, detailsItemsLayout, false);
            ((TextView) statisticsItemView.findViewById(R.id.name)).setText(R.string.statistics_harmonic);
            ((TextView) statisticsItemView.findViewById(R.id.value_percentage)).
                    setText(Math.round(
                            (Float) h.get("percentageOfCorrectQuestions")) + "%");
            ((TextView) statisticsItemView.findViewById(R.id.value_average_response_time)).
                    setText(
                            String.format("%.3f", (
                                    (Integer) h.get("averageResponseTime") / 1000.0)) + "s");
            ((TextView) statisticsItemView.findViewById(R.id.value_numbers)).setText(
                    h.get("numberOfCorrectQuestions") + "/" +
                            h.get("numberOfQuestions"));
            statisticsItemView.setOnClickListener(listener);

            detailsItemsLayout.addView(statisticsItemView);
            
            atLeastOneSubitem = true;
        } else if((statisticsType == 2 ||
                statisticsType == 5) &&
                (item.get("ascending") != null || item.get("descending") != null)) {
            // Types 2 and 5 with direction data but no harmonic data show a harmonic placeholder
            // row.
            statisticsItemView = layoutInflater.inflate(
                    R.layout.statistics_subitem, detailsItemsLayout, false);
            ((TextView) statisticsItemView.findViewById(R.id.name)).setText(R.string.statistics_harmonic);
            ((TextView) statisticsItemView.findViewById(R.id.value_percentage)).setText("- %");
            ((TextView) statisticsItemView.findViewById(R.id.value_average_response_time)).setText("-");
            ((TextView) statisticsItemView.findViewById(R.id.value_numbers)).setText("-");
            statisticsItemView.setOnClickListener(listener);

            detailsItemsLayout.addView(statisticsItemView);
        }
        
        // Worked: for type 2, an item with only ascending data gets a filled melodic row and a
        // harmonic placeholder, so the method returns true. For type 1 with no direction data it
        // gets two placeholders and returns false.
        return atLeastOneSubitem;
    }

    /**
     * Adds a separator row: true selects the statistics_separator_item layout, and false selects
     * statistics_separator.
     */
    private void addSeparator(boolean darkTheme) {
        View separatorView = layoutInflater.inflate(darkTheme ?
                R.layout.statistics_separator_item : R.layout.statistics_separator,
                detailsItemsLayout, false);

        detailsItemsLayout.addView(separatorView);
    }

    /**
     * Adds one series to each of the three graphs from the date buckets of data, skipping the
     * summary at index 0. Buckets without questions become -1 points, or a -1 pair, so every
     * series keeps one entry per bucket. The time and count maxima grow to fit the data and never
     * shrink within one load.
     */
    private void addGraphSeries(int color, int labelResource, ArrayList<HashMap<String, Object>> data) {
        if(!F())
            return;

        String label = getResources().getString(labelResource);

        ArrayList<Float> graph1Series = new ArrayList<Float>();
        if(data != null) {
            // Percentages are taken as stored, so they fit the fixed 0–100 axis set in
            // updateStatistics.
            for (int i = 1; i < data.size(); i++) {
                if ((Integer) data.get(i).get("numberOfQuestions") > 0)
                    graph1Series.add((Float) data.get(i).get("percentageOfCorrectQuestions"));
                else
                    graph1Series.add(-1f);
            }
        }
        percentageGraph.addSeries(color, label, graph1Series);

        ArrayList<Float> graph2Series = new ArrayList<Float>();
        if(data != null) {
            for (int i = 1; i < data.size(); i++) {
                if ((Integer) data.get(i).get("numberOfQuestions") > 0) {
                    // Worked: 2345 ms is 2.345 s, rounded up to 3. If that is above the current
                    // maximum, the axis becomes 0–3s with max(3, 4) = 4 lines, one per whole
                    // second.
                    float responseTime = (Integer) data.get(i).get("averageResponseTime") / 1000f;
                    graph2Series.add(responseTime);

                    float ceiledResponseTime = (float) Math.ceil(responseTime);
                    if(ceiledResponseTime > timeGraph.getMaximumValue()) {
                        timeGraph.setMaximumValue(ceiledResponseTime, (int) ceiledResponseTime + "s");
                        int numberOfYLines = Math.max(3, (int) ceiledResponseTime + 1);
                        timeGraph.setNumberOfYAxisLines(numberOfYLines);
                    }
                } else
                    graph2Series.add(-1f);
            }
        }
        timeGraph.addSeries(color, label, graph2Series);

        ArrayList<Pair<Float, Float>> graph3Series = new
                ArrayList<Pair<Float, Float>>();
        if(data != null) {
            for (int i = 1; i < data.size(); i++) {
                if ((Integer) data.get(i).get("numberOfQuestions") > 0) {
                    Pair<Float, Float> pair = Pair.create(((Integer) data.get(i).get("numberOfCorrectQuestions")).floatValue(),
                            ((Integer) data.get(i).get("numberOfQuestions")).floatValue());
                    graph3Series.add(pair);

                    // Counts above 5 round up to the next multiple of 10. The line count is the
                    // largest divisor of that maximum from 9 down to 5, or 10 if none divides it,
                    // plus one. Worked: 23 questions gives 30, which 6 divides, so 7 lines; 10
                    // questions gives 10, which 5 divides, so 6 lines.
                    float maximumValue = pair.second > 5 ? (float) Math.ceil(pair.second / 10) * 10 : 5;

                    if(maximumValue > countGraph.getMaximumValue()) {
                        countGraph.setMaximumValue(maximumValue, "" + (int) maximumValue);
                        int numberOfLines = 10;
                        for(int j = 9; j >= 5; j--) {
                            if((int) maximumValue % j == 0) {
                                numberOfLines = j;
                                break;
                            }
                        }
                        countGraph.setNumberOfYAxisLines(numberOfLines + 1);
                    }
                } else
                    graph3Series.add(Pair.create(-1f, -1f));
            }
        }
        countGraph.setIsBars(true);
        // At most 4 series; a bar series leaves its line series slot empty
        if(countGraph.series.size() < 4) {
            // Worked: after the all and melodic series were added, index is 2, so this series uses
            // slot 2 of seriesColors and seriesNames.
            int index = countGraph.series.size();
            countGraph.seriesColors[index] = color;
            countGraph.seriesNames[index] = label;
            countGraph.barSeries.add(graph3Series);
            countGraph.series.add(null);
            countGraph.dataChanged = true;
            countGraph.invalidate();
        }
    }

    /**
     * Children that are not ViewGroups are skipped. Every ViewGroup child is expected to hold the
     * views for graphs 1, 2 and 3 at indices 1, 2 and 3. Only the one matching the given graph
     * stays visible.
     */
    public void updateItemVisibility(int currentVisibleGraph) {
        for(int i = 0; i < detailsItemsLayout.getChildCount(); i++) {
            View child = detailsItemsLayout.getChildAt(i);
            if(! (child instanceof ViewGroup))
                continue;

            ViewGroup box = (ViewGroup) child;

            View graph1Element = box.getChildAt(1);
            graph1Element.setVisibility(currentVisibleGraph == 1 ? View.VISIBLE : View.GONE);

            View graph2Element = box.getChildAt(2);
            graph2Element.setVisibility(currentVisibleGraph == 2 ? View.VISIBLE : View.GONE);

            View graph3Element = box.getChildAt(3);
            graph3Element.setVisibility(currentVisibleGraph == 3 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the graph chosen by currentVisibleGraph with its legend text, then applies the same
     * choice to the row columns.
     */
    public void updateGraphVisibility() {
        if(currentVisibleGraph == 1) {
            percentageGraph.setVisibility(View.VISIBLE);
            timeGraph.setVisibility(View.GONE);
            countGraph.setVisibility(View.GONE);
            graphLegendText.setText(getResources().getString(R.string.statistics_graph1));
        } else if(currentVisibleGraph == 2) {
            percentageGraph.setVisibility(View.GONE);
            timeGraph.setVisibility(View.VISIBLE);
            percentageGraph.setVisibility(View.GONE);
            graphLegendText.setText(getResources().getString(R.string.statistics_graph2));
        } else if(currentVisibleGraph == 3) {
            percentageGraph.setVisibility(View.GONE);
            timeGraph.setVisibility(View.GONE);
            countGraph.setVisibility(View.VISIBLE);
            graphLegendText.setText(getResources().getString(R.string.statistics_graph3));
        }

        updateItemVisibility(currentVisibleGraph);
    }
}
