/*
 * Lets the user choose which chord types a custom drill uses, give each one a weight, and turn
 * inversions on or off. onCreateView builds a fixed, ordered list of Chord objects and lays out
 * one button per chord in rows. It also fills chordWeights, an array parallel to that list, from
 * the drill or from the last saved choice; a weight of 0 means the chord is not selected.
 * saveChordSelection turns chordWeights into the selectedChords and selectedWeights arrays.
 * onStop, onNextClicked and onDrillSaved each call it first and then write those arrays out.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zalberio.completeeartrainer.R;
import com.zalberio.musictheory.Chord;
import com.zalberio.musictheory.IntervalCache;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.AppUtils;
import unnamed.ArrayUtils;
import unnamed.CustomDrill;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.OverlayHelper;
import unnamed.Screen;
import unnamed.SelectionClickListener;
import unnamed.SoundBankUtil;
import unnamed.TaskRunnable;
import unnamed.TaskRunnable2;
import unnamed.TipManager;

/**
 * Holds the chord list and the selection state for the life of the view; onCreateView fills the
 * fields below and the other callbacks read them.
 */
public class ChordChooserFragment extends CustomDrillFragment {
  public SwitchCompat inversionsSwitch;
  /**
   * Chord objects in display order; index i here matches index i in chordWeights and the button id
   * 711 + i.
   */
  public final ArrayList chordList = new ArrayList<>();
  /**
   * One cache shared by every Chord built in onCreateView.
   */
  public final IntervalCache intervalCache = new IntervalCache();
  /**
   * Chord type numbers of the selected chords, in chordList order once saveChordSelection has run;
   * null when nothing is selected.
   */
  public Integer[] selectedChords;
  public Integer[] selectedInversions;
  /**
   * Weights at the same positions as selectedChords, or null when every selected chord has weight
   * 1.
   */
  public Integer[] selectedWeights;
  /**
   * Per-chord weight, parallel to chordList: 0 is unselected, 1 is selected, and 2 or more is a
   * weighted choice that gets a badge.
   */
  public int[] chordWeights;
  public long[] chordKeys;

  @Override
  public final View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
  ) {
    super.onCreateView(inflater, container, savedInstanceState);
    // Gives back no view when the content layout is not created, because everything below reads
    // children of fragmentView.
    boolean created = onCreateContentView(container, R.layout.fragment_chord_chooser);
    if (!created) {
      return null;
    }

    TextView path = (TextView) fragmentView.findViewById(R.id.custom_drill_form_title);
    path.setText(AppUtils.wrapText(18, 3, path.getText().toString()));

    IntervalCache intervalCache = this.intervalCache;
    ArrayList chordList = this.chordList;

    // Chord types in display order
    chordList.add(new Chord(0, intervalCache));
    chordList.add(new Chord(1, intervalCache));
    chordList.add(new Chord(2, intervalCache));
    chordList.add(new Chord(3, intervalCache));
    chordList.add(new Chord(4, intervalCache));
    chordList.add(new Chord(5, intervalCache));
    chordList.add(new Chord(6, intervalCache));
    chordList.add(new Chord(7, intervalCache));
    chordList.add(new Chord(8, intervalCache));
    chordList.add(new Chord(9, intervalCache));
    chordList.add(new Chord(10, intervalCache));
    chordList.add(new Chord(11, intervalCache));
    chordList.add(new Chord(12, intervalCache));
    chordList.add(new Chord(13, intervalCache));
    chordList.add(new Chord(14, intervalCache));
    chordList.add(new Chord(15, intervalCache));
    chordList.add(new Chord(16, intervalCache));
    chordList.add(new Chord(17, intervalCache));
    chordList.add(new Chord(18, intervalCache));
    chordList.add(new Chord(40, intervalCache));
    chordList.add(new Chord(41, intervalCache));
    chordList.add(new Chord(42, intervalCache));
    chordList.add(new Chord(43, intervalCache));
    chordList.add(new Chord(19, intervalCache));
    chordList.add(new Chord(20, intervalCache));
    chordList.add(new Chord(21, intervalCache));
    chordList.add(new Chord(22, intervalCache));
    chordList.add(new Chord(23, intervalCache));
    chordList.add(new Chord(25, intervalCache));
    chordList.add(new Chord(24, intervalCache));
    chordList.add(new Chord(26, intervalCache));
    chordList.add(new Chord(27, intervalCache));
    // Only drill type 5 gets the twelve extra chords, so the list, chordWeights and the button
    // count hold 32 or 44 entries.
    if (customDrill.type == 5) {
      chordList.add(new Chord(28, intervalCache));
      chordList.add(new Chord(29, intervalCache));
      chordList.add(new Chord(30, intervalCache));
      chordList.add(new Chord(31, intervalCache));
      chordList.add(new Chord(32, intervalCache));
      chordList.add(new Chord(33, intervalCache));
      chordList.add(new Chord(35, intervalCache));
      chordList.add(new Chord(34, intervalCache));
      chordList.add(new Chord(36, intervalCache));
      chordList.add(new Chord(37, intervalCache));
      chordList.add(new Chord(38, intervalCache));
      chordList.add(new Chord(39, intervalCache));
    }
    
    // Sized after the list is complete so the extra chords get slots too; Java zero-fills the
    // arrays, so every chord stays unselected until the loop below finds it.
    chordWeights = new int[chordList.size()];
    chordKeys = new long[chordList.size()];
    selectedChords = customDrill.getIntegerArray("chords");
    selectedInversions = customDrill.getIntegerArray("inversions");
    selectedWeights = customDrill.getIntegerArray("weights");
    // Fall back to the last saved choice when the drill holds no chords, or when the fragment is
    // being recreated. onStop() writes that last saved choice, so it also carries unsaved edits
    // across recreation.
    if (selectedChords == null || savedInstanceState != null) {
      CustomDrill lastSaved = new CustomDrill(CustomDrill.getLastSaved(customDrill.type));
      selectedChords = lastSaved.getIntegerArray("chords");
      selectedInversions = lastSaved.getIntegerArray("inversions");
      selectedWeights = lastSaved.getIntegerArray("weights");
    }

    ViewGroup tmpRow = null;
    LinearLayout chordButtons = (LinearLayout) fragmentView.findViewById(R.id.chords);
    int numberOfColumns = getResources().getInteger(R.integer.chordChooser_numberOfColumns);
    for (int i = 0; i < chordList.size(); i++) {
      Chord chord = (Chord) chordList.get(i);

      // Starts a new row every numberOfColumns buttons; with 4 columns, i = 0..3 share the first
      // row and i = 4 opens the second.
      if (tmpRow == null || i % numberOfColumns == 0) {
        tmpRow = createLayout();
        chordButtons.addView(tmpRow);
      }

      // Finds this chord's type in the saved selection and takes the weight at the same index j. A
      // missing or too-short weights array means weight 1, only the first match counts, and a
      // chord that is not found keeps weight 0.
      if (selectedChords != null) {
        for (int j = 0; j < selectedChords.length; j++) {
          if (selectedChords[j] == chord.getType()) {
            if (selectedWeights != null && j < selectedWeights.length) {
              chordWeights[i] = selectedWeights[j];
            } else {
              chordWeights[i] = 1;
            }
            break;
          }
        }
      }

      // Chord buttons use ids starting at 711
      View chordButton = createItemButton(
          i + 711,
          MultiTypeHolder.getInstance().formatMarkup(
              chord.getName("{", "}", true), false),
          chordWeights[i] > 0
      );
      
      chordButton.setOnClickListener(new SelectionClickListener(0, this));
      
      // The first button in each row has no rule and sits at the row's start, because its row is
      // still empty.
      if (tmpRow.getChildCount() > 0) {
        // Add a layout rule to make this button be right of the previous one
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chordButton.getLayoutParams();
        // i + 710 is the id of the previous button, 711 + (i - 1).
        params.addRule(RelativeLayout.RIGHT_OF, i + 710);
        chordButton.setLayoutParams(params);
      }
      
      tmpRow.addView(chordButton);

      // Adds a badge only when the loaded weight is 2 or more.
      updateWeightBadge(i);
    }
    
    inversionsSwitch = (SwitchCompat) fragmentView.findViewById(R.id.inversions);
    // Any non-empty saved inversions array turns the switch on; otherwise the switch keeps its
    // layout default.
    if (selectedInversions != null && selectedInversions.length > 0) {
      inversionsSwitch.setChecked(true);
    }
    
    return fragmentView;
  }

  @Override
  public final void onStop() {
    // Skipped when there is no view, since chordWeights and the switch are set up only by
    // onCreateView.
    if (fragmentView != null) {
      saveChordSelection();

      // Remember the last chosen options
      CustomDrill lastSaved = new CustomDrill(CustomDrill.getLastSaved(customDrill.type));
      lastSaved.setType(customDrill.type);
      if (selectedChords != null) {
        lastSaved.putIntegerArray("chords", selectedChords);
      } else {
        lastSaved.removeProperty("chords");
      }
      if (selectedWeights != null) {
        lastSaved.putIntegerArray("weights", selectedWeights);
      } else {
        lastSaved.removeProperty("weights");
      }
      if (!inversionsSwitch.isChecked()) {
        lastSaved.removeProperty("inversions");
      }
      CustomDrill.setLastSaved(customDrill.type, lastSaved.serialize());
    }

    super.onStop();
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (isAdded()) {
      ArrayList<String> helpers = new ArrayList<>();
      String helperKey = "overlay_helper_custom_drill_weights";
      // The tip's minimum count sits at the same index as its key in OverlayHelper's parallel
      // arrays.
      int index = ArrayUtils.indexOf(OverlayHelper.helperKeys, helperKey);
      int minimumCount = OverlayHelper.minimumCounts[index];
      // Queues the weights tip only if it has not been shown yet and its display count has reached
      // minimumCount.
      if (!TipManager.isTipShown(minimumCount, helperKey)
          && TipManager.getDisplayCount(minimumCount, helperKey) >= minimumCount) {
        helpers.add(helperKey);
      }
      if (!helpers.isEmpty()) {
        // Posting runs the helper later on the UI thread, after onViewCreated has returned.
        fragmentView.post(new TaskRunnable(8, this, helpers));
      }
    }
  }
  
  @Override
  public final void onNextClicked() {
    // Rebuilds selectedChords and selectedWeights from chordWeights before validating them.
    saveChordSelection();
    
    if (selectedChords != null) {
      // Fewer than two chords is rejected unless the drill type is 4 or inversions are on, so a
      // single chord passes only in those cases.
      if (selectedChords.length < 2 && customDrill.type != 4 &&
          !inversionsSwitch.isChecked()) {
        SoundBankUtil.showCustomDrillWarning(activity,
            R.string.custom_drill_not_enough_chords_selected);
      } else if (customDrill.type != 4 && (
        !inversionsSwitch.isChecked() && selectedChords.length > 18 ||
          inversionsSwitch.isChecked() && selectedChords.length > 12
      )) {
        SoundBankUtil.showMessageDialog(activity, activity.getResources().getString(
              R.string.custom_drill_warning_title),
            String.format(getResources().getString(R.string.custom_drill_too_many_chords_selected), 18, 12)
        );
      } else {
        customDrill.putIntegerArray("chords", selectedChords);
        if (selectedWeights != null) {
          customDrill.putIntegerArray("weights", selectedWeights);
        } else {
          customDrill.removeProperty("weights");
        }
        // With inversions off, the drill loses both inversion properties so later screens do not
        // see stale choices.
        if (!inversionsSwitch.isChecked()) {
          customDrill.removeProperty("inversions");
          customDrill.removeProperty("excludedInversions");
        }
        if (inversionsSwitch.isChecked()) {
          // Inversions need at least one selected chord type below 13, and in type 5 types 2 and 9
          // do not count; in type 5, [2, 9, 15] triggers the warning, while [2, 4] passes on 4.
          boolean validSelection = false;
          // Look for a selected chord that can be used with inversions
          for (Integer selectedChord : selectedChords) {
            if (selectedChord >= 13 ||
                customDrill.type == 5 &&
                    (selectedChord == 2 ||
                        selectedChord == 9)) {
              continue;
            }
            validSelection = true;
            break;
          }
          if (!validSelection) {
            SoundBankUtil.showCustomDrillWarning(activity,
                R.string.custom_drill_no_inversions_enabled_chord_selected);
          } else {
            NavigationManager.getInstance().goToScreen2(Screen.INVERSION_CHOOSER, uuid, buildDrillArguments());
          }
        } else {
          NavigationManager.getInstance().goToScreen2(Screen.OPTIONS, uuid, buildDrillArguments());
        }
      }
    } else {
      // With nothing selected, the warning depends on the same type-4 and switch conditions as the
      // fewer-than-two rule above.
      if (customDrill.type != 4 &&
        !inversionsSwitch.isChecked()) {
        SoundBankUtil.showCustomDrillWarning(activity,
            R.string.custom_drill_not_enough_chords_selected);
      } else {
        SoundBankUtil.showCustomDrillWarning(activity,
            R.string.custom_drill_no_chord_selected);
      }
    }
  }
  
  @Override
  public final void onDrillSaved() {
    saveChordSelection();
    
    // With a drill present, the same limits as onNextClicked are checked silently, with no warning
    // dialogs.
    if (hasDrill()) {
      boolean validSelection = true;
      if (selectedChords != null) {
        if (selectedChords.length < 2 && customDrill.type != 4 &&
            !inversionsSwitch.isChecked()) {
          validSelection = false;
        } else if (customDrill.type != 4 && (
          !inversionsSwitch.isChecked() && selectedChords.length > 18 ||
            inversionsSwitch.isChecked() && selectedChords.length > 12
        )) {
          validSelection = false;
        }
      } else {
        validSelection = false;
      }
      
      if (validSelection) {
        customDrill.putIntegerArray("chords", selectedChords);
        if (selectedWeights != null) {
          customDrill.putIntegerArray("weights", selectedWeights);
        } else {
          customDrill.removeProperty("weights");
        }
        if (!inversionsSwitch.isChecked()) {
          customDrill.removeProperty("inversions");
          customDrill.removeProperty("excludedInversions");
        }
  
        // Drop the inversions of chords that are no longer selected
        ArrayList chordList = new ArrayList(Arrays.asList(customDrill.getIntegerArray("chords")));
        if (customDrill.getIntegerArray("inversions") != null) {
          ArrayList inversionList = 
              new ArrayList(Arrays.asList(customDrill.getIntegerArray("inversions")));
          // Walks backwards so that removing an entry does not shift entries that have not been
          // visited yet.
          for (int i = inversionList.size() - 1; i >= 0; i--) {
            if (!chordList.contains(inversionList.get(i))) {
              inversionList.remove(i);
            }
          }
          if (!inversionList.isEmpty()) {
            customDrill.putIntegerArray("inversions", (Integer[])inversionList.toArray(new Integer[0]));
          } else {
            customDrill.removeProperty("inversions");
            customDrill.removeProperty("excludedInversions");
          }
        }
        saveCustomDrillIfNeeded(new TaskRunnable2(12, this));
      } else {
        // An invalid selection is not written; the fragment only unregisters from the bus.
        unregisterFromBus();
      }
    } else {
      // Without a drill, the selection is written without checks and navigation goes back, passing
      // the drill arguments along.
      if (selectedChords != null) {
        customDrill.putIntegerArray("chords", selectedChords);
      } else {
        customDrill.removeProperty("chords");
      }
      if (selectedWeights != null) {
        customDrill.putIntegerArray("weights", selectedWeights);
      } else {
        customDrill.removeProperty("weights");
      }
      if (!inversionsSwitch.isChecked()) {
        customDrill.removeProperty("inversions");
        customDrill.removeProperty("excludedInversions");
      }
      NavigationManager.getInstance().goBack2(1, uuid, buildDrillArguments(), true);
    }
  }

  public final void saveChordSelection() {
    // Counts the selected chords and notes whether any weight is above 1; for example,
    // chordWeights [0, 2, 1, 0] gives numSelected 2 and useWeights true.
    int numSelected = 0;
    boolean useWeights = false;
    for (int value : chordWeights) {
      if (value > 0) {
        numSelected++;
      }
      if (value > 1) {
        useWeights = true;
      }
    }

    // Reuses an array of the right length, since every slot is overwritten below.
    if (selectedChords == null ||
        numSelected != selectedChords.length) {
      selectedChords = new Integer[numSelected];
    }

    if (useWeights) {
      if (selectedWeights == null || numSelected != selectedWeights.length) {
        selectedWeights = new Integer[numSelected];
      }
    } else {
      // When every selected weight is 1, selectedWeights is dropped rather than storing a row of
      // 1s.
      selectedWeights = null;
    }

    // Copies in chordList order, so [0, 2, 1, 0] yields the types at indexes 1 and 2 with weights
    // [2, 1]. With no chord selected, both arrays become null.
    if (numSelected > 0) {
      int current = 0;
      for (int i = 0; i < chordWeights.length; i++) {
        if (chordWeights[i] > 0) {
          Chord chord = (Chord) chordList.get(i);
          selectedChords[current] = chord.getType();
          if (useWeights) {
            selectedWeights[current] = chordWeights[i];
          }
          current++;
        }
      }
    } else {
      selectedChords = null;
      selectedWeights = null;
    }
  }

  // Weight badges use ids starting at 811, next to the chord button at 711 + i
  public final void updateWeightBadge(int i) {
    // Badges are created only when needed: none exists until a weight reaches 2, and after that
    // the same view is hidden or shown with the new number, so it is never added twice.
    int weight = chordWeights[i];
    View badge = fragmentView.findViewById(811 + i);
    if (badge == null) {
      if (weight < 2) {return;}
      // The badge goes into the chord button's row, which is the button's parent.
      RelativeLayout chordRow = (RelativeLayout) fragmentView.findViewById(
        711 + i).getParent();
      chordRow.addView(createColorDot(811 + i, 711 + i, weight));
    } else {
      if (weight < 2) {
        badge.setVisibility(View.GONE);
      } else {
        badge.setVisibility(View.VISIBLE);
        ((TextView) badge).setText("" + weight);
      }
    }
  }
}
