/*
 * Builds and runs the options step of the custom-drill editor. populateOptions inflates a content
 * layout, reveals only the option rows that apply to the drill's numeric type, and fills each
 * spinner, seek bar, switch and text field from the drill's parameters, falling back to the draft
 * for that type and then to fixed defaults. Listeners keep linked controls consistent: seek bars
 * with their numeric fields, the three star thresholds with the question count, the two octave
 * spinners, and the name and description fields with their option spinners. saveOptions reads the
 * widgets back into a CustomDrill after the update methods have clamped any typed values, and
 * refreshDescription, onNext, nextStep and i0 all go through it.
 */
package com.zalberio.completeeartrainer.fragments.customdrills;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zalberio.completeeartrainer.R;
import com.zalberio.materialedittext.MaterialEditText;

import f.s.o_2;

import shared.base.ui.util.ViewUtils;
import shared.core.drills.ColorUtils;
import shared.core.drills.CustomDrill;
import shared.core.theory.Note;
import shared.core.theory.Scale;
import shared.core.theory.ScaleDegree;
import shared.core.theory.ScaleHelper;
import shared.gen.outline.helpers.ResourceNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Reads inherited state such as drill, program, inProgress, saveState, activity, app, inflater and
 * rootView without assigning it. The widget fields below are only set for the drill types that
 * show them, so every later read of a widget repeats the same type or program check that created
 * it.
 */
public class OptionsFragment extends CustomDrillFragment {

  public static final int UNUSED_INDEX = 0;
  public ViewGroup contentView;
  public ViewGroup pointsPerAnswerLayout;
  public ViewGroup timeLimitLayout;
  public ViewGroup bonusPointsLayout;
  public Spinner octave1Spinner, octave2Spinner;
  public Spinner directionSpinner;
  public Spinner modeSpinner;
  public Spinner tonicSpinner;
  public Spinner keyModeSpinner;
  /**
   * Selected degree indices for the key-mode drill, kept sorted on insertion. Null stands for the
   * state in which every degree is selected, and saveOptions writes the list only when it holds at
   * least two entries.
   */
  public ArrayList<Integer> degrees;
  /**
   * Key mode the current degree buttons were built for. The key-mode listener compares the new
   * position against it, so only a real change clears the degree list and rebuilds the buttons.
   */
  public int keyMode;
  public Spinner lowestNoteSpinner;
  public Spinner highestNoteSpinner;
  public Spinner movesSpinner;
  public Spinner scaleSpinner;
  /**
   * Scales offered by scaleSpinner, in display order. The spinner carries an extra chromatic entry
   * at position 0, so spinner position p maps to scaleItems.get(p - 1) both when selecting and
   * when saving.
   */
  public ArrayList<Scale> scaleItems = new ArrayList<Scale>();
  public ScaleHelper scaleHelper = new ScaleHelper();
  public Spinner chordPositionsSpinner;
  public Spinner chordDensitySpinner;
  public SwitchCompat compoundSwitch;
  public SwitchCompat fixedRootSwitch;
  public SwitchCompat withInversionsSwitch;
  public SeekBar numberOfNotesSeekBar;
  public SeekBar numberOfChordsSeekBar;
  public SeekBar speedSeekBar;
  public SeekBar numberOfQuestionsSeekBar;
  public SeekBar maxWrong4StarsSeekBar;
  public SeekBar maxWrong3StarsSeekBar;
  public SeekBar maxWrong2StarsSeekBar;
  public SeekBar timePerAnswerSeekBar;
  public SeekBar timeLimitSeekBar;
  public SeekBar bonusPointsSeekBar;
  public MaterialEditText numberOfNotesField;
  public MaterialEditText numberOfChordsField;
  public MaterialEditText speedField;
  public MaterialEditText numberOfQuestionsField;
  /**
   * Last count applied by setQuestionCount. Starting at -1 means the first call cannot return
   * early, because the counts passed in are 0 or higher.
   */
  public int questionCount = -1;
  public MaterialEditText maxWrong4StarsField;
  public MaterialEditText maxWrong3StarsField;
  public MaterialEditText maxWrong2StarsField;
  /**
   * Current wrong-answer thresholds for four, three and two stars. setMaxWrongAnswers keeps them
   * strictly increasing in that order, and saveOptions stores these fields directly rather than
   * reading the seek bars.
   */
  public int maxWrongAnswers4Stars;
  public int maxWrongAnswers3Stars;
  public int maxWrongAnswers2Stars;
  /**
   * Inclusive bounds for each threshold, recomputed from the question count in setQuestionCount.
   * Each threshold seek bar's progress is the threshold minus its minimum, and each field edit is
   * clamped into these bounds.
   */
  public int min4Stars;
  public int max4Stars;
  public int min3Stars;
  public int max3Stars;
  public int min2Stars;
  public int max2Stars;
  public MaterialEditText pointsPerAnswerField;
  public MaterialEditText timeLimitField;
  public MaterialEditText bonusPointsField;
  public SwitchCompat forcedTimeLimitSwitch;
  /**
   * Generated name that the name field is compared against: identical text counts as option 1
   * (default name) and any other text as option 2 (custom name).
   */
  public String defaultName;
  public Spinner nameOptionsSpinner;
  public MaterialEditText nameField;
  /**
   * Last position handled by the name spinner listener, so that a repeated selection of the same
   * item does nothing; -1 until the first callback.
   */
  public int lastNameOption = -1;
  /**
   * Raised just before a programmatic setSelection on the name spinner, so the resulting callback
   * only records the position instead of rewriting the field or grabbing focus.
   */
  public boolean suppressNameSelection = false;
  /**
   * Generated description, refreshed by refreshDescription whenever options change; the
   * description field is compared against it to decide between option 1 and option 2.
   */
  public String defaultDescription;
  public Spinner descriptionOptionsSpinner;
  public MaterialEditText descriptionField;
  /**
   * Last position handled by the description spinner listener; a repeat of the same position is
   * ignored, and -1 means no callback has run yet.
   */
  public int lastDescriptionOption = -1;
  /**
   * Same role as suppressNameSelection, for programmatic selections on the description spinner.
   */
  public boolean suppressDescriptionSelection = false;
  /**
   * True when the fragment is being recreated from saved state. In that case each option lookup
   * prefers the draft over the drill's own parameters.
   */
  public boolean isRestored;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Set before anything else so that it is already in place when the option lookups run.
    isRestored = savedInstanceState != null;
    super.onCreateView(inflater, container, savedInstanceState);

    // If the layout could not be created, no view is returned and nothing else is set up.
    if (!createView(R.layout.fragment_custom_drill_options, container)) {
      return null;
    }

    TextView title = (TextView) rootView.findViewById(R.id.custom_drill_form_title);
    title.setText(ViewUtils.formatTitle(title.getText().toString(), 20, 2));

    // Non-large screens take the theme's no-card background colour; large screens pass 0 instead.
    setBackgroundColor(
        !activity.screen.isLargeScreen()
            ? ViewUtils.getAttributeColor(activity, R.attr.App_NoCardBackground)
            : 0);

    return rootView;
  }

  /**
   * Fills the options content for the current drill type. Each block below checks the type,
   * reveals its row, selects a value found in the drill, the draft or a default, and then attaches
   * listeners. Many listeners call refreshDescription so that the generated description follows
   * the options as they change.
   */
  @Override
  public void populateOptions() {
    // In a program, saveState changes made while populating are grouped from here until endBatch
    // at the end of this method.
    if (inProgress) {
      saveState.beginBatch();
    }

    ViewGroup optionsContent = (ViewGroup) rootView.findViewById(R.id.options_content);

    contentView =
        (ViewGroup) inflater.inflate(R.layout.fragment_custom_drill_options_content, null);
    pointsPerAnswerLayout = (ViewGroup) contentView.findViewById(R.id.points_per_answer_layout);
    timeLimitLayout = (ViewGroup) contentView.findViewById(R.id.time_limit_layout);
    bonusPointsLayout = (ViewGroup) contentView.findViewById(R.id.bonus_points_per_ms_layout);

    // Draft for this drill type. It supplies an option when the drill has none for it or when the
    // state was restored.
    CustomDrill savedDrill = new CustomDrill(CustomDrill.getDraft(drill.getType()));
    Bundle bundle = o();

    // Step label: a bundle asking for step 4 wins. Otherwise types 10 and 11 show step 2, and
    // types 4, 5 and 6 show step 4 only when the drill carries an inversions array.
    if (bundle != null && bundle.getInt("step") == 4) {
      TextView step = (TextView) rootView.findViewById(R.id.step);
      step.setText(R.string.step4);
    } else if (drill.getType() == 11 || drill.getType() == 10) {
      TextView step = (TextView) rootView.findViewById(R.id.step);
      step.setText(R.string.step2);
    } else if (drill.getType() == 4 || drill.getType() == 5 || drill.getType() == 6) {
      if (drill.getIntegerArray("inversions") != null) {
        TextView step = (TextView) rootView.findViewById(R.id.step);
        step.setText(R.string.step4);
      }
    }

    if (drill.getType() == 10) {
      contentView.findViewById(R.id.scale_layout).setVisibility(View.VISIBLE);

      scaleSpinner = (Spinner) contentView.findViewById(R.id.scale);
      // The order of these ids sets the order in the spinner, so the list is not sorted by id and
      // saving maps positions back through this same list.
      scaleItems.add(new Scale(0, scaleHelper));
      scaleItems.add(new Scale(1, scaleHelper));
      scaleItems.add(new Scale(2, scaleHelper));
      scaleItems.add(new Scale(3, scaleHelper));
      scaleItems.add(new Scale(4, scaleHelper));
      scaleItems.add(new Scale(5, scaleHelper));
      scaleItems.add(new Scale(6, scaleHelper));
      scaleItems.add(new Scale(10, scaleHelper));
      scaleItems.add(new Scale(11, scaleHelper));
      scaleItems.add(new Scale(12, scaleHelper));
      scaleItems.add(new Scale(13, scaleHelper));
      scaleItems.add(new Scale(15, scaleHelper));
      scaleItems.add(new Scale(7, scaleHelper));
      scaleItems.add(new Scale(8, scaleHelper));
      scaleItems.add(new Scale(16, scaleHelper));
      scaleItems.add(new Scale(17, scaleHelper));
      scaleItems.add(new Scale(18, scaleHelper));
      scaleItems.add(new Scale(19, scaleHelper));
      scaleItems.add(new Scale(20, scaleHelper));
      scaleItems.add(new Scale(21, scaleHelper));
      scaleItems.add(new Scale(22, scaleHelper));
      scaleItems.add(new Scale(23, scaleHelper));
      scaleItems.add(new Scale(24, scaleHelper));
      scaleItems.add(new Scale(25, scaleHelper));
      scaleItems.add(new Scale(26, scaleHelper));
      scaleItems.add(new Scale(27, scaleHelper));

      ArrayList<String> scaleNames = new ArrayList<String>();
      Resources resources = getResources();
      // The chromatic name goes first, which puts every scale name exactly one position after its
      // index in scaleItems.
      scaleNames.add(getResources().getString(R.string.scale_chromatic));
      for (int i = 0; i < scaleItems.size(); i++) {
        scaleNames.add(
            ViewUtils.getLocalizedName(scaleItems.get(i).getId(), resources, "[[b]]", "[[n]]", "[[#]]"));
      }

      ArrayAdapter<String> adapter =
          new ArrayAdapter<String>(
              activity, R.layout.options_spinner_item, scaleNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
              TextView t = (TextView) super.getDropDownView(position, convertView, parent);
              // The text of the closed spinner and of each drop-down row is passed through
              // ColorUtils formatting before display.
              t.setText(ColorUtils.getInstance().format(t.getText().toString()));
              return t;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
              TextView t = (TextView) super.getView(position, convertView, parent);
              t.setText(ColorUtils.getInstance().format(t.getText().toString()));
              return t;
            }
          };
      adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);

      scaleSpinner.setAdapter(adapter);
      // Lookup pattern used for most options: read the drill's value with -1 as the missing
      // marker, and take the draft's value instead when the drill lacks one or the state was
      // restored.
      int drillScale = ResourceNames.getInt(-1, drill, "scale");
      if (drillScale < 0 || isRestored) {
        drillScale = ResourceNames.getInt(-1, savedDrill, "scale");
      }
      // 66 stands for the chromatic scale, shown as the first item
      if (drillScale == 66) {
        scaleSpinner.setSelection(0);
      } else if (drillScale > 0) {
        // Find the right position based on the scale's ID
        for (int i = 0; i < scaleItems.size(); i++) {
          if (scaleItems.get(i).getId() == drillScale) {
            scaleSpinner.setSelection(i + 1);
            break;
          }
        }
      } else {
        // A missing or non-positive value selects position 1, which is scaleItems[0], the scale
        // with id 0.
        scaleSpinner.setSelection(1);
      }

      scaleSpinner.setOnItemSelectedListener(
          new OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                AdapterView<?> parentView, View selectedItemView, int position, long id) {

              refreshDescription();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
          });
    }

    if (drill.getType() == 11) {
      contentView.findViewById(R.id.key_mode_layout).setVisibility(View.VISIBLE);
      keyModeSpinner = (Spinner) contentView.findViewById(R.id.key_mode);

      ArrayAdapter<CharSequence> adapter =
          ArrayAdapter.createFromResource(
              activity, R.array.custom_drill_key_modes, R.layout.options_spinner_item);
      adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);

      keyModeSpinner.setAdapter(adapter);
      // Key mode and degrees come from the same source: both from the drill, or both from the
      // draft when the drill has no key mode or the state was restored.
      keyMode = ResourceNames.getInt(-1, drill, "keyMode");
      Integer[] drillDegrees;
      if (keyMode < 0 || isRestored) {
        keyMode = ResourceNames.getInt(-1, savedDrill, "keyMode");
        drillDegrees = savedDrill.getIntegerArray("degrees");
      } else {
        drillDegrees = drill.getIntegerArray("degrees");
      }
      if (drillDegrees != null) {
        // Copies into a mutable list so that the degree buttons can add and remove entries.
        degrees = new ArrayList<Integer>(Arrays.asList(drillDegrees));
      } else {
        degrees = null;
      }
      // Positions equal key-mode values directly, so a value of 0 or a missing value keeps the
      // default selection.
      if (keyMode > 0) {
        keyModeSpinner.setSelection(keyMode);
      }

      keyModeSpinner.setOnItemSelectedListener(
          new OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                AdapterView<?> parentView, View selectedItemView, int position, long id) {

              refreshDescription();

              int selectedKeyMode = position;
              // Only a real change of key mode clears the degree selection and rebuilds the
              // buttons for the new degree count; re-selecting the same mode just refreshes the
              // description.
              if (keyMode != selectedKeyMode) {
                keyMode = selectedKeyMode;
                degrees = null;
                populateDegrees();
              }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
          });

      // Builds the degree buttons once for the initial selection; later rebuilds come from the
      // listener above.
      populateDegrees();
    }

    if (drill.getType() == 10) {
      contentView.findViewById(R.id.number_of_notes_layout).setVisibility(View.VISIBLE);

      int drillNumberOfNotes = ResourceNames.getInt(-1, drill, "numberOfNotes");
      if (drillNumberOfNotes < 0 || isRestored) {
        drillNumberOfNotes = ResourceNames.getInt(-1, savedDrill, "numberOfNotes");
      }
      // Default of 5 notes. The seek bar covers 3 to 13 notes, so progress is the count minus 3;
      // for example 5 notes is progress 2.
      if (drillNumberOfNotes < 0) {
        drillNumberOfNotes = 5;
      }

      numberOfNotesSeekBar = (SeekBar) contentView.findViewById(R.id.number_of_notes);
      numberOfNotesSeekBar.setMax(13 - 3);
      numberOfNotesSeekBar.setProgress(drillNumberOfNotes - 3);
      numberOfNotesField = (MaterialEditText) contentView.findViewById(R.id.number_of_notes_feedback);
      numberOfNotesField.setText("" + drillNumberOfNotes);
      numberOfNotesSeekBar.setOnSeekBarChangeListener(
          new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // The field mirrors progress plus 3. If the user is typing in it, the text is
              // reselected so that further typing replaces it.
              numberOfNotesField.setText("" + (progress + 3));
              if (numberOfNotesField.hasFocus()) {
                numberOfNotesField.selectAll();
              }

              refreshDescription();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
          });

      numberOfNotesField.setOnFocusChangeListener(
          new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              // Leaving the field parses and clamps the typed value and pushes it back into the
              // seek bar.
              if (!hasFocus) {
                updateNumberOfNotes();
              }
            }
          });
    }

    if (drill.getType() == 11) {
      contentView.findViewById(R.id.number_of_chords_layout).setVisibility(View.VISIBLE);

      int drillNumberOfChords = ResourceNames.getInt(-1, drill, "numberOfChords");
      if (drillNumberOfChords < 0 || isRestored) {
        drillNumberOfChords = ResourceNames.getInt(-1, savedDrill, "numberOfChords");
      }
      // Default of 6 chords. The range 1 to 48 maps to progress 0 to 47, so 6 chords is progress
      // 5.
      if (drillNumberOfChords < 0) {
        drillNumberOfChords = 6;
      }

      numberOfChordsSeekBar = (SeekBar) contentView.findViewById(R.id.number_of_chords);
      numberOfChordsSeekBar.setMax(48 - 1);
      numberOfChordsSeekBar.setProgress(drillNumberOfChords - 1);
      numberOfChordsField = (MaterialEditText) contentView.findViewById(R.id.number_of_chords_feedback);
      numberOfChordsField.setText("" + drillNumberOfChords);
      numberOfChordsSeekBar.setOnSeekBarChangeListener(
          new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // The field mirrors progress plus 1; unlike the notes bar, this one does not refresh
              // the description.
              numberOfChordsField.setText("" + (progress + 1));
              if (numberOfChordsField.hasFocus()) {
                numberOfChordsField.selectAll();
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
          });

      numberOfChordsField.setOnFocusChangeListener(
          new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              if (!hasFocus) {
                updateNumberOfChords();
              }
            }
          });
    }

    if (drill.getType() == 10) {
      contentView.findViewById(R.id.moves_layout).setVisibility(View.VISIBLE);

      movesSpinner = (Spinner) contentView.findViewById(R.id.moves);

      ArrayAdapter<CharSequence> adapter =
          ArrayAdapter.createFromResource(
              activity, R.array.custom_drill_moves, R.layout.options_spinner_item);
      adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);

      movesSpinner.setAdapter(adapter);
      int drillMoves = ResourceNames.getInt(-1, drill, "moves");
      if (drillMoves < 0 || isRestored) {
        drillMoves = ResourceNames.getInt(-1, savedDrill, "moves");
      }
      // Stored moves values start at 1, so value 1 is position 0; a missing or zero value keeps
      // the adapter's default.
      if (drillMoves > 0) {
        movesSpinner.setSelection(drillMoves - 1);
      }

      movesSpinner.setOnItemSelectedListener(
          new OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                AdapterView<?> parentView, View selectedItemView, int position, long id) {

              refreshDescription();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
          });
    }

    if (drill.getType() == 10) {
      contentView.findViewById(R.id.lowest_note_layout).setVisibility(View.VISIBLE);

      lowestNoteSpinner = (Spinner) contentView.findViewById(R.id.lowest_note);

      ArrayAdapter<CharSequence> adapter =
          ArrayAdapter.createFromResource(
              activity, R.array.custom_drill_lowest_notes, R.layout.options_spinner_item);
      adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);

      lowestNoteSpinner.setAdapter(adapter);
      int drillLowestNote = ResourceNames.getInt(-1, drill, "lowestNote");
      if (drillLowestNote < 0 || isRestored) {
        drillLowestNote = ResourceNames.getInt(-1, savedDrill, "lowestNote");
      }
      // Stored lowest-note values start at 1, so the default 3 selects position 2.
      if (drillLowestNote < 0) {
        drillLowestNote = 3;
      }
      lowestNoteSpinner.setSelection(drillLowestNote - 1);
    }

    if (drill.getType() == 10) {
      contentView.findViewById(R.id.highest_note_layout).setVisibility(View.VISIBLE);

      highestNoteSpinner = (Spinner) contentView.findViewById(R.id.highest_note);

      ArrayAdapter<CharSequence> adapter =
          ArrayAdapter.createFromResource(
              activity, R.array.custom_drill_highest_notes, R.layout.options_spinner_item);
      adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);

      highestNoteSpinner.setAdapter(adapter);
      int drillHighestNote = ResourceNames.getInt(-1, drill, "highestNote");
      if (drillHighestNote < 0 || isRestored) {
        drillHighestNote = ResourceNames.getInt(-1, savedDrill, "highestNote");
      }
      if (drillHighestNote < 0) {
        // Highest-note values start at 6, so the position is the value minus 6; the default 8
        // selects position 2, and saveOptions adds 6 back.
        drillHighestNote = 8;
      }
      highestNoteSpinner.setSelection(drillHighestNote - 6);
    }

    if (drill.getType() == 11) {
      contentView.findViewById(R.id.chord_density_layout).setVisibility(View.VISIBLE);

      chordDensitySpinner = (Spinner) contentView.findViewById(R.id.chord_density);

      ArrayAdapter<CharSequence> adapter =
          ArrayAdapter.createFromResource(
              activity, R.array.custom_drill_chord_densities, R.layout.options_spinner_item);
      adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);

      chordDensitySpinner.setAdapter(adapter);
      int drillChordDensity = ResourceNames.getInt(-1, drill, "chordDensity");
      if (drillChordDensity < 0 || isRestored) {
        drillChordDensity = ResourceNames.getInt(-1, savedDrill, "chordDensity");
      }
      // Density values start at 1; a missing value keeps the default selection.
      if (drillChordDensity > 0) {
        chordDensitySpinner.setSelection(drillChordDensity - 1);
      }

      chordDensitySpinner.setOnItemSelectedListener(
          new OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                AdapterView<?> parentView, View selectedItemView, int position, long id) {

              refreshDescription();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
          });
    }

    if (drill.getType() == 5 || drill.getType() == 11) {
      contentView.findViewById(R.id.chord_positions_layout).setVisibility(View.VISIBLE);

      chordPositionsSpinner = (Spinner) contentView.findViewById(R.id.chord_positions);

      ArrayAdapter<CharSequence> adapter =
          ArrayAdapter.createFromResource(
              activity, R.array.custom_drill_chord_positions, R.layout.options_spinner_item);
      adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);

      chordPositionsSpinner.setAdapter(adapter);
      int chordPositions = ResourceNames.getInt(-1, drill, "chordPositions");
      if (chordPositions < 0 || isRestored) {
        chordPositions = ResourceNames.getInt(-1, savedDrill, "chordPositions");
      }
      // A stored value selects the position value minus 1. Without one, type 5 starts at position
      // 0 and type 11 at position 1.
      if (chordPositions >= 0) {
        chordPositionsSpinner.setSelection(chordPositions - 1);
      } else {
        chordPositionsSpinner.setSelection(
            drill.getType() == 5 ? 0 : 1);
      }

      if (drill.getType() == 5 || drill.getType() == 11) {
        chordPositionsSpinner.setOnItemSelectedListener(
            new OnItemSelectedListener() {
              @Override
              public void onItemSelected(
                  AdapterView<?> parentView, View selectedItemView, int position, long id) {

                refreshDescription();

                // Choosing position 1 limits the lower octave spinner to position 1 at most. The
                // lower octave listener applies the reverse rule, resetting this spinner to
                // position 0 when the lower octave goes above position 1.
                if (position == 1) {
                  if (octave1Spinner.getSelectedItemPosition() > 1) {
                    octave1Spinner.setSelection(1);
                  }
                }
              }

              @Override
              public void onNothingSelected(AdapterView<?> parentView) {}
            });
      }
    }

    if (drill.getType() <= 2 || drill.getType() == 5 || drill.getType() == 8 || drill.getType() == 11) {
      contentView.findViewById(R.id.direction_layout).setVisibility(View.VISIBLE);

      directionSpinner = (Spinner) contentView.findViewById(R.id.direction);

      // Type 8 uses its own directions list. The stored direction is the position plus 1, and a
      // missing value keeps the default selection.
      ArrayAdapter<CharSequence> adapter =
          ArrayAdapter.createFromResource(
              activity,
              drill.getType() == 8
                  ? R.array.custom_drill_scale_directions
                  : R.array.custom_drill_directions,
              R.layout.options_spinner_item);
      adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);

      directionSpinner.setAdapter(adapter);
      int direction = ResourceNames.getInt(-1, drill, "direction");
      if (direction < 0 || isRestored) {
        direction = ResourceNames.getInt(-1, savedDrill, "direction");
      }
      if (direction > 0) {
        directionSpinner.setSelection(direction - 1);
      }

      if (drill.getType() == 5 || drill.getType() == 11) {
        TextView directionDesc =
            (TextView) contentView.findViewById(R.id.direction_desc);
        directionDesc.setText(R.string.custom_drill_direction_desc_chord);
      } else if (drill.getType() == 8) {
        TextView directionDesc =
            (TextView) contentView.findViewById(R.id.direction_desc);
        directionDesc.setText(R.string.custom_drill_direction_desc_scale);
      }

      // Only type 2 refreshes the description when the direction changes.
      if (drill.getType() == 2) {
        directionSpinner.setOnItemSelectedListener(
            new OnItemSelectedListener() {
              @Override
              public void onItemSelected(
                  AdapterView<?> parentView, View selectedItemView, int position, long id) {

                refreshDescription();
              }

              @Override
              public void onNothingSelected(AdapterView<?> parentView) {}
            });
      }
    }

    if (drill.getType() == 2
        || drill.getType() == 5
        || drill.getType() == 8
        || drill.getType() == 10
        || drill.getType() == 11) {
      contentView.findViewById(R.id.speed_layout).setVisibility(View.VISIBLE);

      int drillSpeed = ResourceNames.getInt(-1, drill, "speed");
      if (drillSpeed < 0 || isRestored) {
        drillSpeed = ResourceNames.getInt(-1, savedDrill, "speed");
      }
      // Speed is stored in milliseconds; the defaults are 800 for type 10 and 435 for the other
      // types.
      if (drillSpeed < 0) {
        if (drill.getType() == 10) {
          drillSpeed = 800;
        } else {
          drillSpeed = 435;
        }
      }

      // The speed is stored in milliseconds per beat and shown in beats per minute
      speedSeekBar = (SeekBar) contentView.findViewById(R.id.speed);
      // Range 40 to 480 beats per minute, so progress is BPM minus 40. For example 435 ms gives
      // round(60000 / 435) = 138 BPM and progress 98, and saveOptions turns progress 98 back into
      // round(60000 / 138) = 435 ms.
      speedSeekBar.setMax(Math.round(480.0f) - Math.round(40.0f));
      speedSeekBar.setProgress(
          Math.round(60000.0f / drillSpeed) - Math.round(40.0f));
      speedField = (MaterialEditText) contentView.findViewById(R.id.speed_feedback);
      speedField.setText("" + (Math.round(60000.0f / drillSpeed)));
      speedSeekBar.setOnSeekBarChangeListener(
          new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // The field shows BPM, which is progress plus 40.
              speedField.setText(
                  "" + (Math.round(40.0f) + progress));
              if (speedField.hasFocus()) {
                speedField.selectAll();
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
          });

      speedField.setOnFocusChangeListener(
          new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              if (!hasFocus) {
                updateSpeed();
              }
            }
          });
    }

    if (drill.getType() == 2
        || drill.getType() == 5
        || drill.getType() == 11) {
      contentView.findViewById(R.id.mode_layout).setVisibility(View.VISIBLE);

      modeSpinner = (Spinner) contentView.findViewById(R.id.mode);
      ArrayAdapter<CharSequence> adapter =
          ArrayAdapter.createFromResource(
              activity, R.array.custom_drill_modes, R.layout.options_spinner_item);
      adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);
      modeSpinner.setAdapter(adapter);

      int mode = ResourceNames.getInt(-1, drill, "mode");
      if (mode < 0 || isRestored) {
        mode = ResourceNames.getInt(-1, savedDrill, "mode");
      }
      // The stored mode is the position plus 1. Mode 2 hides the speed row and, when this type has
      // one, the direction row.
      if (mode > 0) {
        modeSpinner.setSelection(mode - 1);
        if (mode == 2) {
          if (directionSpinner != null) {
            contentView.findViewById(R.id.direction_layout).setVisibility(View.GONE);
          }
          contentView.findViewById(R.id.speed_layout).setVisibility(View.GONE);
        }
      } else if (drill.getType() == 11) {
        modeSpinner.setSelection(1);
        contentView.findViewById(R.id.speed_layout).setVisibility(View.GONE);
      }

      modeSpinner.setOnItemSelectedListener(
          new OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                AdapterView<?> parentView, View selectedItemView, int position, long id) {

              refreshDescription();

              if (transitionsEnabled) {
                o_2.a(contentView, null);
              }
              // Position 1 is mode 2: the direction and speed rows are hidden, and any other mode
              // shows them again. The direction row is touched only when this type created a
              // direction spinner.
              if ((position + 1) == 2) {
                if (directionSpinner != null) {
                  contentView.findViewById(R.id.direction_layout).setVisibility(View.GONE);
                }
                contentView.findViewById(R.id.speed_layout).setVisibility(View.GONE);
              } else {
                if (directionSpinner != null) {
                  contentView.findViewById(R.id.direction_layout).setVisibility(View.VISIBLE);
                }
                contentView.findViewById(R.id.speed_layout).setVisibility(View.VISIBLE);
              }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
          });
    }

    if (drill.getType() == 10) {
      tonicSpinner = (Spinner) contentView.findViewById(R.id.tonic);

      // Position 0 is the random-tonic entry. The 17 entries after it are note names at octave 3,
      // each given by a step number and an alteration of -1, 0 or 1. saveOptions turns positions
      // back into note numbers using the same pairs, so both lists must keep the same order.
      ArrayList<String> tonics = new ArrayList<String>();
      tonics.add(getResources().getString(R.string.custom_drill_random_tonic));
      tonics.add(Note.getName(1, 0, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(1, 1, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(2, -1, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(2, 0, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(2, 1, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(3, -1, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(3, 0, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(4, 0, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(4, 1, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(5, -1, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(5, 0, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(5, 1, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(6, -1, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(6, 0, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(6, 1, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(7, -1, 3, app.settings.noteNaming, false, "[", "]"));
      tonics.add(Note.getName(7, 0, 3, app.settings.noteNaming, false, "[", "]"));

      ArrayAdapter<String> adapter =
          new ArrayAdapter<String>(
              activity, R.layout.options_spinner_item, tonics) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
              TextView t = (TextView) super.getDropDownView(position, convertView, parent);
              t.setText(ColorUtils.getInstance().format(t.getText().toString()));
              return t;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
              TextView t = (TextView) super.getView(position, convertView, parent);
              t.setText(ColorUtils.getInstance().format(t.getText().toString()));
              return t;
            }
          };
      adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);

      tonicSpinner.setAdapter(adapter);
      int drillTonic = ResourceNames.getInt(-1, drill, "tonic");
      if (drillTonic < 0 || isRestored) {
        drillTonic = ResourceNames.getInt(-1, savedDrill, "tonic");
      }
      // A missing or non-positive tonic selects the random entry.
      if (drillTonic <= 0) {
        tonicSpinner.setSelection(0);
      } else {
        // Splits the stored note number into step and alteration and selects the matching
        // position; a pair that is not in the list leaves the selection unchanged.
        int note = Note.getStep(drillTonic);
        int alteration = Note.getAlteration(drillTonic);

        switch (note) {
          default:
            break;
          case 1:
            if (alteration == 0) {
              tonicSpinner.setSelection(1);
            } else if (alteration == 1) {
              tonicSpinner.setSelection(2);
            }
            break;
          case 2:
            if (alteration == -1) {
              tonicSpinner.setSelection(3);
            } else if (alteration == 0) {
              tonicSpinner.setSelection(4);
            } else if (alteration == 1) {
              tonicSpinner.setSelection(5);
            }
            break;
          case 3:
            if (alteration == -1) {
              tonicSpinner.setSelection(6);
            } else if (alteration == 0) {
              tonicSpinner.setSelection(7);
            }
            break;
          case 4:
            if (alteration == 0) {
              tonicSpinner.setSelection(8);
            } else if (alteration == 1) {
              tonicSpinner.setSelection(9);
            }
            break;
          case 5:
            if (alteration == -1) {
              tonicSpinner.setSelection(10);
            } else if (alteration == 0) {
              tonicSpinner.setSelection(11);
            } else if (alteration == 1) {
              tonicSpinner.setSelection(12);
            }
            break;
          case 6:
            if (alteration == -1) {
              tonicSpinner.setSelection(13);
            } else if (alteration == 0) {
              tonicSpinner.setSelection(14);
            } else if (alteration == 1) {
              tonicSpinner.setSelection(15);
            }
            break;
          case 7:
            if (alteration == -1) {
              tonicSpinner.setSelection(16);
            } else if (alteration == 0) {
              tonicSpinner.setSelection(17);
            }
            break;
        }
      }

      tonicSpinner.setOnItemSelectedListener(
          new OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                AdapterView<?> parentView, View selectedItemView, int position, long id) {

              refreshDescription();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
          });
    }

    if (drill.getType() == 2
        || drill.getType() == 5
        || drill.getType() == 8
        || drill.getType() == 10) {
      contentView.findViewById(R.id.fixed_root_layout).setVisibility(View.VISIBLE);

      fixedRootSwitch = (SwitchCompat) contentView.findViewById(R.id.fixed_root);

      int fixedRoot = ResourceNames.getInt(-1, drill, "fixedRoot");
      // When editing an existing standalone drill with no stored fixedRoot, it is taken as off
      // instead of falling back to the draft, unless the state was restored.
      if (fixedRoot < 0 && standaloneDrillUID != null) {
        fixedRoot = 0;
      }
      if (fixedRoot < 0 || isRestored) {
        fixedRoot = ResourceNames.getInt(-1, savedDrill, "fixedRoot");
      }
      fixedRootSwitch.setChecked(fixedRoot > 0);
      // The tonic row is offered only when fixed root is on and a tonic spinner exists, which is
      // only the case for type 10.
      if (fixedRoot > 0 && tonicSpinner != null) {
        contentView.findViewById(R.id.tonic_layout).setVisibility(View.VISIBLE);
      } else {
        contentView.findViewById(R.id.tonic_layout).setVisibility(View.GONE);
      }

      ((ViewGroup) fixedRootSwitch.getParent())
          .setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Tapping anywhere on the switch's parent row toggles the switch.
                  fixedRootSwitch.setChecked(!fixedRootSwitch.isChecked());
                }
              });

      fixedRootSwitch.setOnCheckedChangeListener(
          new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // Types without a tonic spinner have no tonic row to show or hide.
              if (tonicSpinner == null) {
                return;
              }

              if (transitionsEnabled) {
                o_2.a(contentView, null);
              }
              contentView.findViewById(R.id.tonic_layout)
                  .setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
          });

      // Types 8 and 10 relabel the switch as a fixed tonic, and types 5, 8 and 10 each get their
      // own explanation text.
      if (drill.getType() == 8 || drill.getType() == 10) {
        TextView fixedRootTitle = (TextView) contentView.findViewById(R.id.fixed_root_title);
        fixedRootTitle.setText(R.string.custom_drill_fixed_tonic_title);
      }

      if (drill.getType() == 5) {
        TextView fixedRootDesc = (TextView) contentView.findViewById(R.id.fixed_root_desc);
        fixedRootDesc.setText(R.string.custom_drill_fixed_root_desc_chords);
      } else if (drill.getType() == 8) {
        TextView fixedRootDesc = (TextView) contentView.findViewById(R.id.fixed_root_desc);
        fixedRootDesc.setText(R.string.custom_drill_fixed_tonic_desc_scales);
      } else if (drill.getType() == 10) {
        TextView fixedRootDesc = (TextView) contentView.findViewById(R.id.fixed_root_desc);
        fixedRootDesc.setText(R.string.custom_drill_fixed_tonic_desc_dictations);
      }
    }

    if (drill.getType() == 11) {
      contentView.findViewById(R.id.with_inversions_layout).setVisibility(View.VISIBLE);

      withInversionsSwitch = (SwitchCompat) contentView.findViewById(R.id.with_inversions);

      int withInversions = ResourceNames.getInt(-1, drill, "withInversions");
      // Same rule as fixedRoot: an existing standalone drill without a stored value starts with
      // inversions off instead of using the draft, unless the state was restored.
      if (withInversions < 0 && standaloneDrillUID != null) {
        withInversions = 0;
      }
      if (withInversions < 0 || isRestored) {
        withInversions = ResourceNames.getInt(-1, savedDrill, "withInversions");
      }
      withInversionsSwitch.setChecked(withInversions > 0);

      ((ViewGroup) withInversionsSwitch.getParent())
          .setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  withInversionsSwitch.setChecked(!withInversionsSwitch.isChecked());
                }
              });

      withInversionsSwitch.setOnCheckedChangeListener(
          new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

              refreshDescription();
            }
          });
    }

    if (drill.getType() == 2) {
      contentView.findViewById(R.id.compound_layout).setVisibility(View.VISIBLE);

      compoundSwitch = (SwitchCompat) contentView.findViewById(R.id.compound);

      int compound = ResourceNames.getInt(-1, drill, "compound");
      if (compound < 0 || isRestored) {
        compound = ResourceNames.getInt(-1, savedDrill, "compound");
      }

      ((ViewGroup) compoundSwitch.getParent())
          .setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  compoundSwitch.setChecked(!compoundSwitch.isChecked());
                }
              });

      // Type 2 drills are expected to carry a numbers array; any entry equal to 8 forces compound
      // to stay off.
      Integer[] numbers = drill.getIntegerArray("numbers");
      boolean cannotDeactivate = false;
      for (int i = 0; i < numbers.length; i++) {
        if (numbers[i] == 8) { // Ninths
          cannotDeactivate = true;
          break;
        }
      }

      // This listener undoes any attempt to turn compound on and shows a message. In that case the
      // stored compound value is not applied, so the switch keeps the state it had from the
      // layout.
      if (cannotDeactivate) {
        compoundSwitch.setOnCheckedChangeListener(
            new OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                  compoundSwitch.setChecked(false);
                  ColorUtils.showMessage(
                      activity, R.string.custom_drill_ninths_and_compound);
                }
              }
            });
      }

      if (compound >= 0 && !cannotDeactivate) {
        compoundSwitch.setChecked(compound > 0);
      }
    }

    if (drill.getType() == 2
        || drill.getType() == 5
        || drill.getType() == 8
        || drill.getType() == 10
        || drill.getType() == 11) {
      ViewGroup octavesLayout = (ViewGroup) contentView.findViewById(R.id.octaves_layout);
      octavesLayout.setVisibility(View.VISIBLE);

      TextView octavesTitle = (TextView) octavesLayout.findViewById(R.id.option_title);
      octavesTitle.setText(
          getResources().getString(R.string.custom_drill_octaves_title)
              + " "
              + getResources().getString(R.string.custom_drill_octaves_from));

      if (drill.getType() == 5) {
        TextView octavesDesc = (TextView) contentView.findViewById(R.id.octaves_desc);
        octavesDesc.setText(R.string.custom_drill_octaves_cr_desc);
      } else if (drill.getType() == 8) {
        TextView octavesDesc = (TextView) contentView.findViewById(R.id.octaves_desc);
        octavesDesc.setText(R.string.custom_drill_octaves_sr_desc);
      } else if (drill.getType() == 10) {
        TextView octavesDesc = (TextView) contentView.findViewById(R.id.octaves_desc);
        octavesDesc.setText(R.string.custom_drill_octaves_md_desc);
      } else if (drill.getType() == 11) {
        TextView octavesDesc = (TextView) contentView.findViewById(R.id.octaves_desc);
        octavesDesc.setText(R.string.custom_drill_octaves_cdr_desc);
      }

      octave1Spinner = (Spinner) contentView.findViewById(R.id.octave_1);

      // Lower octave choices are 2, 3 and 4, plus 5 except for type 11, plus 6 for type 10.
      // Position is octave minus 2, and the default octave 3 is position 1.
      ArrayList<Integer> octaves = new ArrayList<Integer>();
      octaves.add(2);
      octaves.add(3);
      octaves.add(4);
      if (drill.getType() != 11) {
        octaves.add(5);
      }
      if (drill.getType() == 10) {
        octaves.add(6);
      }

      ArrayAdapter<Integer> adapter =
          new ArrayAdapter<>(
              activity, R.layout.options_spinner_item, octaves);
      adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);

      octave1Spinner.setAdapter(adapter);
      int octave = ResourceNames.getInt(-1, drill, "octave1");
      if (octave < 0 || isRestored) {
        octave = ResourceNames.getInt(-1, savedDrill, "octave1");
      }
      if (octave < 0) {
        octave = 3;
      }
      octave1Spinner.setSelection(octave - 2);

      octave1Spinner.setOnItemSelectedListener(
          new OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                AdapterView<?> parentView, View selectedItemView, int position, long id) {
              // Above position 1, the chord positions spinner is reset to position 0. Then the
              // upper spinner is raised so that its position is not below this one. Both checks
              // compare spinner positions, not octave values.
              if (position > 1) {
                if (chordPositionsSpinner != null) {
                  chordPositionsSpinner.setSelection(0);
                }
              }
              if (octave2Spinner.getSelectedItemPosition() < position) {
                octave2Spinner.setSelection(position);
              }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
          });

      octave2Spinner = (Spinner) contentView.findViewById(R.id.octave_2);

      // Upper octave choices start at 3 for type 2 and at 2 otherwise, so the position is octave
      // minus 3 for type 2 and octave minus 2 for the rest. Octave 6 is offered except for types
      // 5, 8 and 11.
      octaves = new ArrayList<Integer>();
      if (drill.getType() != 2) {
        octaves.add(2);
      }
      octaves.add(3);
      octaves.add(4);
      if (drill.getType() != 11) {
        octaves.add(5);
      }
      if (drill.getType() != 8 && drill.getType() != 5 && drill.getType() != 11) {
        octaves.add(6);
      }

      adapter =
          new ArrayAdapter<>(
              activity, R.layout.options_spinner_item, octaves);
      adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);

      octave2Spinner.setAdapter(adapter);
      octave = ResourceNames.getInt(-1, drill, "octave2");
      if (octave < 0 || isRestored) {
        octave = ResourceNames.getInt(-1, savedDrill, "octave2");
      }
      if (octave < 0) {
        // The default upper octave is 3 for types 8 and 11 and 4 otherwise; for example type 2
        // with octave 4 selects position 1.
        if (drill.getType() == 8 || drill.getType() == 11) {
          octave = 3;
        } else {
          octave = 4;
        }
      }
      octave2Spinner.setSelection(octave - (drill.getType() == 2 ? 3 : 2));

      octave2Spinner.setOnItemSelectedListener(
          new OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                AdapterView<?> parentView, View selectedItemView, int position, long id) {
              // Keeps the lower spinner's position from going above this one.
              if (octave1Spinner.getSelectedItemPosition() > (position)) {
                octave1Spinner.setSelection(position);
              }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
          });
    }

    if (inProgress && program.areStarsEnabled()) {
      contentView.findViewById(R.id.max_wrong_answers_4stars_layout).setVisibility(View.VISIBLE);
      contentView.findViewById(R.id.max_wrong_answers_3stars_layout).setVisibility(View.VISIBLE);
      contentView.findViewById(R.id.max_wrong_answers_2stars_layout).setVisibility(View.VISIBLE);

      maxWrong4StarsSeekBar = (SeekBar) contentView.findViewById(R.id.max_wrong_answers_4stars);
      maxWrong3StarsSeekBar = (SeekBar) contentView.findViewById(R.id.max_wrong_answers_3stars);
      maxWrong2StarsSeekBar = (SeekBar) contentView.findViewById(R.id.max_wrong_answers_2stars);
      maxWrong4StarsField = (MaterialEditText) contentView.findViewById(R.id.max_wrong_answers_4stars_feedback);
      maxWrong3StarsField = (MaterialEditText) contentView.findViewById(R.id.max_wrong_answers_3stars_feedback);
      maxWrong2StarsField = (MaterialEditText) contentView.findViewById(R.id.max_wrong_answers_2stars_feedback);

      // Star thresholds default to 2, 4 and 8 wrong answers. The seek bars get their ranges and
      // positions later, in setQuestionCount, which also clamps these values.
      maxWrongAnswers4Stars = ResourceNames.getInt(-1, drill, "maxWrongAnswers_4stars");
      if (maxWrongAnswers4Stars < 0 || isRestored) {
        maxWrongAnswers4Stars =
            ResourceNames.getInt(-1, savedDrill, "maxWrongAnswers_4stars");
      }
      if (maxWrongAnswers4Stars < 0) {
        maxWrongAnswers4Stars = 2;
      }
      maxWrongAnswers3Stars = ResourceNames.getInt(-1, drill, "maxWrongAnswers_3stars");
      if (maxWrongAnswers3Stars < 0 || isRestored) {
        maxWrongAnswers3Stars =
            ResourceNames.getInt(-1, savedDrill, "maxWrongAnswers_3stars");
      }
      if (maxWrongAnswers3Stars < 0) {
        maxWrongAnswers3Stars = 4;
      }
      maxWrongAnswers2Stars = ResourceNames.getInt(-1, drill, "maxWrongAnswers_2stars");
      if (maxWrongAnswers2Stars < 0 || isRestored) {
        maxWrongAnswers2Stars =
            ResourceNames.getInt(-1, savedDrill, "maxWrongAnswers_2stars");
      }
      if (maxWrongAnswers2Stars < 0) {
        maxWrongAnswers2Stars = 8;
      }

      maxWrong4StarsSeekBar.setOnSeekBarChangeListener(
          new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // Only user drags update the thresholds, so the setProgress calls made inside
              // setMaxWrongAnswers and setQuestionCount do not feed back into it.
              if (fromUser) {
                // Progress is an offset from the minimum; for example progress 2 with min4Stars 1
                // means 3 wrong answers.
                setMaxWrongAnswers(4, progress + min4Stars);
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
          });
      maxWrong4StarsField.setOnFocusChangeListener(
          new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              if (!hasFocus) {
                updateMaxWrongAnswers(4);
              }
            }
          });
      maxWrong3StarsSeekBar.setOnSeekBarChangeListener(
          new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              if (fromUser) {
                setMaxWrongAnswers(3, progress + min3Stars);
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
          });
      maxWrong3StarsField.setOnFocusChangeListener(
          new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              if (!hasFocus) {
                updateMaxWrongAnswers(3);
              }
            }
          });
      maxWrong2StarsSeekBar.setOnSeekBarChangeListener(
          new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              if (fromUser) {
                setMaxWrongAnswers(2, progress + min2Stars);
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
          });
      maxWrong2StarsField.setOnFocusChangeListener(
          new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              if (!hasFocus) {
                updateMaxWrongAnswers(2);
              }
            }
          });
    }

    // Shown outside programs, and inside programs only when scoring is enabled.
    if (!inProgress || program.isScoringEnabled()) {
      pointsPerAnswerLayout.setVisibility(View.VISIBLE);

      int pointsPerAnswer = ResourceNames.getInt(-1, drill, "pointsPerAnswer");
      if (pointsPerAnswer < 0 || isRestored) {
        pointsPerAnswer = ResourceNames.getInt(-1, savedDrill, "pointsPerAnswer");
      }
      if (pointsPerAnswer < 0) {
        // Default 150 points. The bar steps by 10 from 10 to 300, so 150 is progress 14.
        pointsPerAnswer = 150;
      }
      timePerAnswerSeekBar = (SeekBar) contentView.findViewById(R.id.points_per_answer);
      timePerAnswerSeekBar.setMax((300 - 10) / 10);
      timePerAnswerSeekBar.setProgress((pointsPerAnswer - 10) / 10);
      pointsPerAnswerField = (MaterialEditText) contentView.findViewById(R.id.points_per_answer_feedback);
      pointsPerAnswerField.setText("" + pointsPerAnswer);
      timePerAnswerSeekBar.setOnSeekBarChangeListener(
          new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // The field shows progress times 10 plus 10.
              pointsPerAnswerField.setText("" + (progress * 10 + 10));
              if (pointsPerAnswerField.hasFocus()) {
                pointsPerAnswerField.selectAll();
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
          });

      pointsPerAnswerField.setOnFocusChangeListener(
          new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              if (!hasFocus) {
                updatePointsPerAnswer();
              }
            }
          });
    }

    if (!inProgress || program.isScoringEnabled()) {
      timeLimitLayout.setVisibility(View.VISIBLE);

      int timeLimit = ResourceNames.getInt(-1, drill, "timeLimit");
      if (timeLimit < 0 || isRestored) {
        timeLimit = ResourceNames.getInt(-1, savedDrill, "timeLimit");
      }
      if (timeLimit < 0) {
        // Without a stored value the drill supplies its own default time limit.
        timeLimit = drill.getDefaultTimeLimit();
      }
      timeLimitSeekBar = (SeekBar) contentView.findViewById(R.id.time_limit);
      // Steps of 500 ms from 1000 to 60000 give 118 steps; for example 2500 ms is progress 3.
      timeLimitSeekBar.setMax((60000 - 1000) / 500);
      timeLimitSeekBar.setProgress((timeLimit - 1000) / 500);
      timeLimitField = (MaterialEditText) contentView.findViewById(R.id.time_limit_feedback);
      timeLimitField.setText("" + timeLimit);
      timeLimitSeekBar.setOnSeekBarChangeListener(
          new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              int newValue = progress * 500 + 1000;
              timeLimitField.setText("" + newValue);
              if (timeLimitField.hasFocus()) {
                timeLimitField.selectAll();
              }
              // Update bonus seekbar so that time limit times bonus stays below 70000
              for (int i = 2; i <= 5; i++) {
                // The first multiplier i whose product exceeds 69999 caps the bonus at i - 1. For
                // example, at 20000 ms, 3 × 20000 = 60000 fits but 4 × 20000 = 80000 does not, so
                // the bar's top becomes progress 2 (bonus 3) and a higher bonus is pulled down. If
                // even 5 fits, the full range up to 5 is restored.
                if ((newValue * i) > 69999) {
                  if (bonusPointsSeekBar.getProgress() + 1 > i) {
                    int maxAllowed = i - 1;
                    bonusPointsSeekBar.setProgress(maxAllowed);
                    bonusPointsField.setText("" + maxAllowed);
                  }
                  bonusPointsSeekBar.setMax(i - 1 - 1);
                  break;
                } else if (i == 5
                    && bonusPointsSeekBar.getMax()
                        != 5 - 1) {
                  bonusPointsSeekBar.setMax(5 - 1);
                }
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
          });

      timeLimitField.setOnFocusChangeListener(
          new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              if (!hasFocus) {
                updateTimeLimit();
              }
            }
          });
    }

    if (!inProgress || program.isScoringEnabled()) {
      bonusPointsLayout.setVisibility(View.VISIBLE);

      int bonusPoints = ResourceNames.getInt(-1, drill, "bonusPointsPerMs");
      if (bonusPoints < 0 || isRestored) {
        bonusPoints = ResourceNames.getInt(-1, savedDrill, "bonusPointsPerMs");
      }
      // Default bonus 1. Values 1 to 5 map to progress 0 to 4.
      if (bonusPoints < 0) {
        bonusPoints = 1;
      }
      bonusPointsSeekBar = (SeekBar) contentView.findViewById(R.id.bonus_points_per_ms);
      bonusPointsSeekBar.setMax(5 - 1);
      bonusPointsSeekBar.setProgress(bonusPoints - 1);
      bonusPointsField = (MaterialEditText) contentView.findViewById(R.id.bonus_points_per_ms_feedback);
      bonusPointsField.setText("" + bonusPoints);
      bonusPointsSeekBar.setOnSeekBarChangeListener(
          new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              bonusPointsField.setText("" + (progress + 1));
              if (bonusPointsField.hasFocus()) {
                bonusPointsField.selectAll();
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
          });

      bonusPointsField.setOnFocusChangeListener(
          new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              if (!hasFocus) {
                updateBonusPoints();
              }
            }
          });
    }

    // Shown only in programs that require stars; defaults to on.
    if (inProgress && program.getRequiredStars() > 0) {
      contentView.findViewById(R.id.forced_time_limit_layout).setVisibility(View.VISIBLE);

      forcedTimeLimitSwitch = (SwitchCompat) contentView.findViewById(R.id.forced_time_limit);

      int forcedTimeLimit = ResourceNames.getInt(-1, drill, "forcedTimeLimit");
      if (forcedTimeLimit < 0 || isRestored) {
        forcedTimeLimit = ResourceNames.getInt(-1, savedDrill, "forcedTimeLimit");
      }
      if (forcedTimeLimit < 0) {
        forcedTimeLimit = 1;
      }
      forcedTimeLimitSwitch.setChecked(forcedTimeLimit > 0);

      ((ViewGroup) forcedTimeLimitSwitch.getParent())
          .setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  forcedTimeLimitSwitch.setChecked(!forcedTimeLimitSwitch.isChecked());
                }
              });
    }

    nameOptionsSpinner =
        (Spinner) contentView.findViewById(R.id.name_options);
    nameField = (MaterialEditText) contentView.findViewById(R.id.name);

    ArrayAdapter<CharSequence> adapter =
        ArrayAdapter.createFromResource(
            activity, R.array.custom_drill_name_options, R.layout.options_spinner_item);
    adapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);

    nameOptionsSpinner.setAdapter(adapter);

    // Name option: 1 = default name, 2 = custom name
    defaultName = drill.getDefaultName(activity);
    // The name option is read from the drill only, with no draft fallback. A stored custom option
    // with no custom name falls back to the default name.
    int nameOption = ResourceNames.getInt(-1, drill, "name");
    if (nameOption < 0) {
      nameOption = 1;
    }
    if (nameOption == 2 && drill.getCustomName() != null) {
      nameField.setText(drill.getCustomName());
      // The flag is raised before setSelection so that the listener's next callback only records
      // the position.
      suppressNameSelection = true;
      nameOptionsSpinner.setSelection(1);
    } else {
      nameField.setText(defaultName);
      suppressNameSelection = true;
      nameOptionsSpinner.setSelection(0);
    }

    nameField.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing keeps the spinner in step with the text: any text other than the generated
            // name selects the custom option, and retyping it exactly selects the default option.
            // The flag stops that selection from rewriting the field.
            if (!s.toString().equals(defaultName)) {
              if (nameOptionsSpinner.getSelectedItemPosition() != 1) {
                suppressNameSelection = true;
                nameOptionsSpinner.setSelection(1);
              }
            } else {
              if (nameOptionsSpinner.getSelectedItemPosition() != 0) {
                suppressNameSelection = true;
                nameOptionsSpinner.setSelection(0);
              }
            }
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void afterTextChanged(Editable s) {}
        });

    nameOptionsSpinner.setOnItemSelectedListener(
        new OnItemSelectedListener() {
          @Override
          public void onItemSelected(
              AdapterView<?> parentView, View selectedItemView, int position, long id) {
            // Programmatic selections are consumed here; only the user's own choice rewrites the
            // field.
            if (suppressNameSelection) {
              suppressNameSelection = false;
              lastNameOption = position;
              return;
            }

            if (position == lastNameOption) {
              return;
            }
            lastNameOption = position;

            // The default option restores the generated name and puts the cursor at its end if the
            // field is focused. The custom option focuses the field, asks for the soft keyboard
            // and selects the text so that typing replaces it.
            if (position == 0) {
              nameField.setText(defaultName);
              if (nameField.hasFocus()) {
                nameField.setSelection(defaultName.length());
              }
            } else if (position == 1) {
              nameField.requestFocus();
              InputMethodManager inputMethodManager =
                  (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
              inputMethodManager.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
              nameField.selectAll();
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> parentView) {}
        });

    descriptionOptionsSpinner =
        (Spinner) contentView.findViewById(R.id.description_options);
    descriptionField = (MaterialEditText) contentView.findViewById(R.id.description);

    ArrayAdapter<CharSequence> secondAdapter =
        ArrayAdapter.createFromResource(
            activity, R.array.custom_drill_description_options, R.layout.options_spinner_item);
    secondAdapter.setDropDownViewResource(R.layout.options_spinner_dropdown_item);

    descriptionOptionsSpinner.setAdapter(secondAdapter);

    // Description option: 0 = none, 1 = default description, 2 = custom description
    defaultDescription = drill.getDefaultDescription(app.settings.noteNaming, activity);
    // Without a stored option, programs start with the default description and other drills with
    // none.
    int descriptionOption = ResourceNames.getInt(-1, drill, "description");
    if (descriptionOption < 0) {
      descriptionOption = inProgress ? 1 : 0;
    }
    // A stored custom option with no custom text falls through to the empty case.
    if (descriptionOption == 2 && drill.getCustomDescription() != null) {
      descriptionField.setText(drill.getCustomDescription());
      suppressDescriptionSelection = true;
      descriptionOptionsSpinner.setSelection(2);
    } else if (descriptionOption == 1) {
      descriptionField.setText(defaultDescription);
      suppressDescriptionSelection = true;
      descriptionOptionsSpinner.setSelection(1);
    } else {
      descriptionField.setText("");
      suppressDescriptionSelection = true;
      descriptionOptionsSpinner.setSelection(0);
    }

    descriptionField.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text selects option 0, text equal to the generated description selects option
            // 1, and anything else selects option 2.
            if (s.toString().isEmpty()) {
              if (descriptionOptionsSpinner.getSelectedItemPosition()
                  != 0) {
                suppressDescriptionSelection = true;
                descriptionOptionsSpinner.setSelection(0);
              }
            } else if (s.toString().equals(defaultDescription)) {
              if (descriptionOptionsSpinner.getSelectedItemPosition()
                  != 1) {
                suppressDescriptionSelection = true;
                descriptionOptionsSpinner.setSelection(1);
              }
            } else {
              if (descriptionOptionsSpinner.getSelectedItemPosition()
                  != 2) {
                suppressDescriptionSelection = true;
                descriptionOptionsSpinner.setSelection(2);
              }
            }
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void afterTextChanged(Editable s) {}
        });

    descriptionOptionsSpinner.setOnItemSelectedListener(
        new OnItemSelectedListener() {
          @Override
          public void onItemSelected(
              AdapterView<?> parentView, View selectedItemView, int position, long id) {
            if (suppressDescriptionSelection) {
              suppressDescriptionSelection = false;
              lastDescriptionOption = position;
              return;
            }

            if (position == lastDescriptionOption) {
              return;
            }
            lastDescriptionOption = position;

            // Option 0 clears the field, option 1 restores the generated description, and option 2
            // focuses the field with the keyboard and selects the text for replacement.
            if (position == 0) {
              descriptionField.setText("");
            } else if (position == 1) {
              descriptionField.setText(defaultDescription);
              if (descriptionField.hasFocus()) {
                descriptionField.setSelection(defaultDescription.length());
              }
            } else if (position == 2) {
              descriptionField.requestFocus();
              InputMethodManager inputMethodManager =
                  (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
              inputMethodManager.showSoftInput(descriptionField, InputMethodManager.SHOW_IMPLICIT);
              descriptionField.selectAll();
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> parentView) {}
        });

    if (!inProgress || program.isScoringEnabled()) {
      contentView.findViewById(R.id.number_of_questions_layout).setVisibility(View.VISIBLE);

      if (inProgress) {
        TextView numberOfQuestionsDesc =
            (TextView) contentView.findViewById(R.id.number_of_questions_desc);
        numberOfQuestionsDesc.setText(R.string.custom_drill_number_of_questions_desc_finite);
      } else {
        TextView numberOfQuestionsDesc =
            (TextView) contentView.findViewById(R.id.number_of_questions_desc);
        numberOfQuestionsDesc.setText(R.string.custom_drill_number_of_questions_desc);
      }

      // A program needs a finite count and defaults to the type's default, which also replaces a
      // stored 0. Outside a program the default is 0, meaning unlimited.
      int numberOfQuestions = ResourceNames.getInt(-1, drill, "questions");
      if (numberOfQuestions < 0 || isRestored) {
        numberOfQuestions = ResourceNames.getInt(-1, savedDrill, "questions");
      }
      if (numberOfQuestions < 0) {
        numberOfQuestions = inProgress ? CustomDrill.getDefaultNumberOfQuestions(drill.getType()) : 0;
      }
      if (inProgress && numberOfQuestions == 0) {
        numberOfQuestions = CustomDrill.getDefaultNumberOfQuestions(drill.getType());
      }

      // Outside of a program, position 0 of the seekbar stands for an infinite number of questions
      numberOfQuestionsSeekBar = (SeekBar) contentView.findViewById(R.id.number_of_questions);
      // In a program, progress p means p + 4 questions (4 to 100). Outside a program, progress 0
      // means 0 and p ≥ 1 means p + 3; for example 10 questions is progress 7.
      if (inProgress) {
        numberOfQuestionsSeekBar.setMax(100 - 4);
        numberOfQuestionsSeekBar.setProgress(numberOfQuestions - 4);
      } else {
        numberOfQuestionsSeekBar.setMax(100 - 4 + 1);
        numberOfQuestionsSeekBar.setProgress(numberOfQuestions == 0 ? 0
                : numberOfQuestions - 4 + 1);
      }
      numberOfQuestionsField =
          (MaterialEditText) contentView.findViewById(R.id.number_of_questions_feedback);
      numberOfQuestionsSeekBar.setOnSeekBarChangeListener(
          new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // Every move goes through setQuestionCount, so the field, the scoring rows and the
              // star ranges all follow the new count.
              setQuestionCount(
                  inProgress ? progress + 4 : (progress == 0 ? 0 : progress + 4 - 1));
              if (numberOfQuestionsField.hasFocus()) {
                numberOfQuestionsField.selectAll();
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
          });

      numberOfQuestionsField.setOnFocusChangeListener(
          new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              if (!hasFocus) {
                updateNumberOfQuestions();
              }
            }
          });

      // Progress was set before the listener existed, so this explicit call applies the initial
      // count to the field, the row visibility and the star ranges.
      setQuestionCount(numberOfQuestions);
    }

    rootView.findViewById(R.id.next).setOnClickListener(this);

    if (drill.getType() == 3
        || drill.getType() == 4
        || drill.getType() == 6
        || drill.getType() == 7
        || drill.getType() == 9) {
      contentView.findViewById(R.id.separator2).setVisibility(View.GONE);
    }

    if (inProgress && !program.isScoringEnabled()) {
      contentView.findViewById(R.id.separator3).setVisibility(View.GONE);
    }

    // Large screens drop the first child of the content layout; the content is then inserted just
    // before the last child of options_content.
    if (activity.screen.isLargeScreen()) {
      contentView.removeViewAt(0);
    }
    optionsContent.addView(contentView, optionsContent.getChildCount() - 1);

    // On large screens wider than 552dp, the scroll view is 80% of the screen width, clamped
    // between 520dp and 860dp; for example a 1000dp screen gives 800dp and a 1200dp screen is
    // capped at 860dp.
    if (activity.screen.isLargeScreen()
        && activity.screen.getWidth() > activity.screen.dpToPx(552.0f)) {
      int width = activity.screen.getWidth() * 8 / 10;
      if (width < activity.screen.dpToPx(520.0f)) {
        width = activity.screen.dpToPx(520.0f);
      }
      if (width > activity.screen.dpToPx(860.0f)) {
        width = activity.screen.dpToPx(860.0f);
      }

      ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
      ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
      lp.width = width;
      scrollView.setLayoutParams(lp);
    }

    // Closes the batch opened at the start of this method.
    if (inProgress) {
      saveState.endBatch();
    }
  }

  /**
   * Writes the options into the drill and saves it, then routes by type: up to 3 goes to the
   * interval chooser; 4 to 6 go to the inversion chooser when an inversions array exists and to
   * the chord chooser otherwise; 7 to 9 go to the scale chooser. Types 10 and 11 save and go back
   * when editing an existing drill (a drill UID in a program, a standalone UID outside one), and
   * otherwise open the type selection.
   */
  @Override
  public void onNext() {
    super.onNext();

    saveOptions(drill);
    save();

    if (drill.type <= 3) {
      activity.openFragment(IntervalChooserFragment.class, createDrillBundle(), null);
    } else if (drill.type <= 6) {
      if (drill.getIntegerArray("inversions") != null) {
        activity.openFragment(InversionChooserFragment.class, createDrillBundle(), null);
      } else {
        activity.openFragment(ChordChooserFragment.class, createDrillBundle(), null);
      }
    } else if (drill.type <= 9) {
      activity.openFragment(ScaleChooserFragment.class, createDrillBundle(), null);
    } else if (drill.type == 10 || drill.type == 11) {
      if ((inProgress && drillUID != null) || (!inProgress && standaloneDrillUID != null)) {
        saveDrill(
            true,
            new Runnable() {
              @Override
              public void run() {
                navigateBack();
              }
            });
      } else {
        activity.openFragment(TypeSelectFragment.class, createDrillBundle(), null);
      }
    }
  }

  @Override
  public void nextStep() {
    // Saving is allowed inside a program or when custom drills are unlocked. Afterwards a program
    // returns to its drill list and a standalone drill opens the fragment for its type. Otherwise
    // an unlock offer is shown if it is ready or can be loaded, and the locked dialog is the last
    // resort.
    if (inProgress || app.customDrillsUnlocked) {
      saveOptions(drill);
      saveDrill(
          true,
          new Runnable() {
            @Override
            public void run() {
              if (inProgress) {
                openProgramDrills();
              } else {
                CustomDrill savedDrill = drill;
                Bundle bundle = createDrillBundle();
                activity.openFragment(ViewUtils.getDrillFragmentClass(savedDrill.type), bundle, null);
              }
            }
          });
    } else {
      if (app.unlockOffer.ready) {
        showUnlockOffer();
      } else if (app.unlockOffer.canLoad()) {
        // The offer is marked as requested before loading starts, then shown.
        app.unlockOffer.requested = true;
        app.unlockOffer.load();
        showUnlockOffer();
      } else {
        ColorUtils.showDialog(activity, R.string.dialog_locked_custom_drills_title,
            R.string.dialog_locked_custom_drills);
      }
    }
  }

  /**
   * Copies the current widget state into a fresh copy of this type's draft and stores it back, but
   * only while the view exists. A NullPointerException from widgets that were never assigned is
   * logged rather than thrown, and super.i0 runs afterwards.
   */
  @Override
  public void i0() {
    // Store the current options as the draft for this drill type
    if (rootView != null) {
      try {
        CustomDrill temp = new CustomDrill(CustomDrill.getDraft(drill.type));
        temp.setType(drill.type);
        saveOptions(temp);
        CustomDrill.setDraft(drill.type, temp.serialize());
      } catch (NullPointerException e) {
        ViewUtils.logException(e);
      }
    }

    super.i0();
  }

  /**
   * Writes the options into the drill first so that the generated description reflects them. The
   * field is replaced only while the default-description option (position 1) is selected, so
   * custom text is left alone.
   */
  public void refreshDescription() {
    saveOptions(drill);

    defaultDescription = drill.getDefaultDescription(app.settings.noteNaming, activity);
    if (descriptionOptionsSpinner.getSelectedItemPosition() == 1) {
      descriptionField.setText(defaultDescription);
    }
  }

  /**
   * Normalises each visible numeric field through its update method so the seek bars hold clamped
   * values, then writes each option for the current type into destinationDrill.parameters from
   * widget state. Widgets are read only under the same type and program checks that created them
   * in populateOptions. In a program, saveState.inBatch stays raised for the duration.
   */
  public final void saveOptions(CustomDrill destinationDrill) {
    if (inProgress) {
      saveState.inBatch = true;
    }

    if (drill.type == 10) {
      updateNumberOfNotes();
    }

    if (drill.type == 11) {
      updateNumberOfChords();
    }

    if (drill.type == 2
        || drill.type == 5
        || drill.type == 8
        || drill.type == 10
        || drill.type == 11) {
      updateSpeed();
    }

    if (!inProgress || program.isScoringEnabled()) {
      updateNumberOfQuestions();
      updatePointsPerAnswer();
      updateTimeLimit();
      updateBonusPoints();
    }

    if (inProgress && program.areStarsEnabled()) {
      updateMaxWrongAnswers(4);
      updateMaxWrongAnswers(3);
      updateMaxWrongAnswers(2);
    }

    if (drill.type <= 2
        || drill.type == 5
        || drill.type == 8
        || drill.type == 11) {
      destinationDrill.parameters
          .put("direction", directionSpinner.getSelectedItemPosition() + 1);
    }

    if (drill.type == 2
        || drill.type == 5
        || drill.type == 11) {
      destinationDrill.parameters
          .put("mode", modeSpinner.getSelectedItemPosition() + 1);
    }

    if (drill.type == 2) {
      destinationDrill.parameters.put("compound", compoundSwitch.isChecked() ? 1 : 0);
    }

    if (drill.type == 2
        || drill.type == 5
        || drill.type == 8
        || drill.type == 10) {
      destinationDrill.parameters.put("fixedRoot", fixedRootSwitch.isChecked() ? 1 : 0);
    }

    // The tonic is written only for type 10 with fixed root on; position 0 (random) stores 0.
    if (drill.type == 10 && fixedRootSwitch.isChecked()) {
      int tonic = 0;
      switch (tonicSpinner.getSelectedItemPosition()) {
        case 1:
          tonic = Note.getNoteNumber(1, 0, 3);
          break;
        case 2:
          tonic = Note.getNoteNumber(1, 1, 3);
          break;
        case 3:
          tonic = Note.getNoteNumber(2, -1, 3);
          break;
        case 4:
          tonic = Note.getNoteNumber(2, 0, 3);
          break;
        case 5:
          tonic = Note.getNoteNumber(2, 1, 3);
          break;
        case 6:
          tonic = Note.getNoteNumber(3, -1, 3);
          break;
        case 7:
          tonic = Note.getNoteNumber(3, 0, 3);
          break;
        case 8:
          tonic = Note.getNoteNumber(4, 0, 3);
          break;
        case 9:
          tonic = Note.getNoteNumber(4, 1, 3);
          break;
        case 10:
          tonic = Note.getNoteNumber(5, -1, 3);
          break;
        case 11:
          tonic = Note.getNoteNumber(5, 0, 3);
          break;
        case 12:
          tonic = Note.getNoteNumber(5, 1, 3);
          break;
        case 13:
          tonic = Note.getNoteNumber(6, -1, 3);
          break;
        case 14:
          tonic = Note.getNoteNumber(6, 0, 3);
          break;
        case 15:
          tonic = Note.getNoteNumber(6, 1, 3);
          break;
        case 16:
          tonic = Note.getNoteNumber(7, -1, 3);
          break;
        case 17:
          tonic = Note.getNoteNumber(7, 0, 3);
          break;
      }
      destinationDrill.parameters.put("tonic", tonic);
    }

    if (drill.type == 11) {
      destinationDrill.parameters.put("withInversions", withInversionsSwitch.isChecked() ? 1 : 0);
    }

    if (drill.type == 2
        || drill.type == 5
        || drill.type == 8
        || drill.type == 10
        || drill.type == 11) {
      // Speed goes back from BPM to milliseconds; for example progress 35 is 75 BPM, stored as
      // 800.
      destinationDrill.parameters.put("speed",
          Math.round(60000.0f / (speedSeekBar.getProgress()
              + Math.round(40.0f))));
    }

    if (drill.type == 2
        || drill.type == 5
        || drill.type == 10
        || drill.type == 8
        || drill.type == 11) {
      // Octaves are stored as values, undoing the per-type position offsets used when populating.
      destinationDrill.parameters.put("octave1", octave1Spinner.getSelectedItemPosition() + 2);
      destinationDrill.parameters
          .put("octave2", octave2Spinner.getSelectedItemPosition() + (drill.type == 2 ? 3 : 2));
    }

    if (drill.type == 10) {
      // Position 0 is the chromatic entry, stored as 66; other positions map to scaleItems one
      // index lower.
      if (scaleSpinner.getSelectedItemPosition() == 0) {
        destinationDrill.parameters.put("scale", 66);
      } else {
        destinationDrill.parameters.put("scale", scaleItems.get(scaleSpinner.getSelectedItemPosition() - 1).id);
      }
      destinationDrill.parameters.put("numberOfNotes", numberOfNotesSeekBar.getProgress() + 3);
      destinationDrill.parameters.put("moves", movesSpinner.getSelectedItemPosition() + 1);
      destinationDrill.parameters.put("lowestNote", lowestNoteSpinner.getSelectedItemPosition() + 1);
      destinationDrill.parameters.put("highestNote", highestNoteSpinner.getSelectedItemPosition() + 6);
    }

    if (drill.type == 5
        || drill.type == 11) {
      destinationDrill.parameters
          .put("chordPositions", chordPositionsSpinner.getSelectedItemPosition() + 1);
    }

    if (drill.type == 11) {
      destinationDrill.parameters
          .put("chordDensity", chordDensitySpinner.getSelectedItemPosition() + 1);
      destinationDrill.parameters
          .put("keyMode", keyModeSpinner.getSelectedItemPosition());
      // An absent list, or fewer than two selected degrees, removes the key, which matches how
      // populateDegrees shows that state with every button selected.
      if (degrees != null && degrees.size() >= 2) {
        Integer[] intDegrees = degrees.toArray(new Integer[0]);
        destinationDrill.parameters.put("degrees", intDegrees);
      } else {
        destinationDrill.parameters.remove("degrees");
      }
      destinationDrill.parameters.put("numberOfChords", numberOfChordsSeekBar.getProgress() + 1);
    }

    // When a program has scoring off, questions is stored as 0. Otherwise the seek bar progress is
    // converted with the same mapping used in populateOptions.
    if ((!inProgress || program.isScoringEnabled()) == false) {
      destinationDrill.parameters.put("questions", 0);
    } else {
      int q = numberOfQuestionsSeekBar.getProgress();
      destinationDrill.parameters.put("questions", inProgress ? q + 4 :
        (q == 0 ? 0 : q + 4 - 1));
    }
    if (!inProgress || program.isScoringEnabled()) {
      destinationDrill.parameters.put("pointsPerAnswer", timePerAnswerSeekBar.getProgress() * 10 + 10);
      destinationDrill.parameters.put("timeLimit", timeLimitSeekBar.getProgress() * 500 + 1000);
      destinationDrill.parameters.put("bonusPointsPerMs", bonusPointsSeekBar.getProgress() + 1);
    }
    if (inProgress && program.areStarsEnabled()) {
      // Thresholds come from the fields, which setMaxWrongAnswers and setQuestionCount keep in
      // range, rather than from the seek bars.
      destinationDrill.parameters.put("maxWrongAnswers_4stars", maxWrongAnswers4Stars);
      destinationDrill.parameters.put("maxWrongAnswers_3stars", maxWrongAnswers3Stars);
      destinationDrill.parameters.put("maxWrongAnswers_2stars", maxWrongAnswers2Stars);
    }
    if (inProgress && program.getRequiredStars() > 0) {
      destinationDrill.parameters.put("forcedTimeLimit", forcedTimeLimitSwitch.isChecked() ? 1 : 0);
    }

    // Name option 2 with the text when it differs from the generated name, and option 1 with no
    // custom name when it matches.
    String customName = nameField.getText().toString();
    if (!customName.equals(defaultName)) {
      destinationDrill.parameters.put("name", 2);
      destinationDrill.setCustomName(customName);
    } else {
      destinationDrill.parameters.put("name", 1);
      destinationDrill.setCustomName(null);
    }

    String customDescription = descriptionField.getText().toString();
    // An empty description is option 0, the generated one is option 1, and anything else is option
    // 2 with its text.
    if (customDescription.isEmpty()) {
      destinationDrill.parameters.put("description", 0);
      destinationDrill.setCustomDescription(null);
    } else if (!customDescription.equals(defaultDescription)) {
      destinationDrill.parameters.put("description", 2);
      destinationDrill.setCustomDescription(customDescription);
    } else {
      destinationDrill.parameters.put("description", 1);
      destinationDrill.setCustomDescription(null);
    }

    if (inProgress) {
      saveState.inBatch = false;
    }
  }

  /**
   * Applies a new question count: toggles the scoring rows, updates the field, and in programs
   * with stars recomputes the threshold ranges. A call with the count already applied returns at
   * once.
   */
  public void setQuestionCount(int d) {
    if (questionCount == d) {
      return;
    }

    // Outside a program, 0 (unlimited) hides the points, time limit and bonus rows, and any other
    // count shows them again if they were hidden. Inside a program this method does not hide them.
    if (inProgress || d != 0) {
      if (!inProgress && pointsPerAnswerLayout.getVisibility() != View.VISIBLE) {
        if (transitionsEnabled) {
          o_2.a(contentView, null);
        }
        pointsPerAnswerLayout.setVisibility(View.VISIBLE);
        timeLimitLayout.setVisibility(View.VISIBLE);
        bonusPointsLayout.setVisibility(View.VISIBLE);
      }
    } else {
      if (transitionsEnabled) {
        o_2.a(contentView, null);
      }
      pointsPerAnswerLayout.setVisibility(View.GONE);
      timeLimitLayout.setVisibility(View.GONE);
      bonusPointsLayout.setVisibility(View.GONE);
    }

    questionCount = d;
    if (inProgress) {
      numberOfQuestionsField.setText("" + d);
    } else {
      // Outside a program, 0 is shown as a one-character symbol instead of a digit;
      // updateNumberOfQuestions writes the same symbol.
      numberOfQuestionsField.setText(d == 0 ? "" + ((char) 0x221E) : "" + d);
    }

    // Update seekbars
    if (inProgress && program.areStarsEnabled()) {
      // The ranges leave room for strict ordering. With d = 10, four stars allow 1 to 7 wrong
      // answers, three stars 2 to 8 and two stars 3 to 9, and the current thresholds are clamped
      // into them. With d = 4 each range narrows to a single value: 1, 2 and 3.
      min4Stars = 1;
      max4Stars = d - 3;
      min3Stars = min4Stars + 1;
      max3Stars = d - 2;
      min2Stars = min3Stars + 1;
      max2Stars = d - 1;
      if (maxWrongAnswers4Stars > max4Stars) {
        maxWrongAnswers4Stars = max4Stars;
      }
      if (maxWrongAnswers4Stars < min4Stars) {
        maxWrongAnswers4Stars = min4Stars;
      }
      if (maxWrongAnswers3Stars > max3Stars) {
        maxWrongAnswers3Stars = max3Stars;
      }
      if (maxWrongAnswers3Stars < min3Stars) {
        maxWrongAnswers3Stars = min3Stars;
      }
      if (maxWrongAnswers2Stars > max2Stars) {
        maxWrongAnswers2Stars = max2Stars;
      }
      if (maxWrongAnswers2Stars < min2Stars) {
        maxWrongAnswers2Stars = min2Stars;
      }

      // Seek bar progress is an offset from each minimum; for example 4 wrong answers for three
      // stars with min 2 is progress 2.
      maxWrong4StarsSeekBar.setMax(max4Stars - min4Stars);
      maxWrong3StarsSeekBar.setMax(max3Stars - min3Stars);
      maxWrong2StarsSeekBar.setMax(max2Stars - min2Stars);
      maxWrong4StarsSeekBar.setProgress(maxWrongAnswers4Stars - min4Stars);
      maxWrong3StarsSeekBar.setProgress(maxWrongAnswers3Stars - min3Stars);
      maxWrong2StarsSeekBar.setProgress(maxWrongAnswers2Stars - min2Stars);
      maxWrong4StarsField.setText("" + maxWrongAnswers4Stars);
      maxWrong3StarsField.setText("" + maxWrongAnswers3Stars);
      maxWrong2StarsField.setText("" + maxWrongAnswers2Stars);
    }
  }

  /**
   * Rebuilds the degree buttons for the key mode selected in keyModeSpinner, laid out in two rows
   * and marked as selected or not. Clicking a button toggles that degree in the degrees list.
   */
  public void populateDegrees() {
    LinearLayout degreesLayout = (LinearLayout) contentView.findViewById(R.id.degrees_layout);
    degreesLayout.setVisibility(View.VISIBLE);
    degreesLayout.removeAllViews();

    int drillKeyMode = keyModeSpinner.getSelectedItemPosition();
    // Only key modes 0 and 1 are supported; any other position throws.
    if (drillKeyMode < 0 || drillKeyMode > 1) {
      throw new IllegalArgumentException();
    }
    // Key mode 0 has seven degrees, key mode 1 has nine
    int diatonicNotes = drillKeyMode == 0 ? 7 : 9;
    RelativeLayout rl = null;
    // The first row holds the larger half: a new row starts at i = n/2 + n%2, so 7 degrees split 4
    // + 3 and 9 split 5 + 4.
    for (int i = 0; i < diatonicNotes; i++) {
      // Create a new RL
      if (rl == null) {
        rl = createButtonsLayout();
        degreesLayout.addView(rl);
      } else if (i == (diatonicNotes / 2) + diatonicNotes % 2) {
        rl = createButtonsLayout();
        degreesLayout.addView(rl);
      }

      // Button ids are 711 plus the degree index. The click handler subtracts 711 to recover the
      // degree, and the layout rule places each button to the right of the previous id.
      final int buttonID = 711 + i;

      int degree = i;
      String degreeName = ScaleDegree.getName(
          drillKeyMode, false, degree, "", "");
      // A button starts selected when there is no degree list, when the list has fewer than two
      // entries, or when it contains this degree.
      Button b =
          createDrillButton(
              buttonID,
              degreeName,
              degrees == null || degrees.size() < 2 || degrees.contains(degree));
      b.setOnClickListener(
          new OnClickListener() {
            @Override
            public void onClick(View view) {
              // The first click turns the null all-degrees state into an explicit list of every
              // degree before toggling, taking the count from the keyMode field.
              if (degrees == null) {
                degrees = new ArrayList<>();
                int drillKeyMode = keyMode;
                if (drillKeyMode < 0 || drillKeyMode > 1) {
                  throw new IllegalArgumentException();
                }
                int diatonicNotes = drillKeyMode == 0 ? 7 : 9;
                for (int i = 0; i < diatonicNotes; i++) {
                  degrees.add(i);
                }
              }

              int degree = view.getId() - 711;
              // remove is called with an Integer, so the value is removed rather than the entry at
              // that index; additions re-sort the list.
              if (degrees.contains(degree)) {
                degrees.remove((Integer) degree);
                setItemBackground(view, false);
              } else {
                degrees.add(degree);
                Collections.sort(degrees);
                setItemBackground(view, true);
              }
            }
          });
      // Every button after the first in a row is placed to the right of the previous button.
      if (rl.getChildCount() > 0) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) b.getLayoutParams();
        lp.addRule(RelativeLayout.RIGHT_OF, buttonID - 1);
        b.setLayoutParams(lp);
      }
      rl.addView(b);
    }
  }

  /**
   * Parses the typed note count, treating unparsable text as 0, and clamps it to 3 to 13; for
   * example typed 20 becomes 13 at progress 10. The seek bar and the field are updated only when
   * they differ, and the field then loses focus.
   */
  public final void updateNumberOfNotes() {
    int notes = 0;
    try {
      notes = Integer.parseInt(numberOfNotesField.getText().toString());
    } catch (Exception ignored) {
    }
    if (notes < 3) {
      notes = 3;
    }
    if (notes > 13) {
      notes = 13;
    }
    if (numberOfNotesSeekBar.getProgress() != notes - 3) {
      numberOfNotesSeekBar.setProgress(notes - 3);
    }
    if (!numberOfNotesField.getText().toString().equals("" + notes)) {
      numberOfNotesField.setText("" + notes);
    }
    numberOfNotesField.clearFocus();
  }

  /**
   * Same normalisation for the chord count: unparsable text counts as 0 and is raised to 1, values
   * above 48 become 48, and progress is the count minus 1.
   */
  public final void updateNumberOfChords() {
    int chords = 0;
    try {
      chords = Integer.parseInt(numberOfChordsField.getText().toString());
    } catch (Exception ignored) {
    }
    if (chords < 1) {
      chords = 1;
    }
    if (chords > 48) {
      chords = 48;
    }
    if (numberOfChordsSeekBar.getProgress() != chords - 1) {
      numberOfChordsSeekBar.setProgress(chords - 1);
    }
    if (!numberOfChordsField.getText().toString().equals("" + chords)) {
      numberOfChordsField.setText("" + chords);
    }
    numberOfChordsField.clearFocus();
  }

  /**
   * Parses a BPM value, converts it to milliseconds, clamps it to 125 to 1500 ms and converts
   * back. For example typed 600 gives 100 ms, raised to 125 ms, which is 480 BPM and progress 440;
   * typed 0 or unparsable text gives 1500 ms, which is 40 BPM and progress 0.
   */
  public final void updateSpeed() {
    int s = 0;
    try {
      s = Integer.parseInt(speedField.getText().toString());
    } catch (Exception ignored) {
    }
    // Convert to milliseconds per beat and keep it between 125 and 1500
    if (s > 0) {
      s = Math.round(60000.0f / s);
    } else {
      s = 1500;
    }
    if (s > 1500) {
      s = 1500;
    }
    if (s < 125) {
      s = 125;
    }
    // Converting back yields the BPM the stored milliseconds will reproduce; for example 138 BPM
    // gives 435 ms and returns to 138.
    s = Math.round(60000.0f / s);
    int p = s - Math.round(40.0f);
    if (speedSeekBar.getProgress() != p) {
      speedSeekBar.setProgress(p);
    }
    if (!speedField.getText().toString().equals("" + s)) {
      speedField.setText("" + s);
    }
    speedField.clearFocus();
  }

  /**
   * Parses the field, where the unlimited symbol fails to parse and counts as 0. Outside a program
   * 0 stays 0; otherwise values below 4 become 4, and anything above 100 becomes 100.
   */
  public final void updateNumberOfQuestions() {
    int q = 0;
    try {
      q = Integer.parseInt(numberOfQuestionsField.getText().toString());
    } catch (Exception ignored) {
    }
    if (q != 0 || inProgress) {
      if (q < 4) {
        q = 4;
      }
    }
    if (q > 100) {
      q = 100;
    }
    int p = 0;
    // Progress follows the mapping used in populateOptions; for example 50 questions is progress
    // 46 in a program and 47 outside one. A changed progress fires the seek bar listener, which
    // routes the count through setQuestionCount.
    if (q != 0) {
      p = q - 4 + (inProgress ? 0 : 1);
    }
    if (numberOfQuestionsSeekBar.getProgress() != p) {
      numberOfQuestionsSeekBar.setProgress(p);
    }
    String s = q == 0 ? "" + ((char) 0x221E) : ("" + q);
    if (!numberOfQuestionsField.getText().toString().equals(s)) {
      numberOfQuestionsField.setText(s);
    }
    numberOfQuestionsField.clearFocus();
  }

  /**
   * Clamps to 10 to 300 and rounds down to a multiple of 10; for example 155 becomes 150 at
   * progress 14, and unparsable text becomes 10.
   */
  public final void updatePointsPerAnswer() {
    int points = 0;
    try {
      points = Integer.parseInt(pointsPerAnswerField.getText().toString());
    } catch (Exception ignored) {
    }
    if (points < 10) {
      points = 10;
    }
    if (points > 300) {
      points = 300;
    }
    // Round down to a multiple of 10
    points = (points / 10) * 10;
    if (timePerAnswerSeekBar.getProgress() != ((points - 10) / 10)) {
      timePerAnswerSeekBar.setProgress((points - 10) / 10);
    }
    if (!pointsPerAnswerField.getText().toString().equals("" + points)) {
      pointsPerAnswerField.setText("" + points);
    }
    pointsPerAnswerField.clearFocus();
  }

  /**
   * Clamps to 1000 to 60000 ms and rounds down to a multiple of 500; for example 2750 becomes 2500
   * at progress 3. A changed progress runs the time limit listener, which also re-caps the bonus.
   */
  public final void updateTimeLimit() {
    int limit = 0;
    try {
      limit = Integer.parseInt(timeLimitField.getText().toString());
    } catch (Exception ignored) {
    }
    if (limit < 1000) {
      limit = 1000;
    }
    if (limit > 60000) {
      limit = 60000;
    }
    // Round down to a multiple of 500
    limit = (limit / 500) * 500;
    if (timeLimitSeekBar.getProgress() != ((limit - 1000) / 500)) {
      timeLimitSeekBar.setProgress((limit - 1000) / 500);
    }
    if (!timeLimitField.getText().toString().equals("" + limit)) {
      timeLimitField.setText("" + limit);
    }
    timeLimitField.clearFocus();
  }

  /**
   * Clamps to 1 to 5, with unparsable text becoming 1; progress is the bonus minus 1.
   */
  public final void updateBonusPoints() {
    int bonus = 0;
    try {
      bonus = Integer.parseInt(bonusPointsField.getText().toString());
    } catch (Exception ignored) {
    }
    if (bonus < 1) {
      bonus = 1;
    }
    if (bonus > 5) {
      bonus = 5;
    }
    if (bonusPointsSeekBar.getProgress() != (bonus - 1)) {
      bonusPointsSeekBar.setProgress(bonus - 1);
    }
    if (!bonusPointsField.getText().toString().equals("" + bonus)) {
      bonusPointsField.setText("" + bonus);
    }
    bonusPointsField.clearFocus();
  }

  /**
   * Parses the field for the given star level, clamps it to that level's bounds from
   * setQuestionCount, and writes back the clamped text. setMaxWrongAnswers runs only when the
   * value changed, so the other thresholds are re-ordered only then. Unparsable text counts as 0
   * and is raised to the minimum.
   */
  public final void updateMaxWrongAnswers(int stars) {
    int answers = 0;
    if (stars == 4) {
      try {
        answers = Integer.parseInt(maxWrong4StarsField.getText().toString());
      } catch (Exception ignored) {
      }
      if (answers < min4Stars) {
        answers = min4Stars;
      }
      if (answers > max4Stars) {
        answers = max4Stars;
      }
      if (!maxWrong4StarsField.getText().toString().equals("" + answers)) {
        maxWrong4StarsField.setText("" + answers);
      }
      if (answers != maxWrongAnswers4Stars) {
        setMaxWrongAnswers(4, answers);
      }
    } else if (stars == 3) {
      try {
        answers = Integer.parseInt(maxWrong3StarsField.getText().toString());
      } catch (Exception ignored) {
      }
      if (answers < min3Stars) {
        answers = min3Stars;
      }
      if (answers > max3Stars) {
        answers = max3Stars;
      }
      if (!maxWrong3StarsField.getText().toString().equals("" + answers)) {
        maxWrong3StarsField.setText("" + answers);
      }
      if (answers != maxWrongAnswers3Stars) {
        setMaxWrongAnswers(3, answers);
      }
    } else if (stars == 2) {
      try {
        answers = Integer.parseInt(maxWrong2StarsField.getText().toString());
      } catch (Exception ignored) {
      }
      if (answers < min2Stars) {
        answers = min2Stars;
      }
      if (answers > max2Stars) {
        answers = max2Stars;
      }
      if (!maxWrong2StarsField.getText().toString().equals("" + answers)) {
        maxWrong2StarsField.setText("" + answers);
      }
      if (answers != maxWrongAnswers2Stars) {
        setMaxWrongAnswers(2, answers);
      }
    }
  }

  /**
   * Sets one threshold and updates its field and bar, then pushes the others so that four stars <
   * three stars < two stars holds strictly. Raising four stars lifts the others above it, lowering
   * two stars pushes the others below it, and changing three stars moves both neighbours.
   */
  public void setMaxWrongAnswers(int stars, int answers) {
    if (stars == 4) {
      maxWrongAnswers4Stars = answers;
      maxWrong4StarsField.setText("" + maxWrongAnswers4Stars);
      if (maxWrong4StarsSeekBar.getProgress() != (maxWrongAnswers4Stars - min4Stars)) {
        maxWrong4StarsSeekBar.setProgress(maxWrongAnswers4Stars - min4Stars);
      }
      // For example, with 10 questions and thresholds 2, 4 and 8, setting four stars to 5 lifts
      // three stars to 6 and leaves two stars at 8.
      if (maxWrongAnswers3Stars <= maxWrongAnswers4Stars) {
        maxWrongAnswers3Stars = maxWrongAnswers4Stars + 1;
        maxWrong3StarsSeekBar.setProgress(maxWrongAnswers3Stars - min3Stars);
        maxWrong3StarsField.setText("" + maxWrongAnswers3Stars);
      }
      if (maxWrongAnswers2Stars <= maxWrongAnswers3Stars) {
        maxWrongAnswers2Stars = maxWrongAnswers3Stars + 1;
        maxWrong2StarsSeekBar.setProgress(maxWrongAnswers2Stars - min2Stars);
        maxWrong2StarsField.setText("" + maxWrongAnswers2Stars);
      }
    } else if (stars == 3) {
      maxWrongAnswers3Stars = answers;
      maxWrong3StarsField.setText("" + maxWrongAnswers3Stars);
      if (maxWrong3StarsSeekBar.getProgress() != (maxWrongAnswers3Stars - min3Stars)) {
        maxWrong3StarsSeekBar.setProgress(maxWrongAnswers3Stars - min3Stars);
      }
      // For example, setting three stars to 2 while four stars is 2 pulls four stars down to 1.
      if (maxWrongAnswers4Stars >= maxWrongAnswers3Stars) {
        maxWrongAnswers4Stars = maxWrongAnswers3Stars - 1;
        maxWrong4StarsSeekBar.setProgress(maxWrongAnswers4Stars - min4Stars);
        maxWrong4StarsField.setText("" + maxWrongAnswers4Stars);
      }
      if (maxWrongAnswers2Stars <= maxWrongAnswers3Stars) {
        maxWrongAnswers2Stars = maxWrongAnswers3Stars + 1;
        maxWrong2StarsSeekBar.setProgress(maxWrongAnswers2Stars - min2Stars);
        maxWrong2StarsField.setText("" + maxWrongAnswers2Stars);
      }
    } else if (stars == 2) {
      maxWrongAnswers2Stars = answers;
      maxWrong2StarsField.setText("" + maxWrongAnswers2Stars);
      if (maxWrong2StarsSeekBar.getProgress() != (maxWrongAnswers2Stars - min2Stars)) {
        maxWrong2StarsSeekBar.setProgress(maxWrongAnswers2Stars - min2Stars);
      }
      // For example, setting two stars to 4 while three stars is 4 and four stars is 3 gives three
      // stars 3 and then four stars 2.
      if (maxWrongAnswers3Stars >= maxWrongAnswers2Stars) {
        maxWrongAnswers3Stars = maxWrongAnswers2Stars - 1;
        maxWrong3StarsSeekBar.setProgress(maxWrongAnswers3Stars - min3Stars);
        maxWrong3StarsField.setText("" + maxWrongAnswers3Stars);
      }
      if (maxWrongAnswers4Stars >= maxWrongAnswers3Stars) {
        maxWrongAnswers4Stars = maxWrongAnswers3Stars - 1;
        maxWrong4StarsSeekBar.setProgress(maxWrongAnswers4Stars - min4Stars);
        maxWrong4StarsField.setText("" + maxWrongAnswers4Stars);
      }
    }
  }
}
