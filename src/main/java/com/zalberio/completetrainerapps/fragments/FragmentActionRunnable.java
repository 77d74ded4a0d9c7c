/*
 * Carries out one of four UI actions chosen by actionId on the object in target. Actions 0 and 1
 * update a LoginFragment's avatar or progress dialog. Action 2 queues a fresh statistics load on a
 * background thread. Any other id renders a finished StatisticsFragment.loadDataTask: graphs for
 * the whole set and for each breakdown, then a list of rows whose layout depends on statisticsType
 * and on whether an item is selected. Overview rows get click listeners that set the selection and
 * reload, so the same code then draws that item's time series.
 */
package com.zalberio.completetrainerapps.fragments;

import android.app.Activity;
import android.widget.ImageView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.musictheory.Chord;
import com.zalberio.musictheory.Interval;
import com.zalberio.musictheory.Key;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import unnamed.ImageLoader;
import unnamed.MiscUtils;
import unnamed.MiscHelpers;
import unnamed.SyncManager;

public final class FragmentActionRunnable implements Runnable {
    /**
     * Picks the branch of run() and so fixes what target must be: a LoginFragment for 0, the
     * avatar download thread for 1, a StatisticsFragment for 2, and a loadDataTask for any other
     * value.
     */
    public final int actionId;
    public final Object target;

    public FragmentActionRunnable(int actionId, Object target) {
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public final void run() {
        int actionId = this.actionId;
        Object obj = this.target;
        switch (actionId) {
            case 0:
                LoginFragment loginFragment = (LoginFragment) obj;
                // When the automatic avatar has been downloaded, it is shown from the avatar cache
                // directory. Otherwise both avatar display flags are cleared and the placeholder
                // drawable is shown.
                if (loginFragment.automaticAvatarDownloaded) {
                    ImageLoader.load("file://".concat(SyncManager.getAvatarCacheDir().concat("automatic_avatar")), (ImageView) loginFragment.mainContentLayout.findViewById(R.id.avatar_image), true, new AutomaticAvatarDisplayCallback(loginFragment));
                    return;
                }
                loginFragment.automaticAvatarDisplayed = false;
                loginFragment.manuallyPickedAvatarDisplayed = false;
                ((ImageView) loginFragment.mainContentLayout.findViewById(R.id.avatar_image)).setImageResource(R.drawable.no_avatar);
                return;
            case 1:
                LoginFragment avatarLoginFragment = ((LoginFragment.LoadAvatarFromUrlAndDismissWaitingScreenThread) obj).fragment;
                Activity activity = avatarLoginFragment.activity;
                // This is the same liveness check as the avatar step: the dialog is hidden only
                // while the activity is running and the fragment is attached.
                if (activity != null && !activity.isFinishing() && avatarLoginFragment.isAdded()) {
                    avatarLoginFragment.activity.hideProgressDialog();
                }
                return;
            case 2:
                StatisticsFragment statisticsFragment = (StatisticsFragment) obj;
                // A new inner loadDataTask bound to this fragment is created on each call, so
                // every call queues a separate load.
                App.postToBackgroundThread(statisticsFragment.new loadDataTask());
                break;
            default:
                StatisticsFragment.loadDataTask task = (StatisticsFragment.loadDataTask) obj;
                StatisticsFragment fragment = task.fragment;
                // A detached fragment has no views to fill, so only the loading flag is cleared.
                if (!fragment.isAdded()) {
                    fragment.dataLoaded = false;
                    return;
                }
                // Any exception while rendering is recorded, and the views stay as far as they had
                // got; dataLoaded is still reset.
                try {
                    ArrayList<HashMap<String, Object>> results = fragment.results;
                    // Data counts as enough only when the first result row reports
                    // numberOfQuestions above zero. If that entry is missing, unboxing throws a
                    // NullPointerException, which the catch below records. Example: an empty
                    // results list, or a first row with 0 questions, goes straight to the
                    // not-enough-data message.
                    if (results != null && !results.isEmpty() && ((Integer) results.get(0).get("numberOfQuestions")).intValue() > 0) {
                        // The details heading and text appear only in the overview, when
                        // selectedItem is -1. 8 is View.GONE and 0 is View.VISIBLE.
                        if (fragment.selectedItem != -1 || fragment.results == null || fragment.results.isEmpty()) {
                            fragment.detailsTitleText.setVisibility(8);
                            fragment.detailsText.setVisibility(8);
                        } else {
                            fragment.detailsTitleText.setVisibility(0);
                            fragment.detailsText.setVisibility(0);
                        }
                        ArrayList<HashMap<String, Object>> allResults = fragment.results;
                        if (allResults != null && !allResults.isEmpty()) {
                            // Graphs are filled in a fixed order, each with its own action bar
                            // level colour and label: all results first, then ascending, then
                            // descending, then harmonic. A null or empty list gets no graph.
                            StatisticsFragment.fillGraphs(fragment, fragment.actionBarLevel1Color, R.string.statistics_all, fragment.results);
                        }
                        ArrayList<HashMap<String, Object>> ascending = fragment.ascendingResults;
                        // When there are no ascending results, the fallback list takes the same
                        // colour slot but is labelled melodic.
                        if (ascending == null || ascending.isEmpty()) {
                            ArrayList<HashMap<String, Object>> melodic = fragment.fallbackResults;
                            if (melodic != null && !melodic.isEmpty()) {
                                StatisticsFragment.fillGraphs(fragment, fragment.actionBarLevel4Color, R.string.statistics_melodic, fragment.fallbackResults);
                            }
                        } else {
                            StatisticsFragment.fillGraphs(fragment, fragment.actionBarLevel4Color, R.string.statistics_ascending, fragment.ascendingResults);
                        }
                        ArrayList<HashMap<String, Object>> descending = fragment.descendingResults;
                        if (descending != null && !descending.isEmpty()) {
                            StatisticsFragment.fillGraphs(fragment, fragment.actionBarLevel2Color, R.string.statistics_descending, fragment.descendingResults);
                        }
                        ArrayList<HashMap<String, Object>> harmonic = fragment.harmonicResults;
                        if (harmonic != null && !harmonic.isEmpty()) {
                            StatisticsFragment.fillGraphs(fragment, fragment.actionBarLevel3Color, R.string.statistics_harmonic, fragment.harmonicResults);
                        }
                        // statisticsType picks the item kind in bands: up to 3 are intervals, 4 to
                        // 6 chords, 7 to 9 scales, and above 9 key chord degrees. In each band,
                        // selectedItem -1 lists every item of the period; any other value shows
                        // time series for that one item.
                        int statisticsType = fragment.statisticsType;
                        if (statisticsType <= 3) {
                            if (fragment.selectedItem == -1) {
                                // The periodResults keys are Integer item ids. Sorting the key
                                // array gives ascending order, so ids 14, 3 and 7 are listed as 3,
                                // 7, 14.
                                Object[] ids = fragment.periodResults.keySet().toArray();
                                Arrays.sort(ids);
                                for (int index = 0; index < ids.length; index++) {
                                    int itemId = ((Integer) ids[index]).intValue();
                                    // The id is split into interval number and quality to build
                                    // the label, and the row's listener carries the id with type
                                    // 0. addStatisticsItem reports whether a row was added, and
                                    // that flag is passed on to the separator.
                                    boolean added = StatisticsFragment.addStatisticsItem(fragment, MiscHelpers.getIntervalName(new Interval(Interval.getNumberFromId(itemId), Interval.getQualityFromId(itemId)), fragment.getResources()), (HashMap) fragment.periodResults.get(Integer.valueOf(itemId)), new StatisticsIntervalClickListener(task, itemId, 0));
                                    // Separators go only between rows, so none follows the last
                                    // id.
                                    if (index < ids.length - 1) {
                                        StatisticsFragment.addSeparator(fragment, added);
                                    }
                                }
                            } else {
                                // For a selected interval, its overall series from results comes
                                // first. Each non-empty breakdown follows after a separator, with
                                // the same ascending-else-melodic choice as the graphs.
                                StatisticsFragment.addTimeSeriesItems(fragment, MiscHelpers.getIntervalName(new Interval(Interval.getNumberFromId(fragment.selectedItem), Interval.getQualityFromId(fragment.selectedItem)), fragment.getResources()), fragment.results);
                                ArrayList<HashMap<String, Object>> ascendingList = fragment.ascendingResults;
                                if (ascendingList == null || ascendingList.isEmpty()) {
                                    ArrayList<HashMap<String, Object>> melodicList = fragment.fallbackResults;
                                    if (melodicList != null && !melodicList.isEmpty()) {
                                        StatisticsFragment.addSeparator(fragment, true);
                                        StatisticsFragment.addTimeSeriesItems(fragment, fragment.getResources().getString(R.string.statistics_melodic), fragment.fallbackResults);
                                    }
                                } else {
                                    StatisticsFragment.addSeparator(fragment, true);
                                    StatisticsFragment.addTimeSeriesItems(fragment, fragment.getResources().getString(R.string.statistics_ascending), fragment.ascendingResults);
                                }
                                ArrayList<HashMap<String, Object>> descendingList = fragment.descendingResults;
                                if (descendingList != null && !descendingList.isEmpty()) {
                                    StatisticsFragment.addSeparator(fragment, true);
                                    StatisticsFragment.addTimeSeriesItems(fragment, fragment.getResources().getString(R.string.statistics_descending), fragment.descendingResults);
                                }
                                ArrayList<HashMap<String, Object>> harmonicList = fragment.harmonicResults;
                                if (harmonicList != null && !harmonicList.isEmpty()) {
                                    StatisticsFragment.addSeparator(fragment, true);
                                    StatisticsFragment.addTimeSeriesItems(fragment, fragment.getResources().getString(R.string.statistics_harmonic), fragment.harmonicResults);
                                }
                            }
                        } else if (statisticsType <= 6) {
                            if (fragment.selectedItem == -1) {
                                Object[] ids = fragment.periodResults.keySet().toArray();
                                Arrays.sort(ids);
                                for (int index = 0; index < ids.length; index++) {
                                    int itemId = ((Integer) ids[index]).intValue();
                                    String name = Chord.getName(itemId, "{", "}", true);
                                    boolean isLast = index == ids.length - 1;
                                    // For the last id only, lastInversion becomes the highest
                                    // inversion from 1 to 3 that has its own results under the
                                    // string key "1", "2" or "3", so the final row of the whole
                                    // list gets no separator. Example: a last id with inversions 1
                                    // and 3 gives lastInversion 3; its root row and its inversion
                                    // 1 row get separators, and its inversion 3 row does not. With
                                    // no inversions the value stays 0, and the root row is last.
                                    int lastInversion = 0;
                                    if (isLast) {
                                        for (int inversion = 1; inversion <= 3; inversion++) {
                                            if (((HashMap) fragment.periodResults.get(Integer.valueOf(itemId))).get("" + inversion) != null) {
                                                lastInversion = inversion;
                                            }
                                        }
                                    }
                                    // The root-position row appears only when the id's map has
                                    // numberOfQuestions, so an id that holds only inversion
                                    // results lists just those.
                                    if (((HashMap) fragment.periodResults.get(Integer.valueOf(itemId))).get("numberOfQuestions") != null) {
                                        boolean added = StatisticsFragment.addStatisticsItem(fragment, name, (HashMap) fragment.periodResults.get(Integer.valueOf(itemId)), new StatisticsIntervalClickListener(task, itemId, 1));
                                        if (!isLast || lastInversion > 0) {
                                            StatisticsFragment.addSeparator(fragment, added);
                                        }
                                    }
                                    for (int inversion = 1; inversion <= 3; inversion++) {
                                        // Each inversion's results sit in a nested map under its
                                        // number as a string.
                                        HashMap inversionResults = (HashMap) ((HashMap) fragment.periodResults.get(Integer.valueOf(itemId))).get("" + inversion);
                                        if (inversionResults != null) {
                                            // The row's sub-listener carries the id, the inversion
                                            // and type 0, so a click opens that inversion.
                                            boolean added = StatisticsFragment.addStatisticsItem(fragment, name + ", " + MiscHelpers.getChordInversionName(inversion, fragment.getResources(), false), inversionResults, new StatisticsSubIntervalClickListener(task, itemId, inversion, 0));
                                            if (!isLast || inversion != lastInversion) {
                                                StatisticsFragment.addSeparator(fragment, added);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // For a selected chord, the label gains the inversion name when
                                // selectedInversion is above 0. Only statisticsType 5 adds the
                                // ascending (or melodic), descending and harmonic series after the
                                // overall one.
                                String name = Chord.getName(fragment.selectedItem, "{", "}", true);
                                if (fragment.selectedInversion > 0) {
                                    name = name + ", " + MiscHelpers.getChordInversionName(fragment.selectedInversion, fragment.getResources(), false);
                                }
                                StatisticsFragment.addTimeSeriesItems(fragment, name, fragment.results);
                                if (fragment.statisticsType == 5) {
                                    ArrayList<HashMap<String, Object>> ascendingList = fragment.ascendingResults;
                                    if (ascendingList == null || ascendingList.isEmpty()) {
                                        ArrayList<HashMap<String, Object>> melodicList = fragment.fallbackResults;
                                        if (melodicList != null && !melodicList.isEmpty()) {
                                            StatisticsFragment.addSeparator(fragment, true);
                                            StatisticsFragment.addTimeSeriesItems(fragment, fragment.getResources().getString(R.string.statistics_melodic), fragment.fallbackResults);
                                        }
                                    } else {
                                        StatisticsFragment.addSeparator(fragment, true);
                                        StatisticsFragment.addTimeSeriesItems(fragment, fragment.getResources().getString(R.string.statistics_ascending), fragment.ascendingResults);
                                    }
                                    ArrayList<HashMap<String, Object>> descendingList = fragment.descendingResults;
                                    if (descendingList != null && !descendingList.isEmpty()) {
                                        StatisticsFragment.addSeparator(fragment, true);
                                        StatisticsFragment.addTimeSeriesItems(fragment, fragment.getResources().getString(R.string.statistics_descending), fragment.descendingResults);
                                    }
                                    ArrayList<HashMap<String, Object>> harmonicList = fragment.harmonicResults;
                                    if (harmonicList != null && !harmonicList.isEmpty()) {
                                        StatisticsFragment.addSeparator(fragment, true);
                                        StatisticsFragment.addTimeSeriesItems(fragment, fragment.getResources().getString(R.string.statistics_harmonic), fragment.harmonicResults);
                                    }
                                }
                            }
                        } else if (statisticsType <= 9) {
                            if (fragment.selectedItem == -1) {
                                Object[] ids = fragment.periodResults.keySet().toArray();
                                Arrays.sort(ids);
                                for (int index = 0; index < ids.length; index++) {
                                    int itemId = ((Integer) ids[index]).intValue();
                                    // Scale rows use listener type 2 and the same between-rows
                                    // separator rule as intervals.
                                    boolean added = StatisticsFragment.addStatisticsItem(fragment, MiscHelpers.getScaleName(fragment.getResources(), itemId), (HashMap) fragment.periodResults.get(Integer.valueOf(itemId)), new StatisticsIntervalClickListener(task, itemId, 2));
                                    if (index < ids.length - 1) {
                                        StatisticsFragment.addSeparator(fragment, added);
                                    }
                                }
                            } else {
                                // A selected scale shows its overall series plus ascending and
                                // descending series only, with no melodic fallback and no harmonic
                                // series.
                                StatisticsFragment.addTimeSeriesItems(fragment, MiscHelpers.getScaleName(fragment.getResources(), fragment.selectedItem), fragment.results);
                                ArrayList<HashMap<String, Object>> ascendingList = fragment.ascendingResults;
                                if (ascendingList != null && !ascendingList.isEmpty()) {
                                    StatisticsFragment.addSeparator(fragment, true);
                                    StatisticsFragment.addTimeSeriesItems(fragment, fragment.getResources().getString(R.string.statistics_ascending), fragment.ascendingResults);
                                }
                                ArrayList<HashMap<String, Object>> descendingList = fragment.descendingResults;
                                if (descendingList != null && !descendingList.isEmpty()) {
                                    StatisticsFragment.addSeparator(fragment, true);
                                    StatisticsFragment.addTimeSeriesItems(fragment, fragment.getResources().getString(R.string.statistics_descending), fragment.descendingResults);
                                }
                            }
                        } else if (fragment.selectedItem == -1) {
                            // The key chord degree overview follows the chord list layout,
                            // including the lastInversion separator rule, but each label joins the
                            // mode name and the degree name.
                            Object[] ids = fragment.periodResults.keySet().toArray();
                            Arrays.sort(ids);
                            for (int index = 0; index < ids.length; index++) {
                                int itemId = ((Integer) ids[index]).intValue();
                                String label = MiscHelpers.getKeyModeName(fragment.getResources(), Key.getModeFromId(itemId)) + " - " + Key.getChordDegreeName(Key.getModeFromId(itemId), Key.isFourNotesFromId(itemId), Key.getIndexFromId(itemId), "{", "}");
                                // The first character is upper-cased using the app locale. An
                                // empty label would make substring throw, and the catch would
                                // record it.
                                String capitalized = label.substring(0, 1).toUpperCase(fragment.app.locale) + label.substring(1);
                                boolean isLast = index == ids.length - 1;
                                int lastInversion = 0;
                                if (isLast) {
                                    for (int inversion = 1; inversion <= 3; inversion++) {
                                        if (((HashMap) fragment.periodResults.get(Integer.valueOf(itemId))).get("" + inversion) != null) {
                                            lastInversion = inversion;
                                        }
                                    }
                                }
                                if (((HashMap) fragment.periodResults.get(Integer.valueOf(itemId))).get("numberOfQuestions") != null) {
                                    boolean added = StatisticsFragment.addStatisticsItem(fragment, capitalized, (HashMap) fragment.periodResults.get(Integer.valueOf(itemId)), new StatisticsIntervalClickListener(task, itemId, 3));
                                    if (!isLast || lastInversion > 0) {
                                        StatisticsFragment.addSeparator(fragment, added);
                                    }
                                }
                                for (int inversion = 1; inversion <= 3; inversion++) {
                                    HashMap inversionResults = (HashMap) ((HashMap) fragment.periodResults.get(Integer.valueOf(itemId))).get("" + inversion);
                                    if (inversionResults != null) {
                                        // Here the inversion name goes on a new line after the
                                        // comma, and the sub-listener uses type 1.
                                        boolean added = StatisticsFragment.addStatisticsItem(fragment, capitalized + ",\n" + MiscHelpers.getChordInversionName(inversion, fragment.getResources(), false), inversionResults, new StatisticsSubIntervalClickListener(task, itemId, inversion, 1));
                                        if (!isLast || inversion != lastInversion) {
                                            StatisticsFragment.addSeparator(fragment, added);
                                        }
                                    }
                                }
                            }
                        } else {
                            // For a selected key chord degree, the label is built as in the list,
                            // with the inversion on a new line when one is selected. The melodic
                            // and harmonic series follow when present.
                            String label = MiscHelpers.getKeyModeName(fragment.getResources(), Key.getModeFromId(fragment.selectedItem)) + " - " + Key.getChordDegreeName(Key.getModeFromId(fragment.selectedItem), Key.isFourNotesFromId(fragment.selectedItem), Key.getIndexFromId(fragment.selectedItem), "{", "}");
                            String capitalized = label.substring(0, 1).toUpperCase(fragment.app.locale) + label.substring(1);
                            if (fragment.selectedInversion > 0) {
                                capitalized = capitalized + ",\n" + MiscHelpers.getChordInversionName(fragment.selectedInversion, fragment.getResources(), false);
                            }
                            StatisticsFragment.addTimeSeriesItems(fragment, capitalized, fragment.results);
                            ArrayList<HashMap<String, Object>> melodicList = fragment.fallbackResults;
                            if (melodicList != null && !melodicList.isEmpty()) {
                                StatisticsFragment.addSeparator(fragment, true);
                                StatisticsFragment.addTimeSeriesItems(fragment, fragment.getResources().getString(R.string.statistics_melodic), fragment.fallbackResults);
                            }
                            ArrayList<HashMap<String, Object>> harmonicList = fragment.harmonicResults;
                            if (harmonicList != null && !harmonicList.isEmpty()) {
                                StatisticsFragment.addSeparator(fragment, true);
                                StatisticsFragment.addTimeSeriesItems(fragment, fragment.getResources().getString(R.string.statistics_harmonic), fragment.harmonicResults);
                            }
                        }
                        // Restores whichever graph column was visible before, then swaps the
                        // loading views for the details list.
                        fragment.setVisibleColumn(fragment.currentVisibleGraph);
                        fragment.detailsItemsLayout.setVisibility(0);
                        fragment.loadingLayout.setVisibility(8);
                        fragment.loadingCircle.setVisibility(8);
                        // dataLoaded is reset on every exit path: detached fragment, not enough
                        // data, success and exception.
                        fragment.dataLoaded = false;
                        return;
                    }
                    // With too little data, only the message is shown, with no graphs or rows.
                    fragment.notEnoughDataText.setVisibility(0);
                    fragment.loadingLayout.setVisibility(8);
                    fragment.loadingCircle.setVisibility(8);
                    fragment.dataLoaded = false;
                    return;
                } catch (Exception e) {
                    fragment.dataLoaded = false;
                    MiscUtils.recordException(e);
                    return;
                }
        }
    }
}
