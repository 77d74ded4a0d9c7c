/*
 * Shows a form that either creates a new custom program or edits an existing one; the
 * customProgramUID argument decides which. onCreateView looks up the stored program into
 * originalProgram. It then builds a working copy in editedProgram from saved instance state, from
 * the stored program, or from remembered form settings, fills the views from that copy, and wires
 * listeners that write each later change back into it. The save handler validates the text fields.
 * It then either builds and registers a new program and opens its chapter or drill list, or calls
 * saveProgram to merge editedProgram into originalProgram. sessionState.locked is raised around
 * reads and writes of the shared program map.
 */
package com.zalberio.completeeartrainer.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.CustomProgram;
import com.zalberio.completeeartrainer.CustomProgramChapter;
import com.zalberio.completeeartrainer.CustomProgramDrill;
import com.zalberio.completeeartrainer.CustomProgramHelper;
import com.zalberio.completeeartrainer.R;
import com.zalberio.materialedittext.MaterialEditText;

import common.app.core.ColorUtils;
import common.app.core.CustomDrill;
import common.app.core.ProgressStore;
import common.app.core.ui.ScrollToFieldTask;

import f.s.o_2;

import g.a.a.b;
import g.a.a.g_2;
import g.a.a.k.a;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment that owns the form views and two program objects. The form listeners write only to
 * editedProgram, and originalProgram's contents are changed only inside saveProgram.
 */
public class CustomProgramFragment extends BaseFragment {

  /**
   * selectColor tints this background with the chosen color, and on API 21 and later it gets extra
   * top padding equal to the status bar height.
   */
  public ViewGroup header;
  public View colorChooserRed, colorChooserOrange, colorChooserGreen, colorChooserBlue, colorChooserArcade;
  public View programImage, saveRedButton, saveOrangeButton, saveGreenButton, saveBlueButton, saveArcadeButton;
  /**
   * Overlay over the form. A tap on programImage shows it. It is hidden by picking an image, by
   * hideImageChooser, or by the back key while it is visible.
   */
  public ViewGroup imageChooser;
  public View imageCompleteEartrainer, imageEasy, imageLevel1, imageLevel2, imageLevel3, imageLevel4,
      imageCustomDrills, imageAchievements, imageArcade;
  /**
   * The text in these fields reaches editedProgram only when a save click passes validation. Until
   * then it lives only in the views.
   */
  public MaterialEditText nameField, altNameField, descriptionField, altDescriptionField;
  /**
   * Each option row is cast by position: child 0 is the control (a SwitchCompat, or a SeekBar for
   * required stars) and child 2 is the status TextView. Reordering these children in the layout
   * breaks the casts in this class.
   */
  public ViewGroup withChaptersOption, scoringOption, leaderboardsOption, starsOption,
    requiredStarsOption, freeProgressionOption, displayProgressionOption;

  public CustomProgramHelper programHelper;
  /**
   * Shared store whose locked flag is raised around work on the program map. Its programsModified
   * flag is set after a save schedules a write.
   */
  public ProgressStore sessionState;

  /**
   * Stored program being edited, or null when the form creates a new one. The null test picks the
   * header title, the save path, and whether onCreateView has a lock to release.
   */
  public CustomProgram originalProgram;
  /**
   * Working copy bound to the form. onSaveInstanceState serializes it to JSON, and onCreateView
   * rebuilds it from that JSON after recreation.
   */
  public CustomProgram editedProgram;

  @Override
  public boolean isBackHandled() {
    return false;
  }

  /**
   * Returns null without inflating anything when the requested program cannot be opened. Order
   * matters here: the program is looked up first, and editedProgram is built before any view is
   * filled. All listeners are attached only after the initial setChecked and setProgress calls, so
   * filling the form neither writes back into editedProgram nor calls updateOptionStates.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    sessionState = app.getProgressStore();
    programHelper = app.getCustomProgramHelper();

    if(arguments != null) {
      String customProgramUID = arguments.getString("customProgramUID");
      if(customProgramUID != null) {
        // The lock is held while the stored program is checked and looked up. It is released here
        // if the program can't be opened, and released again once editedProgram has been set up.
        sessionState.locked = true;
        if(programHelper.canOpen(activity, customProgramUID, null, null)) {
          originalProgram = (CustomProgram)programHelper.getPrograms().get(customProgramUID);
        } else {
          sessionState.locked = false;
          return null;
        }
      }
    }

    rootView = inflater.inflate(R.layout.fragment_custom_program, container, false);

    header = (ViewGroup)rootView.findViewById(R.id.custom_program_header);

    ViewGroup graphics = (ViewGroup)rootView.findViewById(R.id.custom_program_graphics);
    colorChooserRed = graphics.findViewById(R.id.color_chooser_red);
    colorChooserOrange = graphics.findViewById(R.id.color_chooser_orange);
    colorChooserGreen = graphics.findViewById(R.id.color_chooser_green);
    colorChooserBlue = graphics.findViewById(R.id.color_chooser_blue);
    colorChooserArcade = graphics.findViewById(R.id.color_chooser_arcade);
    programImage = graphics.findViewById(R.id.custom_program_image);

    imageChooser = (ViewGroup)rootView.findViewById(R.id.custom_program_image_chooser);
    imageCompleteEartrainer = imageChooser.findViewById(R.id.image_completeeartrainer);
    imageEasy = imageChooser.findViewById(R.id.image_easy);
    imageLevel1 = imageChooser.findViewById(R.id.image_level1);
    imageLevel2 = imageChooser.findViewById(R.id.image_level2);
    imageLevel3 = imageChooser.findViewById(R.id.image_level3);
    imageLevel4 = imageChooser.findViewById(R.id.image_level4);
    imageCustomDrills = imageChooser.findViewById(R.id.image_customdrills);
    imageAchievements = imageChooser.findViewById(R.id.image_achievements);
    imageArcade = imageChooser.findViewById(R.id.image_arcade);

    ViewGroup fields = (ViewGroup)rootView.findViewById(R.id.custom_program_fields);
    nameField = (MaterialEditText)fields.findViewById(R.id.custom_program_field_name);
    altNameField = (MaterialEditText)fields.findViewById(R.id.custom_program_field_alt_name);
    descriptionField = (MaterialEditText)fields.findViewById(R.id.custom_program_field_description);
    altDescriptionField = (MaterialEditText)fields.findViewById(R.id.custom_program_field_alt_description);

    ViewGroup options = (ViewGroup)rootView.findViewById(R.id.custom_program_options_layout);
    withChaptersOption = (ViewGroup)options.findViewById(R.id.custom_program_option_with_chapters);
    scoringOption = (ViewGroup)options.findViewById(R.id.custom_program_option_scoring);
    leaderboardsOption = (ViewGroup)options.findViewById(R.id.custom_program_option_leaderboards);
    starsOption = (ViewGroup)options.findViewById(R.id.custom_program_option_stars);
    requiredStarsOption = (ViewGroup)options.findViewById(R.id.custom_program_option_required_stars);
    freeProgressionOption = (ViewGroup)options.findViewById(R.id.custom_program_option_free_progression);
    displayProgressionOption = (ViewGroup)options.findViewById(R.id.custom_program_option_display_progression);

    ViewGroup saveButtons = (ViewGroup)rootView.findViewById(R.id.button_save);
    saveRedButton = saveButtons.findViewById(R.id.button_save_red);
    saveOrangeButton = saveButtons.findViewById(R.id.button_save_orange);
    saveGreenButton = saveButtons.findViewById(R.id.button_save_green);
    saveBlueButton = saveButtons.findViewById(R.id.button_save_blue);
    saveArcadeButton = saveButtons.findViewById(R.id.button_save_arcade);

    // On API 21 and later the status bar height is added to the existing top padding of the header
    // and of the image chooser, so their content starts below the status bar.
    if(Build.VERSION.SDK_INT >= 21) {
      header.setPadding(header.getPaddingLeft(), header.getPaddingTop() +
        activity.screen.getStatusBarHeight(), header.getPaddingRight(), header.getPaddingBottom());
      imageChooser.setPadding(imageChooser.getPaddingLeft(), imageChooser.getPaddingTop() +
        activity.screen.getStatusBarHeight(), imageChooser.getPaddingRight(), imageChooser.getPaddingBottom());
    }

    // Only on large screens wider than dpToPx(450) is the form narrowed, to 80% of the screen
    // width clamped between dpToPx(450) and dpToPx(800). Example: if those are 675 and 1200
    // pixels, a 2000-pixel screen gives 1600, cut to 1200, and an 800-pixel screen gives 640,
    // raised to 675.
    if(activity.screen.isLargeScreen() && activity.screen.getWidth() > activity.screen.dpToPx(450)) {
      int newWidth = activity.screen.getWidth() * 8 / 10;
      if(newWidth < activity.screen.dpToPx(450)) {newWidth = activity.screen.dpToPx(450);}
      if(newWidth > activity.screen.dpToPx(800)) {newWidth = activity.screen.dpToPx(800);}
      ScrollView myScrollView = (ScrollView)rootView.findViewById(R.id.formScrollView);
      ViewGroup.LayoutParams params = myScrollView.getLayoutParams();
      params.width = newWidth;
      myScrollView.setLayoutParams(params);
    }

    // On large screens the toolbar, the header's first child, takes the screen's toolbar height,
    // and its title (child 1) and buttons (child 2) are centered vertically. Child 0 gets fresh
    // params that center it and place it right of ic_close with an 8dp left margin. These casts
    // need a RelativeLayout toolbar with at least three children.
    if(activity.screen.isLargeScreen()) {
      RelativeLayout toolbar = (RelativeLayout)header.getChildAt(0);
      ViewGroup.LayoutParams params = toolbar.getLayoutParams();
      params.height = activity.screen.getToolbarHeight();
      toolbar.setLayoutParams(params);

      View toolbarTitle = toolbar.getChildAt(1);
      RelativeLayout.LayoutParams params2 =
        (RelativeLayout.LayoutParams)toolbarTitle.getLayoutParams();
      params2.addRule(RelativeLayout.CENTER_VERTICAL);
      toolbarTitle.setLayoutParams(params2);

      View toolbarButtons = toolbar.getChildAt(2);
      RelativeLayout.LayoutParams params3 =
        (RelativeLayout.LayoutParams)toolbarButtons.getLayoutParams();
      params3.addRule(RelativeLayout.CENTER_VERTICAL);
      toolbarButtons.setLayoutParams(params3);

      View toolbarClose = toolbar.getChildAt(0);
      RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      params4.addRule(RelativeLayout.CENTER_VERTICAL);
      params4.addRule(RelativeLayout.RIGHT_OF, R.id.ic_close);
      params4.leftMargin = activity.screen.dpToPx(8);
      toolbarClose.setLayoutParams(params4);
    }

    // After recreation the form state comes from the JSON stored under "currentValues". If parsing
    // throws IOException, editedProgram stays null and the branch below rebuilds it as on a first
    // open.
    if(savedInstanceState != null) {
      try {
        editedProgram = programHelper.programAdapter.fromJson(
            savedInstanceState.getString("currentValues"));
      } catch(IOException e) {}
    }

    // Three sources, tried in order: the restored JSON, then the stored program being edited, then
    // the remembered settings of the last form used.
    if(editedProgram == null) {
      editedProgram = new CustomProgram();
      // Field-by-field copy into a separate object, so nothing in originalProgram changes until
      // saveProgram compares the two and applies the differences.
      if(originalProgram != null) {
        editedProgram.setColor(originalProgram.getColor());
        editedProgram.setImage(originalProgram.getImage());
        editedProgram.setName(originalProgram.getName());
        editedProgram.setAltName(originalProgram.getAltName());
        editedProgram.setDescription(originalProgram.getDescription());
        editedProgram.setAltDescription(originalProgram.getAltDescription());
        editedProgram.setWithChapters(originalProgram.isWithChapters());
        editedProgram.setScoringEnabled(originalProgram.isScoringEnabled());
        editedProgram.setLeaderboardsEnabled(originalProgram.areLeaderboardsEnabled());
        editedProgram.setStarsEnabled(originalProgram.areStarsEnabled());
        editedProgram.setRequiredStars(originalProgram.getRequiredStars());
        editedProgram.setProgressiveUnlocking(originalProgram.isProgressivelyUnlocked());
        editedProgram.setDisplayProgression(originalProgram.isProgressionDisplayed());
        sessionState.locked = false;
      } else {
        // A new program starts from the values writeFormValuesToSettingsTask remembered. Color,
        // image and required stars fall back to the fresh CustomProgram's own values. Each switch
        // treats -1 as never stored: a stored 0 gives false, a stored 1 gives true, and -1 keeps
        // the CustomProgram default.
        editedProgram.setColor(App.getIntSetting("customProgramForm_color", editedProgram.getColor()));
        editedProgram.setImage(App.getStringSetting("customProgramForm_image", editedProgram.getImage()));
        int withChapters = App.getIntSetting("customProgramForm_withChapters", -1);
        if(withChapters >= 0)
          editedProgram.setWithChapters(withChapters > 0);
        int scoringEnabled = App.getIntSetting("customProgramForm_scoringEnabled", -1);
        if(scoringEnabled >= 0)
          editedProgram.setScoringEnabled(scoringEnabled > 0);
        int leaderboardsEnabled = App.getIntSetting("customProgramForm_leaderboardsEnabled", -1);
        if(leaderboardsEnabled >= 0)
          editedProgram.setLeaderboardsEnabled(leaderboardsEnabled > 0);
        int starsEnabled = App.getIntSetting("customProgramForm_starsEnabled", -1);
        if(starsEnabled >= 0)
          editedProgram.setStarsEnabled(starsEnabled > 0);
        editedProgram.setRequiredStars(App.getIntSetting("customProgramForm_requiredStars", editedProgram.getRequiredStars()));
        int progressiveUnlocking = App.getIntSetting("customProgramForm_progressiveUnlocking", -1);
        if(progressiveUnlocking >= 0)
          editedProgram.setProgressiveUnlocking(progressiveUnlocking > 0);
        int displayProgression = App.getIntSetting("customProgramForm_displayProgression", -1);
        if(displayProgression >= 0)
          editedProgram.setDisplayProgression(displayProgression > 0);
      }
    } else if(originalProgram != null) {
      // Restored from JSON while editing: the working copy already exists, so only the lock taken
      // during the lookup is released.
      sessionState.locked = false;
    }

    // The same layout serves both modes; only the title text tells editing from creating.
    if(originalProgram != null) {
      ((TextView)rootView.findViewById(R.id.custom_program_header_title))
          .setText(R.string.custom_program_edit);
    } else {
      ((TextView)rootView.findViewById(R.id.custom_program_header_title))
          .setText(R.string.custom_program_new);
    }

    // selectColor and selectImage write their argument back into editedProgram as well as
    // restyling the views, so the values stay the same.
    selectColor(editedProgram.getColor());
    selectImage(editedProgram.getImage());
    nameField.setText(editedProgram.getName());
    altNameField.setText(editedProgram.getAltName());
    descriptionField.setText(editedProgram.getDescription());
    altDescriptionField.setText(editedProgram.getAltDescription());

    ((SwitchCompat)withChaptersOption.getChildAt(0)).setChecked(editedProgram.isWithChapters());
    // Each status text is refreshed right after its control is set, because the listeners that
    // normally do this are not attached yet.
    updateWithChaptersText();

    ((SwitchCompat)scoringOption.getChildAt(0)).setChecked(editedProgram.isScoringEnabled());
    updateScoringText();

    ((SwitchCompat)leaderboardsOption.getChildAt(0)).setChecked(editedProgram.areLeaderboardsEnabled());
    // Leaderboards and stars rows are usable only with scoring on; updateOptionStates applies the
    // same rule later.
    setLeaderboardsOptionEnabled(editedProgram.isScoringEnabled());
    updateLeaderboardsText();

    ((SwitchCompat)starsOption.getChildAt(0)).setChecked(editedProgram.areStarsEnabled());
    setStarsOptionEnabled(editedProgram.isScoringEnabled());
    updateStarsText();

    ((SeekBar)requiredStarsOption.getChildAt(0)).setProgress(
        editedProgram.getRequiredStars() == 0 ? 0 : editedProgram.getRequiredStars() - 1);
    // The bar above was set with progress = stars - 1, with 0 staying 0. This is the inverse of
    // the listener's mapping further down; for example 3 stars gives progress 2, which maps back
    // to 3. The required stars row depends on the stars flag alone.
    setRequiredStarsOptionEnabled(editedProgram.areStarsEnabled());
    updateRequiredStarsText();

    ((SwitchCompat)freeProgressionOption.getChildAt(0)).setChecked(!editedProgram.isProgressivelyUnlocked());
    // The free progression switch shows the inverse of progressive unlocking: checked means drills
    // are not unlocked step by step. This row and the display row need chapters plus at least one
    // required star.
    setFreeProgressionOptionEnabled(editedProgram.isWithChapters() &&
        editedProgram.getRequiredStars() > 0);
    updateFreeProgressionText();

    ((SwitchCompat)displayProgressionOption.getChildAt(0)).setChecked(editedProgram.isProgressionDisplayed());
    setDisplayProgressionOptionEnabled(editedProgram.isWithChapters() &&
        editedProgram.getRequiredStars() > 0);
    updateDisplayProgressionText();

    // Shared save handler. It validates all four text fields, copies their text into
    // editedProgram, and then either creates a new program or merges the edit into the stored one.
    View.OnClickListener saveClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without a user nothing is validated or saved. Any message is left to hasUser, which
        // receives the activity.
        if(!programHelper.hasUser(activity))
          return;

        boolean thereAreErrors = false;
        MaterialEditText mostTopField = null;

        // Lengths are measured after trim, so a name of only spaces counts as 0 and fails. The
        // limits are 1 to 64 for the name, at most 64 for the alt name, 1 to 512 for the
        // description, and at most 512 for the alt description. The two alt fields may be empty.
        int nameLength = nameField.getText().toString().trim().length();
        boolean nameIsTooShort = nameLength < 1;
        boolean nameIsTooLong = nameLength > 64;
        if(nameIsTooShort || nameIsTooLong) {
          if(nameIsTooShort) {
            nameField.setError(getResources().getString(R.string.custom_program_name_length_error));
          } else if(nameIsTooLong) {
            nameField.setError(getResources().getString(R.string.custom_program_name_max_length_error));
          }
          thereAreErrors = true;
          mostTopField = nameField;
        }
        int altNameLength = altNameField.getText().toString().trim().length();
        if(altNameLength > 64) {
          altNameField.setError(getResources().getString(R.string.custom_program_name_max_length_error));
          thereAreErrors = true;
          // mostTopField keeps the first failing field in form order: name, alt name, description,
          // alt description. The null test here and the !thereAreErrors test below both pick a
          // field only when no earlier field failed.
          if(mostTopField == null)
            mostTopField = altNameField;
        }
        int descriptionLength = descriptionField.getText().toString().trim().length();
        boolean descriptionIsTooShort = descriptionLength < 1;
        boolean descriptionIsTooLong = descriptionLength > 512;
        if(descriptionIsTooShort || descriptionIsTooLong) {
          if(descriptionIsTooShort) {
            descriptionField.setError(getResources().getString(R.string.custom_program_description_length_error));
          } else if(descriptionIsTooLong) {
            descriptionField.setError(getResources().getString(R.string.custom_program_description_max_length_error));
          }
          if(!thereAreErrors)
            mostTopField = descriptionField;
          thereAreErrors = true;
        }
        int altDescriptionLength = altDescriptionField.getText().toString().trim().length();
        if(altDescriptionLength > 512) {
          altDescriptionField.setError(getResources().getString(R.string.custom_program_description_max_length_error));
          thereAreErrors = true;
          if(mostTopField == null)
            mostTopField = altDescriptionField;
        }

        // Scrolling is posted to the scroll view, so it runs on the UI thread after this click
        // finishes. The click then returns without saving, and every failing field keeps its error
        // text.
        if(thereAreErrors) {
          final ScrollView scroll = (ScrollView)rootView.findViewById(R.id.formScrollView);
          final MaterialEditText finalMostTopField = mostTopField;
          scroll.post(new ScrollToFieldTask(CustomProgramFragment.this, scroll, finalMostTopField));
          return;
        }

        // The raw field text is stored, not the trimmed text used for the length checks.
        editedProgram.setName(nameField.getText().toString());
        editedProgram.setAltName(altNameField.getText().toString());
        editedProgram.setDescription(descriptionField.getText().toString());
        editedProgram.setAltDescription(altDescriptionField.getText().toString());

        if(originalProgram == null) {

          // The new program is built as a separate object, so editedProgram stays a plain form
          // copy that saveFormValuesToSettings can still read.
          CustomProgram newProgram = new CustomProgram();
          newProgram.setColor(editedProgram.getColor());
          newProgram.setImage(editedProgram.getImage());
          newProgram.setName(editedProgram.getName());
          newProgram.setAltName(editedProgram.getAltName());
          newProgram.setDescription(editedProgram.getDescription());
          newProgram.setAltDescription(editedProgram.getAltDescription());
          newProgram.setWithChapters(editedProgram.isWithChapters());
          newProgram.setScoringEnabled(editedProgram.isScoringEnabled());
          newProgram.setLeaderboardsEnabled(editedProgram.areLeaderboardsEnabled());
          newProgram.setStarsEnabled(editedProgram.areStarsEnabled());
          newProgram.setRequiredStars(editedProgram.getRequiredStars());
          newProgram.setProgressiveUnlocking(editedProgram.isProgressivelyUnlocked());
          newProgram.setDisplayProgression(editedProgram.isProgressionDisplayed());
          // Draw random UIDs until one is not used yet
          String newUID;
          do {
            newUID = ColorUtils.getInstance().generateUID();
          } while(programHelper.usedUIDs.contains(newUID));
          newProgram.setUID(newUID);
          newProgram.setCreator(sessionState.user.getUID());
          newProgram.setVersion();

          // The four checks run in this order so that each switched-off option also clears
          // everything that depends on it. Example: scoring on, stars off and 3 required stars
          // left from earlier give requiredStars 0 and both progression flags false. The last
          // check catches stars on with 0 required stars.
          if(!newProgram.isWithChapters()){
            newProgram.setProgressiveUnlocking(false);
            newProgram.setDisplayProgression(false);
          }
          if(!newProgram.isScoringEnabled()) {
            newProgram.setLeaderboardsEnabled(false);
            newProgram.setStarsEnabled(false);
            newProgram.setRequiredStars(0);
            newProgram.setProgressiveUnlocking(false);
            newProgram.setDisplayProgression(false);
          }
          if(!newProgram.areStarsEnabled()) {
            newProgram.setRequiredStars(0);
            newProgram.setProgressiveUnlocking(false);
            newProgram.setDisplayProgression(false);
          }
          if(newProgram.getRequiredStars() == 0) {
            newProgram.setProgressiveUnlocking(false);
            newProgram.setDisplayProgression(false);
          }

          // The program map and the UID list are changed together under the lock. Both are
          // released before the write is scheduled.
          sessionState.locked = true;
          programHelper.getPrograms().put(newProgram.getUID(), newProgram);
          programHelper.getProgramUids().add(newProgram.getUID());
          sessionState.locked = false;

          // saveFormValuesToSettings stores this program's options as the defaults for the next
          // new-program form.
          programHelper.scheduleWrite(newProgram.getUID(), false, true, false);
          sessionState.programsModified = true;
          saveFormValuesToSettings();

          // A new program goes straight to its content editor. Programs with chapters open the
          // chapter list, and others open the drill list, each given the UID and the normalized
          // image.
          Bundle nexttU = new Bundle();
          nexttU.putString("customProgramUID", newProgram.getUID());
          if(newProgram.isWithChapters())
            activity.startFragment(CustomProgramChaptersFragment.class, nexttU,
                CustomProgramHelper.normalizeImage(newProgram));
          else
            activity.startFragment(CustomProgramDrillsFragment.class, nexttU,
                CustomProgramHelper.normalizeImage(newProgram));

        } else {

          // Confirmation is asked only when the stored program has scoring and this save either
          // turns scoring off or flips stars. In both cases saveProgram removes the program's
          // entry from the scores map. Turning scoring on, or any other change, saves without a
          // dialog.
          if(originalProgram.isScoringEnabled() && (!editedProgram.isScoringEnabled() ||
              originalProgram.areStarsEnabled() != editedProgram.areStarsEnabled())) {

            ColorUtils.showConfirmDialog(activity, R.string.custom_program_save_warning_title,
                R.string.custom_program_save_warning_text,
                R.string.dialog_save, R.string.dialog_cancel, 0, new g_2.g_3() {
              @Override
              public void a(g_2 dialog, b action) {
                // The dialog only gates the call. saveProgram reads editedProgram itself, which
                // already holds the validated text.
                saveProgram();
              }
            }, null);

          } else {
            saveProgram();
          }
        }
      }
    };

    // Closing follows the same path as the back key, so the current option values are remembered
    // in both cases.
    View.OnClickListener closeClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    };

    // The five colored save buttons share one handler. selectColor keeps exactly the one for the
    // current color visible, and the done icon saves too.
    saveRedButton.setOnClickListener(saveClickListener);
    saveOrangeButton.setOnClickListener(saveClickListener);
    saveGreenButton.setOnClickListener(saveClickListener);
    saveBlueButton.setOnClickListener(saveClickListener);
    saveArcadeButton.setOnClickListener(saveClickListener);

    rootView.findViewById(R.id.ic_done).setOnClickListener(saveClickListener);

    rootView.findViewById(R.id.ic_close).setOnClickListener(closeClickListener);
    rootView.findViewById(R.id.button_cancel).setOnClickListener(closeClickListener);

    colorChooserRed.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap on the already selected color does nothing, which avoids restyling the header and
        // buttons again.
        if(editedProgram.getColor() != 1)
          selectColor(1);
      }
    });

    colorChooserOrange.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(editedProgram.getColor() != 2)
          selectColor(2);
      }
    });

    colorChooserGreen.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(editedProgram.getColor() != 4)
          selectColor(4);
      }
    });

    colorChooserBlue.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(editedProgram.getColor() != 3)
          selectColor(3);
      }
    });

    colorChooserArcade.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(editedProgram.getColor() != 5)
          selectColor(5);
      }
    });

    // Shows the image overlay. Each image choice below hides it again before storing the choice.
    programImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        o_2.a((ViewGroup)rootView, null);
        imageChooser.setVisibility(View.VISIBLE);
      }
    });

    imageEasy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The overlay is hidden before the choice is applied. The string is the key kept in the
        // program and matched by selectImage.
        hideImageChooser();
        selectImage("easy");
      }
    });

    imageCompleteEartrainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideImageChooser();
        selectImage("completeeartrainer");
      }
    });

    imageLevel1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideImageChooser();
        selectImage("level1");
      }
    });

    imageLevel2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideImageChooser();
        selectImage("level2");
      }
    });

    imageLevel3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideImageChooser();
        selectImage("level3");
      }
    });

    imageLevel4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideImageChooser();
        selectImage("level4");
      }
    });

    imageCustomDrills.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideImageChooser();
        selectImage("customdrills");
      }
    });

    imageAchievements.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideImageChooser();
        selectImage("achievements");
      }
    });

    imageArcade.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideImageChooser();
        selectImage("arcade");
      }
    });

    ((SwitchCompat)withChaptersOption.getChildAt(0)).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Each switch listener writes its flag into editedProgram, refreshes the row's status
          // text, and recomputes which dependent rows are enabled.
          editedProgram.setWithChapters(isChecked);
          updateWithChaptersText();
          updateOptionStates();
        }
    });

    withChaptersOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap anywhere on the row toggles the switch, which fires the listener above, so the row
        // and the switch share one code path.
        SwitchCompat s = (SwitchCompat)withChaptersOption.getChildAt(0);
        s.setChecked(!s.isChecked());
      }
    });

    ((SwitchCompat)scoringOption.getChildAt(0)).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          editedProgram.setScoringEnabled(isChecked);
          updateScoringText();
          updateOptionStates();
        }
      });

    scoringOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SwitchCompat s = (SwitchCompat)scoringOption.getChildAt(0);
        s.setChecked(!s.isChecked());
      }
    });

    ((SwitchCompat)leaderboardsOption.getChildAt(0)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        editedProgram.setLeaderboardsEnabled(isChecked);
        updateLeaderboardsText();
        updateOptionStates();
      }
    });

    leaderboardsOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SwitchCompat s = (SwitchCompat)leaderboardsOption.getChildAt(0);
        s.setChecked(!s.isChecked());
      }
    });

    ((SwitchCompat)starsOption.getChildAt(0)).setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            editedProgram.setStarsEnabled(isChecked);
            updateStarsText();
            updateOptionStates();
          }
        });

    starsOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SwitchCompat s = (SwitchCompat)starsOption.getChildAt(0);
        s.setChecked(!s.isChecked());
      }
    });

    ((SeekBar)requiredStarsOption.getChildAt(0)).setOnSeekBarChangeListener(
      new SeekBar.OnSeekBarChangeListener() {
        // For example, progress 1 stores 2 stars and progress 4 stores 5. This listener is
        // attached after the initial setProgress, so filling the form does not write back.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Progress 0 means no required stars, otherwise the value is shifted by one
          editedProgram.setRequiredStars(
              progress == 0 ? 0 : progress + 1);
          updateRequiredStarsText();
          updateOptionStates();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    });

    ((SwitchCompat)freeProgressionOption.getChildAt(0)).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // The switch means free progression, so its checked state is stored inverted as the
          // progressive unlocking flag.
          editedProgram.setProgressiveUnlocking(!isChecked);
          updateFreeProgressionText();
          updateOptionStates();
        }
    });

    freeProgressionOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SwitchCompat s = (SwitchCompat)freeProgressionOption.getChildAt(0);
        s.setChecked(!s.isChecked());
      }
    });

    ((SwitchCompat)displayProgressionOption.getChildAt(0)).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Changing this flag cannot change any other row's enabled state, but updateOptionStates
          // is called for consistency with the other rows.
          editedProgram.setDisplayProgression(isChecked);
          updateDisplayProgressionText();
          updateOptionStates();
        }
    });

    displayProgressionOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SwitchCompat s = (SwitchCompat)displayProgressionOption.getChildAt(0);
        s.setChecked(!s.isChecked());
      }
    });

    return rootView;
  }

  @Override
  public void onBackPressed() {
    if(imageChooser.getVisibility() == View.VISIBLE)
      hideImageChooser();
    else {
      saveFormValuesToSettings();
      super.onBackPressed();
      activity.goBack();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Text fields reach editedProgram only on a save click, so the JSON holds the names and
    // descriptions as last copied, not as currently typed. onCreateView reads the same
    // "currentValues" key.
    outState.putString("currentValues", programHelper.programAdapter.
        toJson(editedProgram));
  }

  public void hideImageChooser() {
    // Hides the image overlay. Used by every image choice and by the back key.
    o_2.a((ViewGroup)rootView, null);
    imageChooser.setVisibility(View.GONE);
  }

  // Color codes: 1 red, 2 orange, 3 blue, 4 green, 5 arcade
  public void selectColor(int color) {
    // Stores the code and restyles the form: the header background, the selected look of each
    // swatch, and the visible save button. For codes 1 to 5 exactly one save button shows. Any
    // other code leaves the header color at 0 and hides all five buttons.
    editedProgram.setColor(color);

    int newHeaderColor = 0;
    switch(color) {
      case 1:
        newHeaderColor = a.w0(activity, R.attr.BGS_Red);
        break;
      case 2:
        newHeaderColor = a.w0(activity, R.attr.BGS_Orange);
        break;
      case 4:
        newHeaderColor = a.w0(activity, R.attr.BGS_Green);
        break;
      case 3:
        newHeaderColor = a.w0(activity, R.attr.BGS_Blue);
        break;
      case 5:
        newHeaderColor = a.w0(activity, R.attr.BGS_ArcadeBlue);
        break;
    }
    header.setBackgroundColor(newHeaderColor);

    colorChooserRed.setBackgroundResource(
        color == 1 ? R.drawable.custom_program_color_chooser_red_selected :
          R.drawable.custom_program_color_chooser_red);
    colorChooserOrange.setBackgroundResource(
        color == 2 ? R.drawable.custom_program_color_chooser_orange_selected :
        R.drawable.custom_program_color_chooser_orange);
    colorChooserGreen.setBackgroundResource(
        color == 4 ? R.drawable.custom_program_color_chooser_green_selected :
        R.drawable.custom_program_color_chooser_green);
    colorChooserBlue.setBackgroundResource(
        color == 3 ? R.drawable.custom_program_color_chooser_blue_selected :
        R.drawable.custom_program_color_chooser_blue);
    colorChooserArcade.setBackgroundResource(
        color == 5 ? R.drawable.custom_program_color_chooser_arcade_selected :
        R.drawable.custom_program_color_chooser_arcade);

    saveRedButton.setVisibility(color == 1 ? View.VISIBLE : View.GONE);
    saveOrangeButton.setVisibility(color == 2 ? View.VISIBLE : View.GONE);
    saveGreenButton.setVisibility(color == 4 ? View.VISIBLE : View.GONE);
    saveBlueButton.setVisibility(color == 3 ? View.VISIBLE : View.GONE);
    saveArcadeButton.setVisibility(color == 5 ? View.VISIBLE : View.GONE);

  }

  public void selectImage(String image) {
    // The key is stored even when it matches no case. An unknown key leaves the preview background
    // as it was.
    editedProgram.setImage(image);
    switch(image) {
      case "completeeartrainer":
        programImage.setBackgroundResource(R.drawable.chooser_completeeartrainer);
        break;
      case "easy":
        programImage.setBackgroundResource(R.drawable.chooser_easy);
        break;
      case "level1":
        programImage.setBackgroundResource(R.drawable.chooser_level1);
        break;
      case "level2":
        programImage.setBackgroundResource(R.drawable.chooser_level2);
        break;
      case "level3":
        programImage.setBackgroundResource(R.drawable.chooser_level3);
        break;
      case "level4":
        programImage.setBackgroundResource(R.drawable.chooser_level4);
        break;
      case "customdrills":
        programImage.setBackgroundResource(R.drawable.chooser_customdrills);
        break;
      case "achievements":
        programImage.setBackgroundResource(R.drawable.chooser_achievements);
        break;
      case "arcade":
        programImage.setBackgroundResource(R.drawable.chooser_arcade);
        break;
    }
  }

  /**
   * The status text in child 2 of each row follows the current flag in editedProgram. Each update
   * method must run after the flag changes.
   */
  public void updateWithChaptersText() {
    ((TextView)withChaptersOption.getChildAt(2)).setText(
        editedProgram.isWithChapters() ? R.string.custom_program_with_chapters_enabled :
          R.string.custom_program_with_chapters_disabled);
  }

  public void updateScoringText() {
    ((TextView)scoringOption.getChildAt(2)).setText(
        editedProgram.isScoringEnabled() ? R.string.custom_program_scoring_enabled :
            R.string.custom_program_scoring_disabled);
  }

  public void updateLeaderboardsText() {
    ((TextView)leaderboardsOption.getChildAt(2)).setText(
        editedProgram.areLeaderboardsEnabled() ? R.string.custom_program_leaderboards_enabled :
            R.string.custom_program_leaderboards_disabled);
  }

  /**
   * 0 shows the disabled text. Any other count is passed to String.format with the enabled string,
   * so 3 required stars fills the string with 3.
   */
  public void updateRequiredStarsText() {
    ((TextView)requiredStarsOption.getChildAt(2)).setText(
        editedProgram.getRequiredStars() == 0 ?
            getResources().getString(R.string.custom_program_required_stars_disabled) :
            String.format(getResources().getString(R.string.custom_program_required_stars_enabled),
                editedProgram.getRequiredStars()));
  }

  public void updateStarsText() {
    ((TextView)starsOption.getChildAt(2)).setText(
      editedProgram.areStarsEnabled() ? R.string.custom_program_stars_enabled :
          R.string.custom_program_stars_disabled);
  }

  /**
   * The row and all three children are switched together. A disabled row gets no click, so a tap
   * cannot toggle its switch through the row listener.
   */
  public void setLeaderboardsOptionEnabled(boolean enabled) {
    leaderboardsOption.setEnabled(enabled);
    leaderboardsOption.getChildAt(0).setEnabled(enabled);
    leaderboardsOption.getChildAt(1).setEnabled(enabled);
    leaderboardsOption.getChildAt(2).setEnabled(enabled);
  }

  public void setStarsOptionEnabled(boolean enabled) {
    starsOption.setEnabled(enabled);
    starsOption.getChildAt(0).setEnabled(enabled);
    starsOption.getChildAt(1).setEnabled(enabled);
    starsOption.getChildAt(2).setEnabled(enabled);
  }

  /**
   * Only the three children are switched, not the row itself. That is why updateOptionStates
   * checks child 0 for this row.
   */
  public void setRequiredStarsOptionEnabled(boolean enabled) {
    requiredStarsOption.getChildAt(0).setEnabled(enabled);
    requiredStarsOption.getChildAt(1).setEnabled(enabled);
    requiredStarsOption.getChildAt(2).setEnabled(enabled);
  }

  public void setDisplayProgressionOptionEnabled(boolean enabled) {
    displayProgressionOption.setEnabled(enabled);
    displayProgressionOption.getChildAt(0).setEnabled(enabled);
    displayProgressionOption.getChildAt(1).setEnabled(enabled);
    displayProgressionOption.getChildAt(2).setEnabled(enabled);
  }

  public void setFreeProgressionOptionEnabled(boolean enabled) {
    freeProgressionOption.setEnabled(enabled);
    freeProgressionOption.getChildAt(0).setEnabled(enabled);
    freeProgressionOption.getChildAt(1).setEnabled(enabled);
    freeProgressionOption.getChildAt(2).setEnabled(enabled);
  }

  public void updateDisplayProgressionText() {
    ((TextView)displayProgressionOption.getChildAt(2)).setText(
      editedProgram.isProgressionDisplayed() ?
          R.string.custom_program_display_progression_enabled :
          R.string.custom_program_display_progression_disabled);
  }


  public void updateFreeProgressionText() {
    ((TextView)freeProgressionOption.getChildAt(2)).setText(
      !editedProgram.isProgressivelyUnlocked() ?
          R.string.custom_program_free_progression_enabled :
          R.string.custom_program_free_progression_disabled);
  }

  /**
   * Brings each row's enabled state in line with editedProgram, acting only when the current state
   * differs. Leaderboards and stars need scoring, required stars needs stars, and free and display
   * progression need chapters plus at least one required star. Values in disabled rows are not
   * reset here; both save paths clear them.
   */
  public void updateOptionStates() {
    if(editedProgram.isScoringEnabled() && !leaderboardsOption.isEnabled())
      setLeaderboardsOptionEnabled(true);
    else if(!editedProgram.isScoringEnabled() && leaderboardsOption.isEnabled())
      setLeaderboardsOptionEnabled(false);

    if(editedProgram.isScoringEnabled() && !starsOption.isEnabled())
      setStarsOptionEnabled(true);
    else if(!editedProgram.isScoringEnabled() && starsOption.isEnabled())
      setStarsOptionEnabled(false);

    if(editedProgram.areStarsEnabled() && !requiredStarsOption.getChildAt(0).isEnabled())
      setRequiredStarsOptionEnabled(true);
    else if(!editedProgram.areStarsEnabled() && requiredStarsOption.getChildAt(0).isEnabled())
      setRequiredStarsOptionEnabled(false);

    if(editedProgram.isWithChapters() && editedProgram.getRequiredStars() > 0 &&
        !freeProgressionOption.isEnabled())
      setFreeProgressionOptionEnabled(true);
    else if((!editedProgram.isWithChapters() || editedProgram.getRequiredStars() == 0) &&
        freeProgressionOption.isEnabled())
      setFreeProgressionOptionEnabled(false);

    if(editedProgram.isWithChapters() && editedProgram.getRequiredStars() > 0 &&
        !displayProgressionOption.isEnabled())
      setDisplayProgressionOptionEnabled(true);
    else if((!editedProgram.isWithChapters() || editedProgram.getRequiredStars() == 0) &&
        displayProgressionOption.isEnabled())
      setDisplayProgressionOptionEnabled(false);
  }

  public final void saveFormValuesToSettings() {
    // The write is handed to App.execute with editedProgram, instead of being done inline.
    App.execute(new writeFormValuesToSettingsTask(editedProgram));
  }

  /**
   * Writes the form options under the customProgramForm_ keys that onCreateView reads. Booleans
   * are stored as 1 or 0, so they never match the -1 that means unset. Name and description are
   * not stored. The task keeps a reference to the program and reads its values only when run.
   */
  public static final class writeFormValuesToSettingsTask implements Runnable {
    public CustomProgram program;

    public writeFormValuesToSettingsTask(CustomProgram program) {
      this.program = program;
    }

    @Override
    public void run() {
      App.putIntSetting("customProgramForm_color", program.getColor());
      App.putStringSetting("customProgramForm_image", program.getImage());
      App.putIntSetting("customProgramForm_withChapters", program.isWithChapters() ? 1 : 0);
      App.putIntSetting("customProgramForm_scoringEnabled", program.isScoringEnabled() ? 1 : 0);
      App.putIntSetting("customProgramForm_leaderboardsEnabled", program.areLeaderboardsEnabled() ? 1 : 0);
      App.putIntSetting("customProgramForm_starsEnabled", program.areStarsEnabled() ? 1 : 0);
      App.putIntSetting("customProgramForm_requiredStars", program.getRequiredStars());
      App.putIntSetting("customProgramForm_progressiveUnlocking", program.isProgressivelyUnlocked() ? 1 : 0);
      App.putIntSetting("customProgramForm_displayProgression", program.isProgressionDisplayed() ? 1 : 0);
    }
  }

  /**
   * Merges editedProgram into originalProgram field by field while holding the lock. Drills are
   * reshaped when chapters, scoring or stars flip. Dependent flags are then normalized, and the
   * version is bumped and a write scheduled only if something changed. Finally it opens the
   * chapter or drill list if the chapter mode changed, and goes back otherwise.
   */
  public void saveProgram() {
    if(!programHelper.hasUser(activity))
      return;

    boolean somethingWasChanged = false;
    boolean chaptersWereChanged = false;
    boolean scoringProfileOfDrillsChanged = false;

    sessionState.locked = true;

    // Each comparison copies the edited value only when it differs and records that something
    // changed, which later decides whether a version bump and write happen.
    if(originalProgram.getColor() != editedProgram.getColor()) {
      originalProgram.setColor(editedProgram.getColor());
      somethingWasChanged = true;
    }

    if(!editedProgram.getImage().equals(originalProgram.getImage())) {
      originalProgram.setImage(editedProgram.getImage());
      somethingWasChanged = true;
    }

    if(!editedProgram.getName().equals(originalProgram.getName())) {
      originalProgram.setName(editedProgram.getName());
      somethingWasChanged = true;
    }

    if(!editedProgram.getAltName().equals(originalProgram.getAltName())) {
      originalProgram.setAltName(editedProgram.getAltName());
      somethingWasChanged = true;
    }

    if(!editedProgram.getDescription().equals(originalProgram.getDescription())) {
      originalProgram.setDescription(editedProgram.getDescription());
      somethingWasChanged = true;
    }

    if(!editedProgram.getAltDescription().equals(originalProgram.getAltDescription())) {
      originalProgram.setAltDescription(editedProgram.getAltDescription());
      somethingWasChanged = true;
    }

    // The chapter mode is handled first, so the scoring and stars steps below collect drills from
    // the structure this step leaves.
    if(originalProgram.isWithChapters() != editedProgram.isWithChapters()) {
      originalProgram.setWithChapters(editedProgram.isWithChapters());
      if(originalProgram.isWithChapters()) {
        // Create an "auto chapter" and move all existing drills into it
        CustomProgramChapter autoChapter = new CustomProgramChapter();
        autoChapter.setName(getResources().getString(R.string.custom_program_chapter_auto_name));
        // The auto chapter gets its UID from generateUid on the program and takes over the
        // program's drills in their existing order.
        autoChapter.setUID(programHelper.generateUid(originalProgram));
        originalProgram.getChapters().add(autoChapter);
        for(CustomProgramDrill drill : originalProgram.getDrills())
          autoChapter.getDrills().add(drill);
        originalProgram.getDrills().clear();
      } else {
        // Move back all drills of all chapters directly under the program
        // and get rid of any chapters
        Iterator<CustomProgramChapter> chapters = originalProgram.getChapters().iterator();
        // Drills are appended in chapter order. For example, chapters holding 3 and 2 drills leave
        // 5 drills directly under the program and no chapters.
        while(chapters.hasNext()) {
          for(CustomProgramDrill drill : chapters.next().getDrills())
            originalProgram.getDrills().add(drill);
        }
        originalProgram.getChapters().clear();
      }
      somethingWasChanged = true;
      chaptersWereChanged = true;
    }

    // Turning scoring on gives each drill the default question count for its type, and turning it
    // off sets questions to 0. Each drill is then re-serialized into its string, and both its
    // version and its scoring version are bumped.
    if(originalProgram.isScoringEnabled() != editedProgram.isScoringEnabled()) {
      originalProgram.setScoringEnabled(editedProgram.isScoringEnabled());
      List<List<CustomProgramDrill>> allDrills = new ArrayList<>();
      if(originalProgram.isWithChapters()) {
        for(CustomProgramChapter chapter : originalProgram.getChapters()) {
          allDrills.add(chapter.getDrills());
        }
      } else {
        allDrills.add(originalProgram.getDrills());
      }
      for(List<CustomProgramDrill> drills : allDrills) {
        for(CustomProgramDrill drill : drills) {
          if(originalProgram.isScoringEnabled()) {
            Integer defaultQuestions = CustomDrill.getDefaultQuestionCount(drill.getCustomDrill().type);
            drill.getCustomDrill().params.put("questions", defaultQuestions);
          } else {
            Integer noQuestions = 0;
            drill.getCustomDrill().params.put("questions", noQuestions);
          }

          drill.setCustomDrillString(drill.getCustomDrill().serialize());
          drill.setVersion();
          drill.setScoringVersion();
        }
      }
      // Scores are dropped only when scoring is turned off. Turning it on keeps the map untouched.
      if(!originalProgram.isScoringEnabled())
        programHelper.getScoresMap().remove(originalProgram.getUID());
      somethingWasChanged = true;
      scoringProfileOfDrillsChanged = true;
    }

    if(originalProgram.areLeaderboardsEnabled() != editedProgram.areLeaderboardsEnabled()) {
      originalProgram.setLeaderboardsEnabled(editedProgram.areLeaderboardsEnabled());
      somethingWasChanged = true;
    }

    // Runs after the scoring step, so a save that turns on both scoring and stars computes the
    // star limits from the new question count.
    if(originalProgram.areStarsEnabled() != editedProgram.areStarsEnabled()) {
      originalProgram.setStarsEnabled(editedProgram.areStarsEnabled());
      List<List<CustomProgramDrill>> allDrills = new ArrayList<>();
      if(originalProgram.isWithChapters()) {
        for(CustomProgramChapter chapter : originalProgram.getChapters()) {
          allDrills.add(chapter.getDrills());
        }
      } else {
        allDrills.add(originalProgram.getDrills());
      }
      for(List<CustomProgramDrill> drills : allDrills) {
        for(CustomProgramDrill drill : drills) {
          if(originalProgram.areStarsEnabled()) {
            // The limits depend on the question count. With 10 questions the 4-, 3- and 2-star
            // limits are 2, 4 and 7; with 3 questions they are 2, 1 and 0. A missing questions
            // entry reads as -1, which gives -2, -3 and -4.
            int numberOfQuestions = drill.getCustomDrill().getInt(
                "questions", -1);
            Integer maxWrong4Stars = Math.min(2, numberOfQuestions - 1);
            drill.getCustomDrill().params.put("maxWrongAnswers_4stars", maxWrong4Stars);
            Integer maxWrong3Stars = Math.min(4, numberOfQuestions - 2);
            drill.getCustomDrill().params.put("maxWrongAnswers_3stars", maxWrong3Stars);
            Integer maxWrong2Stars = Math.min(8, numberOfQuestions - 3);
            drill.getCustomDrill().params.put("maxWrongAnswers_2stars", maxWrong2Stars);
            // Reads editedProgram's required stars, because originalProgram's value is copied only
            // further down in this method.
            if(editedProgram.getRequiredStars() > 0) {
              Integer forcedTimeLimit = 1;
              drill.getCustomDrill().params.put("forcedTimeLimit", forcedTimeLimit);
            } else {
              drill.getCustomDrill().params.remove("forcedTimeLimit");
            }
          } else {
            drill.getCustomDrill().params.remove("maxWrongAnswers_4stars");
            drill.getCustomDrill().params.remove("maxWrongAnswers_3stars");
            drill.getCustomDrill().params.remove("maxWrongAnswers_2stars");
            drill.getCustomDrill().params.remove("forcedTimeLimit");
          }

          drill.setCustomDrillString(drill.getCustomDrill().serialize());
          drill.setVersion();
          drill.setScoringVersion();
        }
      }
      // Any flip of stars drops the program's scores, whichever way it goes.
      programHelper.getScoresMap().remove(originalProgram.getUID());
      somethingWasChanged = true;
      scoringProfileOfDrillsChanged = true;
    }

    if(originalProgram.getRequiredStars() != editedProgram.getRequiredStars()) {
      originalProgram.setRequiredStars(editedProgram.getRequiredStars());
      somethingWasChanged = true;
    }

    if(originalProgram.isProgressivelyUnlocked() != editedProgram.isProgressivelyUnlocked()) {
      originalProgram.setProgressiveUnlocking(editedProgram.isProgressivelyUnlocked());
      somethingWasChanged = true;
    }

    if(originalProgram.isProgressionDisplayed() != editedProgram.isProgressionDisplayed()) {
      originalProgram.setDisplayProgression(editedProgram.isProgressionDisplayed());
      somethingWasChanged = true;
    }

    // Same cascade as for a new program, applied to the stored object so its dependent flags match
    // its main switches.
    if(!originalProgram.isWithChapters()) {
      originalProgram.setProgressiveUnlocking(false);
      originalProgram.setDisplayProgression(false);
    }
    if(!originalProgram.isScoringEnabled()) {
      originalProgram.setLeaderboardsEnabled(false);
      originalProgram.setStarsEnabled(false);
      originalProgram.setRequiredStars(0);
      originalProgram.setProgressiveUnlocking(false);
      originalProgram.setDisplayProgression(false);
    }
    if(!originalProgram.areStarsEnabled()) {
      originalProgram.setRequiredStars(0);
      originalProgram.setProgressiveUnlocking(false);
      originalProgram.setDisplayProgression(false);
    }
    if(originalProgram.getRequiredStars() == 0) {
      originalProgram.setProgressiveUnlocking(false);
      originalProgram.setDisplayProgression(false);
    }

    // The lock is released before scheduleWrite in both branches. The last scheduleWrite argument
    // reports whether drill scoring was reshaped in this save.
    if(somethingWasChanged) {

      originalProgram.setVersion();

      // If the map no longer holds this UID, the program is put back and its UID appended to the
      // list.
      if(programHelper.getPrograms().get(originalProgram.getUID()) == null) {
        programHelper.getPrograms().put(originalProgram.getUID(), originalProgram);
        programHelper.getProgramUids().add(originalProgram.getUID());
      }

      sessionState.locked = false;
      programHelper.scheduleWrite(originalProgram.getUID(),
          false, true, scoringProfileOfDrillsChanged);
      sessionState.programsModified = true;
    } else {
      sessionState.locked = false;
    }
    // The options are remembered as new-program defaults whether or not anything changed.
    saveFormValuesToSettings();

    // A change of chapter mode reopens the content editor that matches the new mode. Any other
    // save just goes back.
    if(chaptersWereChanged) {
      Bundle nexttU = new Bundle();
      nexttU.putString("customProgramUID", originalProgram.getUID());
      if(originalProgram.isWithChapters())
        activity.startFragment(CustomProgramChaptersFragment.class, nexttU, null);
      else
        activity.startFragment(CustomProgramDrillsFragment.class, nexttU, null);
    } else {
      activity.goBack();
    }
  }
}
