/*
 * Lets the user pick which of a custom drill's chords get inversions, and which inversion numbers
 * from 0 to 3 to leave out. onCreateView reads the chord list and both selections from the drill,
 * or from a per-drill-type cache when the fragment is restored or the drill has none, then builds
 * one toggle button per eligible chord and four inversion buttons. Clicks only flip the
 * chordChecked and inversionEnabled flags. updateInversionViews turns those flags back into arrays
 * and shows or hides the exclusion section, so every save and navigation path calls it first.
 * goBackToChordChooser and nextStep write the arrays into the drill and navigate, nextStep after
 * checking that enough inversions remain, while i0 writes them into the cache.
 */
package com.zalberio.completeeartrainer.fragments.customdrills;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.transition.TransitionManager;

import com.zalberio.completeeartrainer.R;

import g.a.a.k.ViewUtils;
import g.c.b.ColorUtils;
import g.c.b.CustomDrill;
import g.c.d.ChordNames;
import g.c.d.StateHolder;

public class InversionChooserFragment extends CustomDrillFragment {

    public StateHolder stateHolder = new StateHolder();

    /**
     * Chord ids read from the drill's "chords" entry; chordChecked uses the same indexes.
     */
    public Integer[] chordIds;
    /**
     * Holds the chord ids of the checked chords, not inversion numbers; null when no chord is
     * checked.
     */
    public Integer[] selectedInversions;
    /**
     * Inversion indexes (0 to 3) whose buttons are switched off, in ascending order once rebuilt
     * by updateInversionViews; null when none are excluded.
     */
    public Integer[] excludedInversions;

    public TextView inversionsTextView;
    public TextView excludedInversionsTextView;
    public View excludedInversionsLayout;
    /**
     * Parallel to chordIds, so chords that were skipped and got no button simply stay false.
     */
    public boolean[] chordChecked;
    /**
     * Indexed by inversion number; false means that inversion is excluded.
     */
    public boolean[] inversionEnabled;
    /**
     * Set when at most one eligible chord exists; the chord selector is then hidden and that chord
     * is pre-selected.
     */
    public boolean singleChordMode = false;

    public View[] inversionButtons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (! createView(R.layout.fragment_inversion_chooser, container)) {
            return null;
        }

        inversionsTextView = ((TextView) rootView.findViewById(R.id.inversions_text));
        excludedInversionsTextView = ((TextView) rootView.findViewById(R.id.excluded_inversions_text));
        excludedInversionsLayout = rootView.findViewById(R.id.excluded_inversions_layout);

        inversionButtons = new View[4];

        inversionsTextView.setText(ViewUtils.limitText(inversionsTextView.getText().toString(), 20, 4));
        excludedInversionsTextView.setText(activity.settings.isLargeScreen() ?
                ViewUtils.limitText(excludedInversionsTextView.getText().toString(), 20, 4) :
                ViewUtils.limitText(excludedInversionsTextView.getText().toString(), 32, 2));

        chordIds = drill.getIntArray("chords");
        selectedInversions = drill.getIntArray("inversions");
        excludedInversions = drill.getIntArray("excludedInversions");

        // On a restore the cached values win over the drill's own values, so the cache written by
        // i0 is what the user sees again.
        if (selectedInversions == null || savedInstanceState != null) {
            // Show the cached selection for this drill type, if available
            CustomDrill cachedDrill = new CustomDrill(CustomDrill.getPrefsName(drill.drillType));
            selectedInversions = cachedDrill.getIntArray("inversions");
        }

        if (excludedInversions == null || savedInstanceState != null) {
            // Show the cached selection for this drill type, if available
            CustomDrill cachedDrill = new CustomDrill(CustomDrill.getPrefsName(drill.drillType));
            excludedInversions = cachedDrill.getIntArray("excludedInversions");
        }

        // With a fresh start and nothing selected, any cached exclusions are dropped, so the
        // section starts hidden and empty.
        if (selectedInversions == null && savedInstanceState == null) {
            // No chord selected for inversions yet, so we hide the exclusions
            excludedInversions = null;
            excludedInversionsTextView.setVisibility(View.GONE);
            excludedInversionsLayout.setVisibility(View.GONE);
        }

        chordChecked = new boolean[chordIds.length];
        inversionEnabled = new boolean[4];

        // Special case: if only one valid chord was chosen, we don't show the chord selector
        int count = 0, lastChord = 0;
        // Counting stops at two because only "one or fewer" matters; lastChord ends as the last
        // eligible id, or stays 0 if none qualifies.
        for (int i = 0; i < chordIds.length && count < 2; i++) {
            if (chordIds[i] < 13
                    && !(drill.drillType == 5 && (chordIds[i] == 2 || chordIds[i] == 9))) {
                count++;
                lastChord = chordIds[i];
            }
        }
        // Example: chords [1, 15] give count 1 and selectedInversions [1]; the loop below then
        // checks chord 1's button, so updateInversionViews keeps it selected.
        if (count <= 1) {
            singleChordMode = true;
            if (selectedInversions == null || selectedInversions.length != 1) {
                selectedInversions = new Integer[1];
            }
            selectedInversions[0] = lastChord;
        }

        // We add the available chords
        LinearLayout chordsLayout = (LinearLayout) rootView.findViewById(R.id.chords);
        int numberOfColumns = getResources().getInteger(R.integer.chordChooser_numberOfColumns);
        // c counts only the buttons actually shown, so rows fill by shown chords rather than by
        // index into chordIds.
        int c = -1;
        RelativeLayout buttonsLayout = null;
        int prevButtonId = 0;
        for (int i = 0; i < chordIds.length; i++) {

            // Only chords below 13 are offered; drill type 5 also leaves out chords 2 and 9
            if (chordIds[i] >= 13 ||
                    drill.drillType == 5 && (chordIds[i] == 2 || chordIds[i] == 9)) {
                continue;
            }

            int chordNumber = chordIds[i];

            // Ids outside 0 to 43 that reach this point abort view creation.
            if (chordNumber < 0 || chordNumber > 43) {
                throw new IllegalArgumentException();
            }

            c += 1;

            // A new RelativeLayout row starts for the first button and after every numberOfColumns
            // buttons.
            if (buttonsLayout == null || c % numberOfColumns == 0) {
                buttonsLayout = createButtonsLayout();
                chordsLayout.addView(buttonsLayout);
            }

            if (selectedInversions != null) {
                for (int j = 0; j < selectedInversions.length; j++) {
                    if (selectedInversions[j] == chordNumber) {
                        chordChecked[i] = true;
                        break;
                    }
                }
            }
            // The id encodes the index into chordIds, not c, so the click handler recovers the
            // index with id - 711 and can address chordChecked directly.
            int id = 711 + i;
            Button button = createDrillButton(id, ColorUtils.getInstance().format(ChordNames.getName(chordNumber, "{", "}", true)), chordChecked[i]);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i = view.getId() - 711;
                    if (chordChecked[i]) {
                        setItemBackground(view, false);
                        chordChecked[i] = false;
                    } else {
                        setItemBackground(view, true);
                        chordChecked[i] = true;
                    }
                    // Rebuilds the selection at once, so the exclusion section and fourth button
                    // follow each click.
                    updateInversionViews(false);
                }
            });

            // Each chord button after the first is placed to the right of the previously added
            // one.
            if (prevButtonId > 0) {
                RelativeLayout.LayoutParams buttonParams =
                        (RelativeLayout.LayoutParams) button.getLayoutParams();
                buttonParams.addRule(RelativeLayout.RIGHT_OF, prevButtonId);
                button.setLayoutParams(buttonParams);
            }

            prevButtonId = id;

            buttonsLayout.addView(button);

        }

        if (singleChordMode) {
            inversionsTextView.setVisibility(View.GONE);
            chordsLayout.setVisibility(View.GONE);
        }

        // Also covers the restored case, where the earlier hiding step was skipped.
        if (selectedInversions == null) {
            excludedInversionsTextView.setVisibility(View.GONE);
            excludedInversionsLayout.setVisibility(View.GONE);
        }

        buttonsLayout = createButtonsLayout();
        ((LinearLayout) excludedInversionsLayout).addView(buttonsLayout);
        for (int i = 0; i < 4; i++) {

            inversionEnabled[i] = true;
            if (excludedInversions != null) {
                for (int j = 0; j < excludedInversions.length; j++) {
                    if (excludedInversions[j] == i) {
                        inversionEnabled[i] = false;
                        break;
                    }
                }
            }

            // Inversion ids start after every chord index. Example: 5 chords use 711 to 715 for
            // chords and 716 to 719 for inversions, so the two ranges never collide.
            int id = 711 + chordIds.length + i;
            // The label is the bare inversion number.
            Button button = createDrillButton(id, i + "", inversionEnabled[i]);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i = view.getId() - 711 - chordIds.length;
                    if (inversionEnabled[i]) {
                        setItemBackground(view, false);
                        inversionEnabled[i] = false;
                    } else {
                        setItemBackground(view, true);
                        inversionEnabled[i] = true;
                    }
                }
            });

            inversionButtons[i] = button;

            // Because inversion ids are consecutive, id - 1 is the previous inversion button; the
            // first one has no anchor.
            if (buttonsLayout.getChildCount() > 0) {
                RelativeLayout.LayoutParams buttonParams =
                        (RelativeLayout.LayoutParams) button.getLayoutParams();
                buttonParams.addRule(RelativeLayout.RIGHT_OF, id - 1);
                button.setLayoutParams(buttonParams);
            }

            buttonsLayout.addView(button);

        }

        // Passing true forces the section's visibility to be set from the current selection, with
        // a transition.
        updateInversionViews(true);

        return rootView;

    }

    @Override
    public void goBackToChordChooser() {
        super.goBackToChordChooser();

        // Syncs the arrays with the buttons before they are stored; non-null arrays are never
        // empty after this call.
        updateInversionViews(false);

        if (selectedInversions != null) {
            drill.values.put("inversions", selectedInversions);
            if (excludedInversions != null) {
                drill.values.put("excludedInversions", excludedInversions);
            } else {
                drill.values.remove("excludedInversions");
            }
        } else {
            drill.values.remove("inversions");
            drill.values.remove("excludedInversions");
        }
        // The drill is saved before navigating, so the chord chooser receives the stored
        // selection.
        save();

        Bundle b = createDrillBundle();
        activity.navigate(ChordChooserFragment.class, b, null);
    }

    @Override
    public void i0() {

        // Without a view, the flag arrays were never built, so nothing is cached.
        if (rootView != null) {
            // Cache the current selection for this drill type

            updateInversionViews(false);

            // Uses the per-drill-type prefs name that onCreateView reads back, separate from the
            // drill itself.
            CustomDrill cache = new CustomDrill(CustomDrill.getPrefsName(drill.drillType));
            cache.setType(drill.drillType);
            if (selectedInversions != null) {
                cache.values.put("inversions", selectedInversions);
                if (excludedInversions != null) {
                    cache.values.put("excludedInversions", excludedInversions);
                } else {
                    cache.values.remove("excludedInversions");
                }
            } else {
                cache.values.remove("inversions");
                cache.values.remove("excludedInversions");
            }

            CustomDrill.saveDrill(drill.drillType, cache.toBundle());

        }

        super.i0();
    }

    @Override
    public void nextStep() {

        updateInversionViews(false);

        boolean allowNext = true;

        // With at most one chord, only chordIds[0] decides how many inversions exist: 4 for ids of
        // 4 and up, otherwise 3.
        if (chordIds.length < 2) {
            // Drill type 4 only needs one inversion left. Example: chord 5 with exclusions [0,1,2]
            // passes, and [0,1,2,3] is refused.
            if (drill.drillType == 4) {
                if (excludedInversions != null &&
                        excludedInversions.length >= (chordIds[0] >= 4 ? 4 : 3)) {
                    ColorUtils.showToast(activity, R.string.custom_drill_all_inversions_excluded);
                    allowNext = false;
                }
            } else {
                // Other types need at least two inversions left. Example: chord 1 with exclusions
                // [0] passes, and [0,1] is refused.
                if (excludedInversions != null &&
                        excludedInversions.length >= (chordIds[0] < 4 ? 2 : 3)) {
                    ColorUtils.showToast(activity, R.string.custom_drill_at_least_two_inversions);
                    allowNext = false;
                }
            }
        } else if (selectedInversions != null && excludedInversions != null) {
            // fourthAllowed stays true only when every checked chord has an id of 4 or more.
            boolean tetrachordChecked = false;
            boolean fourthAllowed = true;
            for (int i = 0; i < chordChecked.length; i++) {
                if (chordChecked[i]) {
                    if (chordIds[i] >= 4) {
                        tetrachordChecked = true;
                    } else {
                        fourthAllowed = false;
                    }
                }
            }
            // If every checked chord has the fourth inversion, only excluding all four leaves
            // nothing.
            if (fourthAllowed) {
                if (excludedInversions.length >= 4) {
                    allowNext = false;
                }
            } else if (tetrachordChecked) {
                // Mixed chords: the array is ascending, so three entries ending in 2 mean {0,1,2},
                // leaving only inversion 3, which lower chords lack. Example: [0,1,3] passes
                // because inversion 2 remains.
                if (excludedInversions.length >= 4 ||
                        (excludedInversions.length == 3 && excludedInversions[2] == 2)) {
                    allowNext = false;
                }
            } else {
                // Only chords below 4: the fourth button is hidden and re-enabled, so three
                // exclusions remove every inversion.
                if (excludedInversions.length >= 3) {
                    allowNext = false;
                }
            }
            if (!allowNext) {
                ColorUtils.showToast(activity, R.string.custom_drill_all_inversions_excluded);
            }
        }

        if (allowNext) {

            // Empty arrays are treated like null, so the drill never stores an empty list.
            if (selectedInversions != null && selectedInversions.length > 0) {
                drill.values.put("inversions", selectedInversions);
                if (excludedInversions != null && excludedInversions.length > 0) {
                    drill.values.put("excludedInversions", excludedInversions);
                } else {
                    drill.values.remove("excludedInversions");
                }
            } else {
                drill.values.remove("inversions");
                drill.values.remove("excludedInversions");
            }

            Bundle b = createDrillBundle();
            // Marks the options screen as the next wizard step.
            b.putInt("step", 4);
            save();
            activity.navigate(OptionsFragment.class, b, null);
        }

    }

    /**
     * Derives both arrays from the flags in index order, reusing an array when its length already
     * matches, then sets the exclusion section's visibility.
     */
    public final void updateInversionViews(boolean animate) {

        // We recreate the selected chords array using only the checked elements
        int count = 0;
        for (int i = 0; i < chordChecked.length; i++) {
            if (chordChecked[i]) {
                count += 1;
            }
        }
        // The array is rebuilt only on a length change; the same length is simply overwritten in
        // the loop below.
        if (selectedInversions == null || count != selectedInversions.length) {
            selectedInversions = new Integer[count];
        }
        if (count > 0) {
            for (int i = 0, j = 0; i < chordChecked.length; i++) {
                if (chordChecked[i]) {
                    selectedInversions[j] = chordIds[i];
                    j += 1;
                }
            }
        } else {
            selectedInversions = null;
        }

        count = 0;
        for (int i = 0; i < inversionEnabled.length; i++) {
            if (!inversionEnabled[i]) {
                count += 1;
            }
        }
        // Filled in ascending index order, which the check for 2 in nextStep depends on.
        if (excludedInversions == null || count != excludedInversions.length) {
            excludedInversions = new Integer[count];
        }
        if (count > 0) {
            for (int i = 0, j = 0; i < inversionEnabled.length; i++) {
                if (!inversionEnabled[i]) {
                    excludedInversions[j] = i;
                    j += 1;
                }
            }
        } else {
            excludedInversions = null;
        }

        // Any checked chord with an id of 4 or more makes the fourth inversion button available.
        boolean tetrachordChecked = false;
        for (int i = 0; i < chordChecked.length; i++) {
            if (chordChecked[i] && chordIds[i] >= 4) {
                tetrachordChecked = true;
                break;
            }
        }

        // Hides the section only when it is showing, or when a forced refresh is requested, and
        // resets every inversion to enabled so stale exclusions are not kept.
        if (selectedInversions == null &&
                (animate || excludedInversionsTextView.getVisibility() != View.GONE)) {

            // The transition runs on the parent because both the label and the layout change.
            TransitionManager.beginDelayedTransition((ViewGroup) excludedInversionsLayout.getParent(), null);
            excludedInversionsTextView.setVisibility(View.GONE);
            excludedInversionsLayout.setVisibility(View.GONE);

            excludedInversions = null;
            for (int i = 0; i < 4; i++) {
                inversionEnabled[i] = true;
                inversionButtons[i].setBackgroundResource(ViewUtils.getThemeDrawableRes(activity,
                        R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Red));
            }

        } else if (selectedInversions != null) {

            // While the section stays visible, only the fourth button is shown or hidden (and
            // re-enabled when hidden).
            if (!animate && excludedInversionsTextView.getVisibility() == View.VISIBLE) {

                // Exclusions are already visible: only the fourth button is shown or hidden
                if (tetrachordChecked && inversionButtons[3].getVisibility() != View.VISIBLE) {
                    TransitionManager.beginDelayedTransition((ViewGroup) excludedInversionsLayout, null);
                    inversionButtons[3].setVisibility(View.VISIBLE);
                } else if (!tetrachordChecked && inversionButtons[3].getVisibility() != View.GONE) {
                    // Hiding the fourth button also re-enables it. excludedInversions was built
                    // earlier in this call, so the cleared exclusion reaches it on the next call.
                    TransitionManager.beginDelayedTransition((ViewGroup) excludedInversionsLayout, null);
                    inversionButtons[3].setVisibility(View.GONE);
                    inversionEnabled[3] = true;
                    inversionButtons[3].setBackgroundResource(ViewUtils.getThemeDrawableRes(activity,
                            R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Red));
                }
                
            } else {
                // Reached on a forced refresh or when the section was hidden, so the label, the
                // layout and the fourth button are all set again.
                TransitionManager.beginDelayedTransition((ViewGroup) excludedInversionsLayout.getParent(), null);
                excludedInversionsTextView.setVisibility(View.VISIBLE);
                excludedInversionsLayout.setVisibility(View.VISIBLE);

                if (tetrachordChecked) {
                    inversionButtons[3].setVisibility(View.VISIBLE);
                } else {
                    inversionButtons[3].setVisibility(View.GONE);
                    inversionEnabled[3] = true;
                    inversionButtons[3].setBackgroundResource(ViewUtils.getThemeDrawableRes(activity,
                            R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Red));
                }

            }
        }

    }

}
