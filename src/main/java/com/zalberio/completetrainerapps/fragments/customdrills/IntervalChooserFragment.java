/*
 * Lets the user pick which intervals a custom drill uses and how often each one should come up,
 * then writes that choice back into the drill. onCreateView builds a fixed list of intervals and
 * loads the previous selection into the per-interval counts array. It then draws one button per
 * interval, with a badge for counts of two or more. updateSelectedIntervals turns counts into the
 * parallel numbers, qualities and weights arrays. onNextClicked, onDrillSaved and onDestroy each
 * call it first, then store those arrays in the drill arguments or in the last saved drill of this
 * type; counts is only allocated in onCreateView, so they rely on it having run.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.musictheory.Interval;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ArrayUtils;
import unnamed.CustomDrill;
import unnamed.MiscHelpers;
import unnamed.ItemClickListener;
import unnamed.NavigationManager;
import unnamed.OverlayHelper;
import unnamed.Screen;
import unnamed.SoundBankUtil;
import unnamed.TaskRunnable;
import unnamed.TaskRunnable2;
import unnamed.TipManager;

public class IntervalChooserFragment extends CustomDrillFragment {

    /**
     * Selectable intervals in button order; an index here is also the index into counts, and the
     * offset of the button id (711 + index) and the badge id (811 + index).
     */
    public final ArrayList<Interval> intervals;

    /**
     * Weight per interval: 0 means not selected, 1 means selected with the default weight, and 2
     * or more means selected with that weight, which is then shown on a badge.
     */
    public int[] counts;

    /**
     * Parallel arrays with one entry per selected interval, in list order; weights is null
     * whenever every selected interval has weight 1, and all three are null when nothing is
     * selected.
     */
    public Integer[] numbers, qualities, weights;

    public long[] lastUpdated;

    public Interval defaultInterval;

    public Interval selectedInterval;

    public IntervalChooserFragment() {
        intervals = new ArrayList<Interval>();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Returns null without building anything when the base class declines to create the
        // content view.
        if (!super.onCreateContentView(container, R.layout.fragment_interval_chooser)) {
            return null;
        }

        TextView title = (TextView) fragmentView.findViewById(R.id.custom_drill_form_title);
        title.setText(
          AppUtils.wrapText(20, 3, title.getText().toString()));

        // Every drill type gets these 21 intervals, each given as a number and a quality, grouped
        // by number so that rows can split where the number changes.
        intervals.add(new Interval(1, 1));
        intervals.add(new Interval(1, 2));
        intervals.add(new Interval(1, 4));
        intervals.add(new Interval(2, 3));
        intervals.add(new Interval(2, 1));
        intervals.add(new Interval(2, 2));
        intervals.add(new Interval(2, 4));
        intervals.add(new Interval(3, 3));
        intervals.add(new Interval(3, 0));
        intervals.add(new Interval(3, 4));
        intervals.add(new Interval(4, 3));
        intervals.add(new Interval(4, 0));
        intervals.add(new Interval(4, 4));
        intervals.add(new Interval(5, 3));
        intervals.add(new Interval(5, 1));
        intervals.add(new Interval(5, 2));
        intervals.add(new Interval(5, 4));
        intervals.add(new Interval(6, 3));
        intervals.add(new Interval(6, 1));
        intervals.add(new Interval(6, 2));
        intervals.add(new Interval(6, 4));
        // Drill type 2 gets three more entries with numbers 7 and 8, making 24 buttons.
        if (this.customDrill.type == 2) {
            intervals.add(new Interval(7, 0));
            intervals.add(new Interval(8, 1));
            intervals.add(new Interval(8, 2));
        }

        counts = new int[intervals.size()];
        lastUpdated = new long[intervals.size()];

        /*
         * Get all properties from this.customDrill (= arguments)
         * If there is no property, it means that we still haven't sent it
         * to the new screen at all, so we get it from the last saved drill.
         */
        numbers = this.customDrill.getIntegerArray("numbers");
        qualities = this.customDrill.getIntegerArray("qualities");
        weights = this.customDrill.getIntegerArray("weights");

        // On a restore, the selection is read from the last saved drill, which onDestroy writes,
        // instead of from the arguments.
        if (numbers == null || savedInstanceState != null) {
            CustomDrill lastSaved =
              new CustomDrill(
                CustomDrill.getLastSaved(this.customDrill.type));
            numbers = lastSaved.getIntegerArray("numbers");
            qualities = lastSaved.getIntegerArray("qualities");
            weights = lastSaved.getIntegerArray("weights");
        }

        int last;
        ViewGroup layout = null;
        // In single-column mode every row goes into one container; otherwise rows start in the
        // left column.
        LinearLayout intervalsLayout =
          activity.setupHelper.isSingleColumn() ? (LinearLayout) fragmentView
            .findViewById(R.id.intervals) :
            (LinearLayout) fragmentView
              .findViewById(R.id.intervals_leftCol);
        // last holds the interval number of the current row.
        last = intervals.get(0).getNumber();
        int id;
        Resources res = getResources();

        for (int i = 0; i < intervals.size(); i++) {
            Interval interval = intervals.get(i);

            // A new row starts at each change of number while last is below 7; in type 2 drills
            // last stays 7 once the number-7 row starts, so numbers 7 and 8 share one row.
            if (layout == null ||
                (last < 7 && last != interval.getNumber())) {
                last = interval.getNumber();
                layout = createLayout();

                // two-column layout: from the middle on, fill the right column
                if (activity.setupHelper.isDualColumn() &&
                    i >= intervals.size() / 2) {
                    // With 21 intervals the split index is 10, the first number-4 interval, so
                    // numbers 1 to 3 stay left; with 24 it is 12, mid-row, so the right column
                    // starts at index 13, the first number-5 row.
                    intervalsLayout =
                      (LinearLayout) fragmentView
                        .findViewById(R.id.intervals_rightCol);
                }

                intervalsLayout.addView(layout);
            }

            // Matches the saved selection by number and quality; a match gets its saved weight, or
            // 1 when weights is missing or too short, and an interval with no match keeps count 0.
            if (numbers != null) {
                for (int j = 0; j < numbers.length; j++) {
                    if (numbers[j] == interval.getNumber() &&
                        qualities[j] == interval.getQuality()) {

                        if (weights == null || j >= weights.length) {
                            counts[i] = 1;
                        } else {
                            counts[i] = weights[j];
                        }
                        break;
                    }
                }
            }

            // Ids from 711 up let later buttons anchor to this one and let updateCountBadge find
            // it again.
            id = 711 + i;
            View btn =
              createItemButton(id,
                MiscHelpers.getShortIntervalName(interval, res),
                counts[i] > 0);
            btn.setOnClickListener(new ItemClickListener(9, this));

            // Every button after the first in a row is placed right of the button whose id is one
            // lower, which is its predecessor because a row holds consecutive indices.
            if (layout.getChildCount() > 0) {
                RelativeLayout.LayoutParams btnParams =
                  (RelativeLayout.LayoutParams) btn
                    .getLayoutParams();
                btnParams.addRule(RelativeLayout.RIGHT_OF, id - 1);
                btn.setLayoutParams(btnParams);
            }

            layout.addView(btn);

            // Adds a badge straight away when the saved weight is 2 or more.
            updateCountBadge(i);
        }

        return fragmentView;
    }

    @Override
    public final void onDestroy() {
        if (fragmentView != null) {
            // Rebuilds the arrays from counts so that the saved drill reflects the buttons as they
            // are now.
            updateSelectedIntervals();

            /*
             * Save this custom drill as the last saved custom drill of this type
             */
            CustomDrill customDrill =
              new CustomDrill(
                CustomDrill.getLastSaved(this.customDrill.type));
            // Starts from the stored last-saved drill so that properties this screen doesn't touch
            // are kept, and overwrites or removes only the interval ones.
            customDrill.setType(this.customDrill.type);

            if (numbers != null) {
                customDrill.putIntegerArray("numbers", numbers);
                customDrill.putIntegerArray("qualities", qualities);
            } else {
                customDrill.removeProperty("numbers");
                customDrill.removeProperty("qualities");
            }

            if (weights != null) {
                customDrill.putIntegerArray("weights", weights);
            } else {
                customDrill.removeProperty("weights");
            }

            // Stored per drill type; onCreateView reads it back when the arguments lack numbers,
            // or on restore.
            CustomDrill.setLastSaved(this.customDrill.type,
              customDrill.serialize());
        }

        super.onDestroy();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isAdded()) {
            ArrayList<String> keys = new ArrayList<String>();

            // Tooltip for count badges
            int helperIndex = ArrayUtils.indexOf(OverlayHelper.helperKeys,
              "overlay_helper_custom_drill_weights");
            int minimumCount = OverlayHelper.minimumCounts[helperIndex];
            // The weights tip is queued only while it hasn't been shown and its display count has
            // reached the helper's minimum.
            if (!TipManager.isTipShown(minimumCount,
                  "overlay_helper_custom_drill_weights") &&
                TipManager.getDisplayCount(minimumCount,
                  "overlay_helper_custom_drill_weights") >= minimumCount) {
                keys.add("overlay_helper_custom_drill_weights");
            }

            if (!keys.isEmpty()) {
                // Posted to the view's message queue, so it runs after this callback returns.
                fragmentView.post(new TaskRunnable(24, this, keys));
            }
        }
    }

    @Override
    public final void onNextClicked() {
        // Syncs the arrays from the buttons before validating them.
        updateSelectedIntervals();

        boolean gotToOptions = true;
        int errorMessage = 0;

        // Type 1 drills accept a single interval and other types need at least two; with nothing
        // selected, the message depends on the type.
        if (numbers != null) {
            if (customDrill.type != 1 &&
                numbers.length < 2) {
                gotToOptions = false;
                errorMessage =
                  R.string.custom_drill_not_enough_intervals_selected;
            }

            if (gotToOptions) {
                customDrill.putIntegerArray("numbers", numbers);
                customDrill.putIntegerArray("qualities", qualities);

                if (weights != null) {
                    customDrill.putIntegerArray("weights", weights);
                } else {
                    customDrill.removeProperty("weights");
                }

                // Only a valid selection is written to the arguments before moving to the options
                // screen; on failure the arguments stay as they were and a warning is shown
                // instead.
                NavigationManager.getInstance().goToScreen2(Screen.OPTIONS,
                  uuid, buildDrillArguments());
            }
        } else {
            gotToOptions = false;
            if (customDrill.type == 1) {
                errorMessage =
                  R.string.custom_drill_no_interval_selected;
            } else {
                errorMessage =
                  R.string.custom_drill_not_enough_intervals_selected;
            }
        }

        if (!gotToOptions) {
            SoundBankUtil.showCustomDrillWarning(activity, errorMessage);
        }
    }

    @Override
    public final void onDrillSaved() {
        updateSelectedIntervals();

        if (hasDrill()) {
            // An invalid selection stops the save without a warning: the fragment leaves the bus
            // and nothing is written.
            if (numbers == null || (customDrill.type != 1 &&
                                    numbers.length < 2)) {
                unregisterFromBus();
                return;
            }

            customDrill.putIntegerArray("numbers", numbers);
            customDrill.putIntegerArray("qualities", qualities);

            if (weights != null) {
                customDrill.putIntegerArray("weights", weights);
            } else {
                customDrill.removeProperty("weights");
            }

            // Any selected number-8 interval removes the compound property; only type 2 drills
            // list number 8.
            for (Integer number : numbers) {
                if (number == 8) {
                    customDrill.removeProperty("compound");
                    break;
                }
            }

            saveCustomDrillIfNeeded(new TaskRunnable2(26, this));
        } else {
            // Without a stored drill, the selection goes back to the previous screen in the
            // arguments, even when it is empty or too small.
            if (numbers != null) {
                customDrill.putIntegerArray("numbers", numbers);
                customDrill.putIntegerArray("qualities", qualities);
            } else {
                customDrill.removeProperty("numbers");
                customDrill.removeProperty("qualities");
            }

            if (weights != null) {
                customDrill.putIntegerArray("weights", weights);
            } else {
                customDrill.removeProperty("weights");
            }

            NavigationManager.getInstance().goBack2(1, uuid,
              buildDrillArguments(), true);
        }
    }

    /**
     * Rebuilds numbers, qualities and weights from counts in list order. For example, counts {1,
     * 0, 3} for intervals A, B, C gives the numbers and qualities of A and C with weights {1, 3},
     * while counts {1, 0, 1} gives the same numbers with weights null, since no count exceeds 1.
     */
    public final void updateSelectedIntervals() {
        int numberSelected = 0;
        boolean hasWeight = false;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                numberSelected++;
            }

            if (counts[i] > 1) {
                hasWeight = true;
            }
        }

        // Arrays are reallocated only when the selection size changes; otherwise their entries are
        // overwritten in place.
        if (numbers == null || numberSelected != numbers.length) {
            numbers = new Integer[numberSelected];
            qualities = new Integer[numberSelected];
        }

        if (hasWeight) {
            if (weights == null || numberSelected != weights.length) {
                weights = new Integer[numberSelected];
            }
        } else {
            weights = null;
        }

        if (numberSelected > 0) {
            int j = 0;
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] > 0) {
                    Interval interval = intervals.get(i);
                    numbers[j] = interval.getNumber();
                    qualities[j] = interval.getQuality();
                    if (hasWeight) {
                        weights[j] = counts[i];
                    }
                    j++;
                }
            }
        } else {
            // With nothing selected all three become null, which the callers treat as no
            // selection.
            numbers = null;
            qualities = null;
            weights = null;
        }
    }

    /**
     * Keeps one interval's badge in step with its count: the badge is created on the button's row
     * when the count first reaches 2, hidden below 2, and shown with the number otherwise. The
     * button with id 711 + index must already sit in a row.
     */
    public final void updateCountBadge(int index) {
        int count = counts[index];

        // Badge ids sit 100 above the button ids; with at most 24 intervals, the two ranges can't
        // overlap.
        View badgeView = fragmentView.findViewById(811 + index);
        if (badgeView == null) {
            if (count >= 2) {
                RelativeLayout intervalRow =
                  (RelativeLayout)
                    fragmentView
                      .findViewById(711 + index)
                      .getParent();
                intervalRow.addView(
                  createColorDot(811 + index, 711 + index, count));
            }
        } else {
            if (count < 2) {
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setVisibility(View.VISIBLE);
                ((TextView) badgeView).setText("" + count);
            }
        }
    }

}
