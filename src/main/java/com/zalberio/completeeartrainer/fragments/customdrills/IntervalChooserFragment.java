/*
 * Lets the user pick intervals for a custom drill as toggle buttons, where quick repeated taps
 * give an interval a weight. onCreateView builds the interval list, restores any earlier selection
 * into clickCounts and lays out one button per entry. Each button's click listener changes
 * clickCounts and the count label beside the button. collectSelectedIntervals turns clickCounts
 * into the parallel numbers, qualities and weights arrays. nextStep, onBackPressed and onPause
 * then write those arrays into the drill or the per-type preferences, so clickCounts must already
 * exist, as set up in onCreateView.
 */
package com.zalberio.completeeartrainer.fragments.customdrills;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;

import core.support.shared.resources.ResourceNames;
import core.trainer.drills.ColorUtils;
import core.trainer.drills.CustomDrill;
import core.trainer.drills.helpers.HelperDialog;
import core.trainer.drills.helpers.HelperPrefs;
import core.trainer.theory.Interval;
import core.ui.widgets.text.ViewUtils;

import java.util.ArrayList;

public class IntervalChooserFragment extends CustomDrillFragment {

  public static final int ZERO_INDEX = 0;

  /**
   * Parallel arrays of the current selection in intervalList order: entry k of each describes the
   * same interval; customWeights is null when every selected weight is 1.
   */
  public Integer intervalNumbers[], intervalQualities[], customWeights[];
  /**
   * Indexed like intervalList: 0 means unselected, 1 selected, and 2 to 8 a selected interval
   * carrying that weight.
   */
  public int clickCounts[];
  /**
   * Time in milliseconds of the last tap on each button; it starts at 0, so the first tap is never
   * counted as quick.
   */
  public long lastClickTimes[];
  /**
   * Pair reported by the latest enharmonic check, used only to fill in the warning text.
   */
  public Interval enharmonicFirst, enharmonicSecond;
  public ArrayList<Interval> intervalList = new ArrayList<Interval>();

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if(hasHelpers()) {
      final ArrayList<String> list = new ArrayList<String>();
      // The weights helper is queued only if it isn't dismissed and its stored count has reached
      // the helper id.
      int id = HelperDialog.getHelperId("overlay_helper_custom_drill_weights");
      if(!HelperPrefs.isDismissed("overlay_helper_custom_drill_weights", id)) {
        if(HelperPrefs.getCount("overlay_helper_custom_drill_weights", id) >= id) {
          list.add("overlay_helper_custom_drill_weights");
        }
      }

      if(list.size() > 0) {
        // Show the helpers once the main thread processes its queued work
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            activity.showHelpers(list.toArray(new String[0]));
          }
       });
      }
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // When createView reports failure there is no root view, so no buttons or label lookups are
    // attempted.
    if(!createView(R.layout.fragment_interval_chooser, container))
      return null;

    TextView title = (TextView) rootView.findViewById(R.id.custom_drill_form_title);
    // The title text is passed through ViewUtils.ellipsize with the arguments 20 and 3.
    title.setText(ViewUtils.ellipsize(title.getText().toString(), 20, 3));
    
    // The order of these additions fixes each button's index and id (index + 711) and the order in
    // which selections are saved; 21 entries, or 24 when the drill type is 2.
    ResourceNames.addInterval(1, 1, intervalList);
    ResourceNames.addInterval(1, 2, intervalList);
    ResourceNames.addInterval(1, 4, intervalList);
    ResourceNames.addInterval(2, 3, intervalList);
    ResourceNames.addInterval(2, 1, intervalList);
    ResourceNames.addInterval(2, 2, intervalList);
    ResourceNames.addInterval(2, 4, intervalList);
    ResourceNames.addInterval(3, 3, intervalList);
    ResourceNames.addInterval(3, 0, intervalList);
    ResourceNames.addInterval(3, 4, intervalList);
    ResourceNames.addInterval(4, 3, intervalList);
    ResourceNames.addInterval(4, 0, intervalList);
    ResourceNames.addInterval(4, 4, intervalList);
    ResourceNames.addInterval(5, 3, intervalList);
    ResourceNames.addInterval(5, 1, intervalList);
    ResourceNames.addInterval(5, 2, intervalList);
    ResourceNames.addInterval(5, 4, intervalList);
    ResourceNames.addInterval(6, 3, intervalList);
    ResourceNames.addInterval(6, 1, intervalList);
    ResourceNames.addInterval(6, 2, intervalList);
    ResourceNames.addInterval(6, 4, intervalList);
    if(drill.type == 2) {
      ResourceNames.addInterval(7, 0, intervalList);
      ResourceNames.addInterval(8, 1, intervalList);
      ResourceNames.addInterval(8, 2, intervalList);
    }

    // Sized after the list is complete so every button index has a slot.
    clickCounts = new int[intervalList.size()];
    lastClickTimes = new long[intervalList.size()];

    intervalNumbers = drill.getIntegers("numbers");
    intervalQualities = drill.getIntegers("qualities");
    customWeights = drill.getIntegers("weights");
    // A drill without saved numbers, or a recreated fragment, takes the selection that onPause
    // stored for this drill type.
    if(intervalNumbers == null || savedInstanceState != null) {
      CustomDrill savedTypeCustomDrill = new CustomDrill(CustomDrill.getPrefsName(drill.type));
      intervalNumbers = savedTypeCustomDrill.getIntegers("numbers");
      intervalQualities = savedTypeCustomDrill.getIntegers("qualities");
      customWeights = savedTypeCustomDrill.getIntegers("weights");
    }

    // Tablets use a single container; other screens start in the left column.
    LinearLayout parentLayout = activity.screen.isTablet()
        ? (LinearLayout) rootView.findViewById(R.id.intervals)
        : (LinearLayout) rootView.findViewById(R.id.intervals_leftCol);
    RelativeLayout buttonsLayout = null;
    int currentNumber = intervalList.get(0).number;
    Resources resources = getResources();
    for(int i = 0; i < intervalList.size(); i++) {
      Interval interval = intervalList.get(i);
      // A new row starts whenever the interval number changes, but only below 7, so numbers 7 and
      // 8 share one row. In landscape, the first row that starts at or after the halfway index
      // goes to the right column, e.g. the row starting at index 10 of 21.
      if(buttonsLayout == null || (currentNumber < 7 && currentNumber != interval.number)) {
        currentNumber = interval.number;
        buttonsLayout = createButtonsLayout();
        if(activity.screen.isLandscape() && i >= intervalList.size() / 2)
          parentLayout = (LinearLayout) rootView.findViewById(R.id.intervals_rightCol);
        parentLayout.addView(buttonsLayout);
      }

      // Restores the stored weight for an interval found in the saved arrays, or 1 when no weight
      // is stored for its position; intervals not found stay 0.
      if(intervalNumbers != null) {
        for(int j = 0; j < intervalNumbers.length; j++) {
          if(
              intervalNumbers[j] == interval.number &&
              intervalQualities[j] == interval.quality
          ) {
            if(customWeights != null && j < customWeights.length)
              clickCounts[i] = customWeights[j];
            else
              clickCounts[i] = 1;
            break;
          }

        }
      }

      Button button = createDrillButton(
          i + 711, ViewUtils.getIntervalName(interval, resources),
          clickCounts[i] > 0
      );
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Recovers the list index from the button id set just below.
          int id = v.getId() - 711;
          long lastClickTime = lastClickTimes[id];
          long currentTime = System.currentTimeMillis();
          lastClickTimes[id] = currentTime;

          // A selected button tapped again within 500 ms gains weight up to 8; a slower tap
          // deselects it. E.g. taps at 1000, 1300 and 2000 ms give 1, 2, then 0.
          if(clickCounts[id] > 0) {
            if(currentTime - lastClickTime <= 500 && clickCounts[id] < 8)
              clickCounts[id]++;
            else {
              setItemBackground(v, false);
              clickCounts[id] = 0;
            }
          }
          else {
            setItemBackground(v, true);
            clickCounts[id] = 1;

            // Check enharmonics
            if(ViewUtils.isEnharmonicType(drill.type)) {
              // Rebuilds the arrays so that they include the interval just selected before the
              // search.
              collectSelectedIntervals();
              Interval clicked = intervalList.get(id);
              boolean enharmonicsFound = false;
              if(intervalNumbers != null) {
                for(int i = 0; i < intervalNumbers.length; i++) {
                  for(int j = 0; j < intervalNumbers.length; j++) {
                    // The interval just chosen and any other selected interval with an equal
                    // semitone count are reported as enharmonics.
                    if(
                        i != j && (i - j <= 1 || i - j >= -1) &&
                        intervalNumbers[i] == clicked.number &&
                        intervalQualities[i] == clicked.quality &&
                        Interval.getSemitones(
                            intervalNumbers[i], intervalQualities[i]
                        ) == Interval.getSemitones(
                            intervalNumbers[j], intervalQualities[j]
                        )
                    ) {
                      enharmonicsFound = true;

                      enharmonicFirst = new Interval(
                          intervalNumbers[i], intervalQualities[i]
                      );
                      enharmonicSecond = new Interval(
                          intervalNumbers[j], intervalQualities[j]
                      );
                      break;
                    }
                  }

                  if(enharmonicsFound)
                    break;
                }
              }

              // Warns with both interval names, then undoes the new selection so the drill never
              // holds both.
              if(enharmonicsFound) {
                ColorUtils.showWarning(activity, String.format(getResources()
                    .getString(R.string.custom_drill_enharmonics_warning),
                    ViewUtils.getIntervalText(enharmonicFirst, getResources()),
                    ViewUtils.getIntervalText(enharmonicSecond, getResources())));
              }
              if(enharmonicsFound) {
                setItemBackground(v, false);
                clickCounts[id] = 0;
              }
            }
          }

          updateCountLabel(id);
        }
      });
      // Every button after the first in a row is placed right of the previous button, whose id is
      // one lower.
      if(buttonsLayout.getChildCount() > 0) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams.addRule(RelativeLayout.RIGHT_OF, i + 711 - 1);
        button.setLayoutParams(layoutParams);
      }
      buttonsLayout.addView(button);

      // Shows the restored weight when it is 2 or more.
      updateCountLabel(i);
    }

    return rootView;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    collectSelectedIntervals();

    // An existing drill, in a program or standalone, is saved only if valid: type 1 needs one
    // interval, other types two. Otherwise the page is left without saving.
    if((inProgram && drillUID != null) || (!inProgram && standaloneDrillUID != null)) {
      if(intervalNumbers != null && (
          drill.type == 1 ||
          intervalNumbers.length >= 2
      )) {
        drill.values.put("numbers", intervalNumbers);
        drill.values.put("qualities", intervalQualities);
        if(customWeights != null)
          drill.values.put("weights", customWeights);
        else
          drill.values.remove("weights");
        // Any selected interval numbered 8 clears the compound setting
        for(int i = 0; i < intervalNumbers.length; i++) {
          if(intervalNumbers[i] == 8) {
            drill.values.remove("compound");
            break;
          }
        }
        // Navigation waits for the save to finish.
        saveDrill(true, new Runnable() {
          @Override
          public void run() {
            navigateBack();
          }
        });
      }
      else
        navigateBack();
    }
    else {
      // A new drill keeps the current selection, even if empty, in its values before returning to
      // type selection.
      if(intervalNumbers != null) {
        drill.values.put("numbers", intervalNumbers);
        drill.values.put("qualities", intervalQualities);
      } else {
        drill.values.remove("numbers");
        drill.values.remove("qualities");
      }
      if(customWeights != null)
        drill.values.put("weights", customWeights);
      else
        drill.values.remove("weights");
      activity.navigate(TypeSelectFragment.class, createDrillBundle(), null);
    }
  }

  @Override
  public void onPause() {
    // Skipped when no view was created, because clickCounts would not exist.
    if(rootView != null) {
      collectSelectedIntervals();
      // Stored per drill type; onCreateView reads this back on recreation or when the drill has no
      // numbers.
      CustomDrill prefsDrill = new CustomDrill(CustomDrill.getPrefsName(drill.type));
      prefsDrill.setType(drill.type);
      if(intervalNumbers != null) {
        prefsDrill.values.put("numbers", intervalNumbers);
        prefsDrill.values.put("qualities", intervalQualities);
      } else {
        prefsDrill.values.remove("numbers");
        prefsDrill.values.remove("qualities");
      }
      if(customWeights != null)
        prefsDrill.values.put("weights", customWeights);
      else
        prefsDrill.values.remove("weights");
      Bundle prefsDrillBundle = prefsDrill.toBundle();
      CustomDrill.savePrefs(drill.type, prefsDrillBundle);
    }

    super.onPause();
  }

  @Override
  public void nextStep() {
    collectSelectedIntervals();
    // Type 1 drills need at least one interval and other types at least two; the error text
    // matches whichever rule failed.
    if(intervalNumbers == null || (
        drill.type != 1 &&
        intervalNumbers.length < 2
    )) {
      if(drill.type != 1)
        ColorUtils.showError(activity, R.string.custom_drill_not_enough_intervals_selected);
      else
        ColorUtils.showError(activity, R.string.custom_drill_no_interval_selected);
    }
    else {
      drill.values.put("numbers", intervalNumbers);
      drill.values.put("qualities", intervalQualities);
      if(customWeights != null)
        drill.values.put("weights", customWeights);
      else
        drill.values.remove("weights");

      save();

      activity.navigate(OptionsFragment.class, createDrillBundle(), null);
    }
  }

  /**
   * Fills the parallel arrays from clickCounts in list order. E.g. counts [0,2,1] give two entries
   * with weights [2,1], while [1,0,1] give two entries and null weights. With nothing selected,
   * all three arrays become null.
   */
  public final void collectSelectedIntervals() {
    int numberOfSelectedIntervals = 0;
    boolean weightsUsed = false;
    for(int i = 0; i < clickCounts.length; i++) {
      if(clickCounts[i] > 0)
        numberOfSelectedIntervals++;
      if(clickCounts[i] > 1)
        weightsUsed = true;
    }
    // Existing arrays are reused when the count is unchanged; only the lengths must match, since
    // every slot is overwritten below.
    if(
        intervalNumbers == null ||
        numberOfSelectedIntervals != intervalNumbers.length
    ) {
      intervalNumbers = new Integer[numberOfSelectedIntervals];
      intervalQualities = new Integer[numberOfSelectedIntervals];
    }
    if(weightsUsed && (
        customWeights == null ||
        numberOfSelectedIntervals != customWeights.length
    )) {
      customWeights = new Integer[numberOfSelectedIntervals];
    } else if(!weightsUsed) {
      customWeights = null;
    }
    if(numberOfSelectedIntervals > 0) {
      int count = 0;
      for(int i = 0; i < clickCounts.length; i++) {
        if(clickCounts[i] > 0) {
          Interval interval = intervalList.get(i);
          intervalNumbers[count] = interval.number;
          intervalQualities[count] = interval.quality;
          if(weightsUsed)
            customWeights[count] = clickCounts[i];
          count++;
        }
      }
    } else {
      intervalNumbers = null;
      intervalQualities = null;
      customWeights = null;
    }
  }

  /**
   * The count label uses id index + 811 and is created lazily, beside the button with id index +
   * 711, only when a weight of 2 or more first needs showing.
   */
  public final void updateCountLabel(int id) {
    int count = clickCounts[id];
    TextView countLabel = (TextView) rootView.findViewById(id + 811);
    if(countLabel == null) {
      if(count < 2)
        return;

      RelativeLayout buttonsLayout =
          (RelativeLayout) rootView.findViewById(id + 711).getParent();
      buttonsLayout.addView(
          createDotView(id + 811, id + 711, count)
      );
    }
    else {
      // A weight below 2 hides an existing label instead of removing it.
      if(count < 2)
        countLabel.setVisibility(View.GONE);
      else {
        countLabel.setVisibility(View.VISIBLE);
        countLabel.setText("" + count);
      }
    }
  }

}
