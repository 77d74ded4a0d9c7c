/*
 * Lets the user choose, for a custom chord drill, which chords are selected and which inversion
 * positions are left out, and writes both back into the drill. onCreateView reads the chord list
 * and the previous choices, lays out one button per eligible chord plus four inversion buttons,
 * and hides the chord buttons when at most one chord qualifies. The boolean arrays chordSelected
 * and inversionIncluded hold the button state. updateSelectionViews converts them into the
 * inversions and excludedInversions arrays and shows, hides or trims the inversion row to match.
 * onNextClicked validates before moving to the options screen, onDrillSaved goes back without
 * checks, and onDestroy stores the choice as the last saved drill of this type.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.musictheory.Chord;
import com.zalberio.musictheory.IntervalCache;

import unnamed.AppUtils;
import unnamed.ChooserClickListener;
import unnamed.CustomDrill;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.Sampling;
import unnamed.Screen;
import unnamed.SoundBankUtil;
import androidx.transition.TransitionManager;

public class InversionChooserFragment extends CustomDrillFragment {

    /**
     * Shared by every Chord built in onCreateView.
     */
    public final IntervalCache intervalCache;

    /**
     * chords is the drill's list of chord types, read only from the arguments; inversions holds
     * the chord types of the selected chord buttons, and excludedInversions holds the ascending
     * indices 0 to 3 of the inversion buttons switched off, each null when empty.
     */
    public Integer[] chords, inversions, excludedInversions;

    /**
     * chordSelected is indexed like chords, with skipped chords left false; inversionIncluded has
     * one entry per inversion button.
     */
    public boolean[] chordSelected, inversionIncluded;

    public View[] inversionViews;

    /**
     * Set when at most one chord is eligible; the chord buttons are then hidden and inversions is
     * fixed to that chord.
     */
    public boolean singleInversion;
    public TextView inversionsText, excludedInversionsText;
    public View excludedInversionsLayout;

    public InversionChooserFragment() {
        intervalCache = new IntervalCache();
        singleInversion = false;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (!super.onCreateContentView(container, R.layout.fragment_inversion_chooser)) {
            return null;
        }

        inversionsText =
          (TextView) fragmentView.findViewById(
            R.id.inversions_text);
        excludedInversionsText =
          (TextView) fragmentView.findViewById(
            R.id.excluded_inversions_text);
        excludedInversionsLayout =
          fragmentView.findViewById(R.id.excluded_inversions_layout);
        // One slot per inversion button; the button at index 3 is shown only when a selected chord
        // type is 4 or above.
        inversionViews = new View[4];

        inversionsText
          .setText(
            AppUtils.wrapText(20, 4, inversionsText.getText().toString()));
        // The wrap parameters differ between single-column and wider layouts.
        excludedInversionsText.setText(AppUtils.wrapText(
          activity.setupHelper.isSingleColumn() ? 20 : 32,
          activity.setupHelper.isSingleColumn() ? 4 : 2,
          excludedInversionsText.getText().toString()));

        /*
         * Get all properties from this.customDrill (= arguments)
         * If there is no property, it means that we still haven't sent it
         * to the new screen at all, so we get it from the last saved drill.
         */
        chords = this.customDrill.getIntegerArray("chords");
        inversions = this.customDrill.getIntegerArray("inversions");
        excludedInversions =
          this.customDrill.getIntegerArray("excludedInversions");

        // Each array separately falls back to the last saved drill when it is missing from the
        // arguments, or on restore.
        if (inversions == null || savedInstanceState != null) {
            CustomDrill lastSaved =
              new CustomDrill(
                CustomDrill.getLastSaved(this.customDrill.type));
            inversions = lastSaved.getIntegerArray("inversions");
        }

        if (excludedInversions == null || savedInstanceState != null) {
            CustomDrill lastSaved =
              new CustomDrill(
                CustomDrill.getLastSaved(this.customDrill.type));
            excludedInversions =
              lastSaved.getIntegerArray("excludedInversions");
        }

        // On a fresh screen with no chord chosen anywhere, exclusions are dropped and the
        // exclusion section starts hidden.
        if (inversions == null && savedInstanceState == null) {
            excludedInversions = null;
            excludedInversionsText.setVisibility(View.GONE);
            excludedInversionsLayout.setVisibility(View.GONE);
        }

        chordSelected = new boolean[chords.length];
        inversionIncluded = new boolean[4];

        int chordCount = 0;
        int chord = 0;
        // Counts eligible chords, stopping at 2 because only "one or fewer" matters: a chord is
        // eligible when its type is below 13 and, for drill type 5, isn't 2 or 9. chord keeps the
        // last eligible type, or 0 when there is none.
        for (int i = 0; i < chords.length &&
                        chordCount < 2; i++) {
            if (chords[i] < 13 &&
                (this.customDrill.type != 5 ||
                 (chords[i] != 2 &&
                  chords[i] != 9))) {
                chordCount++;
                chord = chords[i];
            }
        }
        // The selection is forced to the single eligible chord; for example, chords {1, 14} leave
        // only 1 eligible, so inversions becomes {1}.
        if (chordCount <= 1) {
            this.singleInversion = true;
            if (inversions == null || inversions.length != 1) {
                inversions = new Integer[1];
            }

            inversions[0] = chord;
        }

        LinearLayout chordsLayout =
          (LinearLayout) fragmentView
            .findViewById(R.id.chords);
        ViewGroup layout = null;
        int last = -1;
        int previousId = 0;
        int id;
        int chordChooser_numberOfColumns =
          getResources().getInteger(
            R.integer.chordChooser_numberOfColumns);

        for (int i = 0; i < chords.length; i++) {
            // Same filter as the counting loop above.
            if (chords[i] >= 13 ||
                (this.customDrill.type == 5 &&
                 (chords[i] == 2 || chords[i] == 9))) {
                continue;
            }

            Chord c = new Chord(chords[i], intervalCache);

            // last counts only displayed chords, so rows fill without gaps; with 3 columns,
            // displayed chords 0 to 2 share the first row and the fourth starts the next one.
            last++;
            if (layout == null || last % chordChooser_numberOfColumns == 0) {
                layout = createLayout();
                chordsLayout.addView(layout);
            }

            // A chord starts selected when its type appears in inversions.
            if (inversions != null) {
                for (Integer inversion : inversions) {
                    if (inversion == c.getType()) {
                        chordSelected[i] = true;
                        break;
                    }
                }
            }

            id = 711 + i;
            View btn =
              createItemButton(id,
                MultiTypeHolder.getInstance().formatMarkup(c.getName("{", "}", true), false),
                chordSelected[i]);
            btn.setOnClickListener(
              new ChooserClickListener(this, 0));

            // Skipped chords leave gaps in the ids, so anchor on the previous button's id
            if (previousId > 0) {
                RelativeLayout.LayoutParams btnParams =
                  (RelativeLayout.LayoutParams) btn
                    .getLayoutParams();
                btnParams.addRule(RelativeLayout.RIGHT_OF, previousId);
                btn.setLayoutParams(btnParams);
            }

            layout.addView(btn);
            previousId = id;
        }

        // Single-chord drills show only the inversion section.
        if (this.singleInversion) {
            inversionsText.setVisibility(View.GONE);
            chordsLayout.setVisibility(View.GONE);
        }

        // With no chord selected there is nothing to exclude inversions from.
        if (inversions == null) {
            excludedInversionsText.setVisibility(View.GONE);
            excludedInversionsLayout.setVisibility(View.GONE);
        }

        layout = createLayout();
        ((LinearLayout) excludedInversionsLayout).addView(layout);
        // All four inversion buttons go in one row; each starts included unless its index appears
        // in excludedInversions.
        for (int i = 0; i < 4; i++) {
            inversionIncluded[i] = true;

            if (excludedInversions != null) {
                for (Integer excludedInversion : excludedInversions) {
                    if (excludedInversion == i) {
                        inversionIncluded[i] = false;
                        break;
                    }
                }
            }

            /*
             * Ids continue after the ids of the chord buttons
             */
            id = 711 + chords.length + i;
            // With 5 chords, for example, the inversion buttons get ids 716 to 719.
            View btn =
              createItemButton(id,
                Sampling.formatIndex(i, ""),
                inversionIncluded[i]);
            btn.setOnClickListener(
              new ChooserClickListener(this, 1));
            // Kept so that updateSelectionViews can show, hide and recolor them.
            inversionViews[i] = btn;

            if (layout.getChildCount() > 0) {
                RelativeLayout.LayoutParams btnParams =
                  (RelativeLayout.LayoutParams) btn
                    .getLayoutParams();
                btnParams.addRule(RelativeLayout.RIGHT_OF, id - 1);
                btn.setLayoutParams(btnParams);
            }

            layout.addView(btn);
        }

        // true makes updateSelectionViews apply visibility even when the section already looks
        // right, so the fourth button matches the initial selection.
        updateSelectionViews(true);

        return fragmentView;
    }

    @Override
    public final void onDestroy() {
        if (fragmentView != null) {
            // false means the arrays are synced and visibility changes only where it differs.
            updateSelectionViews(false);

            /*
             * Save this custom drill as the last saved custom drill of this type
             */
            CustomDrill customDrill =
              new CustomDrill(
                CustomDrill.getLastSaved(this.customDrill.type));
            customDrill.setType(this.customDrill.type);

            // Exclusions are only stored together with a chord selection.
            if (inversions != null) {
                customDrill.putIntegerArray("inversions", inversions);

                if (excludedInversions != null) {
                    customDrill.putIntegerArray("excludedInversions",
                      excludedInversions);
                } else {
                    customDrill.removeProperty("excludedInversions");
                }
            } else {
                customDrill.removeProperty("inversions");
                customDrill.removeProperty("excludedInversions");
            }

            CustomDrill.setLastSaved(this.customDrill.type,
              customDrill.serialize());
        }

        super.onDestroy();
    }

    @Override
    public final void onNextClicked() {
        updateSelectionViews(false);

        boolean gotToOptions = true;
        int errorMessage = 0;

        // The thresholds treat a chord type below 4 as having three inversion positions, and a
        // type of 4 or above as having four.
        if (chords.length < 2) {
            // Only one chord: the number of inversions it allows depends on the drill type
            if (this.customDrill.type == 4) {
                // Drill type 4 needs at least one inversion left: with chords[0] = 2, excluding
                // three indices fails.
                if (excludedInversions != null &&
                    excludedInversions.length >= (chords[0] >= 4 ? 4 : 3)) {
                    errorMessage =
                      R.string.custom_drill_all_inversions_excluded;
                }
            } else if (excludedInversions != null &&
                       excludedInversions.length >= (chords[0] < 4 ? 2 : 3)) {
                // Other types need at least two left: with chords[0] = 5, excluding three of the
                // four leaves one, so the check fails.
                errorMessage =
                  R.string.custom_drill_at_least_two_inversions;
            }
        } else {
            // With several chords, exclusions are only checked when both a selection and
            // exclusions exist.
            if (inversions != null && excludedInversions != null) {
                // nonTriad marks a selected type of 4 or above, and nonSus a selected type below
                // 4.
                boolean nonTriad = false, nonSus = false;

                for (int i = 0; i < chordSelected.length; i++) {
                    if (chordSelected[i]) {
                        if (chords[i] >= 4) {
                            // At least one chord of type 4 or above is selected
                            nonTriad = true;
                        } else {
                            // At least one chord below type 4 is selected
                            nonSus = true;
                        }
                    }
                }

                // With only high types selected, the check fails when all four are excluded; with
                // only low types, it fails at three. With both, it fails at four or at exactly {0,
                // 1, 2}, which the ascending order lets it spot through 2 being last, leaving only
                // index 3 for the chords below type 4.
                if (!nonSus ? excludedInversions.length >= 4 :
                  (nonTriad ? (excludedInversions.length >= 4 ||
                             (excludedInversions.length ==
                              3 &&
                              excludedInversions[2] == 2)) :
                    excludedInversions.length >= 3)) {
                    errorMessage =
                      R.string.custom_drill_all_inversions_excluded;
                }
            }
        }

        if (errorMessage != 0) {
            gotToOptions = false;
        }

        if (gotToOptions) {
            // Empty arrays are removed rather than stored, the same as null.
            if (inversions != null && inversions.length > 0) {
                customDrill.putIntegerArray("inversions", inversions);

                if (excludedInversions != null && excludedInversions.length > 0) {
                    customDrill.putIntegerArray("excludedInversions",
                      excludedInversions);
                } else {
                    customDrill.removeProperty("excludedInversions");
                }
            } else {
                customDrill.removeProperty("inversions");
                customDrill.removeProperty("excludedInversions");
            }

            NavigationManager.getInstance().goToScreen2(Screen.OPTIONS,
              uuid, buildDrillArguments());
        } else {
            SoundBankUtil.showCustomDrillWarning(activity, errorMessage);
        }
    }

    @Override
    public final void onDrillSaved() {
        // Syncs the arrays and hands them back to the previous screen without any of the checks
        // that onNextClicked makes.
        updateSelectionViews(false);

        if (inversions != null) {
            customDrill.putIntegerArray("inversions", inversions);

            if (excludedInversions != null) {
                customDrill.putIntegerArray("excludedInversions",
                  excludedInversions);
            } else {
                customDrill.removeProperty("excludedInversions");
            }
        } else {
            customDrill.removeProperty("inversions");
            customDrill.removeProperty("excludedInversions");
        }

        NavigationManager.getInstance().goBack2(1, uuid, buildDrillArguments(), true);
    }

    /**
     * Derives the two arrays from the button state, then updates the exclusion section.
     * setVisibility true forces the first two visibility branches; false lets them run only when
     * the section's current visibility differs. For example, selecting a first chord of type 5
     * while the section is hidden makes inversions {5} and has7th true, and shows the section with
     * all four buttons.
     */
    public final void updateSelectionViews(boolean setVisibility) {
        int numberSelected = 0;
        for (boolean b : chordSelected) {
            if (b) {
                numberSelected++;
            }
        }

        // Same reuse rule as for the interval arrays: reallocate only when the size changes.
        if (inversions == null || numberSelected != inversions.length) {
            inversions = new Integer[numberSelected];
        }

        if (numberSelected > 0) {
            int j = 0;
            for (int i = 0; i < chordSelected.length; i++) {
                if (chordSelected[i]) {
                    inversions[j] = chords[i];
                    j++;
                }
            }
        } else {
            inversions = null;
        }

        int excludedInversionsCount = 0;
        for (boolean b : inversionIncluded) {
            if (!b) {
                excludedInversionsCount++;
            }
        }

        // excludedInversions comes out ascending because the loop walks the indices in order,
        // which the last-element check in onNextClicked relies on.
        if (excludedInversions == null ||
            excludedInversionsCount != excludedInversions.length) {
            excludedInversions = new Integer[excludedInversionsCount];
        }

        if (excludedInversionsCount > 0) {
            int j = 0;
            for (int i = 0; i < inversionIncluded.length; i++) {
                if (!inversionIncluded[i]) {
                    excludedInversions[j] = i;
                    j++;
                }
            }
        } else {
            excludedInversions = null;
        }

        // has7th is true when any selected chord has type 4 or above, and it decides whether the
        // fourth inversion button is shown.
        boolean has7th = false;
        for (int i = 0; i < chordSelected.length; i++) {
            if (chordSelected[i]) {
                if (chords[i] >= 4) {
                    has7th = true;
                    break;
                }
            }
        }

        // With no selection, the section is hidden, exclusions are cleared and all four buttons
        // are marked included again.
        if (inversions == null &&
            (setVisibility ||
             excludedInversionsText.getVisibility() != View.GONE)) {
            TransitionManager.beginDelayedTransition(
              (ViewGroup) excludedInversionsLayout
                .getParent(), null);
            excludedInversionsText.setVisibility(View.GONE);
            excludedInversionsLayout.setVisibility(View.GONE);
            excludedInversions = null;
            for (int i = 0; i < 4; i++) {
                inversionIncluded[i] = true;
                setItemBackground(inversionViews[i], inversionIncluded[i]);
            }
        } else if (inversions != null &&
                   (setVisibility ||
                    excludedInversionsText.getVisibility() != View.VISIBLE)) {
            // With a selection and the section hidden, the section is shown; without a chord of
            // type 4 or above, the fourth button is hidden and reset to included.
            TransitionManager.beginDelayedTransition(
              (ViewGroup) excludedInversionsLayout
                .getParent(), null);
            excludedInversionsText.setVisibility(View.VISIBLE);
            excludedInversionsLayout.setVisibility(View.VISIBLE);
            if (has7th) {
                inversionViews[3].setVisibility(View.VISIBLE);
            } else {
                inversionViews[3].setVisibility(View.GONE);
                inversionIncluded[3] = true;
                setItemBackground(inversionViews[3], inversionIncluded[3]);
            }
        } else {
            // When the section already matches, only the fourth button is toggled as has7th
            // changes, animating inside the inversion row alone.
            if (has7th && inversionViews[3].getVisibility() !=
                       View.VISIBLE) {
                TransitionManager.beginDelayedTransition(
                  (ViewGroup) excludedInversionsLayout,
                  null);
                inversionViews[3].setVisibility(View.VISIBLE);
            } else if (!has7th &&
                       inversionViews[3].getVisibility() != View.GONE) {
                TransitionManager.beginDelayedTransition(
                  (ViewGroup) excludedInversionsLayout,
                  null);
                inversionViews[3].setVisibility(View.GONE);
                inversionIncluded[3] = true;
                setItemBackground(inversionViews[3], inversionIncluded[3]);
            }
        }
    }

}
