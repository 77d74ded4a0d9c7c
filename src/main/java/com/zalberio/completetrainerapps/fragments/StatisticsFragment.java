/*
 * Shows statistics for one drill type and period as three graphs (percentage correct, average
 * response time, question counts), one visible at a time, plus detail rows. Type, period and
 * custom dates come from spinners and a date picker and persist as App int prefs; the selected
 * item and visible graph persist through saved instance state. reloadStatistics resets views and
 * title on the main thread, while loadDataTask computes the time window, queries GlobalStatsDb
 * into shared list fields and posts back to the main thread only if the fragment is still added.
 * Static helpers render result maps into graphs and rows; menu items export or import the database
 * file.
 */
package com.zalberio.completetrainerapps.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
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

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.widget.LineGraphView;
import com.zalberio.musictheory.Chord;
import com.zalberio.musictheory.Interval;
import com.zalberio.musictheory.Key;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import unnamed.ChainSolver;
import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.MiscHelpers;
import unnamed.CrashReporter;
import androidx.activity.result.ActivityResultLauncher;
import unnamed.StatisticsClickAction;
import unnamed.StatisticsDialogAction;
import unnamed.StatisticsDatePickerAction;
import unnamed.StatisticsTask;
import unnamed.MultiTypeHolder;
import unnamed.GlobalStatsDb;
import unnamed.ResultContract;
import unnamed.MessageLogger;
import unnamed.SoundBankUtil;
import unnamed.ImageLoader;

public class StatisticsFragment extends BaseFragment {
  public FrameLayout loadingLayout;
  public MaterialProgressBar loadingCircle;
  public TextView titleText;
  public TextView graphLegendText;
  /**
   * Graph 1 plots percentage correct on 0–100%, graph 2 average response time in seconds, and
   * graph 3 correct and total question counts as bars. reloadStatistics resets all three, and
   * updateGraphVisibility shows only the one numbered by currentVisibleGraph.
   */
  public LineGraphView graphView1;
  public LineGraphView graphView2;
  public LineGraphView graphView3;
  public TextView notEnoughDataText;
  public TextView detailsTitleText;
  public TextView detailsText;
  public LinearLayout detailsItemsLayout;
  public Spinner typeSpinner, periodSpinner;
  public LinearLayout customFromLayout, customToLayout;
  public TextView customFromText, customToText;

  /**
   * Resolved from theme attributes each time onCreateView runs, so they follow the current
   * activity theme.
   */
  public int actionBarLevel1Color, actionBarLevel4Color, actionBarLevel2Color, actionBarLevel3Color;

  /**
   * statisticsType is the type spinner position plus one, in 1..10: 1–3 intervals, 4–6 chords, 7–9
   * scales and 10 chord degrees. selectedItem -1 means all items of that category.
   * selectedInversion 0 adds no inversion to the title, and for chords and chord degrees it is
   * passed to the queries.
   */
  public int statisticsType = 2, selectedItem = -1, selectedInversion = 0;
  /**
   * Period spinner position plus one. loadDataTask reads 1 as 7 days, 2 as 14 days, 3 as 30 days,
   * 4 as six calendar months, 5 as twelve calendar months and 7 as the custom dates. Any other
   * value gives no time bounds.
   */
  public int statisticsPeriod = 1;
  /**
   * 1, 2 or 3; picks the shown graph and the value column shown in each detail row, and is kept in
   * the saved instance state.
   */
  public int currentVisibleGraph = 1;

  /**
   * -1 means unset. The values go straight into Calendar.set, so months count from 0. The "1"
   * fields are the start of the custom range and the "2" fields the inclusive last day.
   */
  public int customPeriodYear1, customPeriodMonth1, customPeriodDay1,
          customPeriodYear2, customPeriodMonth2, customPeriodDay2;

  /**
   * False until the first reloadStatistics call. Set back to false when a query throws
   * IllegalStateException.
   */
  public boolean dataLoaded = false;

  /**
   * Each list holds HashMaps. Index 0 is the total for the whole window and indices 1 and up are
   * one bucket each, with the keys numberOfQuestions, numberOfCorrectQuestions,
   * percentageOfCorrectQuestions (Float), averageResponseTime (Integer milliseconds) and
   * day/month/year. loadDataTask writes them on a background thread; they are read after it posts
   * back.
   */
  public ArrayList results, ascendingResults, descendingResults, fallbackResults, harmonicResults;
  /**
   * Filled by buildStatistics only when selectedItem is -1; with a single item selected it stays
   * null after loadDataTask clears it.
   */
  public HashMap periodResults;

  /**
   * Registered in the constructor, because AndroidX requires registerForActivityResult before the
   * fragment reaches the CREATED state.
   */
  public final ActivityResultLauncher<android.content.Intent> storagePermissionLauncher;

  public StatisticsFragment() {
    ResultContract contract = new ResultContract(1);
    storagePermissionLauncher = registerForActivityResult(
            contract,
            new AuthResultHandler(this)
    );
  }

  /**
   * Inflates the layout, wires both spinners and the custom date rows, and restores the prefs and
   * saved selection. Only then does it call updateGraphVisibility and reloadStatistics, so the
   * first load already uses the restored type, period, item and graph.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    actionBarLevel1Color = AppUtils.resolveThemeData(R.attr.App_ActionBarLevel1Color, activity);
    actionBarLevel4Color = AppUtils.resolveThemeData(R.attr.App_ActionBarLevel4Color, activity);
    actionBarLevel2Color = AppUtils.resolveThemeData(R.attr.App_ActionBarLevel2Color, activity);
    actionBarLevel3Color = AppUtils.resolveThemeData(R.attr.App_ActionBarLevel3Color, activity);

    fragmentView = inflateFragment(R.layout.fragment_base,
            R.layout.fragment_statistics, container);

    loadingLayout = fragmentView.findViewById(R.id.loading_layout);
    loadingCircle = fragmentView.findViewById(R.id.loading_circle);
    titleText = fragmentView.findViewById(R.id.statistics_title);
    graphLegendText = fragmentView.findViewById(R.id.graph_legend);
    notEnoughDataText = fragmentView.findViewById(R.id.not_enough_data);
    detailsTitleText = fragmentView.findViewById(R.id.statistics_details_title);
    detailsText = fragmentView.findViewById(R.id.statistics_details_text);
    detailsItemsLayout = fragmentView.findViewById(R.id.details_items_layout);

    // Caps the width of the rows' container at the smaller of the screen width and
    // statistics_layout_maxWidth. For example, a 1080 px screen with a 600 px limit gives 600 px,
    // and a 480 px screen stays at 480 px.
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
            ((ViewGroup) detailsItemsLayout.getParent()).getLayoutParams();
    layoutParams.width = Math.min(activity.setupHelper.getScreenWidth(), getResources()
            .getDimensionPixelSize(R.dimen.statistics_layout_maxWidth));
    ((ViewGroup) detailsItemsLayout.getParent()).setLayoutParams(layoutParams);

    ImageView backgroundImage = fragmentView.findViewById(R.id.background_image);

    ImageLoader.load("drill_results_background.png", backgroundImage);

    // A resolved value of 0 means no tint, so the image is only tinted when the theme supplies a
    // non-zero value.
    int backgroundTint = AppUtils.resolveThemeData(
            R.attr.App_DrillResultsBackgroundImageTint, activity);
    if(backgroundTint != 0) {
      AppUtils.tintImage(backgroundImage, backgroundTint);
    }

    // On wide screens the background image gets the fixed about_background_width instead of its
    // layout width.
    if(activity.setupHelper.isWideScreen()) {
      RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) backgroundImage
              .getLayoutParams();
      layoutParams2.width = getResources().getDimensionPixelSize(R.dimen.about_background_width);
      backgroundImage.setLayoutParams(layoutParams2);
    }

    // One StatisticsClickAction with code 0 is shared by all three graphs, so a tap on any visible
    // graph goes to the same handler.
    StatisticsClickAction clickAction = new StatisticsClickAction(this, 0);

    graphView1 = fragmentView.findViewById(R.id.line_graph_view_1);
    graphView1.setOnClickListener(clickAction);
    graphView2 = fragmentView.findViewById(R.id.line_graph_view_2);
    graphView2.setOnClickListener(clickAction);
    graphView3 = fragmentView.findViewById(R.id.line_graph_view_3);
    graphView3.setOnClickListener(clickAction);

    typeSpinner = fragmentView.findViewById(R.id.statistics_type);

    // Spinner position p selects statisticsType p + 1. The list goes from drill_type_9 to
    // drill_type_11, so the tenth entry is type 10, which loadDataTask handles in its chord-degree
    // branch.
    ArrayList<String> types = new ArrayList<String>();
    Resources resources = getResources();
    types.add(resources.getString(R.string.drill_type_1));
    types.add(resources.getString(R.string.drill_type_2));
    types.add(resources.getString(R.string.drill_type_3));
    types.add(resources.getString(R.string.drill_type_4));
    types.add(resources.getString(R.string.drill_type_5));
    types.add(resources.getString(R.string.drill_type_6));
    types.add(resources.getString(R.string.drill_type_7));
    types.add(resources.getString(R.string.drill_type_8));
    types.add(resources.getString(R.string.drill_type_9));
    types.add(resources.getString(R.string.drill_type_11));

    ArrayAdapter<String> typesAdapter = new ArrayAdapter<>(
            activity, R.layout.statistics_spinner_item, types);
    typesAdapter.setDropDownViewResource(R.layout.statistics_spinner_dropdown_item);

    typeSpinner.setAdapter(typesAdapter);

    // A stored type outside 1..10, including the -1 default when nothing is stored, falls back to
    // 2.
    statisticsType = App.getIntPref("statistics_type", -1);
    if (statisticsType < 1 || statisticsType > 10) {
      statisticsType = 2;
    }

    // The selection is set before the listener, and the listener acts only when the new type
    // differs from statisticsType. An initial selection callback for the restored position
    // therefore does not start a second reload.
    typeSpinner.setSelection(statisticsType - 1);
    typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
                                 long id) {
        int newStatisticsType = position + 1;

        // Changing the type drops the selected item and inversion, because an item id from one
        // category has no meaning in another.
        if (newStatisticsType != statisticsType) {
          statisticsType = newStatisticsType;
          selectedItem = -1;
          selectedInversion = 0;
          reloadStatistics();
          // The pref is saved after reloadStatistics starts, so the next onCreateView restores
          // this type.
          App.setIntPref("statistics_type", statisticsType);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parentView) {}
    });

    periodSpinner = fragmentView.findViewById(R.id.statistics_period);

    ArrayAdapter<CharSequence> periodsAdapter = ArrayAdapter.createFromResource(activity,
            R.array.statistics_periods, R.layout.statistics_spinner_item);
    periodsAdapter.setDropDownViewResource(R.layout.statistics_spinner_dropdown_item);

    periodSpinner.setAdapter(periodsAdapter);

    statisticsPeriod = App.getIntPref("statistics_period", -1);
    // Only values below 1 are corrected, which covers the -1 default; a stored period is otherwise
    // used as is.
    if (statisticsPeriod < 1) {
      statisticsPeriod = 1;
    }

    periodSpinner.setSelection(statisticsPeriod - 1);
    periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
                                 long id) {
        int newStatisticsPeriod = position + 1;

        if (newStatisticsPeriod != statisticsPeriod) {
          // Choosing the custom entry only opens the from-date picker. statisticsPeriod keeps its
          // old value here, so nothing reloads and no pref is written in this branch.
          if (newStatisticsPeriod == 7) {
            showFromDatePicker();
          } else {
            statisticsPeriod = newStatisticsPeriod;

            // In this branch statisticsPeriod is never 7, so both calls hide the custom date rows.
            // They only run when the rows are currently shown.
            if (customFromLayout.getVisibility() == View.VISIBLE) {
              customFromLayout.setVisibility(
                      statisticsPeriod == 7 ? View.VISIBLE : View.GONE);
              customToLayout.setVisibility(
                      statisticsPeriod == 7 ? View.VISIBLE : View.GONE);
            }

            reloadStatistics();

            App.setIntPref("statistics_period", statisticsPeriod);
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parentView) {}
    });

    customFromLayout = fragmentView.findViewById(R.id.statics_custom_period_from_layout);
    customToLayout = fragmentView.findViewById(R.id.statics_custom_period_to_layout);
    customFromText = fragmentView.findViewById(R.id.statics_custom_period_from);
    customToText = fragmentView.findViewById(R.id.statics_custom_period_to);
    // The custom date rows are shown only while the period is custom. The from row and the to row
    // each get their own StatisticsClickAction code, 1 and 2.
    customFromLayout.setVisibility(
            statisticsPeriod == 7 ? View.VISIBLE : View.GONE);
    customToLayout.setVisibility(
            statisticsPeriod == 7 ? View.VISIBLE : View.GONE);

    customFromLayout.setOnClickListener(new StatisticsClickAction(this, 1));
    customToLayout.setOnClickListener(new StatisticsClickAction(this, 2));

    // Missing prefs give -1, which updateCustomPeriodText and loadDataTask treat as no custom
    // range.
    customPeriodYear1 = App.getIntPref("statistics_customPeriod_year1", -1);
    customPeriodMonth1 = App.getIntPref("statistics_customPeriod_month1", -1);
    customPeriodDay1 = App.getIntPref("statistics_customPeriod_day1", -1);
    customPeriodYear2 = App.getIntPref("statistics_customPeriod_year2", -1);
    customPeriodMonth2 = App.getIntPref("statistics_customPeriod_month2", -1);
    customPeriodDay2 = App.getIntPref("statistics_customPeriod_day2", -1);

    updateCustomPeriodText();

    // These keys are written by onSaveInstanceState. Restoring them here, before reloadStatistics,
    // keeps a single-item view and the chosen graph across recreation.
    if (savedInstanceState != null) {
      selectedItem = savedInstanceState.getInt("selectedItem");
      selectedInversion = savedInstanceState.getInt("selectedInversion");
      currentVisibleGraph = savedInstanceState.getInt("currentVisibleGraph");
    }

    updateGraphVisibility();

    reloadStatistics();

    return fragmentView;
  }

  /**
   * Stops the background animation started in onResume, so it does not keep running while the
   * fragment is paused.
   */
  @Override
  public void onPause() {
    View backgroundImage = fragmentView.findViewById(R.id.background_image);
    backgroundImage.clearAnimation();

    super.onPause();
  }

  @Override
  public void onResume() {
    // The animation is loaded again and restarted on each resume, pairing with clearAnimation in
    // onPause.
    Animation animation = AnimationUtils.loadAnimation(
            activity, R.anim.drillresults_background);
    View backgroundImage = fragmentView.findViewById(R.id.background_image);
    backgroundImage.startAnimation(animation);

    super.onResume();
  }

  /**
   * Only the selection and visible graph go into the bundle; type, period and custom dates are
   * already kept in prefs.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt("selectedItem", selectedItem);
    outState.putInt("selectedInversion", selectedInversion);
    outState.putInt("currentVisibleGraph", currentVisibleGraph);
    super.onSaveInstanceState(outState);
  }

  /**
   * With a single item selected, it returns to the all-items view, reloads and returns true. It
   * returns false when all items are already shown.
   */
  @Override
  public boolean isFullScreen() {
    if (selectedItem != -1) {
      selectedItem = -1;
      selectedInversion = 0;
      reloadStatistics();
      return true;
    }
    return false;
  }

  @Override
  public boolean isAboutScreen() {
    return true;
  }

  @Override
  public boolean isRefreshEnabled() {
    return false;
  }

  /**
   * Only the export and import items are shown for this fragment, and handleMenuItem routes
   * exactly those two ids.
   */
  @Override
  public boolean isMenuItemVisible(int menuItemId) {
    return menuItemId == R.id.menu_export_database
            || menuItemId == R.id.menu_import_database;
  }

  @Override
  public boolean handleMenuItem(MenuItem item) {
    if (item.getItemId() == R.id.menu_export_database) {
      startExport();
      return true;
    }
    if (item.getItemId() == R.id.menu_import_database) {
      startImport();
      return true;
    }
    return false;
  }

  /**
   * Probes write access by creating and deleting a file named "test" in the public Downloads
   * folder. Only an IOException counts as failure, so a file that already exists still passes. On
   * failure it requests WRITE_EXTERNAL_STORAGE with requestCode and returns false, and the caller
   * stops; the user has to trigger the action again.
   */
  public final boolean checkStoragePermission(int requestCode) {
    try {
      File file = new File(Environment
              .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
              .getPath() + "/test");
      file.createNewFile();
      file.delete();
      return true;
    } catch (IOException e) {
      // Writing failed, so ask for the storage permission with the given request code
      ActivityCompat.requestPermissions(activity,
              new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
              requestCode);
      return false;
    }
  }

  /**
   * Request code 5679 marks an export probe. The confirm dialog appears only when the probe
   * succeeded, with an AuthResultHandler as its positive listener.
   */
  public final void startExport() {
    if(!checkStoragePermission(5679)) {
      return;
    }

    SoundBankUtil.showConfirmDialog(activity,
            R.string.statistics_export_title,
            R.string.statistics_export_text,
            R.string.statistics_export_button,
            R.string.dialog_cancel,
            new AuthResultHandler(this), null);
  }

  /**
   * Same flow as startExport but with request code 5680 and StatisticsDialogAction code 1 as the
   * confirm listener.
   */
  public final void startImport() {
    if(!checkStoragePermission(5680)) {
      return;
    }

    SoundBankUtil.showConfirmDialog(activity,
            R.string.statistics_import_title,
            R.string.statistics_import_text,
            R.string.statistics_import_button,
            R.string.dialog_cancel,
            new StatisticsDialogAction(this, 1), null);
  }

  /**
   * Toggles the three value columns of every detail row to match the visible graph. Children that
   * are not ViewGroups are skipped. Each ViewGroup row must have at least four children: child 0
   * is left alone and only the child whose index equals column stays visible. A column outside
   * 1..3 hides all three.
   */
  public final void setVisibleColumn(int column) {
    for (int i = 0; i < detailsItemsLayout.getChildCount(); ++i) {
      View itemLayout = detailsItemsLayout.getChildAt(i);

      if (itemLayout instanceof ViewGroup) {
        ViewGroup items = (ViewGroup) itemLayout;
        items.getChildAt(1).setVisibility(column == 1 ? View.VISIBLE : View.GONE);
        items.getChildAt(2).setVisibility(column == 2 ? View.VISIBLE : View.GONE);
        items.getChildAt(3).setVisibility(column == 3 ? View.VISIBLE : View.GONE);
      }
    }
  }

  /**
   * Opens on today unless all three from-date parts are set, in which case it opens on that date.
   * StatisticsDialogAction code 2 receives the picked date and StatisticsDatePickerAction code 1
   * handles dismissal.
   */
  public final void showFromDatePicker() {
    Calendar cal = new GregorianCalendar();
    if (customPeriodYear1 != -1 && customPeriodMonth1 != -1 && customPeriodDay1 != -1) {
      cal.set(customPeriodYear1, customPeriodMonth1, customPeriodDay1);
    }
    DatePickerDialog datePickerDialog =
            DatePickerDialog.newInstance(
                    new StatisticsDialogAction(this, 2),
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));

    datePickerDialog.setThemeDark(app.isDarkMode());
    datePickerDialog.setTitle(getResources()
            .getString(R.string.statistics_custom_period_dialog_from_title));
    datePickerDialog.setOnDismissListener(new StatisticsDatePickerAction(this, 1));

    datePickerDialog.show(getFragmentManager(), "FromDatePicker");
  }

  /**
   * Both ends must be fully set. If any of the six parts is -1, both labels are cleared rather
   * than showing half a range. Dates are formatted with the default-locale MEDIUM style, and one
   * Calendar is reused for the two ends.
   */
  public final void updateCustomPeriodText() {
    if (customPeriodYear1 == -1 || customPeriodMonth1 == -1 || customPeriodDay1 == -1
            || customPeriodYear2 == -1 || customPeriodMonth2 == -1 || customPeriodDay2 == -1) {
      customFromText.setText("");
      customToText.setText("");
      return;
    }
    Calendar cal = Calendar.getInstance();
    cal.set(customPeriodYear1, customPeriodMonth1, customPeriodDay1);
    customFromText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(cal.getTime()));
    cal.set(customPeriodYear2, customPeriodMonth2, customPeriodDay2);
    customToText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(cal.getTime()));
  }

  /**
   * Shows the graph numbered by currentVisibleGraph and sets its legend. A value outside 1..3
   * leaves the graphs as they are, but setVisibleColumn still runs and hides every value column.
   */
  public final void updateGraphVisibility() {
    if (currentVisibleGraph == 1) {
      graphView1.setVisibility(View.VISIBLE);
      graphView2.setVisibility(View.GONE);
      graphView3.setVisibility(View.GONE);
      graphLegendText.setText(getResources().getString(R.string.statistics_graph1));
    } else if (currentVisibleGraph == 2) {
      graphView1.setVisibility(View.GONE);
      graphView2.setVisibility(View.VISIBLE);
      graphView3.setVisibility(View.GONE);
      graphLegendText.setText(getResources().getString(R.string.statistics_graph2));
    } else if (currentVisibleGraph == 3) {
      graphView1.setVisibility(View.GONE);
      graphView2.setVisibility(View.GONE);
      graphView3.setVisibility(View.VISIBLE);
      graphLegendText.setText(getResources().getString(R.string.statistics_graph3));
    }
    setVisibleColumn(currentVisibleGraph);
  }

  /**
   * Resets the screen for a new load on the main thread. It scrolls to the top, clears the rows,
   * hides the details, resets the graphs to their default scales and sets the title for the
   * current type and item. Finally it shows the loading overlay and posts FragmentActionRunnable
   * code 2 to the view's queue. StatisticsTask is posted only on calls after the first, because
   * dataLoaded is checked before it is set.
   */
  public final void reloadStatistics() {
    if (dataLoaded) {
      App.postToBackgroundThread(new StatisticsTask(this, 0));
    }
    dataLoaded = true;

    fragmentView.findViewById(R.id.scrollView).scrollTo(0, 0);

    detailsItemsLayout.removeAllViews();

    detailsItemsLayout.setVisibility(View.GONE);
    detailsTitleText.setVisibility(View.GONE);
    detailsText.findViewById(R.id.statistics_details_text).setVisibility(View.GONE);

    graphView1.clearSeries();
    graphView2.clearSeries();
    graphView3.clearSeries();

    // minLabel and needsLayout are set as fields, so each graph is invalidated by hand. The maxima
    // reset to 100%, 1 s and 5 questions, and fillGraphs may raise graphs 2 and 3 again from the
    // new data.
    graphView1.minLabel = "0%";
    graphView1.needsLayout = true;
    graphView1.invalidate();
    graphView1.setMaximum(100.0f, "100%");
    graphView1.setNumberOfYAxisLines(6);
    graphView2.minLabel = "0s";
    graphView2.needsLayout = true;
    graphView2.invalidate();
    graphView2.setMaximum(1.0f, "1s");
    graphView2.setNumberOfYAxisLines(3);
    graphView3.minLabel = "0";
    graphView3.needsLayout = true;
    graphView3.invalidate();
    graphView3.setMaximum(5.0f, "5");
    graphView3.setNumberOfYAxisLines(6);

    notEnoughDataText.setVisibility(View.GONE);

    // The title branches follow the same type ranges as loadDataTask: up to 3 intervals, up to 6
    // chords, up to 9 scales, otherwise chord degrees.
    if (statisticsType <= 3) {
      if (selectedItem == -1) {
        titleText.setText(getResources().getString(R.string.statistics_all_intervals_title));
      } else {
        // An interval's number and quality are both decoded from the single selectedItem id.
        Interval id = new Interval(Interval.getNumberFromId(selectedItem),
                Interval.getQualityFromId(selectedItem));
        titleText.setText(ChainSolver.formatName(MiscHelpers.getIntervalName(id, getResources()), null));
      }
    } else if (statisticsType <= 6) {
      if (selectedItem == -1) {
        titleText.setText(getResources().getString(R.string.statistics_all_chords_title));
      } else {
        // The braces are the markup delimiters that formatMarkup later reads; an inversion of 0
        // adds nothing to the name.
        String chordName = Chord.getName(selectedItem, "{", "}", true);
        if (selectedInversion > 0) {
          chordName += ", " + MiscHelpers.getChordInversionName(selectedInversion, getResources(), false);
        }
        titleText.setText(MultiTypeHolder.getInstance().formatMarkup(chordName, false));
      }
    } else if (statisticsType <= 9) {
      if (selectedItem == -1) {
        titleText.setText(getResources().getString(R.string.statistics_all_scales_title));
      } else {
        String scaleName = MiscHelpers.getScaleName(getResources(), selectedItem);
        titleText.setText(MultiTypeHolder.getInstance().formatMarkup(
                ChainSolver.formatName(scaleName, null), false));
      }
    } else {
      if (selectedItem == -1) {
        titleText.setText(
                getResources().getString(R.string.statistics_all_chord_degrees_title));
      } else {
        int key = Key.getModeFromId(selectedItem);
        String chordName = MiscHelpers.getKeyModeName(getResources(), key) + " - " +
                Key.getChordDegreeName(Key.getModeFromId(selectedItem),
                        Key.isFourNotesFromId(selectedItem), Key.getIndexFromId(selectedItem),
                        "{", "}");
        // Capitalizes the first character with the app locale. The name always contains " - ", so
        // there is a character to take. Chord-degree titles put the inversion on a new line
        // instead of after a comma.
        chordName = chordName.substring(0, 1).toUpperCase(app.locale) + chordName.substring(1);
        if (selectedInversion > 0) {
          chordName +=
                  ",\n" + MiscHelpers.getChordInversionName(selectedInversion, getResources(), false);
        }
        titleText.setText(MultiTypeHolder.getInstance().formatMarkup(chordName, false));
      }
    }

    // The overlay is shown last, after all resets, so the old graphs and rows are never visible
    // without it during a reload.
    loadingLayout.setVisibility(View.VISIBLE);
    loadingCircle.setVisibility(View.VISIBLE);

    fragmentView.post(new FragmentActionRunnable(2, this));
  }

  /**
   * Runs the database queries for the current type, item, inversion and period, reading the
   * fragment's fields at the time it runs. It writes the shared result fields and then posts
   * FragmentActionRunnable code 3 to the main thread.
   */
  public class loadDataTask implements Runnable {
    // The fragment this task loads for (read by FragmentActionRunnable when drawing).
    public final StatisticsFragment fragment = StatisticsFragment.this;

    @Override
    public void run() {
      Calendar cal;
      // The window is [start, end) in epoch milliseconds; -1 for both is passed on when no range
      // applies.
      long statisticsPeriodStart = -1, statisticsPeriodEnd = -1;
      int onlyShowType = 2;

      try {
        cal = Calendar.getInstance();

        // Time fields are zeroed first and stay zero through the later Calendar.set calls, so
        // every bound falls on a midnight in the default time zone.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // End is the next midnight, so the window always includes all of today. For period 1,
        // start is seven days before that end: today plus the six days before it.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        statisticsPeriodEnd = cal.getTimeInMillis();

        if (statisticsPeriod == 1) {
          cal.add(Calendar.DAY_OF_MONTH, -7);
          statisticsPeriodStart = cal.getTimeInMillis();
        } else if (statisticsPeriod == 2) {
          cal.add(Calendar.DAY_OF_MONTH, -14);
          statisticsPeriodStart = cal.getTimeInMillis();
        } else if (statisticsPeriod == 3) {
          cal.add(Calendar.DAY_OF_MONTH, -30);
          statisticsPeriodStart = cal.getTimeInMillis();
        } else if (statisticsPeriod == 4) {
          // From tomorrow's midnight, one day back is today, day 1 is the first of this month and
          // one month on is the first of next month; that becomes the end. Six months back gives a
          // start on the first of the month five months ago, so exactly six calendar months
          // including the current one.
          cal.add(Calendar.DAY_OF_MONTH, -1);
          cal.set(Calendar.DAY_OF_MONTH, 1);
          cal.add(Calendar.MONTH, 1);
          statisticsPeriodEnd = cal.getTimeInMillis();
          cal.add(Calendar.MONTH, -6);
          statisticsPeriodStart = cal.getTimeInMillis();
        } else if (statisticsPeriod == 5) {
          // Same end as period 4, the first of next month. Start is one year before it, so twelve
          // whole calendar months including the current one.
          cal.add(Calendar.DAY_OF_MONTH, -1);
          cal.set(Calendar.DAY_OF_MONTH, 1);
          cal.add(Calendar.MONTH, 1);
          statisticsPeriodEnd = cal.getTimeInMillis();
          cal.add(Calendar.YEAR, -1);
          statisticsPeriodStart = cal.getTimeInMillis();
        } else if (statisticsPeriod == 7) {
          if (customPeriodYear1 != -1 && customPeriodMonth1 != -1 && customPeriodDay1 != -1 &&
                  customPeriodYear2 != -1 && customPeriodMonth2 != -1 && customPeriodDay2 != -1) {
            // Start is midnight of the from-date. The to-date is moved one day on, so the window
            // includes the whole last day: from day 3 to day 5 gives [day 3 00:00, day 6 00:00).
            cal.set(customPeriodYear1, customPeriodMonth1, customPeriodDay1);
            statisticsPeriodStart = cal.getTimeInMillis();
            cal.set(customPeriodYear2, customPeriodMonth2, customPeriodDay2);
            cal.add(Calendar.DATE, 1);
            statisticsPeriodEnd = cal.getTimeInMillis();
          } else {
            statisticsPeriodStart = statisticsPeriodEnd = -1;
          }
        } else {
          statisticsPeriodStart = statisticsPeriodEnd = -1;
        }

        // Within each category the first type maps to 1, the third to 3 and the middle one to 2.
        // Type 10 also gets 2.
        if (statisticsType == 1 || statisticsType == 4 || statisticsType == 7) {
          onlyShowType = 1;
        } else if (statisticsType == 3 || statisticsType == 6 || statisticsType == 9) {
          onlyShowType = 3;
        }

        // Every field is cleared before the queries, so a branch that skips a series never leaves
        // data from an earlier selection behind.
        results = null;
        ascendingResults = null;
        descendingResults = null;
        fallbackResults = null;
        harmonicResults = null;
        periodResults = null;

        // The first argument selects the category: 1 intervals, 2 chords, 3 scales, 4 chord
        // degrees. The following arguments are onlyShowType, item (-1 for all), inversion (-1 when
        // not used), an optional filter column and the window.
        if (statisticsType <= 3) { // Intervals

          if (selectedItem == -1) {
            results = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                    1, onlyShowType, -1, -1, null,
                    statisticsPeriodStart, statisticsPeriodEnd);

            // Type 3 gets only the combined series. When no descending data exists, the ascending
            // series moves to fallbackResults and both direction fields are cleared, so only the
            // combined, fallback and harmonic series are left. Harmonic data is fetched only for
            // type 2.
            if (statisticsType != 3) {
              ascendingResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      1, onlyShowType, -1, -1, "isAscending",
                      statisticsPeriodStart, statisticsPeriodEnd);
              descendingResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      1, onlyShowType, -1, -1, "isDescending",
                      statisticsPeriodStart, statisticsPeriodEnd);

              if (descendingResults.isEmpty()) {
                fallbackResults = ascendingResults;
                ascendingResults = null;
                descendingResults = null;
              }

              if (statisticsType == 2) {
                harmonicResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                        1, onlyShowType, -1, -1, "isHarmonic",
                        statisticsPeriodStart, statisticsPeriodEnd);
              }
            }

            periodResults = GlobalStatsDb.getInstance(activity).buildStatistics(
                    1, onlyShowType, statisticsPeriodStart, statisticsPeriodEnd);
          } else {

            results = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                    1, onlyShowType, selectedItem, -1, null,
                    statisticsPeriodStart, statisticsPeriodEnd);

            // Direction series are fetched only when the item has any data at all. For type 2 a
            // descending series whose period total (index 0) has no questions is dropped, and then
            // the ascending series moves into fallbackResults as in the all-items case.
            if (!results.isEmpty() && statisticsType != 3) {
              ascendingResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      1, onlyShowType, selectedItem, -1, "isAscending",
                      statisticsPeriodStart, statisticsPeriodEnd);
              descendingResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      1, onlyShowType, selectedItem, -1, "isDescending",
                      statisticsPeriodStart, statisticsPeriodEnd);

              if (statisticsType == 2) {

                harmonicResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                        1, onlyShowType, selectedItem, -1, "isHarmonic",
                        statisticsPeriodStart, statisticsPeriodEnd);

                if (descendingResults != null && !descendingResults.isEmpty() &&
                        ((Integer) ((HashMap) descendingResults.get(0)).get("numberOfQuestions")) <= 0) {
                  descendingResults = null;
                }
              }

              if (descendingResults == null || descendingResults.isEmpty()) {
                fallbackResults = ascendingResults;
                ascendingResults = null;
                descendingResults = null;
              }
            }
          }
        } else if (statisticsType <= 6) { // Chords

          if (selectedItem == -1) {
            results = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                    2, onlyShowType, -1, -1, null,
                    statisticsPeriodStart, statisticsPeriodEnd);

            // Among chord types only type 5 gets split series. An empty descending series, or one
            // whose total has zero questions, moves ascending into fallbackResults. The harmonic
            // series is fetched after that move.
            if (statisticsType == 5) {
              ascendingResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      2, onlyShowType, -1, -1, "isAscending",
                      statisticsPeriodStart, statisticsPeriodEnd);
              descendingResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      2, onlyShowType, -1, -1, "isDescending",
                      statisticsPeriodStart, statisticsPeriodEnd);

              if (!descendingResults.isEmpty() &&
                      ((Integer) ((HashMap) descendingResults.get(0)).get("numberOfQuestions")) <= 0) {
                descendingResults = null;
              }
              if (descendingResults == null || descendingResults.isEmpty()) {
                fallbackResults = ascendingResults;
                ascendingResults = null;
                descendingResults = null;
              }

              harmonicResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      2, onlyShowType, -1, -1, "isHarmonic",
                      statisticsPeriodStart, statisticsPeriodEnd);
            }

            periodResults = GlobalStatsDb.getInstance(activity).buildStatistics(
                    2, onlyShowType, statisticsPeriodStart, statisticsPeriodEnd);
          } else {

            results = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                    2, onlyShowType, selectedItem, selectedInversion, null,
                    statisticsPeriodStart, statisticsPeriodEnd);

            // Same handling as for all chords, but queries pass the selected chord and
            // selectedInversion, and nothing more is fetched when the combined series is empty.
            if (!results.isEmpty() && statisticsType == 5) {
              ascendingResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      2, onlyShowType, selectedItem, selectedInversion, "isAscending",
                      statisticsPeriodStart, statisticsPeriodEnd);
              descendingResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      2, onlyShowType, selectedItem, selectedInversion, "isDescending",
                      statisticsPeriodStart, statisticsPeriodEnd);

              harmonicResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      2, onlyShowType, selectedItem, selectedInversion, "isHarmonic",
                      statisticsPeriodStart, statisticsPeriodEnd);

              if (descendingResults != null && !descendingResults.isEmpty() &&
                      ((Integer) ((HashMap) descendingResults.get(0)).get("numberOfQuestions")) <= 0) {
                descendingResults = null;
              }
              if (descendingResults == null || descendingResults.isEmpty()) {
                fallbackResults = ascendingResults;
                ascendingResults = null;
                descendingResults = null;
              }
            }
          }
        } else if (statisticsType <= 9) { // Scales

          if (selectedItem == -1) {
            results = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                    3, onlyShowType, -1, -1, null,
                    statisticsPeriodStart, statisticsPeriodEnd);

            // For scales only type 8 splits directions and there is no fallback or harmonic
            // series. If the descending total is missing or zero, both direction fields are
            // cleared and only the combined series remains.
            if (statisticsType == 8) {
              ascendingResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      3, onlyShowType, -1, -1, "isAscending",
                      statisticsPeriodStart, statisticsPeriodEnd);
              descendingResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      3, onlyShowType, -1, -1, "isDescending",
                      statisticsPeriodStart, statisticsPeriodEnd);

              if (descendingResults.isEmpty() ||
                      ((Integer) ((HashMap) descendingResults.get(0)).get("numberOfQuestions")) <= 0) {
                ascendingResults = descendingResults = null;
              }
            }

            periodResults = GlobalStatsDb.getInstance(activity).buildStatistics(
                    3, onlyShowType, statisticsPeriodStart, statisticsPeriodEnd);
          } else {

            results = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                    3, onlyShowType, selectedItem, -1, null,
                    statisticsPeriodStart, statisticsPeriodEnd);

            if (!results.isEmpty() && statisticsType == 8) {
              ascendingResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      3, onlyShowType, selectedItem, -1, "isAscending",
                      statisticsPeriodStart, statisticsPeriodEnd);
              descendingResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      3, onlyShowType, selectedItem, -1, "isDescending",
                      statisticsPeriodStart, statisticsPeriodEnd);

              // Same rule as for all scales, applied only when the selected scale has data in the
              // window.
              if (descendingResults.isEmpty() ||
                      ((Integer) ((HashMap) descendingResults.get(0)).get("numberOfQuestions")) <= 0) {
                ascendingResults = descendingResults = null;
              }
            }
          }
        } else { // Chord Degrees

          if (selectedItem == -1) {
            results = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                    4, onlyShowType, -1, -1, null,
                    statisticsPeriodStart, statisticsPeriodEnd);

            // For chord degrees the ascending series goes straight into fallbackResults next to
            // the harmonic series. If either is null, empty or has a zero total, both are dropped
            // together, so the pair is kept only when both exist.
            fallbackResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                    4, onlyShowType, -1, -1, "isAscending",
                    statisticsPeriodStart, statisticsPeriodEnd);

            harmonicResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                    4, onlyShowType, -1, -1, "isHarmonic",
                    statisticsPeriodStart, statisticsPeriodEnd);

            if (fallbackResults == null || fallbackResults.isEmpty() ||
                    ((Integer) ((HashMap) fallbackResults.get(0)).get("numberOfQuestions")) <= 0 ||
                    harmonicResults == null || harmonicResults.isEmpty() ||
                    ((Integer) ((HashMap) harmonicResults.get(0)).get("numberOfQuestions")) <= 0) {
              fallbackResults = harmonicResults = null;
            }

            periodResults = GlobalStatsDb.getInstance(activity).buildStatistics(
                    4, onlyShowType, statisticsPeriodStart, statisticsPeriodEnd);
          } else {

            results = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                    4, onlyShowType, selectedItem, selectedInversion, null,
                    statisticsPeriodStart, statisticsPeriodEnd);

            if (!results.isEmpty()) {
              fallbackResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      4, onlyShowType, selectedItem, selectedInversion, "isAscending",
                      statisticsPeriodStart, statisticsPeriodEnd);

              harmonicResults = GlobalStatsDb.getInstance(activity).buildTimeSeries(
                      4, onlyShowType, selectedItem, selectedInversion, "isHarmonic",
                      statisticsPeriodStart, statisticsPeriodEnd);

              if (fallbackResults == null || fallbackResults.isEmpty() ||
                      ((Integer) ((HashMap) fallbackResults.get(0)).get("numberOfQuestions")) <= 0 ||
                      harmonicResults == null || harmonicResults.isEmpty() ||
                      ((Integer) ((HashMap) harmonicResults.get(0)).get("numberOfQuestions")) <= 0) {
                fallbackResults = harmonicResults = null;
              }
            }
          }
        }

        // When the fragment was detached during the queries, nothing is posted and the results
        // just stay in the fields.
        if (isAdded()) {
          App.postToMainThread(new FragmentActionRunnable(3, this));
        }
      } catch (IllegalStateException e) {
        dataLoaded = false;
        MessageLogger.showToast(R.string.statistics_query_error);
        CrashReporter.recordException(e);
      }
    }
  }

  /**
   * Adds one series built from results to each graph, in the given color and with the label from
   * resourceId (empty when resourceId is 0 or less). Index 0, the period total, is skipped. A
   * bucket with no questions becomes -1 in graphs 1 and 2 and (-1, -1) in graph 3. A null results
   * list adds empty series.
   */
  public static void fillGraphs(StatisticsFragment self, int seriesColor, int resourceId,
                                ArrayList results) {
    // Fragment.getResources throws when the fragment is not attached, so a late result after
    // detaching returns before touching resources or graphs.
    if (!self.isAdded()) {
      return;
    }

    String seriesLabel = "";
    if (resourceId > 0) {
      seriesLabel = self.getResources().getString(resourceId);
    }

    // Add the percentage of correct answers
    ArrayList<Float> percentages = new ArrayList<Float>();
    if (results != null) {
      for (int i = 1; i < results.size(); ++i) {
        if (((Integer) ((HashMap) results.get(i)).get("numberOfQuestions")) > 0) {
          Float t = ((Float) ((HashMap) results.get(i))
                  .get("percentageOfCorrectQuestions"));
          percentages.add(t);
        } else {
          percentages.add(-1f);
        }
      }
    }
    self.graphView1.addSeries(seriesColor, seriesLabel, percentages);

    // Add the average response time
    ArrayList<Float> averageResponseTimes = new ArrayList<Float>();
    if (results != null) {
      for (int i = 1; i < results.size(); ++i) {
        if (((Integer) ((HashMap) results.get(i)).get("numberOfQuestions")) > 0) {
          // The response time is stored in whole milliseconds and plotted in seconds: 2300 ms
          // becomes 2.3 s.
          float averageResponseTime = ((Integer) ((HashMap) results.get(i))
                  .get("averageResponseTime")) / 1000f;
          averageResponseTimes.add(averageResponseTime);

          // Graph 2's maximum only grows, to the next whole second. 2.3 s rounds up to 3, giving a
          // maximum of "3s" and max(3, 4) = 4 axis lines, one per second from 0 to 3.
          int seconds = (int) Math.ceil(averageResponseTime);
          if (seconds > self.graphView2.getMaximumValue()) {
            self.graphView2.setMaximum(seconds, seconds + "s");
            self.graphView2.setNumberOfYAxisLines(Math.max(3, seconds + 1));
          }
        } else {
          averageResponseTimes.add(-1f);
        }
      }
    }
    self.graphView2.addSeries(seriesColor, seriesLabel, averageResponseTimes);

    // Add the numbers of correct and total questions
    ArrayList<Pair<Float, Float>> totalNumbersOfQuestions =
            new ArrayList<Pair<Float, Float>>();
    if (results != null) {
      for (int i = 1; i < results.size(); ++i) {
        if (((Integer) ((HashMap) results.get(i)).get("numberOfQuestions")) > 0) {
          Pair<Float, Float> totalNumbersOfQuestion =
                  Pair.create(
                          (float) ((Integer) ((HashMap) results.get(i))
                                  .get("numberOfCorrectQuestions")),
                          (float) ((Integer) ((HashMap) results.get(i)).get("numberOfQuestions"))
                  );
          totalNumbersOfQuestions.add(totalNumbersOfQuestion);

          // Up to 5 questions keep the base scale of 5. Above that the count is rounded up to a
          // multiple of 10 using float division: 23 questions gives 2.3, which rounds up to 3, so
          // 30.
          float totalNumbersOfQuestionsMax = 5.0f;
          if (totalNumbersOfQuestion.second > 5) {
            totalNumbersOfQuestionsMax =
                    (float) Math.ceil(totalNumbersOfQuestion.second / 10) * 10;
          }

          // Like graph 2, graph 3's maximum is only ever raised, so the largest bucket across all
          // series added since the last reset sets the scale.
          if (totalNumbersOfQuestionsMax > self.graphView3.getMaximumValue()) {
            self.graphView3.setMaximum(
                    totalNumbersOfQuestionsMax, "" + (int)totalNumbersOfQuestionsMax);

            // Largest divisor from 9 down to 5, or 10 when there is none
            int n = 9;
            // The axis lines are the divisor plus one. For 30 the loop tries 9, 8 and 7, stops at
            // 6 and gives 7 lines in steps of 5. For 40 it stops at 8 and gives 9 lines. For 5 or
            // 10 it reaches 5 and gives 6 lines.
            for (; n >= 5; --n) {
              if ((int)totalNumbersOfQuestionsMax % n == 0) {
                break;
              } else if (n == 5) {
                n = 10;
                break;
              }
            }

            self.graphView3.setNumberOfYAxisLines(n + 1);
          }
        } else {
          totalNumbersOfQuestions.add(Pair.create(-1f, -1f));
        }
      }
    }
    // Graph 3 is drawn as bars from its ranges, and its series are added through its public fields
    // instead of addSeries.
    self.graphView3.setIsBars(true);
    // Add the range series, up to four series per graph
    ArrayList seriesValues = self.graphView3.seriesValues;
    // At most four range series go into graph 3; later calls still add series to graphs 1 and 2
    // but are ignored here. The null entry in seriesValues keeps its size equal to the number of
    // ranges, and that size is the index for the next color and label.
    if (seriesValues.size() < 4) {
      int index = seriesValues.size();
      self.graphView3.seriesColors[index] = seriesColor;
      self.graphView3.seriesLabels[index] = seriesLabel;
      self.graphView3.seriesRanges.add(totalNumbersOfQuestions);
      seriesValues.add(null);
      self.graphView3.needsLayout = true;
      self.graphView3.invalidate();
    }
  }

  /**
   * Adds one row from statisticsValues, then sub-rows from its "ascending", "descending" and
   * "harmonic" maps, depending on statisticsType. Some missing maps get a placeholder row showing
   * "-". The result is true only when a sub-row with real data was added. Every map must hold the
   * percentage as a Float and the response time as an Integer, or the casts throw.
   */
  public static boolean addStatisticsItem(StatisticsFragment self, String label,
                                          HashMap statisticsValues, View.OnClickListener clickAction) {
    boolean hasSubitems = false;
    View itemLayout = self.layoutInflater.inflate(R.layout.statistics_item,
            self.detailsItemsLayout, false);
    ((TextView) itemLayout.findViewById(R.id.name)).setText(
            MultiTypeHolder.getInstance().formatMarkup(label, false));
    ((TextView) itemLayout.findViewById(R.id.value_percentage)).setText(Math.round((float)
            statisticsValues.get("percentageOfCorrectQuestions")) + "%");
    ((TextView) itemLayout.findViewById(R.id.value_average_response_time)).setText(
            String.format(App.instance.locale, "%.3f",
                    (((int) statisticsValues.get("averageResponseTime")) / 1000.0)) + "s");
    ((TextView) itemLayout.findViewById(R.id.value_numbers)).setText(
            statisticsValues.get("numberOfCorrectQuestions") + "/" +
                    statisticsValues.get("numberOfQuestions"));
    itemLayout.setOnClickListener(clickAction);
    self.detailsItemsLayout.addView(itemLayout);

    View subitemLayout;
    HashMap subStatisticsValues;
    // An ascending sub-row needs a descending map too, or type 1, 2, 5 or 10; type 10 also needs a
    // harmonic map. It is labeled melodic when descending is missing for type 2, 5 or 10. For
    // example, type 2 with only ascending and harmonic maps shows a melodic row and then a
    // harmonic row.
    if (statisticsValues.get("ascending") != null) {
      if ((statisticsValues.get("descending") != null ||
              self.statisticsType == 2 || self.statisticsType == 1 || self.statisticsType == 5 ||
                      self.statisticsType == 10) &&
                      !(self.statisticsType == 10 &&
                              statisticsValues.get("harmonic") == null)) {
        hasSubitems = true;
        subStatisticsValues = (HashMap) statisticsValues.get("ascending");
        subitemLayout = self.layoutInflater.inflate(
                R.layout.statistics_subitem, self.detailsItemsLayout, false);
        ((TextView) subitemLayout.findViewById(R.id.name)).setText(
                statisticsValues.get("descending") == null && (self.statisticsType == 2 ||
                        self.statisticsType == 5 || self.statisticsType == 10) ?
                        R.string.statistics_melodic : R.string.statistics_ascending);
        ((TextView) subitemLayout.findViewById(R.id.value_percentage)).setText(
                Math.round((float) subStatisticsValues.get("percentageOfCorrectQuestions")) + "%");
        ((TextView) subitemLayout.findViewById(R.id.value_average_response_time)).setText(String.format(App.instance.locale, "%.3f",
                (((int) subStatisticsValues.get("averageResponseTime")) / 1000.0)) + "s");
        ((TextView) subitemLayout.findViewById(R.id.value_numbers)).setText(
                subStatisticsValues.get("numberOfCorrectQuestions") + "/" +
                        subStatisticsValues.get("numberOfQuestions"));
        subitemLayout.setOnClickListener(clickAction);
        self.detailsItemsLayout.addView(subitemLayout);
      }
    } else if (self.statisticsType == 1) {
      subitemLayout = self.layoutInflater.inflate(R.layout.statistics_subitem,
              self.detailsItemsLayout, false);
      ((TextView) subitemLayout.findViewById(R.id.name)).setText(
              R.string.statistics_ascending);
      ((TextView) subitemLayout.findViewById(R.id.value_percentage)).setText("- %");
      ((TextView) subitemLayout.findViewById(R.id.value_average_response_time)).setText("-");
      ((TextView) subitemLayout.findViewById(R.id.value_numbers)).setText("-");
      subitemLayout.setOnClickListener(clickAction);
      self.detailsItemsLayout.addView(subitemLayout);
    }
    // A descending sub-row needs an ascending map too, or type 1, 2 or 5. It is labeled melodic
    // when ascending is missing for type 2 or 5; type 1 gets a placeholder when the map is
    // missing.
    if (statisticsValues.get("descending") != null) {
      if (statisticsValues.get("ascending") != null ||
              self.statisticsType == 2 || self.statisticsType == 1 || self.statisticsType == 5) {
        hasSubitems = true;
        subStatisticsValues = (HashMap) statisticsValues.get("descending");
        subitemLayout = self.layoutInflater.inflate(R.layout.statistics_subitem,
                self.detailsItemsLayout, false);
        ((TextView) subitemLayout.findViewById(R.id.name)).setText(
                statisticsValues.get("ascending") == null && (self.statisticsType == 2 ||
                        self.statisticsType == 5) ? R.string.statistics_melodic
                        : R.string.statistics_descending);
        ((TextView) subitemLayout.findViewById(R.id.value_percentage)).setText(
                Math.round((float) subStatisticsValues.get("percentageOfCorrectQuestions")) + "%");
        ((TextView) subitemLayout.findViewById(R.id.value_average_response_time)).setText(
                String.format(App.instance.locale, "%.3f",
                        (((int) subStatisticsValues.get("averageResponseTime")) / 1000.0)) + "s");
        ((TextView) subitemLayout.findViewById(R.id.value_numbers)).setText(
                subStatisticsValues.get("numberOfCorrectQuestions") + "/" +
                        subStatisticsValues.get("numberOfQuestions"));
        subitemLayout.setOnClickListener(clickAction);
        self.detailsItemsLayout.addView(subitemLayout);
      }
    } else if (self.statisticsType == 1) {
      subitemLayout = self.layoutInflater.inflate(R.layout.statistics_subitem,
              self.detailsItemsLayout, false);
      ((TextView) subitemLayout.findViewById(R.id.name)).setText(
              R.string.statistics_descending);
      ((TextView) subitemLayout.findViewById(R.id.value_percentage)).setText("- %");
      ((TextView) subitemLayout.findViewById(R.id.value_average_response_time)).setText("-");
      ((TextView) subitemLayout.findViewById(R.id.value_numbers)).setText("-");
      subitemLayout.setOnClickListener(clickAction);
      self.detailsItemsLayout.addView(subitemLayout);
    }
    // For type 10 the harmonic row needs an ascending or descending map. For other types, a
    // harmonic map with no direction maps first gets a melodic placeholder, so the harmonic row
    // never appears without one above it.
    if (statisticsValues.get("harmonic") != null) {
      if (self.statisticsType != 10 || statisticsValues.get("ascending") != null ||
              statisticsValues.get("descending") != null) {

        if (self.statisticsType != 10 &&
                statisticsValues.get("ascending") == null && statisticsValues.get("descending") == null) {
          subitemLayout = self.layoutInflater.inflate(R.layout.statistics_subitem,
                  self.detailsItemsLayout, false);
          ((TextView) subitemLayout.findViewById(R.id.name)).setText(
                  R.string.statistics_melodic);
          ((TextView) subitemLayout.findViewById(R.id.value_percentage)).setText("- %");
          ((TextView) subitemLayout.findViewById(R.id.value_average_response_time)).setText("-");
          ((TextView) subitemLayout.findViewById(R.id.value_numbers)).setText("-");
          subitemLayout.setOnClickListener(clickAction);
          self.detailsItemsLayout.addView(subitemLayout);
        }

        hasSubitems = true;
        subStatisticsValues = (HashMap) statisticsValues.get("harmonic");
        subitemLayout = self.layoutInflater.inflate(R.layout.statistics_subitem,
                self.detailsItemsLayout, false);
        ((TextView) subitemLayout.findViewById(R.id.name)).setText(
                R.string.statistics_harmonic);
        ((TextView) subitemLayout.findViewById(R.id.value_percentage)).setText(
                Math.round((float) subStatisticsValues.get("percentageOfCorrectQuestions")) + "%");
        ((TextView) subitemLayout.findViewById(R.id.value_average_response_time)).setText(
                String.format(App.instance.locale, "%.3f",
                        (((int) subStatisticsValues.get("averageResponseTime")) / 1000.0)) + "s");
        ((TextView) subitemLayout.findViewById(R.id.value_numbers)).setText(
                subStatisticsValues.get("numberOfCorrectQuestions") + "/" +
                        subStatisticsValues.get("numberOfQuestions"));
        subitemLayout.setOnClickListener(clickAction);
        self.detailsItemsLayout.addView(subitemLayout);
      }
    } else if (statisticsValues.get("ascending") != null ||
            statisticsValues.get("descending") != null) {
      if (self.statisticsType == 2 || self.statisticsType == 5) {
        subitemLayout = self.layoutInflater.inflate(R.layout.statistics_subitem,
                self.detailsItemsLayout, false);
        ((TextView) subitemLayout.findViewById(R.id.name)).setText(
                R.string.statistics_harmonic);
        ((TextView) subitemLayout.findViewById(R.id.value_percentage)).setText("- %");
        ((TextView) subitemLayout.findViewById(R.id.value_average_response_time)).setText("-");
        ((TextView) subitemLayout.findViewById(R.id.value_numbers)).setText("-");
        subitemLayout.setOnClickListener(clickAction);
        self.detailsItemsLayout.addView(subitemLayout);
      }
    }
    return hasSubitems;
  }

  /**
   * standard true inflates statistics_separator_item, false inflates statistics_separator; either
   * way it is appended to the detail rows.
   */
  public static void addSeparator(StatisticsFragment self, boolean standard) {
    View separatorLayout = self.layoutInflater.inflate(
            standard ? R.layout.statistics_separator_item : R.layout.statistics_separator,
            self.detailsItemsLayout, false);
    self.detailsItemsLayout.addView(separatorLayout);
  }

  /**
   * Adds a header row with the totals from results index 0, then one sub-row per bucket from index
   * 1 on. results must not be empty. A bucket with zero questions shows "- %" and "-" instead of
   * values.
   */
  public static void addTimeSeriesItems(
          StatisticsFragment self, String label, List results) {
    View itemLayout;

    itemLayout = self.layoutInflater.inflate(R.layout.statistics_item,
            self.detailsItemsLayout, false);
    ((TextView) itemLayout.findViewById(R.id.name)).setText(
            MultiTypeHolder.getInstance().formatMarkup(label, false));
    if (((int) ((HashMap) results.get(0)).get("numberOfQuestions")) > 0) {
      ((TextView) itemLayout.findViewById(R.id.value_percentage)).setText(Math.round(
              (float) ((HashMap) results.get(0)).get("percentageOfCorrectQuestions")
      ) + "%");
      ((TextView) itemLayout.findViewById(R.id.value_average_response_time)).setText(
              String.format(App.instance.locale, "%.3f",
                      (((int) ((HashMap) results.get(0)).get("averageResponseTime"))
                              / 1000.0)) + "s");
      ((TextView) itemLayout.findViewById(R.id.value_numbers)).setText(
              ((HashMap) results.get(0)).get("numberOfCorrectQuestions") +
                      "/" + ((HashMap) results.get(0)).get("numberOfQuestions"));
    } else {
      ((TextView) itemLayout.findViewById(R.id.value_percentage)).setText("- %");
      ((TextView) itemLayout.findViewById(R.id.value_average_response_time)).setText("-");
      ((TextView) itemLayout.findViewById(R.id.value_numbers)).setText("-");
    }
    self.detailsItemsLayout.addView(itemLayout);

    // One Calendar is reused for every bucket. Calendar.set changes only year, month and day, and
    // only the date part is formatted.
    Calendar cal = Calendar.getInstance();
    String weekDateLabel;

    View subitemLayout = null;
    for (int i = 1; i < results.size(); ++i) {
      subitemLayout = self.layoutInflater.inflate(R.layout.statistics_subitem,
              self.detailsItemsLayout, false);
      // Day buckets use the default-locale MEDIUM date. Month buckets (day -1) use "MMM yyyy" and
      // year buckets (day and month -1) use "yyyy", both in the app locale. Months count from 0,
      // so month 0 shows as the locale's short January name followed by the year.
      if (((int) ((HashMap) results.get(i)).get("day")) > -1) {
        cal.set(
                ((int) ((HashMap) results.get(i)).get("year")),
                ((int) ((HashMap) results.get(i)).get("month")),
                ((int) ((HashMap) results.get(i)).get("day")));
        weekDateLabel = DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(cal.getTime());
        ((TextView) subitemLayout.findViewById(R.id.name)).setText(weekDateLabel);

      } else {
        if (((int) ((HashMap) results.get(i)).get("month")) > -1) {
          cal.set(
                  ((int) ((HashMap) results.get(i)).get("year")),
                  ((int) ((HashMap) results.get(i)).get("month")),
                  1);
          weekDateLabel = (new SimpleDateFormat("MMM yyyy", self.app.locale)).format(cal.getTime());
        } else {
          cal.set(((int) ((HashMap) results.get(i)).get("year")), 0, 1);
          weekDateLabel = (new SimpleDateFormat("yyyy", self.app.locale)).format(cal.getTime());
        }
        ((TextView) subitemLayout.findViewById(R.id.name)).setText(weekDateLabel);
      }
      if (((int) ((HashMap) results.get(i)).get("numberOfQuestions")) > 0) {
        ((TextView) subitemLayout.findViewById(R.id.value_percentage)).setText(Math.round(
                (float) ((HashMap) results.get(i)).get("percentageOfCorrectQuestions")
        ) + "%");
        ((TextView) subitemLayout.findViewById(R.id.value_average_response_time)).setText(
                String.format(App.instance.locale, "%.3f", (((int) ((HashMap) results.get(i))
                        .get("averageResponseTime")) / 1000.0)) + "s");
        ((TextView) subitemLayout.findViewById(R.id.value_numbers)).setText(
                ((HashMap) results.get(i)).get("numberOfCorrectQuestions") +
                        "/" + ((HashMap) results.get(i)).get("numberOfQuestions"));
      } else {
        ((TextView) subitemLayout.findViewById(R.id.value_percentage)).setText("- %");
        ((TextView) subitemLayout.findViewById(R.id.value_average_response_time)).setText("-");
        ((TextView) subitemLayout.findViewById(R.id.value_numbers)).setText("-");
      }
      self.detailsItemsLayout.addView(subitemLayout);
    }
  }

  /**
   * Copies the raw GlobalStats.db file into the public Downloads folder under a name stamped with
   * the current date and time. A toast reports success or failure.
   */
  public class ExportDatabaseThread extends Thread {
    @Override
    public void run() {
      Calendar cal = Calendar.getInstance();
      // The stamp uses Locale.US, so the file name has ASCII digits in any device locale, and
      // second-level precision keeps exports made in different seconds apart.
      String filename = Environment
              .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() +
              "/CompleteEarTrainerStatistics-" +
              (new SimpleDateFormat("yyyyMMdd", Locale.US)).format(cal.getTime()) +
              "-" +
              (new SimpleDateFormat("HHmmss", Locale.US)).format(cal.getTime()) +
              ".db";

      GlobalStatsDb.getInstance(activity);
      Context context = activity;
      AppLogger.info("Exporting database to ".concat(filename));
      try {
        // Copy the database file to the export file
        File databaseFile = context.getDatabasePath("GlobalStats.db");
        // The copy uses a 1 KB buffer and stops when read returns -1 at end of file.
        // try-with-resources closes both streams even when a write fails.
        try (FileInputStream input = new FileInputStream(databaseFile);
             OutputStream output = new FileOutputStream(filename)) {
          byte[] buffer = new byte[1024];
          int length;
          while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
          }
          output.flush();
          output.close();
          input.close();
        }
      } catch (FileNotFoundException e) {
        AppLogger.error("exportDatabase(): file not found.");
        MessageLogger.showToast(R.string.statistics_export_error);
        return;
      } catch (IOException e) {
        AppLogger.error("exportDatabase(): IOException.");
        MessageLogger.showToast(R.string.statistics_export_error);
        return;
      }
      MessageLogger.showToast(R.string.statistics_export_success);
    }
  }

  /**
   * Imports statistics from the given content Uri through GlobalStatsDb.importDatabase on this
   * thread, then asks the main thread to refresh.
   */
  public class ImportDatabaseThread extends Thread {
    public final Uri uri;

    public ImportDatabaseThread(Uri uri) {
      this.uri = uri;
    }

    @Override
    public void run() {
      boolean success = false;
      try {
        // Any exception from the import is treated like a false result and leads to the import
        // error toast.
        success = GlobalStatsDb.getInstance(activity).importDatabase(activity, uri);
      } catch (Exception e) {}
      if (success) {
        MessageLogger.showToast(R.string.statistics_import_success);
      } else {
        MessageLogger.showToast(R.string.statistics_import_error);
      }

      // The refresh is posted whether or not the import succeeded.
      App.postToMainThread(new StatisticsRefreshRunnable());
    }
  }
}
