/*
 * Builds the options step of the custom drill editor. onContentReady inflates one content layout,
 * shows only the option rows that apply to the drill's integer type, and fills each control from
 * the edited drill, from the last saved drill of that type, or from a built-in default. Seek bars
 * and their paired text fields mirror each other: the validate methods parse typed text, clamp it
 * and push it back into the bar, and they keep the star thresholds, time limit and bonus points
 * consistent with one another. saveOptions runs those validations and then writes every visible
 * control back into a CustomDrill as integer properties plus a name and description.
 * refreshDefaultDescription, onNextClicked, onDrillSaved and onDestroy all go through saveOptions,
 * so the controls built in onContentReady must exist before any of them runs.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zalberio.completeeartrainer.R;
import com.zalberio.materialedittext.MaterialEditText;
import com.zalberio.musictheory.IntervalCache;
import com.zalberio.musictheory.Key;
import com.zalberio.musictheory.Note;
import com.zalberio.musictheory.Scale;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.DialogHelper;
import unnamed.AppInfo;
import unnamed.AppUtils;
import unnamed.Sampling;
import unnamed.MiscHelpers;
import unnamed.CustomDrill;
import unnamed.HeaderClickListener;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.OptionsCheckListener;
import unnamed.OptionsClickListener;
import unnamed.OptionsFocusListener;
import unnamed.OptionsRunnable;
import unnamed.SoundBankUtil;
import unnamed.TextSanitizer;
import unnamed.TransitionUtils;

/**
 * Most control fields are assigned only when the drill type shows their row. saveOptions reads
 * each one under the same type or program conditions that onContentReady used to assign it, so the
 * two methods must be changed together.
 */
public class OptionsFragment extends CustomDrillFragment {

    /**
     * Content
     */

    public ViewGroup contentLayout;

    /**
     * Positions are stored one-based as the direction property. Type 8 fills this spinner from a
     * different string array than the other types.
     */
    public Spinner directionSpinner;
    /**
     * Position 1 (stored mode 2) hides the direction and speed rows, both on load and through its
     * selection listener.
     */
    public Spinner modeSpinner;
    public SwitchCompat fixedRootSwitch;
    public Spinner tonicSpinner;
    public SwitchCompat withInversionsSwitch;
    public SwitchCompat compoundSwitch;
    public Spinner octave1Spinner;
    public Spinner octave2Spinner;
    public Spinner scaleSpinner;
    public Spinner keyModeSpinner;
    /**
     * Degree indexes loaded for type 11. When this is null or holds fewer than two entries,
     * buildDegreeButtons selects every button and saveOptions removes the degrees property.
     */
    public ArrayList chordDegrees;
    /**
     * Key mode loaded for type 11. A value of 0 or below leaves the key mode spinner at its first
     * position.
     */
    public int keyMode;
    public Spinner movesSpinner;
    public Spinner lowestNoteSpinner;
    public Spinner highestNoteSpinner;
    public Spinner chordDensitySpinner;
    public Spinner chordPositionsSpinner;
    public SeekBar speedSeekBar;
    /**
     * Shows beats per minute, while the drill stores the speed as milliseconds per beat.
     */
    public MaterialEditText speedFeedback;
    /**
     * Positions 0 to 10 stand for 3 to 13 notes.
     */
    public SeekBar numberOfNotesSeekBar;
    public MaterialEditText numberOfNotesFeedback;
    /**
     * Positions 0 to 47 stand for 1 to 48 chords.
     */
    public SeekBar numberOfChordsSeekBar;
    public MaterialEditText numberOfChordsFeedback;

    public Spinner nameOptionsSpinner;
    public MaterialEditText nameFeedback;

    public Spinner descriptionOptionsSpinner;
    public MaterialEditText descriptionFeedback;

    public SeekBar numberOfQuestionsSeekBar;
    public MaterialEditText numberOfQuestionsFeedback;
    public SeekBar maxWrongAnswers4StarsSeekBar;
    public SeekBar maxWrongAnswers3StarsSeekBar;
    public SeekBar maxWrongAnswers2StarsSeekBar;
    public MaterialEditText maxWrongAnswers4StarsFeedback;
    public MaterialEditText maxWrongAnswers3StarsFeedback;
    public MaterialEditText maxWrongAnswers2StarsFeedback;
    public SeekBar pointsPerAnswerSeekBar;
    public MaterialEditText pointsPerAnswerFeedback;
    public SeekBar timeLimitSeekBar;
    public MaterialEditText timeLimitFeedback;
    public SeekBar bonusPointsSeekBar;
    public MaterialEditText bonusPointsFeedback;
    public SwitchCompat forcedTimeLimitSwitch;

    public ViewGroup pointsPerAnswerLayout;
    public ViewGroup timeLimitLayout;
    public ViewGroup bonusPointsLayout;

    /**
     * Scales offered by the scale spinner, in spinner order. They are shifted by one because
     * spinner position 0 is the chromatic entry, so position p maps to scales.get(p - 1).
     */
    public final ArrayList scales = new ArrayList<>();

    /**
     * Shared by every Scale created for the scale spinner.
     */
    public final IntervalCache intervalCache = new IntervalCache();

    /**
     * Last count applied by updateNumberOfQuestions. No real count is -1, so the first call is
     * never skipped by its unchanged-value check.
     */
    public int currentNumberOfQuestions = -1;

    /**
     * Stars limits
     */

    public int minWrongAnswers4Stars, maxWrongAnswers4Stars, maxWrongAnswers4StarsLimit,
            minWrongAnswers3Stars, maxWrongAnswers3Stars, maxWrongAnswers3StarsLimit,
            minWrongAnswers2Stars, maxWrongAnswers2Stars, maxWrongAnswers2StarsLimit;

    /**
     * State
     */

    public boolean nameInitialized = false;
    /**
     * Type name of the drill. A name text equal to it is saved as name option 1, with no stored
     * name.
     */
    public String defaultName;
    /**
     * Last position handled by the name spinner listener. It starts at -1, so a first selection of
     * position 0 rewrites the text with the default name.
     */
    public int previousNameOption = -1;

    public boolean descriptionInitialized = false;
    /**
     * Text produced by CustomDrill.describe for the current options. refreshDefaultDescription
     * rebuilds it whenever an option that feeds the description changes.
     */
    public String defaultDescription;
    /**
     * Last position handled by the description spinner listener. It starts at -1, so the first
     * selection event writes the text that matches its position.
     */
    public int previousDescriptionOption = -1;

    // True when the fragment is restored from a saved state: options are then
    // loaded from the last saved drill instead of the current one
    public boolean hasSavedState;
    /** Set while the name is changed by the code, so the name spinner ignores that selection. */
    public boolean ignoreNameSelection;

    /**
     * Lifecycle
     */

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recorded first, so that every later option load can tell a restore from a fresh start.
        hasSavedState = savedInstanceState != null;
        super.onCreateView(inflater, container, savedInstanceState);

        // A false result means the content view was not created, and the fragment then returns no
        // view.
        if (!onCreateContentView(container, R.layout.fragment_custom_drill_options)) {
            return null;
        }

        TextView title = fragmentView.findViewById(R.id.custom_drill_form_title);
        title.setText(AppUtils.wrapText(20, 2, title.getText().toString()));

        // Tablets pass 0. Other devices pass the theme's App_NoCardBackground value resolved
        // against the activity.
        showContent(activity.setupHelper.isTablet() ? 0 : AppUtils.resolveThemeData(R.attr.App_NoCardBackground, activity));

        return fragmentView;
    }

    @Override
    public final void onDestroy() {
        // Store the current options as the last saved drill of this type
        if (fragmentView != null) {
            try {
                // Starts from the last saved data of this type, so properties this screen does not
                // write are kept. It then overlays the current controls and stores the serialized
                // result under the same type for the next visit.
                CustomDrill savedCustomDrill = new CustomDrill(CustomDrill.getLastSaved(customDrill.type));
                savedCustomDrill.setType(customDrill.type);
                saveOptions(savedCustomDrill);
                CustomDrill.setLastSaved(customDrill.type, savedCustomDrill.serialize());
            } catch (NullPointerException e) {
                // Ignore
            }
        }

        // Reached even when the save above throws a NullPointerException, because that exception
        // is caught and ignored.
        super.onDestroy();
    }

    /**
     * UI interaction
     */

    @Override
    public final void onNextClicked() {
        // The controls are written into the edited drill before the save, so whatever runs
        // afterwards sees the current values.
        saveOptions(customDrill);
        // The save step receives OptionsRunnable with index 0. onDrillSaved uses index 1 instead.
        saveCustomDrillIfNeeded(new OptionsRunnable(this, 0));
    }

    @Override
    public final void onDrillSaved() {
        // Writes the controls again, so the arguments built for navigation carry the values as
        // they are now.
        saveOptions(customDrill);

        int type = customDrill.type;
        // Only types 10 and 11 may need a second save. Every other type goes straight back one
        // step with the drill arguments.
        if (type != 10 && type != 11) {
            NavigationManager.getInstance().goBack2(1, uuid, buildDrillArguments(), true);
            return;
        }
        // For types 10 and 11, a save with OptionsRunnable index 1 replaces navigation when
        // hasDrill is true. Otherwise navigation is the same as for every other type.
        if (hasDrill()) {
            saveCustomDrillIfNeeded(new OptionsRunnable(this, 1));
            return;
        }
        NavigationManager.getInstance().goBack2(1, uuid, buildDrillArguments(), true);
    }

    @Override
    public final boolean isMenuItemVisible(int id) {
        // The restart item is visible only on tablets. When the activity or its setup helper is
        // null, the superclass decides instead.
        if (id == R.id.menu_restart && activity != null && activity.setupHelper != null) {
            return activity.setupHelper.isTablet();
        } else {
            return super.isMenuItemVisible(id);
        }
    }

    @Override
    public final boolean handleMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.menu_restart) {
            // Asks for confirmation before resetting. The confirm button goes to
            // HeaderClickListener with index 17, and the cancel button has no listener.
            DialogHelper.showConfirmDialog(
                    activity, R.string.dialog_reset,
                    R.string.dialog_reset_to_default_values, R.string.dialog_reset,
                    R.string.dialog_cancel, new HeaderClickListener(17, this),
                    null);
            return true;
        }
        return super.handleMenuItem(item);
    }

    /**
     * UI views
     */

    public final void buildDegreeButtons() {
        // Rebuilds the degree toggle buttons for the key mode in keyModeSpinner. It runs at setup
        // and after every key mode change, so the container is emptied before new rows are added.
        int numberOfChordDegrees;
        int id;
        ViewGroup layout;
        View button;
        LinearLayout layoutsContainer = contentLayout.findViewById(R.id.degrees_layout);
        layoutsContainer.setVisibility(View.VISIBLE);
        layoutsContainer.removeAllViews();
        layout = null;
        // The spinner position is used directly as the Key mode. saveOptions stores this same raw
        // position as keyMode.
        int mode = keyModeSpinner.getSelectedItemPosition();
        Key key = new Key(mode);
        numberOfChordDegrees = key.getNumberOfChordDegrees();

        for (int i = 0; i < numberOfChordDegrees; i++) {
            // Degrees are split over two rows
            if (layout != null) {
                // The second row starts at index n/2 + n%2, that is half the degrees rounded up.
                // With 7 degrees that is 3 + 1 = 4, so the first row holds degrees 0 to 3 and the
                // second holds 4 to 6.
                if (i == numberOfChordDegrees / 2 + numberOfChordDegrees % 2) {
                    layout = createLayout();
                    layoutsContainer.addView(layout);
                }
            } else {
                layout = createLayout();
                layoutsContainer.addView(layout);
            }

            // Ids start at 711, so button i can be placed right of id 710 + i, which is the button
            // just before it in the same row.
            id = 711 + i;

            // A button starts selected when there is no degree list, when the list has fewer than
            // two entries, or when it contains this index. In the first two cases every button
            // starts selected.
            button = createItemButton(id, Key.getChordDegreeName(key.getMode(), false, i, "", ""),
                    chordDegrees == null || chordDegrees.size() < 2 || chordDegrees.contains(i));

            // Every degree button shares OptionsClickListener index 0.
            button.setOnClickListener(new OptionsClickListener(this, 0));

            // The first button of each row has no left neighbour, so only the later buttons of a
            // row get the RIGHT_OF rule.
            if (layout.getChildCount() > 0) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)button.getLayoutParams();
                layoutParams.addRule(RelativeLayout.RIGHT_OF, 710 + i);
                button.setLayoutParams(layoutParams);
            }

            layout.addView(button);
        }
    }

    @Override
    public final void onContentReady() {
        // Inside a program, progress is marked busy while the whole form is built. The flag is
        // cleared at the end of this method.
        if (inProgram) {
            progressState.busy = true;
        }

        ViewGroup mainLayout = fragmentView.findViewById(R.id.main_content_layout);

        // Inflated without a parent and attached near the end, once every row is configured.
        contentLayout = (ViewGroup)layoutInflater.inflate(R.layout.fragment_custom_drill_options_content, null);

        pointsPerAnswerLayout = contentLayout.findViewById(R.id.points_per_answer_layout);
        timeLimitLayout = contentLayout.findViewById(R.id.time_limit_layout);
        bonusPointsLayout = contentLayout.findViewById(R.id.bonus_points_per_ms_layout);

        // Last saved options of this drill type. They are used whenever the edited drill lacks a
        // value or the fragment is being restored.
        CustomDrill savedCustomDrill = new CustomDrill(CustomDrill.getLastSaved(customDrill.getType()));

        // The step label is 3 by default, 2 for types 10 and 11, and 4 for types 4, 5 and 6 when
        // the drill already has an inversions array.
        int stepNumber = 3;
        if (customDrill.getType() == 11 || customDrill.getType() == 10) {
            stepNumber = 2;
        } else if (customDrill.getType() == 4 || customDrill.getType() == 5 || customDrill.getType() == 6) {
            if (customDrill.getIntegerArray("inversions") != null) {
                stepNumber = 4;
            }
        }
        TextView stepTextView = fragmentView.findViewById(R.id.step);
        // Looks up the string resource named step2, step3 or step4.
        stepTextView.setText(MultiTypeHolder.getStringByName("step" + stepNumber));

        View defaultValueButton = fragmentView.findViewById(R.id.default_value_button);
        if (defaultValueButton != null) {
            // Some layouts have no default value button. When the button is present, it uses
            // OptionsClickListener index 4.
            defaultValueButton.setOnClickListener(new OptionsClickListener(this, 4));
        }

        // Scale
        if (customDrill.getType() == 10) {
            contentLayout.findViewById(R.id.scale_layout).setVisibility(View.VISIBLE);
            scaleSpinner = (Spinner)contentLayout.findViewById(R.id.scale);
            // Twenty-nine scale types in display order. Only the position in this list decides the
            // display order: the drill stores the scale type itself, except for chromatic, which
            // is stored as 66.
            scales.add(new Scale(0, intervalCache));
            scales.add(new Scale(1, intervalCache));
            scales.add(new Scale(2, intervalCache));
            scales.add(new Scale(3, intervalCache));
            scales.add(new Scale(4, intervalCache));
            scales.add(new Scale(5, intervalCache));
            scales.add(new Scale(6, intervalCache));
            scales.add(new Scale(10, intervalCache));
            scales.add(new Scale(11, intervalCache));
            scales.add(new Scale(12, intervalCache));
            scales.add(new Scale(13, intervalCache));
            scales.add(new Scale(15, intervalCache));
            scales.add(new Scale(7, intervalCache));
            scales.add(new Scale(8, intervalCache));
            scales.add(new Scale(28, intervalCache));
            scales.add(new Scale(16, intervalCache));
            scales.add(new Scale(17, intervalCache));
            scales.add(new Scale(18, intervalCache));
            scales.add(new Scale(19, intervalCache));
            scales.add(new Scale(20, intervalCache));
            scales.add(new Scale(21, intervalCache));
            scales.add(new Scale(22, intervalCache));
            scales.add(new Scale(23, intervalCache));
            scales.add(new Scale(24, intervalCache));
            scales.add(new Scale(25, intervalCache));
            scales.add(new Scale(26, intervalCache));
            scales.add(new Scale(27, intervalCache));
            scales.add(new Scale(29, intervalCache));
            scales.add(new Scale(30, intervalCache));

            ArrayList scaleNames = new ArrayList<>();
            Resources resources = getResources();
            // Position 0 is the chromatic entry, which has no Scale in the list. The names of the
            // remaining entries come from each scale's type.
            scaleNames.add(getResources().getString(R.string.scale_chromatic));

            for (int i = 0; i < scales.size(); i++) {
                scaleNames.add(MiscHelpers.getScaleName(resources, ((Scale)scales.get(i)).getType()));
            }

            ArrayAdapter<String> scaleSpinnerArrayAdapter = new ArrayAdapter<String>(activity, R.layout.options_spinner_item, scaleNames);
            scaleSpinnerArrayAdapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
            scaleSpinner.setAdapter(scaleSpinnerArrayAdapter);

            // Every option below uses the same lookup. The edited drill's value wins, unless it is
            // absent (negative) or the fragment is restoring; in either case the last saved
            // drill's value is used.
            int selectedScale = customDrill.getInteger("scale", -1);
            if (selectedScale < 0 || hasSavedState) {
                selectedScale = savedCustomDrill.getInteger("scale", -1);
            }

            // 66 stands for the chromatic scale
            if (selectedScale == 66) {
                scaleSpinner.setSelection(0);
            } else if (selectedScale > 0) {
                // Finds the position of the stored scale type. A type that is not in the list
                // leaves the spinner's selection unchanged.
                for (int i = 0; i < scales.size(); i++) {
                    if (((Scale)scales.get(i)).getType() == selectedScale) {
                        scaleSpinner.setSelection(i+1);
                        break;
                    }
                }
            } else {
                // Values of 0 or below, including no stored value at all, select position 1, the
                // first listed scale.
                scaleSpinner.setSelection(1);
            }

            scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // A scale change can alter the generated description, so the description is
                    // rebuilt.
                    refreshDefaultDescription();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        // Key mode and degrees
        if (customDrill.getType() == 11) {
            contentLayout.findViewById(R.id.key_mode_layout).setVisibility(View.VISIBLE);
            keyModeSpinner = (Spinner)contentLayout.findViewById(R.id.key_mode);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    activity, R.array.custom_drill_key_modes, R.layout.options_spinner_item);
            adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
            keyModeSpinner.setAdapter(adapter);

            // keyMode and degrees always come from the same source, so a restored key mode is
            // never paired with the edited drill's degrees.
            keyMode = customDrill.getInteger("keyMode", -1);
            Integer[] degrees;
            if (keyMode < 0 || hasSavedState) {
                keyMode = savedCustomDrill.getInteger("keyMode", -1);
                degrees = savedCustomDrill.getIntegerArray("degrees");
            } else {
                degrees = customDrill.getIntegerArray("degrees");
            }
            // Copied into an ArrayList, which buildDegreeButtons and saveOptions then read.
            chordDegrees = degrees == null ? null : new ArrayList<>(Arrays.asList(degrees));

            // Key mode 0, or no value at all, keeps the spinner's first position.
            if (keyMode > 0) {
                keyModeSpinner.setSelection(keyMode);
            }

            keyModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // A new key mode can have a different number of degrees, so the buttons are
                    // rebuilt before the description is refreshed.
                    buildDegreeButtons();
                    refreshDefaultDescription();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            // Builds the first set of buttons right away instead of waiting for a selection event.
            buildDegreeButtons();
        }

        // Number of notes
        if (customDrill.getType() == 10) {
            contentLayout.findViewById(R.id.number_of_notes_layout).setVisibility(View.VISIBLE);

            int numberOfNotes = customDrill.getInteger("numberOfNotes", -1);
            if (numberOfNotes < 0 || hasSavedState) {
                numberOfNotes = savedCustomDrill.getInteger("numberOfNotes", -1);
            }
            // Falls back to 5 notes when neither source has a value.
            if(numberOfNotes<0) {
                numberOfNotes = 5;
            }

            numberOfNotesSeekBar = (SeekBar)contentLayout.findViewById(R.id.number_of_notes);
            numberOfNotesSeekBar.setMax(10);
            // The bar position is the note count minus 3, so the default of 5 notes sets progress
            // 2.
            numberOfNotesSeekBar.setProgress(numberOfNotes-3);

            numberOfNotesFeedback = (MaterialEditText)contentLayout.findViewById(R.id.number_of_notes_feedback);
            numberOfNotesFeedback.setText("" + numberOfNotes);

            numberOfNotesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags update the text. Progress set from code, as in
                    // validateNumberOfNotes, leaves the text as it is.
                    if (fromUser) {
                        numberOfNotesFeedback.setText("" + (progress + 3));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // Typed text goes through OptionsFocusListener index 1 when focus changes.
            numberOfNotesFeedback.setOnFocusChangeListener(new OptionsFocusListener(this, 1));
        }

        // Number of chords
        if (customDrill.getType() == 11) {
            contentLayout.findViewById(R.id.number_of_chords_layout).setVisibility(View.VISIBLE);

            int numberOfChords = customDrill.getInteger("numberOfChords", -1);
            if (numberOfChords < 0 || hasSavedState) {
                numberOfChords = savedCustomDrill.getInteger("numberOfChords", -1);
            }
            // Falls back to 6 chords when neither source has a value.
            if(numberOfChords<0) {
                numberOfChords = 6;
            }

            numberOfChordsSeekBar = (SeekBar)contentLayout.findViewById(R.id.number_of_chords);
            numberOfChordsSeekBar.setMax(47);
            // The bar position is the chord count minus 1, so the default of 6 chords sets
            // progress 5.
            numberOfChordsSeekBar.setProgress(numberOfChords-1);

            numberOfChordsFeedback = (MaterialEditText)contentLayout.findViewById(R.id.number_of_chords_feedback);
            numberOfChordsFeedback.setText("" + numberOfChords);

            numberOfChordsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        numberOfChordsFeedback.setText("" + (progress + 1));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // Typed text goes through OptionsFocusListener index 2 when focus changes.
            numberOfChordsFeedback.setOnFocusChangeListener(new OptionsFocusListener(this, 2));
        }

        // Moves
        if (customDrill.getType() == 10) {
            contentLayout.findViewById(R.id.moves_layout).setVisibility(View.VISIBLE);

            movesSpinner = (Spinner)contentLayout.findViewById(R.id.moves);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    activity, R.array.custom_drill_moves, R.layout.options_spinner_item);
            adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
            movesSpinner.setAdapter(adapter);

            int moves = customDrill.getInteger("moves", -1);
            if (moves < 0 || hasSavedState) {
                moves = savedCustomDrill.getInteger("moves", -1);
            }
            // Moves are stored one-based. A value of 0, or no value, keeps the first position.
            if (moves > 0) {
                movesSpinner.setSelection(moves - 1);
            }

            movesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    refreshDefaultDescription();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        // Lowest note
        if (customDrill.getType() == 10) {
            contentLayout.findViewById(R.id.lowest_note_layout).setVisibility(View.VISIBLE);

            lowestNoteSpinner = (Spinner)contentLayout.findViewById(R.id.lowest_note);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    activity, R.array.custom_drill_lowest_notes, R.layout.options_spinner_item);
            adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
            lowestNoteSpinner.setAdapter(adapter);

            int lowestNote = customDrill.getInteger("lowestNote", -1);
            if (lowestNote < 0 || hasSavedState) {
                lowestNote = savedCustomDrill.getInteger("lowestNote", -1);
            }
            if (lowestNote < 0) {
                lowestNote = 3;
            }
            // Lowest note n maps to position n - 1, so the default 3 selects position 2.
            lowestNoteSpinner.setSelection(lowestNote - 1);
        }

        // Highest note
        if (customDrill.getType() == 10) {
            contentLayout.findViewById(R.id.highest_note_layout).setVisibility(View.VISIBLE);

            highestNoteSpinner = (Spinner)contentLayout.findViewById(R.id.highest_note);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    activity, R.array.custom_drill_highest_notes, R.layout.options_spinner_item);
            adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
            highestNoteSpinner.setAdapter(adapter);

            int highestNote = customDrill.getInteger("highestNote", -1);
            if (highestNote < 0 || hasSavedState) {
                highestNote = savedCustomDrill.getInteger("highestNote", -1);
            }
            if (highestNote < 0) {
                highestNote = 8;
            }
            // The highest note list starts at value 6, so the default 8 selects position 8 - 6 =
            // 2.
            highestNoteSpinner.setSelection(highestNote - 6);
        }

        // Chord densities
        if (customDrill.getType() == 11) {
            contentLayout.findViewById(R.id.chord_density_layout).setVisibility(View.VISIBLE);
            chordDensitySpinner = (Spinner)contentLayout.findViewById(R.id.chord_density);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    activity, R.array.custom_drill_chord_densities, R.layout.options_spinner_item);
            adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
            chordDensitySpinner.setAdapter(adapter);

            int chordDensity = customDrill.getInteger("chordDensity", -1);
            if(chordDensity<0 || hasSavedState) {
                chordDensity = savedCustomDrill.getInteger("chordDensity", -1);
            }
            // Density is stored one-based. A value of 0, or no value, keeps position 0.
            if (chordDensity > 0) {
                chordDensitySpinner.setSelection(chordDensity - 1);
            }

            chordDensitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    refreshDefaultDescription();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        // Chord positions
        if (customDrill.getType() == 5 || customDrill.getType() == 11) {
            contentLayout.findViewById(R.id.chord_positions_layout).setVisibility(View.VISIBLE);
            chordPositionsSpinner = (Spinner)contentLayout.findViewById(R.id.chord_positions);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    activity, R.array.custom_drill_chord_positions, R.layout.options_spinner_item);
            adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
            chordPositionsSpinner.setAdapter(adapter);

            int chordPositions = customDrill.getInteger("chordPositions", -1);
            if(chordPositions<0 || hasSavedState) {
                chordPositions = savedCustomDrill.getInteger("chordPositions", -1);
            }
            // A stored value v selects position v - 1. Without a value, type 5 starts at position
            // 0 and type 11 at position 1.
            if (chordPositions >= 0) {
                chordPositionsSpinner.setSelection(chordPositions - 1);
            }
            else {
                chordPositionsSpinner.setSelection(customDrill.getType() == 5 ? 0 : 1);
            }

            chordPositionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    refreshDefaultDescription();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        // Direction
        if (customDrill.getType() <= 2 || customDrill.getType() == 5 || customDrill.getType() == 8 || customDrill.getType() == 11) {
            // The direction row applies to types up to 2 and to types 5, 8 and 11. Only type 8
            // reads its entries from the scale direction array.
            contentLayout.findViewById(R.id.direction_layout).setVisibility(View.VISIBLE);
            directionSpinner = (Spinner)contentLayout.findViewById(R.id.direction);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    activity, customDrill.getType() == 8 ? R.array.custom_drill_scale_directions : R.array.custom_drill_directions, R.layout.options_spinner_item);
            adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
            directionSpinner.setAdapter(adapter);

            int direction = customDrill.getInteger("direction", -1);
            if(direction<0 || hasSavedState) {
                direction = savedCustomDrill.getInteger("direction", -1);
            }
            // Direction is stored one-based. A value of 0, or no value, keeps position 0.
            if (direction > 0) {
                directionSpinner.setSelection(direction - 1);
            }

            if(customDrill.getType()==5 || customDrill.getType() == 11) {
                ((TextView)contentLayout.findViewById(R.id.direction_desc)).setText(R.string.custom_drill_direction_desc_chord);
            }
            else if(customDrill.getType() == 8) {
                ((TextView)contentLayout.findViewById(R.id.direction_desc)).setText(R.string.custom_drill_direction_desc_scale);
            }

            // Only type 2 rebuilds the description when the direction changes.
            if(customDrill.getType()==2) {
                directionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        refreshDefaultDescription();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }
        }

        // Speed
        if (customDrill.getType() == 2 || customDrill.getType() == 5 || customDrill.getType() == 8 || customDrill.getType() == 10 || customDrill.getType() == 11) {
            contentLayout.findViewById(R.id.speed_layout).setVisibility(View.VISIBLE);

            int speed = customDrill.getInteger("speed", -1);
            if(speed<0 || hasSavedState) {
                speed = savedCustomDrill.getInteger("speed", -1);
            }
            // The default is given in milliseconds per beat: 800 for type 10 and 435 for the other
            // types.
            if(speed<0) {
                if (customDrill.getType() == 10) {
                    speed = 800;
                } else {
                    speed = 435;
                }
            }

            speedSeekBar = (SeekBar)contentLayout.findViewById(R.id.speed);
            // The bar covers 40 to 480 beats per minute (maximum 440). A stored 800 ms is shown as
            // 60000/800 = 75 and sets progress 35. A stored 435 ms is shown as round(137.9) = 138
            // and sets progress 98.
            speedSeekBar.setMax(Math.round(480f) - Math.round(40f));
            speedSeekBar.setProgress(Math.round(60000f/speed) - Math.round(40f));

            speedFeedback = (MaterialEditText)contentLayout.findViewById(R.id.speed_feedback);
            speedFeedback.setText("" + Math.round(60000f / speed));

            speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // The value shown is the progress plus 40 beats per minute, matching how
                        // saveOptions converts the bar back to milliseconds.
                        speedFeedback.setText("" + (progress + Math.round(40f)));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // Typed text goes through OptionsFocusListener index 3 when focus changes.
            speedFeedback.setOnFocusChangeListener(new OptionsFocusListener(this, 3));
        }

        // Game mode
        if (customDrill.getType() == 2 || customDrill.getType() == 5 || customDrill.getType() == 11) {
            contentLayout.findViewById(R.id.mode_layout).setVisibility(View.VISIBLE);
            modeSpinner = (Spinner)contentLayout.findViewById(R.id.mode);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    activity, R.array.custom_drill_modes, R.layout.options_spinner_item);
            adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
            modeSpinner.setAdapter(adapter);

            int gameMode = customDrill.getInteger("mode", -1);
            if(gameMode<0 || hasSavedState) {
                gameMode = savedCustomDrill.getInteger("mode", -1);
            }
            // Mode is stored one-based. Stored mode 2 (position 1) hides the direction and speed
            // rows, the same as the listener below does on later changes.
            if (gameMode > 0) {
                modeSpinner.setSelection(gameMode - 1);

                // Direction and speed are hidden in the second mode
                if (gameMode == 2) {
                    if (directionSpinner != null) {
                        contentLayout.findViewById(R.id.direction_layout).setVisibility(View.GONE);
                    }
                    contentLayout.findViewById(R.id.speed_layout).setVisibility(View.GONE);
                }
            }
            else if(customDrill.getType() == 11) {
                // Type 11 with no stored mode starts at position 1 and hides the speed row.
                modeSpinner.setSelection(1);
                contentLayout.findViewById(R.id.speed_layout).setVisibility(View.GONE);
            }

            modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // Position 1 hides both rows and any other position shows them. The direction
                    // row is touched only when a direction spinner was set up for this type.
                    int visibility = position == 1 ? View.GONE : View.VISIBLE;
                    if (directionSpinner != null) {
                        contentLayout.findViewById(R.id.direction_layout).setVisibility(visibility);
                    }
                    contentLayout.findViewById(R.id.speed_layout).setVisibility(visibility);
                    refreshDefaultDescription();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        // Fixed tonic (only for dictations)
        if (customDrill.getType() == 10) {
            // Position 0 is a random tonic. Positions 1 to 17 are fixed notes, each built from a
            // note number and an alteration, with the same third argument 3 that saveOptions
            // passes to Note.getId.
            tonicSpinner = (Spinner)contentLayout.findViewById(R.id.tonic);
            ArrayList tonicNames = new ArrayList<>();
            tonicNames.add(getResources().getString(R.string.custom_drill_random_tonic));
            tonicNames.add(Note.getName(1, 0, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(1, 1, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(2, -1, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(2, 0, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(2, 1, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(3, -1, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(3, 0, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(4, 0, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(4, 1, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(5, -1, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(5, 0, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(5, 1, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(6, -1, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(6, 0, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(6, 1, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(7, -1, 3, app.appInfo.noteNames, false, "[", "]"));
            tonicNames.add(Note.getName(7, 0, 3, app.appInfo.noteNames, false, "[", "]"));

            ArrayAdapter<String> tonicSpinnerArrayAdapter = new ArrayAdapter<String>(activity, R.layout.options_spinner_item, tonicNames);
            tonicSpinnerArrayAdapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
            tonicSpinner.setAdapter(tonicSpinnerArrayAdapter);

            int tonicId = customDrill.getInteger("tonic", -1);
            if(tonicId<0 || hasSavedState) {
                tonicId = savedCustomDrill.getInteger("tonic", -1);
            }
            // A value of 0 or below selects random. Otherwise the id is split back into note and
            // alteration and matched against the entries. A pair that is not listed leaves the
            // spinner unchanged.
            if (tonicId <= 0) {
                tonicSpinner.setSelection(0);
            } else {
                int letter = Note.getNoteFromId(tonicId);
                int accidental = Note.getAlterationFromId(tonicId);
                switch (letter) {
                    case 1:
                        if (accidental == 0) {
                            tonicSpinner.setSelection(1);
                        } else if (accidental == 1) {
                            tonicSpinner.setSelection(2);
                        }
                    break;
                    case 2:
                        if (accidental == -1) {
                            tonicSpinner.setSelection(3);
                        } else if (accidental == 0) {
                            tonicSpinner.setSelection(4);
                        } else if (accidental == 1) {
                            tonicSpinner.setSelection(5);
                        }
                    break;
                    case 3:
                        if (accidental == -1) {
                            tonicSpinner.setSelection(6);
                        } else if (accidental == 0) {
                            tonicSpinner.setSelection(7);
                        }
                    break;
                    case 4:
                        if (accidental == 0) {
                            tonicSpinner.setSelection(8);
                        } else if (accidental == 1) {
                            tonicSpinner.setSelection(9);
                        }
                    break;
                    case 5:
                        if (accidental == -1) {
                            tonicSpinner.setSelection(10);
                        } else if (accidental == 0) {
                            tonicSpinner.setSelection(11);
                        } else if (accidental == 1) {
                            tonicSpinner.setSelection(12);
                        }
                    break;
                    case 6:
                        if (accidental == -1) {
                            tonicSpinner.setSelection(13);
                        } else if (accidental == 0) {
                            tonicSpinner.setSelection(14);
                        } else if (accidental == 1) {
                            tonicSpinner.setSelection(15);
                        }
                    break;
                    case 7:
                        if (accidental == -1) {
                            tonicSpinner.setSelection(16);
                        } else if (accidental == 0) {
                            tonicSpinner.setSelection(17);
                        }
                    break;
                }
            }

            tonicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    refreshDefaultDescription();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        // Fixed root/tonic
        if (customDrill.getType() == 2 || customDrill.getType() == 5 || customDrill.getType() == 8 || customDrill.getType() == 10) {
            // The tonic block runs before this one, so here tonicSpinner is non-null only for type
            // 10, and only then can the tonic row be shown.
            contentLayout.findViewById(R.id.fixed_root_layout).setVisibility(View.VISIBLE);
            fixedRootSwitch = (SwitchCompat)contentLayout.findViewById(R.id.fixed_root);

            int fixedRoot = customDrill.getInteger("fixedRoot", -1);
            // An existing drill (customDrillUID set) with no fixedRoot value counts as off instead
            // of reading the last saved drill, unless the fragment is restoring.
            if (fixedRoot < 0 && customDrillUID != null) {
                fixedRoot = 0;
            }
            if (fixedRoot < 0 || hasSavedState) {
                fixedRoot = savedCustomDrill.getInteger("fixedRoot", -1);
            }
            // The switch is on only for a positive value. No value in either source means off.
            fixedRootSwitch.setChecked(fixedRoot > 0);

            if (fixedRoot > 0 && tonicSpinner != null) {
                contentLayout.findViewById(R.id.tonic_layout).setVisibility(View.VISIBLE);
            } else {
                contentLayout.findViewById(R.id.tonic_layout).setVisibility(View.GONE);
            }

            ((ViewGroup)fixedRootSwitch.getParent()).setOnClickListener(new OptionsClickListener(this, 1));
            // Clicks on the whole row go to OptionsClickListener index 1. Changes of the switch
            // itself go to OptionsCheckListener index 0.
            fixedRootSwitch.setOnCheckedChangeListener(new OptionsCheckListener(this, 0));

            // Types 8 and 10 use the tonic title. Types 5, 8 and 10 each get their own description
            // text below.
            if(customDrill.getType() == 8 || customDrill.getType() == 10) {
                ((TextView)contentLayout.findViewById(R.id.fixed_root_title)).setText(R.string.custom_drill_fixed_tonic_title);
            }

            if (customDrill.getType() == 5) {
                ((TextView)contentLayout.findViewById(R.id.fixed_root_desc)).setText(R.string.custom_drill_fixed_root_desc_chords);
            } else if (customDrill.getType() == 8) {
                ((TextView)contentLayout.findViewById(R.id.fixed_root_desc)).setText(R.string.custom_drill_fixed_tonic_desc_scales);
            } else if (customDrill.getType() == 10) {
                ((TextView)contentLayout.findViewById(R.id.fixed_root_desc)).setText(R.string.custom_drill_fixed_tonic_desc_dictations);
            }
        }

        // With inversions (only for chords)
        if (customDrill.getType() == 11) {
            contentLayout.findViewById(R.id.with_inversions_layout).setVisibility(View.VISIBLE);
            withInversionsSwitch = (SwitchCompat)contentLayout.findViewById(R.id.with_inversions);

            int withInversions = customDrill.getInteger("withInversions", -1);
            // Same rule as for the fixed root: an existing drill with no value counts as off
            // unless the fragment is restoring.
            if (withInversions < 0 && customDrillUID != null) {
                withInversions = 0;
            }
            if (withInversions < 0 || hasSavedState) {
                withInversions = savedCustomDrill.getInteger("withInversions", -1);
            }
            withInversionsSwitch.setChecked(withInversions > 0);

            ((ViewGroup)withInversionsSwitch.getParent()).setOnClickListener(new OptionsClickListener(this, 2));
            // Row clicks go to OptionsClickListener index 2. Switch changes go to
            // OptionsCheckListener index 1.
            withInversionsSwitch.setOnCheckedChangeListener(new OptionsCheckListener(this, 1));
        }

        // Compound (only for harmonic intervals)
        if (customDrill.getType() == 2) {
            contentLayout.findViewById(R.id.compound_layout).setVisibility(View.VISIBLE);
            compoundSwitch = (SwitchCompat)contentLayout.findViewById(R.id.compound);

            int compound = customDrill.getInteger("compound", -1);
            if(compound<0 || hasSavedState) {
                compound = savedCustomDrill.getInteger("compound", -1);
            }

            ((ViewGroup)compoundSwitch.getParent()).setOnClickListener(new OptionsClickListener(this, 3));

            // Scans the drill's numbers array for 8. When 8 is present, the switch gets
            // OptionsCheckListener index 2 and the stored compound value is not applied. When 8 is
            // absent, the stored value is applied and no check listener is attached.
            boolean numbersContainEight = false;
            for (Integer number : customDrill.getIntegerArray("numbers")) {
                if (number == 8) {
                    numbersContainEight = true;
                    break;
                }
            }

            if (numbersContainEight) {
                compoundSwitch.setOnCheckedChangeListener(new OptionsCheckListener(this, 2));
            }

            // A negative value means neither source has one, and the switch keeps the state it has
            // from the layout.
            if (compound >= 0) {
                if (!numbersContainEight) {
                    compoundSwitch.setChecked(compound > 0);
                }
            }
        }

        // Octaves
        if (customDrill.getType() == 2 || customDrill.getType() == 5 || customDrill.getType() == 8 || customDrill.getType() == 10 || customDrill.getType() == 11) {
            ViewGroup v = (ViewGroup)contentLayout.findViewById(R.id.octaves_layout);
            v.setVisibility(View.VISIBLE);

            // The row title is the octaves title followed by a space and the "from" string.
            TextView optionTitle = (TextView)v.findViewById(R.id.option_title);
            String path = getResources().getString(R.string.custom_drill_octaves_title);
            optionTitle.setText(path + " " + getResources().getString(R.string.custom_drill_octaves_from));

            if (customDrill.getType() == 5) {
                ((TextView)contentLayout.findViewById(R.id.octaves_desc)).setText(R.string.custom_drill_octaves_cr_desc);
            } else if (customDrill.getType() == 8) {
                ((TextView)contentLayout.findViewById(R.id.octaves_desc)).setText(R.string.custom_drill_octaves_sr_desc);
            } else if (customDrill.getType() == 10) {
                ((TextView)contentLayout.findViewById(R.id.octaves_desc)).setText(R.string.custom_drill_octaves_md_desc);
            } else if (customDrill.getType() == 11) {
                ((TextView)contentLayout.findViewById(R.id.octaves_desc)).setText(R.string.custom_drill_octaves_cdr_desc);
            }

            octave1Spinner = (Spinner)contentLayout.findViewById(R.id.octave_1);
            // The first octave list is 2, 3 and 4, plus 5 for every type but 11, plus 6 for type
            // 10. The position is the octave minus 2, so the default octave 3 selects position 1.
            ArrayList octaves = new ArrayList<>();
            octaves.add(2);
            octaves.add(3);
            octaves.add(4);
            if (customDrill.getType() != 11) {
                octaves.add(5);
            }
            if (customDrill.getType() == 10) {
                octaves.add(6);
            }
            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<Integer>(
                    activity, R.layout.options_spinner_item, octaves);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
            octave1Spinner.setAdapter(spinnerArrayAdapter);

            int octave1 = customDrill.getInteger("octave1", -1);
            if(octave1<0 || hasSavedState) {
                octave1 = savedCustomDrill.getInteger("octave1", -1);
            }
            if (octave1 < 0) {
                octave1 = 3;
            }
            octave1Spinner.setSelection(octave1 - 2);

            octave1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    refreshDefaultDescription();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            octave2Spinner = (Spinner)contentLayout.findViewById(R.id.octave_2);
            // The second list drops 2 for type 2 and drops 5 for type 11, and it adds 6 only for
            // types 2 and 10. Because the type 2 list starts at 3, its offset below is 3 instead
            // of 2.
            octaves = new ArrayList<>();
            if (customDrill.getType() != 2) {
                octaves.add(2);
            }
            octaves.add(3);
            octaves.add(4);
            if (customDrill.getType() != 11) {
                octaves.add(5);
            }
            if (customDrill.getType() != 8 && customDrill.getType() != 5 && customDrill.getType() != 11) {
                octaves.add(6);
            }
            spinnerArrayAdapter = new ArrayAdapter<Integer>(
                    activity, R.layout.options_spinner_item, octaves);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
            octave2Spinner.setAdapter(spinnerArrayAdapter);

            int octave2 = customDrill.getInteger("octave2", -1);
            if(octave2<0 || hasSavedState) {
                octave2 = savedCustomDrill.getInteger("octave2", -1);
            }
            if (octave2 < 0) {
                // The default is 3 for types 8 and 11 and 4 otherwise. For type 2, octave 4 gives
                // position 4 - 3 = 1. For the other types, octave 4 gives position 2.
                octave2 = customDrill.getType() == 8 || customDrill.getType() == 11 ? 3 : 4;
            }
            octave2Spinner.setSelection(octave2 - (customDrill.getType() == 2 ? 3 : 2));

            octave2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    refreshDefaultDescription();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        // Max wrong answers for stars
        if (inProgram && customProgram.areStarsEnabled()) {
            // Star threshold rows are shown only inside a program with stars enabled. Their bar
            // ranges are set later, when updateNumberOfQuestions runs.
            contentLayout.findViewById(R.id.max_wrong_answers_4stars_layout).setVisibility(View.VISIBLE);
            contentLayout.findViewById(R.id.max_wrong_answers_3stars_layout).setVisibility(View.VISIBLE);
            contentLayout.findViewById(R.id.max_wrong_answers_2stars_layout).setVisibility(View.VISIBLE);

            maxWrongAnswers4StarsSeekBar = (SeekBar)contentLayout.findViewById(R.id.max_wrong_answers_4stars);
            maxWrongAnswers3StarsSeekBar = (SeekBar)contentLayout.findViewById(R.id.max_wrong_answers_3stars);
            maxWrongAnswers2StarsSeekBar = (SeekBar)contentLayout.findViewById(R.id.max_wrong_answers_2stars);

            maxWrongAnswers4StarsFeedback = (MaterialEditText)contentLayout.findViewById(R.id.max_wrong_answers_4stars_feedback);
            maxWrongAnswers3StarsFeedback = (MaterialEditText)contentLayout.findViewById(R.id.max_wrong_answers_3stars_feedback);
            maxWrongAnswers2StarsFeedback = (MaterialEditText)contentLayout.findViewById(R.id.max_wrong_answers_2stars_feedback);

            maxWrongAnswers4Stars = customDrill.getInteger("maxWrongAnswers_4stars", -1);
            if (maxWrongAnswers4Stars < 0 || hasSavedState) {
                maxWrongAnswers4Stars = savedCustomDrill.getInteger("maxWrongAnswers_4stars", -1);
            }
            // The defaults 2, 4 and 8 follow the strict order 4-star < 3-star < 2-star that
            // adjustMaxWrongAnswers keeps.
            if (maxWrongAnswers4Stars < 0) {
                maxWrongAnswers4Stars = 2;
            }

            maxWrongAnswers3Stars = customDrill.getInteger("maxWrongAnswers_3stars", -1);
            if (maxWrongAnswers3Stars < 0 || hasSavedState) {
                maxWrongAnswers3Stars = savedCustomDrill.getInteger("maxWrongAnswers_3stars", -1);
            }
            if (maxWrongAnswers3Stars < 0) {
                maxWrongAnswers3Stars = 4;
            }

            maxWrongAnswers2Stars = customDrill.getInteger("maxWrongAnswers_2stars", -1);
            if (maxWrongAnswers2Stars < 0 || hasSavedState) {
                maxWrongAnswers2Stars = savedCustomDrill.getInteger("maxWrongAnswers_2stars", -1);
            }
            if (maxWrongAnswers2Stars < 0) {
                maxWrongAnswers2Stars = 8;
            }

            // Each bar position is offset by its level's minimum. A user drag goes through
            // adjustMaxWrongAnswers, which pushes the other two levels so the order is kept.
            maxWrongAnswers4StarsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser) {
                        adjustMaxWrongAnswers(4, progress + minWrongAnswers4Stars);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
            // Typed thresholds go through OptionsFocusListener indexes 4, 5 and 6 for the 4-, 3-
            // and 2-star fields.
            maxWrongAnswers4StarsFeedback.setOnFocusChangeListener(new OptionsFocusListener(this, 4));

            maxWrongAnswers3StarsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser) {
                        adjustMaxWrongAnswers(3, progress + minWrongAnswers3Stars);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
            maxWrongAnswers3StarsFeedback.setOnFocusChangeListener(new OptionsFocusListener(this, 5));

            maxWrongAnswers2StarsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser) {
                        adjustMaxWrongAnswers(2, progress + minWrongAnswers2Stars);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
            maxWrongAnswers2StarsFeedback.setOnFocusChangeListener(new OptionsFocusListener(this, 6));
        }

        // Points per answer
        if(!inProgram || customProgram.isScoringEnabled()) {
            pointsPerAnswerLayout.setVisibility(View.VISIBLE);
            int pointsPerAnswer = customDrill.getInteger("pointsPerAnswer", -1);
            if(pointsPerAnswer<0 || hasSavedState) {
                pointsPerAnswer = savedCustomDrill.getInteger("pointsPerAnswer", -1);
            }
            // Falls back to 150 points when neither source has a value.
            if(pointsPerAnswer < 0) {
                pointsPerAnswer = 150;
            }

            pointsPerAnswerSeekBar = (SeekBar)contentLayout.findViewById(R.id.points_per_answer);
            // Positions 0 to 29 stand for 10 to 300 points in steps of 10, so 150 points gives
            // (150 - 10) / 10 = 14.
            pointsPerAnswerSeekBar.setMax(29);
            pointsPerAnswerSeekBar.setProgress((pointsPerAnswer-10)/10);

            pointsPerAnswerFeedback = (MaterialEditText)contentLayout.findViewById(R.id.points_per_answer_feedback);
            pointsPerAnswerFeedback.setText("" + pointsPerAnswer);

            pointsPerAnswerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        pointsPerAnswerFeedback.setText("" + (progress * 10 + 10));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // Typed text goes through OptionsFocusListener index 7 when focus changes.
            pointsPerAnswerFeedback.setOnFocusChangeListener(new OptionsFocusListener(this, 7));
        }

        // Time limit
        if(!inProgram || customProgram.isScoringEnabled()) {
            timeLimitLayout.setVisibility(View.VISIBLE);
            int timeLimit = customDrill.getInteger("timeLimit", -1);
            if(timeLimit<0 || hasSavedState) {
                timeLimit = savedCustomDrill.getInteger("timeLimit", -1);
            }
            if(timeLimit<0) {
                // The drill type supplies its own default time limit.
                timeLimit = customDrill.getDefaultTimeLimit();
            }

            timeLimitSeekBar = (SeekBar)contentLayout.findViewById(R.id.time_limit);
            // Positions 0 to 118 stand for 1000 to 60000 ms in steps of 500, so 5000 ms gives
            // (5000 - 1000) / 500 = 8.
            timeLimitSeekBar.setMax(118);
            timeLimitSeekBar.setProgress((timeLimit-1000)/500);

            timeLimitFeedback = (MaterialEditText)contentLayout.findViewById(R.id.time_limit_feedback);
            timeLimitFeedback.setText("" + timeLimit);

            timeLimitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        timeLimitFeedback.setText("" + (progress * 500 + 1000));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // Typed text goes through OptionsFocusListener index 8 when focus changes.
            timeLimitFeedback.setOnFocusChangeListener(new OptionsFocusListener(this, 8));
        }

        // Bonus points
        if(!inProgram || customProgram.isScoringEnabled()) {
            bonusPointsLayout.setVisibility(View.VISIBLE);
            int bonusPoints = customDrill.getInteger("bonusPointsPerMs", -1);
            if(bonusPoints<0 || hasSavedState) {
                bonusPoints = savedCustomDrill.getInteger("bonusPointsPerMs", -1);
            }
            if(bonusPoints < 0) {
                bonusPoints = 1;
            }

            bonusPointsSeekBar = (SeekBar)contentLayout.findViewById(R.id.bonus_points_per_ms);
            // Positions 0 to 4 stand for 1 to 5 bonus points. The loaded value is not checked
            // against the time limit here; saveOptions does that through the validate methods.
            bonusPointsSeekBar.setMax(4);
            bonusPointsSeekBar.setProgress(bonusPoints-1);

            bonusPointsFeedback = (MaterialEditText)contentLayout.findViewById(R.id.bonus_points_per_ms_feedback);
            bonusPointsFeedback.setText("" + bonusPoints);

            bonusPointsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        bonusPointsFeedback.setText("" + (progress + 1));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // Typed text goes through OptionsFocusListener index 9 when focus changes.
            bonusPointsFeedback.setOnFocusChangeListener(new OptionsFocusListener(this, 9));
        }

        // Forced time limit
        if (inProgram && customProgram.getRequiredStars() > 0) {
            // Shown only inside a program that requires stars. The switch is on when neither
            // source has a value, and row clicks go to OptionsClickListener index 5.
            contentLayout.findViewById(R.id.forced_time_limit_layout).setVisibility(View.VISIBLE);
            forcedTimeLimitSwitch = (SwitchCompat)contentLayout.findViewById(R.id.forced_time_limit);

            int forcedTimeLimit = customDrill.getInteger("forcedTimeLimit", -1);
            if(forcedTimeLimit<0 || hasSavedState) {
                forcedTimeLimit = savedCustomDrill.getInteger("forcedTimeLimit", -1);
            }
            if(forcedTimeLimit<0) {
                forcedTimeLimit = 1;
            }
            forcedTimeLimitSwitch.setChecked(forcedTimeLimit > 0);

            ((ViewGroup)forcedTimeLimitSwitch.getParent()).setOnClickListener(new OptionsClickListener(this, 5));
        }

        // Name options and name feedback
        nameOptionsSpinner = (Spinner)contentLayout.findViewById(R.id.name_options);
        nameFeedback = (MaterialEditText)contentLayout.findViewById(R.id.name);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                activity, R.array.custom_drill_name_options, R.layout.options_spinner_item);
        adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
        nameOptionsSpinner.setAdapter(adapter);

        // Name and description come only from the drill being edited, never from the last saved
        // drill.
        CustomDrill currentDrill = customDrill;
        int currentLevelId = app.appInfo.language;

        defaultName = currentDrill.getTypeName();

        int nameOption = customDrill.getInteger("name", -1);
        // Name option 1 is the type name. Option 2 is a custom name and also needs a stored name;
        // without one, the type name is used.
        if(nameOption<0) {
            nameOption = 1;
        }

        if (nameOption == 2 && customDrill.getName() != null) {
            nameFeedback.setText(customDrill.getName());
            // The flag is set before the spinner selection. The listener that checks it is
            // attached after this point.
            nameInitialized = true;
            nameOptionsSpinner.setSelection(1);
        }
        else {
            nameFeedback.setText(defaultName);
            nameInitialized = true;
            nameOptionsSpinner.setSelection(0);
        }

        nameFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An edited name switches the option to custom
                if (nameInitialized && !s.toString().equals(defaultName) && nameOptionsSpinner.getSelectedItemPosition() != 1) {
                    // Typing text that exactly matches the type name again does not move the
                    // spinner back to position 0.
                    nameOptionsSpinner.setSelection(1);
                }
            }
        });

        nameOptionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (!nameInitialized) {
                    return;
                }

                // Choosing the default position restores the type name only when coming from
                // another position, so reselecting it does not overwrite the text.
                if (position == 0 && previousNameOption != 0) {
                    nameFeedback.setText(defaultName);
                }

                previousNameOption = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Description options and description feedback
        descriptionOptionsSpinner = (Spinner)contentLayout.findViewById(R.id.description_options);
        descriptionFeedback = (MaterialEditText)contentLayout.findViewById(R.id.description);

        ArrayAdapter<CharSequence> descriptionAdapter = ArrayAdapter.createFromResource(
                activity, R.array.custom_drill_description_options, R.layout.options_spinner_item);
        descriptionAdapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
        descriptionOptionsSpinner.setAdapter(descriptionAdapter);

        currentDrill = customDrill;
        AppInfo info = app.appInfo;
        currentLevelId = info.language;

        // The default description is built from the drill's current properties and the app's note
        // names.
        defaultDescription = currentDrill.describe(info.noteNames, activity);

        // 0: empty, 1: default description, 2: custom description
        int descriptionOption = customDrill.getInteger("description", -1);
        if (descriptionOption < 0) {
            // With no stored option, a drill inside a program starts with the generated
            // description and any other drill starts empty.
            descriptionOption = inProgram ? 1 : 0;
        }

        // The custom option also needs a stored description. Without one, option 2 falls through
        // to the empty text, as do option 0 and any other value.
        if (descriptionOption == 2 && customDrill.getDescription() != null) {
            descriptionFeedback.setText(customDrill.getDescription());
            descriptionInitialized = true;
            descriptionOptionsSpinner.setSelection(2);
        } else {
            if (descriptionOption == 1) {
                descriptionFeedback.setText(defaultDescription);
                descriptionInitialized = true;
                descriptionOptionsSpinner.setSelection(1);
            } else {
                descriptionFeedback.setText("");
                descriptionInitialized = true;
                descriptionOptionsSpinner.setSelection(0);
            }
        }

        descriptionFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An edited description switches the option to custom
                if (descriptionInitialized && s.length() > 0 && !s.toString().equals(defaultDescription)
                        && descriptionOptionsSpinner.getSelectedItemPosition() != 2) {
                    descriptionOptionsSpinner.setSelection(2);
                }
            }
        });

        descriptionOptionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (!descriptionInitialized) {
                    return;
                }

                // Only a change of position rewrites the text. Moving to custom (2) keeps whatever
                // is already in the field.
                if (position != previousDescriptionOption) {
                    if (position == 0) {
                        descriptionFeedback.setText("");
                    } else if (position == 1) {
                        descriptionFeedback.setText(defaultDescription);
                    }
                }

                previousDescriptionOption = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Number of questions
        if(!inProgram || customProgram.isScoringEnabled()) {
            contentLayout.findViewById(R.id.number_of_questions_layout).setVisibility(View.VISIBLE);

            if(inProgram) {
                ((TextView)contentLayout.findViewById(R.id.number_of_questions_desc)).setText(R.string.custom_drill_number_of_questions_desc_finite);
            }
            else {
                ((TextView)contentLayout.findViewById(R.id.number_of_questions_desc)).setText(R.string.custom_drill_number_of_questions_desc);
            }

            int numberOfQuestions = customDrill.getInteger("questions", -1);
            if(numberOfQuestions<0 || hasSavedState) {
                numberOfQuestions = savedCustomDrill.getInteger("questions", -1);
            }
            // With no value, the count is infinite (0) outside a program and the type's unit count
            // inside one. A stored 0 inside a program is also replaced by that count, because 0 is
            // not allowed there.
            if(numberOfQuestions<0) {
                numberOfQuestions = !inProgram ? 0 : CustomDrill.getUnitsPerType(customDrill.getType());
            }

            if(inProgram && numberOfQuestions == 0){
                numberOfQuestions = CustomDrill.getUnitsPerType(customDrill.getType());
            }

            numberOfQuestionsSeekBar = (SeekBar)contentLayout.findViewById(R.id.number_of_questions);

            // Outside a program, the first position stands for an infinite number of questions
            if(inProgram) {
                // In a program, positions 0 to 96 stand for 4 to 100 questions. Outside, 0 is
                // infinite and 1 to 97 stand for 4 to 100. For example, 10 questions is progress 6
                // in a program and 7 outside.
                numberOfQuestionsSeekBar.setMax(96);
                numberOfQuestionsSeekBar.setProgress(numberOfQuestions - 4);
            }
            else {
                numberOfQuestionsSeekBar.setMax(97);
                if(numberOfQuestions == 0) {
                    numberOfQuestionsSeekBar.setProgress(0);
                }
                else {
                    numberOfQuestionsSeekBar.setProgress(numberOfQuestions - 3);
                }
            }

            numberOfQuestionsFeedback = (MaterialEditText)contentLayout.findViewById(R.id.number_of_questions_feedback);

            numberOfQuestionsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser) {
                        // The reverse of the mapping used when the bar was set. Outside a program,
                        // progress 0 stays 0 (infinite).
                        int numberOfQuestions = inProgram ? progress + 4 : (progress == 0 ? 0 : progress + 3);
                        updateNumberOfQuestions(numberOfQuestions);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Typed text goes through OptionsFocusListener index 0 when focus changes.
            numberOfQuestionsFeedback.setOnFocusChangeListener(new OptionsFocusListener(this, 0));

            // Applies the loaded count, which also sets the feedback text, the star ranges and
            // whether the scoring rows are visible. The star bars above must already be assigned
            // when stars are enabled.
            updateNumberOfQuestions(numberOfQuestions);
        }

        // Apply listener to "Next"
        fragmentView.findViewById(R.id.next).setOnClickListener(this);

        // Types 3, 4, 6, 7 and 9 hide the second separator.
        if(customDrill.getType()==3 || customDrill.getType()==4 || customDrill.getType()==6 || customDrill.getType()==7 || customDrill.getType()==9){
            contentLayout.findViewById(R.id.separator2).setVisibility(View.GONE);
        }

        // Inside a program without scoring, the third separator is hidden.
        if(inProgram && !customProgram.isScoringEnabled()){
            contentLayout.findViewById(R.id.separator3).setVisibility(View.GONE);
        }

        if (activity.setupHelper.isTablet()) {
            // On tablets the first child of the content is removed before the content is attached.
            contentLayout.removeViewAt(0);
        }
        // Inserted before the main layout's last child, so that child stays at the end.
        mainLayout.addView(contentLayout, mainLayout.getChildCount()-1);

        // Set width
        if (activity.setupHelper.isTablet() && activity.setupHelper.getWidth() > activity.setupHelper.toPx(552f)) {
            // On tablets wider than 552 dp, the width is 80% of the screen clamped to the pixel
            // sizes of 520 and 860 dp. For example, a 1200 px screen at one pixel per dp gives
            // 960, which is cut to 860.
            int minimumWidth = activity.setupHelper.getWidth() * 8 / 10;
            if(minimumWidth < activity.setupHelper.toPx(520f)) {
                minimumWidth = activity.setupHelper.toPx(520f);
            }
            if(minimumWidth > activity.setupHelper.toPx(860f)) {
                minimumWidth = activity.setupHelper.toPx(860f);
            }

            ScrollView scrollView = (ScrollView)fragmentView.findViewById(R.id.scrollView);
            ViewGroup.LayoutParams params = scrollView.getLayoutParams();
            params.width = minimumWidth;
            scrollView.setLayoutParams(params);
        }

        if(inProgram) {
            // Clears the busy flag set at the start of this method.
            progressState.busy = false;
        }
    }

    public final void updateNumberOfQuestions(int numberOfQuestions) {
        // Returns early when the count is unchanged, which also avoids running a transition for
        // nothing.
        if (currentNumberOfQuestions == numberOfQuestions) {
            return;
        }

        // An infinite number of questions hides the scoring options
        if (!inProgram && numberOfQuestions == 0) {
            // The transition is animated only once the view has been rendered. During setup the
            // rows change without one.
            if (rendered) {
                TransitionUtils.beginTransition(contentLayout, null);
            }
            pointsPerAnswerLayout.setVisibility(View.GONE);
            timeLimitLayout.setVisibility(View.GONE);
            bonusPointsLayout.setVisibility(View.GONE);
        }
        else if(!inProgram && pointsPerAnswerLayout.getVisibility() != View.VISIBLE) {
            if (rendered) {
                TransitionUtils.beginTransition(contentLayout, null);
            }
            // Outside a program, the rows are shown again only if they were hidden, so moving from
            // infinite to a finite count brings them back once.
            pointsPerAnswerLayout.setVisibility(View.VISIBLE);
            timeLimitLayout.setVisibility(View.VISIBLE);
            bonusPointsLayout.setVisibility(View.VISIBLE);
        }

        currentNumberOfQuestions = numberOfQuestions;

        // Outside a program, 0 is shown as the infinity sign. Inside a program, the number itself
        // is shown.
        numberOfQuestionsFeedback.setText(inProgram ? "" + numberOfQuestions : (numberOfQuestions == 0 ? "\u221e" : "" + numberOfQuestions));

        if(inProgram && customProgram.areStarsEnabled()) {
            // Each level's upper limit leaves room for the stricter levels. With 10 questions the
            // 4-star range is 1 to 7, the 3-star range 2 to 8 and the 2-star range 3 to 9.
            minWrongAnswers4Stars = 1;
            maxWrongAnswers4StarsLimit = numberOfQuestions - 3;
            minWrongAnswers3Stars = 2;
            maxWrongAnswers3StarsLimit = numberOfQuestions - 2;
            minWrongAnswers2Stars = 3;
            maxWrongAnswers2StarsLimit = numberOfQuestions - 1;

            // Adjust values
            if (maxWrongAnswers4Stars > maxWrongAnswers4StarsLimit) {
                maxWrongAnswers4Stars = maxWrongAnswers4StarsLimit;
            }
            if (maxWrongAnswers4Stars < minWrongAnswers4Stars) {
                maxWrongAnswers4Stars = minWrongAnswers4Stars;
            }
            if (maxWrongAnswers3Stars > maxWrongAnswers3StarsLimit) {
                maxWrongAnswers3Stars = maxWrongAnswers3StarsLimit;
            }
            if (maxWrongAnswers3Stars < minWrongAnswers3Stars) {
                maxWrongAnswers3Stars = minWrongAnswers3Stars;
            }
            if (maxWrongAnswers2Stars > maxWrongAnswers2StarsLimit) {
                maxWrongAnswers2Stars = maxWrongAnswers2StarsLimit;
            }
            if (maxWrongAnswers2Stars < minWrongAnswers2Stars) {
                maxWrongAnswers2Stars = minWrongAnswers2Stars;
            }

            // Each bar's maximum is its limit minus its minimum. For the 4-star bar,
            // numberOfQuestions - 3 is that limit.
            maxWrongAnswers4StarsSeekBar.setMax(numberOfQuestions - 3 - minWrongAnswers4Stars);
            maxWrongAnswers3StarsSeekBar.setMax(maxWrongAnswers3StarsLimit - minWrongAnswers3Stars);
            maxWrongAnswers2StarsSeekBar.setMax(maxWrongAnswers2StarsLimit - minWrongAnswers2Stars);

            maxWrongAnswers4StarsSeekBar.setProgress(maxWrongAnswers4Stars - minWrongAnswers4Stars);
            maxWrongAnswers3StarsSeekBar.setProgress(maxWrongAnswers3Stars - minWrongAnswers3Stars);
            maxWrongAnswers2StarsSeekBar.setProgress(maxWrongAnswers2Stars - minWrongAnswers2Stars);

            maxWrongAnswers4StarsFeedback.setText("" + maxWrongAnswers4Stars);
            maxWrongAnswers3StarsFeedback.setText("" + maxWrongAnswers3Stars);
            maxWrongAnswers2StarsFeedback.setText("" + maxWrongAnswers2Stars);
        }
    }

    public final void refreshDefaultDescription() {
        // The controls are first written into the edited drill, so describe works on the current
        // choices. This also runs every validation in saveOptions.
        saveOptions(customDrill);

        CustomDrill currentDrill = customDrill;
        AppInfo info = app.appInfo;
        int currentLevelId = info.language;
        defaultDescription = currentDrill.describe(info.noteNames, activity);

        // Only the default option is overwritten. An empty or custom description is left as it is.
        if (descriptionOptionsSpinner.getSelectedItemPosition() == 1) {
            descriptionFeedback.setText(defaultDescription);
        }
    }

    /**
     * Store options
     */

    public final void saveOptions(CustomDrill drill) {
        // Inside a program, the busy flag is set for the save and cleared at its end, whatever
        // value it had before.
        if(inProgram) {
            progressState.busy = true;
        }

        // Clean fields
        if(customDrill.type==10) {
            // Each text field is validated first, so its seek bar holds the clamped typed value.
            // The stores below read the bars, not the text.
            validateNumberOfNotes();
        }
        if(customDrill.type==11) {
            validateNumberOfChords();
        }
        int type = customDrill.type;
        if (type == 2 || type == 5 || type == 8 || type == 10 || type == 11) {
            validateSpeed();
        }
        if(!inProgram || customProgram.isScoringEnabled()) {
            validateNumberOfQuestions();
            validatePointsPerAnswer();
            // The time limit is validated before the bonus points. validateTimeLimit may lower the
            // bonus bar and text, and validateBonusPoints then re-reads that text and may lower
            // the time limit, so the product of the two stays at or below 69999.
            validateTimeLimit();
            validateBonusPoints();
        }
        if(inProgram && customProgram.areStarsEnabled()) {
            // Each star level is clamped to its own range. A changed level then goes through
            // adjustMaxWrongAnswers, which reorders the other levels.
            validateMaxWrongAnswers(4);
            validateMaxWrongAnswers(3);
            validateMaxWrongAnswers(2);
        }

        // Store direction
        type = customDrill.type;
        if (type <= 2 || type == 5 || type == 8 || type == 11) {
            // Spinner positions are stored one-based, matching the minus one applied when loading.
            drill.putInteger("direction", directionSpinner.getSelectedItemPosition() + 1);
        }

        // Store mode
        type = customDrill.type;
        if (type == 2 || type == 5 || type == 11) {
            drill.putInteger("mode", modeSpinner.getSelectedItemPosition() + 1);
        }

        // Store compound
        if (customDrill.type == 2) {
            // The switch state is stored as 1 or 0.
            drill.putInteger("compound", compoundSwitch.isChecked() ? 1 : 0);
        }

        // Store fixed root and tonic
        type = customDrill.type;
        if (type == 2 || type == 5 || type == 8 || type == 10) {
            drill.putInteger("fixedRoot", fixedRootSwitch.isChecked() ? 1 : 0);
        }
        // A tonic is written only for type 10 with the fixed tonic on. In every other case the
        // drill's tonic property is not touched here.
        if (customDrill.type == 10 && fixedRootSwitch.isChecked()) {
            int tonicId;
            // Positions map to the same note and alteration pairs used to build the list. Position
            // 0 (random) stores 0, which loads back as random because any id of 0 or below selects
            // position 0.
            switch (tonicSpinner.getSelectedItemPosition()) {
                case 1:
                    tonicId = Note.getId(1, 0, 3);
                break;
                case 2:
                    tonicId = Note.getId(1, 1, 3);
                break;
                case 3:
                    tonicId = Note.getId(2, -1, 3);
                break;
                case 4:
                    tonicId = Note.getId(2, 0, 3);
                break;
                case 5:
                    tonicId = Note.getId(2, 1, 3);
                break;
                case 6:
                    tonicId = Note.getId(3, -1, 3);
                break;
                case 7:
                    tonicId = Note.getId(3, 0, 3);
                break;
                case 8:
                    tonicId = Note.getId(4, 0, 3);
                break;
                case 9:
                    tonicId = Note.getId(4, 1, 3);
                break;
                case 10:
                    tonicId = Note.getId(5, -1, 3);
                break;
                case 11:
                    tonicId = Note.getId(5, 0, 3);
                break;
                case 12:
                    tonicId = Note.getId(5, 1, 3);
                break;
                case 13:
                    tonicId = Note.getId(6, -1, 3);
                break;
                case 14:
                    tonicId = Note.getId(6, 0, 3);
                break;
                case 15:
                    tonicId = Note.getId(6, 1, 3);
                break;
                case 16:
                    tonicId = Note.getId(7, -1, 3);
                break;
                case 17:
                    tonicId = Note.getId(7, 0, 3);
                break;
                default:
                    tonicId = 0;
            }

            drill.putInteger("tonic", tonicId);
        }

        // Store with inversions
        if (customDrill.type == 11) {
            // The switch state is stored as 1 or 0.
            drill.putInteger("withInversions", withInversionsSwitch.isChecked() ? 1 : 0);
        }

        // Store speed
        type = customDrill.type;
        if (type == 2 || type == 5 || type == 8 || type == 10 || type == 11) {
            // Stores milliseconds per beat. Progress 35 means 75 beats per minute, which gives
            // round(60000 / 75) = 800 ms.
            drill.putInteger("speed", Math.round(60000f/(speedSeekBar.getProgress() + Math.round(40f))));
        }

        // Store octaves
        type = customDrill.type;
        if (type == 2 || type == 5 || type == 10 || type == 8 || type == 11) {
            // The inverse of the load offsets: octave1 is the position plus 2, and octave2 is the
            // position plus 3 for type 2 and plus 2 for other types.
            drill.putInteger("octave1", octave1Spinner.getSelectedItemPosition() + 2);
            drill.putInteger("octave2", octave2Spinner.getSelectedItemPosition() + (customDrill.type == 2 ? 3 : 2));
        }

        // Store scale, number of notes, moves, and lowest/highest note
        if (customDrill.type == 10) {
            // Position 0 stores 66 for chromatic. Any other position stores the type of
            // scales.get(position - 1).
            if(scaleSpinner.getSelectedItemPosition()==0) {
                drill.putInteger("scale", 66);
            }
            else {
                int scaleIdx = scaleSpinner.getSelectedItemPosition() - 1;
                drill.putInteger("scale", ((Scale)scales.get(scaleIdx)).getType());
            }

            // The note count is the progress plus 3. Moves are stored one-based, the lowest note
            // as position + 1 and the highest note as position + 6.
            drill.putInteger("numberOfNotes", numberOfNotesSeekBar.getProgress()+3);

            drill.putInteger("moves", movesSpinner.getSelectedItemPosition() + 1);

            drill.putInteger("lowestNote", lowestNoteSpinner.getSelectedItemPosition() + 1);
            drill.putInteger("highestNote", highestNoteSpinner.getSelectedItemPosition() + 6);
        }

        // Store chord positions
        type = customDrill.type;
        if (type == 5 || type == 11) {
            drill.putInteger("chordPositions", chordPositionsSpinner.getSelectedItemPosition() + 1);
        }

        // Store chord densities and degrees, key mode, and number of chords
        if (customDrill.type == 11) {
            // Density and chord positions are stored one-based.
            drill.putInteger("chordDensity", chordDensitySpinner.getSelectedItemPosition() + 1);

            // The key mode is stored as the raw position, unlike the other spinners.
            drill.putInteger("keyMode", keyModeSpinner.getSelectedItemPosition());
            // Fewer than two selected degrees removes the property, and on load that case selects
            // every degree.
            if (chordDegrees != null && chordDegrees.size() >= 2) {
                drill.putIntegerArray("degrees", (Integer[])chordDegrees.toArray(new Integer[0]));
            } else {
                drill.removeProperty("degrees");
            }

            // The chord count is the progress plus 1.
            drill.putInteger("numberOfChords", numberOfChordsSeekBar.getProgress() + 1);
        }

        // Store number of questions
        if (inProgram && !customProgram.isScoringEnabled()) {
            // Inside a program without scoring, questions is written as 0, since the count row was
            // never set up there.
            drill.putInteger("questions", 0);
        } else {
            int numberOfQuestions = numberOfQuestionsSeekBar.getProgress();
            // Maps the bar back as the bar listener does: inside a program the count is 4 +
            // progress; outside, progress 0 stays 0 (infinite) and other positions give progress +
            // 3.
            drill.putInteger("questions", inProgram ? numberOfQuestions + 4 : (numberOfQuestions == 0 ? 0 : numberOfQuestions + 3));
        }

        // Stored as points = progress * 10 + 10, time limit = progress * 500 + 1000 ms, and bonus
        // = progress + 1.
        if (!inProgram || customProgram.isScoringEnabled()) {
            // Store points per answer
            drill.putInteger("pointsPerAnswer", pointsPerAnswerSeekBar.getProgress() * 10 + 10);

            // Store time limit
            drill.putInteger("timeLimit", timeLimitSeekBar.getProgress()*500+1000);

            // Store bonus points
            drill.putInteger("bonusPointsPerMs", bonusPointsSeekBar.getProgress()+1);
        }

        // Store max wrong answers
        if(inProgram && customProgram.areStarsEnabled()) {
            // The thresholds come from the fields, which adjustMaxWrongAnswers and the validation
            // above keep in step with the bars.
            drill.putInteger("maxWrongAnswers_4stars", maxWrongAnswers4Stars);
            drill.putInteger("maxWrongAnswers_3stars", maxWrongAnswers3Stars);
            drill.putInteger("maxWrongAnswers_2stars", maxWrongAnswers2Stars);
        }

        // Store forced time limit
        if (inProgram && customProgram.getRequiredStars() > 0) {
            // The switch state is stored as 1 or 0.
            drill.putInteger("forcedTimeLimit", forcedTimeLimitSwitch.isChecked() ? 1 : 0);
        }

        // Store name
        String name = nameFeedback.getText().toString();
        // Any text other than the exact type name counts as a custom name (option 2). Equal text
        // stores option 1 and clears the name.
        if (!name.equals(defaultName)) {
            drill.putInteger("name", 2);

            // '|' and '=' are removed before the 64-character cut and the final TextSanitizer
            // pass. For example, a 70-character name with one '|' becomes 69 characters and is
            // then cut to 64.
            String sanitizedName = name.replace("|", "").replace("=", "");
            if(sanitizedName.length() > 64) {
                sanitizedName = sanitizedName.substring(0, 64);
            }

            drill.name = TextSanitizer.INSTANCE.sanitize(sanitizedName);
        } else {
            drill.putInteger("name", 1);
            drill.name = null;
        }

        // Store description
        String description = descriptionFeedback.getText().toString();
        // Empty text stores option 0 and the generated description stores option 1. Anything else
        // stores option 2, with the same character removal, a 512-character cut and sanitizing.
        if (description.isEmpty()) {
            drill.putInteger("description", 0);
            drill.description = null;
        } else if (!description.equals(defaultDescription)) {
            drill.putInteger("description", 2);

            String sanitizedDescription = description.replace("|", "").replace("=", "");
            if(sanitizedDescription.length() > 512) {
                sanitizedDescription = sanitizedDescription.substring(0, 512);
            }

            drill.description = TextSanitizer.INSTANCE.sanitize(sanitizedDescription);
        } else {
            drill.putInteger("description", 1);
            drill.description = null;
        }

        if(inProgram) {
            progressState.busy = false;
        }
    }

    /**
     * Validation
     */

    public final void validateBonusPoints() {
        // Text that does not parse leaves 0, which the clamp then raises to the minimum of 1.
        int bonusPoints = 0;

        try {
            bonusPoints = Integer.parseInt(bonusPointsFeedback.getText().toString());
        } catch (Exception e) {
            // Ignore
        }

        int min = 1;
        if (bonusPoints < min) {
            bonusPoints = min;
        }

        int max = 5;
        if (bonusPoints > max) {
            bonusPoints = max;
        }

        // The bar and text are written only when they differ from the clamped value.
        if(bonusPointsSeekBar.getProgress()!=bonusPoints-1) {
            bonusPointsSeekBar.setProgress(bonusPoints-1);
        }
        if (!bonusPointsFeedback.getText().toString().equals("" + bonusPoints)) {
            bonusPointsFeedback.setText("" + bonusPoints);
        }
        // Focus is cleared so the field no longer holds the cursor once its value has been
        // applied.
        bonusPointsFeedback.clearFocus();

        // The time limit is taken from the bar, not from its text field.
        int timeLimit = (timeLimitSeekBar.getProgress()*500)+1000;

        // Highest time limit keeping time limit * bonus points under 70000
        int maxTimeLimit = 60000;
        // Lowers the 60000 ms cap in steps of 500 until cap * bonus is at most 69999. Bonus 1
        // keeps 60000, bonus 2 gives 34500, and bonus 5 gives 13500 (13500 * 5 = 67500, while
        // 14000 * 5 = 70000).
        while(maxTimeLimit>1000 && maxTimeLimit*bonusPoints>69999) {
            maxTimeLimit-=500;
        }

        // The time limit is only ever lowered here. A limit already under the cap stays as it is.
        if(timeLimit>maxTimeLimit) {
            timeLimitSeekBar.setProgress((maxTimeLimit-1000)/500);
            timeLimitFeedback.setText(""+maxTimeLimit);
        }
    }

    public final void validateMaxWrongAnswers(int whichStars) {
        // Text that does not parse leaves 0, which the level's minimum then raises.
        int maxWrongAnswersStars = 0;
        int min, max;

        if(whichStars==4) {
            try {
                maxWrongAnswersStars = Integer.parseInt(maxWrongAnswers4StarsFeedback.getText().toString());
            } catch (Exception e) {
                // Ignore
            }

            // The bounds come from updateNumberOfQuestions, so they reflect the last count applied
            // there. Only a value that differs from the stored threshold goes on to
            // adjustMaxWrongAnswers, which reorders the other levels.
            min = minWrongAnswers4Stars;
            if (maxWrongAnswersStars < min) {
                maxWrongAnswersStars = min;
            }

            max = maxWrongAnswers4StarsLimit;
            if (maxWrongAnswersStars > max) {
                maxWrongAnswersStars = max;
            }

            if(!maxWrongAnswers4StarsFeedback.getText().toString().equals("" + maxWrongAnswersStars)) {
                maxWrongAnswers4StarsFeedback.setText("" + maxWrongAnswersStars);
            }

            if(maxWrongAnswersStars!=maxWrongAnswers4Stars) {
                adjustMaxWrongAnswers(4, maxWrongAnswersStars);
            }
        }
        else if(whichStars==3) {
            try {
                maxWrongAnswersStars = Integer.parseInt(maxWrongAnswers3StarsFeedback.getText().toString());
            } catch (Exception e) {
                // Ignore
            }

            // Same steps as for the 4-star level, with the 3-star minimum and limit.
            min = minWrongAnswers3Stars;
            if (maxWrongAnswersStars < min) {
                maxWrongAnswersStars = min;
            }

            max = maxWrongAnswers3StarsLimit;
            if (maxWrongAnswersStars > max) {
                maxWrongAnswersStars = max;
            }

            if(!maxWrongAnswers3StarsFeedback.getText().toString().equals("" + maxWrongAnswersStars)) {
                maxWrongAnswers3StarsFeedback.setText("" + maxWrongAnswersStars);
            }

            if(maxWrongAnswersStars!=maxWrongAnswers3Stars) {
                adjustMaxWrongAnswers(3, maxWrongAnswersStars);
            }
        }
        else if(whichStars==2) {
            try {
                maxWrongAnswersStars = Integer.parseInt(maxWrongAnswers2StarsFeedback.getText().toString());
            } catch (Exception e) {
                // Ignore
            }

            // Same steps as for the 4-star level, with the 2-star minimum and limit.
            min = minWrongAnswers2Stars;
            if (maxWrongAnswersStars < min) {
                maxWrongAnswersStars = min;
            }

            max = maxWrongAnswers2StarsLimit;
            if (maxWrongAnswersStars > max) {
                maxWrongAnswersStars = max;
            }

            if(!maxWrongAnswers2StarsFeedback.getText().toString().equals("" + maxWrongAnswersStars)) {
                maxWrongAnswers2StarsFeedback.setText("" + maxWrongAnswersStars);
            }

            if(maxWrongAnswersStars!=maxWrongAnswers2Stars) {
                adjustMaxWrongAnswers(2, maxWrongAnswersStars);
            }
        }
    }

    public final void adjustMaxWrongAnswers(int whichStars, int maxWrongAnswersStars) {
        // Raising the 4-star threshold pushes the 3-star threshold, and then the 2-star threshold,
        // to one above the level before it. For example, setting 4-star to 4 when 3-star is 4 and
        // 2-star is 5 gives 3-star 5 and 2-star 6.
        if(whichStars==4) {
            maxWrongAnswers4Stars = maxWrongAnswersStars;
            maxWrongAnswers4StarsFeedback.setText("" + maxWrongAnswers4Stars);

            // The bar is set only when it is out of step, because a user drag has already placed
            // it.
            if(maxWrongAnswers4StarsSeekBar.getProgress()!=maxWrongAnswers4Stars-minWrongAnswers4Stars) {
                maxWrongAnswers4StarsSeekBar.setProgress(maxWrongAnswers4Stars - minWrongAnswers4Stars);
            }

            // Adjust other fields automatically
            if (maxWrongAnswers3Stars <= maxWrongAnswers4Stars) {
                maxWrongAnswers3Stars = maxWrongAnswers4Stars + 1;
                maxWrongAnswers3StarsSeekBar.setProgress(maxWrongAnswers3Stars - minWrongAnswers3Stars);
                maxWrongAnswers3StarsFeedback.setText("" + maxWrongAnswers3Stars);
            }

            // This check uses the 3-star value that may have just been raised, so the two steps
            // must stay in this order.
            if (maxWrongAnswers2Stars <= maxWrongAnswers3Stars) {
                maxWrongAnswers2Stars = maxWrongAnswers3Stars + 1;
                maxWrongAnswers2StarsSeekBar.setProgress(maxWrongAnswers2Stars - minWrongAnswers2Stars);
                maxWrongAnswers2StarsFeedback.setText("" + maxWrongAnswers2Stars);
            }
        }
        else if(whichStars==3) {
            // A new 3-star threshold moves the 4-star threshold down below it and the 2-star
            // threshold up above it, each to one step past the new value, but only when they
            // collide.
            maxWrongAnswers3Stars = maxWrongAnswersStars;
            maxWrongAnswers3StarsFeedback.setText("" + maxWrongAnswers3Stars);

            if(maxWrongAnswers3StarsSeekBar.getProgress()!=maxWrongAnswers3Stars-minWrongAnswers3Stars) {
                maxWrongAnswers3StarsSeekBar.setProgress(maxWrongAnswers3Stars - minWrongAnswers3Stars);
            }

            // Adjust other fields automatically
            if (maxWrongAnswers4Stars >= maxWrongAnswers3Stars) {
                maxWrongAnswers4Stars = maxWrongAnswers3Stars - 1;
                maxWrongAnswers4StarsSeekBar.setProgress(maxWrongAnswers4Stars - minWrongAnswers4Stars);
                maxWrongAnswers4StarsFeedback.setText("" + maxWrongAnswers4Stars);
            }

            if (maxWrongAnswers2Stars <= maxWrongAnswers3Stars) {
                maxWrongAnswers2Stars = maxWrongAnswers3Stars + 1;
                maxWrongAnswers2StarsSeekBar.setProgress(maxWrongAnswers2Stars - minWrongAnswers2Stars);
                maxWrongAnswers2StarsFeedback.setText("" + maxWrongAnswers2Stars);
            }
        }
        else if(whichStars==2) {
            // A new 2-star threshold pulls the 3-star threshold below it, and then the 4-star
            // threshold below the possibly lowered 3-star one. For example, 2-star 3 with 3-star 4
            // and 4-star 2 gives 3-star 2 and 4-star 1.
            maxWrongAnswers2Stars = maxWrongAnswersStars;
            maxWrongAnswers2StarsFeedback.setText("" + maxWrongAnswers2Stars);

            if(maxWrongAnswers2StarsSeekBar.getProgress()!=maxWrongAnswers2Stars-minWrongAnswers2Stars) {
                maxWrongAnswers2StarsSeekBar.setProgress(maxWrongAnswers2Stars - minWrongAnswers2Stars);
            }

            // Adjust other fields automatically
            if(maxWrongAnswers3Stars>=maxWrongAnswers2Stars) {
                maxWrongAnswers3Stars = maxWrongAnswers2Stars-1;
                maxWrongAnswers3StarsSeekBar.setProgress(maxWrongAnswers3Stars-minWrongAnswers3Stars);
                maxWrongAnswers3StarsFeedback.setText(""+maxWrongAnswers3Stars);
            }

            if(maxWrongAnswers4Stars>=maxWrongAnswers3Stars) {
                maxWrongAnswers4Stars = maxWrongAnswers3Stars-1;
                maxWrongAnswers4StarsSeekBar.setProgress(maxWrongAnswers4Stars-minWrongAnswers4Stars);
                maxWrongAnswers4StarsFeedback.setText(""+maxWrongAnswers4Stars);
            }
        }
    }

    public final void validateNumberOfChords() {
        // Text that does not parse leaves 0. The value is clamped to 1..48, and the bar is synced
        // at progress value - 1.
        int numberOfChords = 0;

        try {
            numberOfChords = Integer.parseInt(numberOfChordsFeedback.getText().toString());
        } catch (Exception e) {
            // Ignore
        }

        if (numberOfChords < 1) {
            numberOfChords = 1;
        }

        if (numberOfChords > 48) {
            numberOfChords = 48;
        }

        if(numberOfChordsSeekBar.getProgress()!=numberOfChords-1) {
            numberOfChordsSeekBar.setProgress(numberOfChords-1);
        }
        if (!numberOfChordsFeedback.getText().toString().equals("" + numberOfChords)) {
            numberOfChordsFeedback.setText("" + numberOfChords);
        }
        numberOfChordsFeedback.clearFocus();
    }

    public final void validateNumberOfNotes() {
        // Text that does not parse leaves 0. The value is clamped to 3..13, and the bar is synced
        // at progress value - 3.
        int numberOfNotes = 0;

        try {
            numberOfNotes = Integer.parseInt(numberOfNotesFeedback.getText().toString());
        } catch (Exception e) {
            // Ignore
        }

        if (numberOfNotes < 3) {
            numberOfNotes = 3;
        }

        if (numberOfNotes > 13) {
            numberOfNotes = 13;
        }

        if(numberOfNotesSeekBar.getProgress()!=numberOfNotes-3) {
            numberOfNotesSeekBar.setProgress(numberOfNotes-3);
        }
        if (!numberOfNotesFeedback.getText().toString().equals("" + numberOfNotes)) {
            numberOfNotesFeedback.setText("" + numberOfNotes);
        }
        numberOfNotesFeedback.clearFocus();
    }

    public final void validateNumberOfQuestions() {
        // Text that does not parse as an integer, such as the infinity sign shown for 0, leaves 0.
        int numberOfQuestions = 0;

        try {
            numberOfQuestions = Integer.parseInt(numberOfQuestionsFeedback.getText().toString());
        } catch (Exception e) {
            // Ignore
        }

        // 0 (infinite) is only allowed outside a program
        if (numberOfQuestions < 4 && (numberOfQuestions != 0 || inProgram)) {
            // For example, 2 becomes 4 both inside and outside a program, while 0 becomes 4 only
            // inside a program.
            numberOfQuestions = 4;
        }

        if (numberOfQuestions > 100) {
            numberOfQuestions = 100;
        }

        // Outside a program the bar has an extra position 0 for infinity, so every finite count
        // sits one position higher. For example, 10 questions is progress 7 outside a program and
        // 6 inside one.
        int difference = !inProgram ? 1 : 0;
        int progress = numberOfQuestions==0 ? 0 : numberOfQuestions-4+difference;

        if(numberOfQuestionsSeekBar.getProgress()!=progress) {
            numberOfQuestionsSeekBar.setProgress(progress);
        }

        // Finite counts are formatted through Sampling.format with an empty first argument.
        String stringValue = numberOfQuestions == 0 ? "\u221e" : Sampling.format("", numberOfQuestions);

        if (!numberOfQuestionsFeedback.getText().toString().equals(stringValue)) {
            numberOfQuestionsFeedback.setText(stringValue);
        }
        numberOfQuestionsFeedback.clearFocus();
    }

    public final void validatePointsPerAnswer() {
        // Text that does not parse leaves 0. The value is clamped to 10..300 and then rounded down
        // to a multiple of 10; for example, 157 becomes 150, bar position 14.
        int pointsPerAnswer = 0;

        try {
            pointsPerAnswer = Integer.parseInt(pointsPerAnswerFeedback.getText().toString());
        } catch (Exception e) {
            // Ignore
        }

        if (pointsPerAnswer < 10) {
            pointsPerAnswer = 10;
        }

        if (pointsPerAnswer > 300) {
            pointsPerAnswer = 300;
        }

        pointsPerAnswer = pointsPerAnswer / 10 * 10;

        if(pointsPerAnswerSeekBar.getProgress()!=(pointsPerAnswer-10)/10) {
            pointsPerAnswerSeekBar.setProgress((pointsPerAnswer-10)/10);
        }

        if (!pointsPerAnswerFeedback.getText().toString().equals("" + pointsPerAnswer)) {
            pointsPerAnswerFeedback.setText("" + pointsPerAnswer);
        }
        pointsPerAnswerFeedback.clearFocus();
    }

    public final void validateSpeed() {
        // Text that does not parse, or a value of 0 or below, gives 1500 ms, which is 40 beats per
        // minute.
        int speed = 0;

        try {
            speed = Integer.parseInt(speedFeedback.getText().toString());
        } catch (Exception e) {
            // Ignore
        }

        // Speed is entered in beats per minute and bounded as a duration in ms
        if (speed > 0) {
            // For example, 1000 bpm becomes 60 ms, which is raised to 125 and shown as 480. 30 bpm
            // becomes 2000 ms, which is cut to 1500 and shown as 40.
            speed = Math.round(60000f/speed);
        }
        else {
            speed = 1500;
        }

        if (speed > 1500) {
            speed = 1500;
        }

        if (speed < 125) {
            speed = 125;
        }

        // Converted back to beats per minute, which is what the bar and text hold. Rounding twice
        // can shift a value slightly: 479 bpm becomes 125 ms and then 480.
        speed = Math.round(60000f/speed);

        int progress = speed - Math.round(40f);
        if(speedSeekBar.getProgress()!=progress) {
            speedSeekBar.setProgress(progress);
        }

        if (!speedFeedback.getText().toString().equals("" + speed)) {
            speedFeedback.setText("" + speed);
        }
        speedFeedback.clearFocus();
    }

    public final void validateTimeLimit() {
        // Text that does not parse leaves 0. The value is clamped to 1000..60000 ms and then
        // rounded down to a multiple of 500; for example, 7499 becomes 7000, bar position 12.
        int timeLimit = 0;

        try {
            timeLimit = Integer.parseInt(timeLimitFeedback.getText().toString());
        } catch (Exception e) {
            // Ignore
        }

        if (timeLimit < 1000) {
            timeLimit = 1000;
        }

        if (timeLimit > 60000) {
            timeLimit = 60000;
        }

        timeLimit = timeLimit/500*500;

        if(timeLimitSeekBar.getProgress()!=(timeLimit-1000)/500) {
            timeLimitSeekBar.setProgress((timeLimit-1000)/500);
        }

        if (!timeLimitFeedback.getText().toString().equals("" + timeLimit)) {
            timeLimitFeedback.setText("" + timeLimit);
        }
        timeLimitFeedback.clearFocus();

        // The bonus is taken from the bar, not from its text field.
        int bonusPoints = bonusPointsSeekBar.getProgress()+1;

        // Highest bonus keeping time limit * bonus points under 70000
        int maxBonusPoints = 5;
        // Counts down from 5 to the largest bonus whose product with the time limit is at most
        // 69999. For example, 20000 ms allows 3 (60000), and 60000 ms allows only 1.
        while(maxBonusPoints>1 && timeLimit*maxBonusPoints>69999) {
            maxBonusPoints--;
        }

        // The bonus is only ever lowered here, never raised.
        if(bonusPoints>maxBonusPoints) {
            bonusPointsSeekBar.setProgress(maxBonusPoints-1);
            bonusPointsFeedback.setText(""+maxBonusPoints);
        }
    }

}
