/*
 * Builds and runs a form that creates or edits a custom training program: colour, image (built-in
 * or uploaded), names, descriptions and scoring/progression switches. onCreateView loads the
 * stored program when a "customProgramUID" argument is present, fills a working copy
 * (editedProgram) from saved state, from that program or from stored form defaults, binds it to
 * the views and wires listeners that write back into that copy. saveChanges copies each differing
 * field into the stored program, restructures drills and resets scores where a change needs it,
 * then queues a background sync and navigates away. Form values are also written back as defaults
 * for the next new program.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.materialedittext.MaterialEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AppHolder;
import unnamed.AppUtils;
import unnamed.CallbackAdapter;
import unnamed.CustomDrill;
import unnamed.CustomProgramManager;
import unnamed.ImageLoader;
import unnamed.ImageResultHandler;
import unnamed.CheckedChangeHandler;
import unnamed.DeferredTask;
import unnamed.MessageLogger;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.ProgramClickListener;
import unnamed.ResultContract;
import androidx.activity.result.ActivityResultLauncher;
import unnamed.StringFormatter;
import unnamed.SyncManager;
import unnamed.TransitionUtils;

/**
 * The fields below are filled in onCreateView, so the helper methods may only run after the view
 * has been created; app, activity, uuid and fragmentView are inherited from the superclass chain.
 */
public class CustomProgramFragment extends BaseFragment {

	/**
	 * Shared sync state whose busy flag is raised while a program is being looked up or saved and
	 * lowered once that work ends.
	 */
	public SyncManager editState;

	/**
	 * Source of the stored programs, their id list and score map, and of the JSON converter used
	 * for saved instance state.
	 */
	public CustomProgramManager programStore;

	/**
	 * Stored program being edited, or null for a new one; saveChanges writes into it in place, so
	 * it is the same object held by the store's program map.
	 */
	public CustomProgram originalProgram;
	/**
	 * Working copy bound to the form; every listener writes here, and nothing reaches the store
	 * until saveChanges copies the differences across.
	 */
	public CustomProgram editedProgram;

	/**
	 * Header whose background follows the chosen colour and which is stretched to the viewport
	 * height on tablets.
	 */
	public ViewGroup headerLayout;

	public View colorChooserRed;
	public View colorChooserOrange;
	public View colorChooserGreen;
	public View colorChooserBlue;
	public View colorChooserArcade;
	public ImageView customProgramImage;

	/**
	 * Overlay holding the image choices; while it is visible, isFullScreen closes it instead of
	 * leaving the form.
	 */
	public ViewGroup imageChooserLayout;
	public ImageView imageApp;
	public ImageView imageLevel1;
	public ImageView imageLevel2;
	public ImageView imageLevel3;
	public ImageView imageCustomDrills;
	public ImageView imageAchievements;
	public ImageView imageArcade;
	public ImageView imageCustom;
	public Button customImageButton;
	public MaterialProgressBar customImageProgressBar;
	public ImageView imageEasy;
	public ImageView imageLevel4;
	/**
	 * Uid of the uploaded custom image, or "" when the program uses a built-in image; it is kept
	 * across configuration changes through the saved state.
	 */
	public String customImageUid;

	public MaterialEditText nameField;
	public MaterialEditText altNameField;
	public MaterialEditText descriptionField;
	public MaterialEditText altDescriptionField;

	public ViewGroup chaptersOption;
	public ViewGroup scoringOption;
	public ViewGroup leaderboardsOption;
	public ViewGroup starsOption;
	public ViewGroup requiredStarsOption;
	public ViewGroup freeProgressionOption;
	public ViewGroup displayProgressionOption;

	/**
	 * Launcher for picking an image from outside the app; it is created in onCreate because
	 * AndroidX only accepts result registrations before the fragment is started.
	 */
	public ActivityResultLauncher<android.content.Intent> imageChooserLauncher;

	/**
	 * Five save buttons, one per colour; updateColorChooser leaves exactly the one matching the
	 * current colour visible and hides the others.
	 */
	public View saveRedButton;
	public View saveOrangeButton;
	public View saveGreenButton;
	public View saveBlueButton;
	public View saveArcadeButton;

	/**
	 * Registers the image-picker result launcher here so it exists before the view is built and
	 * before any chooser click can launch it.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler receives the picked result; the adapter wraps it so the launcher can deliver
		// results to it.
		ImageResultHandler imageResultHandler = new ImageResultHandler(this, 0);
		ResultContract resultContract = new ResultContract(1);
		imageChooserLauncher = registerForActivityResult(resultContract, new CallbackAdapter(8, imageResultHandler));
	}

	/**
	 * Loads the program to edit, inflates and sizes the layout, decides where the working copy
	 * comes from (saved state, stored program or defaults), pushes it into the views and only then
	 * attaches listeners, so filling the views does not fire change callbacks.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Both lookups are done on each view creation, so the fragment always works against the
		// current app state.
		editState = app.getSyncState();
		programStore = app.getUserData(true);

		Bundle arguments = getArguments();
		if (arguments!=null) {
			// It's an edit, not a new program
			String customProgramUID = arguments.getString("customProgramUID");
			if (customProgramUID!=null) {
				// Marks the sync state busy before the lookup so the stored data is not changed
				// underneath while the program is validated.
				editState.busy = true;

				// Checks that the given uid belongs to this user's programs; only if it does is
				// the program read from the map below.
				boolean customProgramFound = programStore.validateSelection(
						uuid,
						customProgramUID,
						null,
						null,
						0L
				);
				// When the uid is not found, busy is cleared again and no view is created, so none
				// of the fields below get assigned.
				if (!customProgramFound) {
					editState.busy = false;
					return null;
				}

				// The instance from the store's map is kept, not a copy, so later edits in
				// saveChanges land directly in the stored program.
				originalProgram = programStore.getPrograms().get(customProgramUID);
			}
		}

		fragmentView = inflater.inflate(R.layout.fragment_custom_program, container, false);

		headerLayout = (ViewGroup) fragmentView.findViewById(R.id.custom_program_header);

		imageChooserLayout = (ViewGroup) fragmentView.findViewById(R.id.custom_program_image_chooser);

		// Insets are applied separately to the header, the scrolling content and the chooser
		// overlay, because each one touches a different set of screen edges.
		AppHolder.applyInsets(headerLayout, "HeaderLayout", true, true, true, false);

		AppHolder.applyInsets(fragmentView.findViewById(R.id.custom_program_content), "CustomProgramContent", true, false, true, true);

		AppHolder.applyInsets(imageChooserLayout, "ImageChooserLayout", true, true, true, true);

		// Program graphics
		ViewGroup graphicsLayout = (ViewGroup) fragmentView.findViewById(R.id.custom_program_graphics);
		// All colour and image chooser views are looked up once and kept in fields, since the
		// helper methods reach them many times.
		colorChooserRed = graphicsLayout.findViewById(R.id.color_chooser_red);
		colorChooserOrange = graphicsLayout.findViewById(R.id.color_chooser_orange);
		colorChooserGreen = graphicsLayout.findViewById(R.id.color_chooser_green);
		colorChooserBlue = graphicsLayout.findViewById(R.id.color_chooser_blue);
		colorChooserArcade = graphicsLayout.findViewById(R.id.color_chooser_arcade);
		customProgramImage = (ImageView) graphicsLayout.findViewById(R.id.custom_program_image);
		imageApp = (ImageView) imageChooserLayout.findViewById(R.id.image_app);
		imageLevel1 = (ImageView) imageChooserLayout.findViewById(R.id.image_level1);
		imageLevel2 = (ImageView) imageChooserLayout.findViewById(R.id.image_level2);
		imageLevel3 = (ImageView) imageChooserLayout.findViewById(R.id.image_level3);
		imageCustomDrills = (ImageView) imageChooserLayout.findViewById(R.id.image_customdrills);
		imageAchievements = (ImageView) imageChooserLayout.findViewById(R.id.image_achievements);
		imageArcade = (ImageView) imageChooserLayout.findViewById(R.id.image_arcade);
		imageCustom = (ImageView) imageChooserLayout.findViewById(R.id.image_custom);
		customImageButton = (Button) imageChooserLayout.findViewById(R.id.custom_image_button);
		customImageProgressBar = (MaterialProgressBar) imageChooserLayout.findViewById(R.id.custom_image_progress_bar);
		imageEasy = (ImageView) imageChooserLayout.findViewById(R.id.image_easy);
		imageLevel4 = (ImageView) imageChooserLayout.findViewById(R.id.image_level4);

		// Program fields
		ViewGroup fieldsLayout = (ViewGroup) fragmentView.findViewById(R.id.custom_program_fields);
		nameField = (MaterialEditText) fieldsLayout.findViewById(R.id.custom_program_field_name);
		altNameField = (MaterialEditText) fieldsLayout.findViewById(R.id.custom_program_field_alt_name);
		descriptionField = (MaterialEditText) fieldsLayout.findViewById(R.id.custom_program_field_description);
		altDescriptionField = (MaterialEditText) fieldsLayout.findViewById(R.id.custom_program_field_alt_description);

		// Options
		ViewGroup optionsLayout = (ViewGroup) fragmentView.findViewById(R.id.custom_program_options_layout);
		chaptersOption = (ViewGroup) optionsLayout.findViewById(R.id.custom_program_option_with_chapters);
		scoringOption = (ViewGroup) optionsLayout.findViewById(R.id.custom_program_option_scoring);
		leaderboardsOption = (ViewGroup) optionsLayout.findViewById(R.id.custom_program_option_leaderboards);
		starsOption = (ViewGroup) optionsLayout.findViewById(R.id.custom_program_option_stars);
		requiredStarsOption = (ViewGroup) optionsLayout.findViewById(R.id.custom_program_option_required_stars);
		freeProgressionOption = (ViewGroup) optionsLayout.findViewById(R.id.custom_program_option_free_progression);
		displayProgressionOption = (ViewGroup) optionsLayout.findViewById(R.id.custom_program_option_display_progression);

		// Save buttons
		ViewGroup saveLayout = (ViewGroup) fragmentView.findViewById(R.id.button_save);
		saveRedButton = saveLayout.findViewById(R.id.button_save_red);
		saveOrangeButton = saveLayout.findViewById(R.id.button_save_orange);
		saveGreenButton = saveLayout.findViewById(R.id.button_save_green);
		saveBlueButton = saveLayout.findViewById(R.id.button_save_blue);
		saveArcadeButton = saveLayout.findViewById(R.id.button_save_arcade);

		// Set minimum and maximum widths for the form on tablets
		if (activity.setupHelper.isTablet()&&activity.setupHelper.getWidth()>activity.setupHelper.dpToPx(450.0F)) {
			// Form width is 80% of the screen, clamped to the range 450dp to 800dp. Multiplying
			// before dividing keeps integer precision: on a 1200px-wide screen at density 2,
			// 1200*8/10 = 960px, which lies between 900px and 1600px and stays as it is.
			int formWidth = activity.setupHelper.getWidth()*8/10;
			if (formWidth<activity.setupHelper.dpToPx(450.0F)) {
				formWidth = activity.setupHelper.dpToPx(450.0F);
			}
			if (formWidth>activity.setupHelper.dpToPx(800.0F)) {
				formWidth = activity.setupHelper.dpToPx(800.0F);
			}
			ScrollView scrollView = (ScrollView) fragmentView.findViewById(R.id.formScrollView);
			ViewGroup.LayoutParams scrollViewLayoutParams = scrollView.getLayoutParams();
			scrollViewLayoutParams.width = formWidth;
			scrollView.setLayoutParams(scrollViewLayoutParams);
		}

		// Stretch the header to the full height on tablets
		if (activity.setupHelper.isTablet()) {
			// The header's first child is stretched to the full viewport height; the two children
			// after the title are then centred vertically within that taller block.
			RelativeLayout stretchLayout = (RelativeLayout) headerLayout.getChildAt(0);
			ViewGroup.LayoutParams stretchLayoutParams = stretchLayout.getLayoutParams();
			stretchLayoutParams.height = activity.setupHelper.getViewportHeight();
			stretchLayout.setLayoutParams(stretchLayoutParams);
			View descriptionTextView = stretchLayout.getChildAt(1);
			RelativeLayout.LayoutParams descriptionTextViewParams = (RelativeLayout.LayoutParams) descriptionTextView.getLayoutParams();
			descriptionTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
			descriptionTextView.setLayoutParams(descriptionTextViewParams);
			View programTextView = stretchLayout.getChildAt(2);
			RelativeLayout.LayoutParams programTextViewParams = (RelativeLayout.LayoutParams) programTextView.getLayoutParams();
			programTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
			programTextView.setLayoutParams(programTextViewParams);
			View headerTextView = stretchLayout.getChildAt(0);
			// Child 0 gets brand-new layout params instead of edited ones, so any rules set in the
			// layout file are dropped and only vertical centring plus "right of the close icon"
			// with an 8dp gap apply.
			RelativeLayout.LayoutParams headerTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			headerTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
			headerTextViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.ic_close);
			headerTextViewParams.leftMargin = activity.setupHelper.dpToPx(8.0F);
			headerTextView.setLayoutParams(headerTextViewParams);
		}

		// After a configuration change the unsaved form state wins over both the stored program
		// and the stored defaults.
		if (savedInstanceState!=null) {
			try {
				// The key matches the one written in onSaveInstanceState; a missing key leaves
				// editedProgram null so the code below builds it afresh.
				String jsonCustomProgram = savedInstanceState.getString("currentValues");
				if (jsonCustomProgram!=null) {
					// A JSON parse failure raises IOException, which the catch swallows, so a
					// corrupt saved state falls back to the fresh setup path.
					editedProgram = (CustomProgram) programStore.programStore.fromJson(jsonCustomProgram);
				}
				// Defaults to "" so customImageUid is never null after a restore.
				customImageUid = savedInstanceState.getString("customImageUid", "");
			} catch (IOException e) {
				// Do nothing
			}
		}

		// Only when nothing was restored is a working copy built, either from the stored program
		// or from stored defaults.
		if (editedProgram==null) {
			editedProgram = new CustomProgram();

			// Each field is copied one at a time into a new object, so form edits never touch
			// originalProgram before saveChanges.
			if (originalProgram!=null) {
				// Edit from the original program
				editedProgram.setColor(originalProgram.getColor());
				editedProgram.setImage(originalProgram.getImage());
				editedProgram.setIsCustomImage(originalProgram.isCustomImage());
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

				editState.busy = false;
			} else {
				// Read defaults from settings
				editedProgram.setColor(App.getIntPref("customProgramForm_color",editedProgram.getColor()));
				// The stored image default is always a built-in name, because the defaults writer
				// stores "level1" in place of a custom image; the custom flag is therefore forced
				// false.
				editedProgram.setImage(App.getStringPref("customProgramForm_image",editedProgram.getImage()));
				editedProgram.setIsCustomImage(false);
				// Boolean defaults are stored as 1 or 0, and -1 is the fallback for a missing key:
				// stored 0 gives false, stored 1 gives true, and a missing key (-1) leaves the
				// value the new CustomProgram already holds.
				int option = App.getIntPref("customProgramForm_withChapters", -1);
				if (option>=0)
					editedProgram.setWithChapters(option>0);
				option = App.getIntPref("customProgramForm_scoringEnabled", -1);
				if (option>=0)
					editedProgram.setScoringEnabled(option>0);
				option = App.getIntPref("customProgramForm_leaderboardsEnabled", -1);
				if (option>=0)
					editedProgram.setLeaderboardsEnabled(option>0);
				option = App.getIntPref("customProgramForm_starsEnabled", -1);
				if (option>=0)
					editedProgram.setStarsEnabled(option>0);
				editedProgram.setRequiredStars(App.getIntPref("customProgramForm_requiredStars",editedProgram.getRequiredStars()));
				option = App.getIntPref("customProgramForm_progressiveUnlocking", -1);
				if (option>=0)
					editedProgram.setProgressiveUnlocking(option>0);
				option = App.getIntPref("customProgramForm_displayProgression", -1);
				if (option>=0)
					editedProgram.setDisplayProgression(option>0);
			}

			// For a fresh working copy the custom image uid is taken from the image field only
			// when that image is flagged custom; otherwise it is "".
			customImageUid = editedProgram.isCustomImage()?editedProgram.getImage():"";
		}

		// busy is cleared here too, covering the edit path where the working copy came from saved
		// state and the block above was skipped.
		if (originalProgram!=null) {
			editState.busy = false;
			((TextView)fragmentView.findViewById(R.id.custom_program_header_title)).setText(R.string.custom_program_edit);
		} else {
			((TextView)fragmentView.findViewById(R.id.custom_program_header_title)).setText(R.string.custom_program_new);
		}

		// Both calls write back into editedProgram as well as the views, which here just re-stores
		// the same values.
		updateColorChooser(editedProgram.getColor());
		setImage(editedProgram.getImage(), editedProgram.isCustomImage());
		nameField.setText(editedProgram.getName());
		altNameField.setText(editedProgram.getAltName());
		descriptionField.setText(editedProgram.getDescription());
		altDescriptionField.setText(editedProgram.getAltDescription());
		((SwitchCompat) chaptersOption.getChildAt(0)).setChecked(editedProgram.isWithChapters());
		((TextView) chaptersOption.getChildAt(2)).setText(editedProgram.isWithChapters()?R.string.custom_program_with_chapters_enabled:R.string.custom_program_with_chapters_disabled);
		((SwitchCompat) scoringOption.getChildAt(0)).setChecked(editedProgram.isScoringEnabled());
		((TextView) scoringOption.getChildAt(2)).setText(editedProgram.isScoringEnabled()?R.string.custom_program_scoring_enabled:R.string.custom_program_scoring_disabled);
		((SwitchCompat) leaderboardsOption.getChildAt(0)).setChecked(editedProgram.leaderboards);
		// Leaderboards and stars only make sense with scoring, so their rows are enabled or
		// disabled from the scoring flag, whatever their own checked state.
		setLeaderboardsOptionEnabled(editedProgram.isScoringEnabled());
		((TextView) leaderboardsOption.getChildAt(2)).setText(editedProgram.areLeaderboardsEnabled()?R.string.custom_program_leaderboards_enabled:R.string.custom_program_leaderboards_disabled);
		((SwitchCompat) starsOption.getChildAt(0)).setChecked(editedProgram.stars);
		setStarsOptionEnabled(editedProgram.isScoringEnabled());
		((TextView) starsOption.getChildAt(2)).setText(editedProgram.areStarsEnabled()?R.string.custom_program_stars_enabled:R.string.custom_program_stars_disabled);
		((SeekBar) requiredStarsOption.getChildAt(0)).setProgress(editedProgram.requiredStars==0?0:editedProgram.requiredStars-1);
		// The required-stars bar depends on stars being enabled; the seek position maps stars to
		// progress as 0 to 0 and n to n-1, so 3 stars gives progress 2, which the listener maps
		// back to 3.
		setRequiredStarsEnabled(editedProgram.areStarsEnabled());
		updateRequiredStarsLabel();
		((SwitchCompat) freeProgressionOption.getChildAt(0)).setChecked(!editedProgram.progressiveUnlocking);
		// The free-progression switch shows the inverse of progressiveUnlocking, and both
		// progression rows are enabled only for a program with chapters that requires at least one
		// star.
		setFreeProgressionEnabled(editedProgram.isWithChapters()&&editedProgram.getRequiredStars()>0);
		((TextView) freeProgressionOption.getChildAt(2)).setText(editedProgram.isProgressivelyUnlocked()?R.string.custom_program_free_progression_disabled:R.string.custom_program_free_progression_enabled);
		((SwitchCompat) displayProgressionOption.getChildAt(0)).setChecked(editedProgram.displayProgression);
		setDisplayProgressionEnabled(editedProgram.isWithChapters()&&editedProgram.getRequiredStars()>0);
		((TextView) displayProgressionOption.getChildAt(2)).setText(editedProgram.isProgressionDisplayed()?R.string.custom_program_display_progression_enabled:R.string.custom_program_display_progression_disabled);

		// All five save buttons and the done icon share one action listener; the close icon and
		// the cancel button share another.
		ProgramActionClickListener programActionClickListener = new ProgramActionClickListener(this, 2);
		ProgramClickListener programClickListener = new ProgramClickListener(this, 1);

		saveRedButton.setOnClickListener(programActionClickListener);
		saveOrangeButton.setOnClickListener(programActionClickListener);
		saveGreenButton.setOnClickListener(programActionClickListener);
		saveBlueButton.setOnClickListener(programActionClickListener);
		saveArcadeButton.setOnClickListener(programActionClickListener);
		// The done icon uses the same listener as the coloured save buttons, so both routes run
		// the same handling.
		fragmentView.findViewById(R.id.ic_done).setOnClickListener(programActionClickListener);
		fragmentView.findViewById(R.id.ic_close).setOnClickListener(programClickListener);
		fragmentView.findViewById(R.id.button_cancel).setOnClickListener(programClickListener);

		// Configure color chooser
		colorChooserRed.setOnClickListener(new ProgramClickListener(this, 7));
		// Each colour chip and image tile gets its own listener, told apart by the integer passed
		// in.
		colorChooserOrange.setOnClickListener(new ProgramClickListener(this, 9));
		colorChooserGreen.setOnClickListener(new ProgramClickListener(this, 10));
		colorChooserBlue.setOnClickListener(new ProgramClickListener(this, 11));
		colorChooserArcade.setOnClickListener(new ProgramClickListener(this, 12));

		// Configure image chooser
		customProgramImage.setOnClickListener(new ProgramClickListener(this, 13));
		// Image tiles are null-checked because the inflated layout may not contain every one of
		// them; the custom image button and the main image are used without checks.
		if (imageEasy!=null)
			imageEasy.setOnClickListener(new ProgramClickListener(this, 15));
		if (imageApp!=null)
			imageApp.setOnClickListener(new ProgramClickListener(this, 16));
		if (imageLevel1!=null)
			imageLevel1.setOnClickListener(new ProgramClickListener(this, 14));
		if (imageLevel2!=null)
			imageLevel2.setOnClickListener(new ProgramClickListener(this, 17));
		if (imageLevel3!=null)
			imageLevel3.setOnClickListener(new ProgramClickListener(this, 18));
		if (imageLevel4!=null)
			imageLevel4.setOnClickListener(new ProgramClickListener(this, 19));
		if (imageCustomDrills!=null)
			imageCustomDrills.setOnClickListener(new ProgramClickListener(this, 20));
		if (imageAchievements!=null)
			imageAchievements.setOnClickListener(new ProgramClickListener(this, 21));
		if (imageArcade!=null)
			imageArcade.setOnClickListener(new ProgramClickListener(this, 22));
		if (imageCustom!=null)
			imageCustom.setOnClickListener(new ProgramClickListener(this, 23));
		customImageButton.setOnClickListener(new ProgramClickListener(this, 0));

		// Configure options
		((SwitchCompat) chaptersOption.getChildAt(0)).setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
		// Each option row gets a click listener on the whole row as well as a change listener on
		// its switch, so tapping anywhere in the row can be handled.
		chaptersOption.setOnClickListener(new ProgramClickListener(this, 2));
		((SwitchCompat) scoringOption.getChildAt(0)).setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));
		scoringOption.setOnClickListener(new ProgramClickListener(this, 3));
		((SwitchCompat) leaderboardsOption.getChildAt(0)).setOnCheckedChangeListener(new CheckedChangeHandler(this, 2));
		leaderboardsOption.setOnClickListener(new ProgramClickListener(this, 4));
		((SwitchCompat) starsOption.getChildAt(0)).setOnCheckedChangeListener(new CheckedChangeHandler(this, 3));
		starsOption.setOnClickListener(new ProgramClickListener(this, 5));
		((SeekBar) requiredStarsOption.getChildAt(0)).setOnSeekBarChangeListener(new RequiredStarsSeekBarListener(this));
		((SwitchCompat) freeProgressionOption.getChildAt(0)).setOnCheckedChangeListener(new CheckedChangeHandler(this, 4));
		// The required-stars row only gets the seek bar listener, with no row click listener or
		// switch.
		freeProgressionOption.setOnClickListener(new ProgramClickListener(this, 6));
		((SwitchCompat) displayProgressionOption.getChildAt(0)).setOnCheckedChangeListener(new CheckedChangeHandler(this, 5));
		displayProgressionOption.setOnClickListener(new ProgramClickListener(this, 8));

		return fragmentView;
	}

	/**
	 * Animates the overlay away with a transition on the whole fragment view and then asks for
	 * insets again, since the set of visible views has changed.
	 */
	public final void hideImageChooser() {
		TransitionUtils.beginTransition((ViewGroup) fragmentView, null);
		imageChooserLayout.setVisibility(View.GONE);
		AppHolder.requestApplyInsets(this);
	}

	/**
	 * When the image chooser is open this only closes it and returns true; otherwise it saves the
	 * current form values as defaults in the background and returns false.
	 */
	@Override
	public final boolean isFullScreen() {
		if (imageChooserLayout.getVisibility()==View.VISIBLE) {
			hideImageChooser();
			return true;
		} else {
			// Defaults are saved even when the user leaves without saving the program, so the next
			// new program starts from the last form state.
			App.postToBackgroundThread(new writeFormValuesToSettingsTask(editedProgram));
			return false;
		}
	}

	/**
	 * Serialises the whole working copy, not just the changed fields, so onCreateView can rebuild
	 * the form exactly as it was.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Uses the store's JSON converter, the same one that parses "currentValues" in
		// onCreateView.
		String jsonCustomProgram = programStore.programStore.toJson(editedProgram);
		outState.putString("currentValues", jsonCustomProgram);
		outState.putString("customImageUid", customImageUid);
	}

	/**
	 * Background job that writes the form state as defaults for new programs; it holds the program
	 * reference it was given, so it writes whatever values that object has when it runs.
	 */
	public static final class writeFormValuesToSettingsTask implements Runnable {
		public final CustomProgram program;

		public writeFormValuesToSettingsTask(CustomProgram program) {
			this.program = program;
		}

		@Override
		public final void run() {
			// Write the current form values as default values in user's settings
			App.setIntPref("customProgramForm_color", program.getColor());
			// A custom image is stored as "level1", so defaults never point at an uploaded file;
			// booleans are stored as 1 or 0 to match the -1 sentinel read in onCreateView.
			App.setStringPref("customProgramForm_image", program.isCustomImage()?"level1":program.getImage());
			App.setIntPref("customProgramForm_withChapters", program.isWithChapters()?1:0);
			App.setIntPref("customProgramForm_scoringEnabled", program.isScoringEnabled()?1:0);
			App.setIntPref("customProgramForm_leaderboardsEnabled", program.leaderboards?1:0);
			App.setIntPref("customProgramForm_starsEnabled", program.stars?1:0);
			App.setIntPref("customProgramForm_requiredStars", program.requiredStars);
			App.setIntPref("customProgramForm_progressiveUnlocking", program.progressiveUnlocking?1:0);
			App.setIntPref("customProgramForm_displayProgression", program.displayProgression?1:0);
		}
	}

	/**
	 * Stores the colour in the working copy and then updates the header background, the
	 * highlighted chip and the visible save button to match. Codes: 1 red, 2 orange, 3 blue, 4
	 * green, 5 arcade blue.
	 */
	public final void updateColorChooser(int color) {
		editedProgram.setColor(color);

		// Set background
		int bgColor = 0;
		// The header colour comes from theme attributes, so it follows the active theme; a code
		// outside 1 to 5 leaves bgColor at 0.
		switch (color) {
			case 1: bgColor = AppUtils.resolveThemeData(R.attr.BGS_Red, activity); break;
			case 2: bgColor = AppUtils.resolveThemeData(R.attr.BGS_Orange, activity); break;
			case 3: bgColor = AppUtils.resolveThemeData(R.attr.BGS_Blue, activity); break;
			case 4: bgColor = AppUtils.resolveThemeData(R.attr.BGS_Green, activity); break;
			case 5: bgColor = AppUtils.resolveThemeData(R.attr.BGS_ArcadeBlue, activity); break;
		}
		// This must run before the save buttons are toggled only for ordering of visuals; the five
		// visibility lines below leave at most one save button shown.
		headerLayout.setBackgroundColor(bgColor);

		// Color buttons
		colorChooserRed.setBackgroundResource(color==1?(app.isDarkMode()?R.drawable.custom_program_color_chooser_red_selected_dark:R.drawable.custom_program_color_chooser_red_selected):R.drawable.custom_program_color_chooser_red);
		// The selected chip uses a dark-mode or light-mode variant of its selected drawable; all
		// other chips get their plain drawable.
		colorChooserOrange.setBackgroundResource(color==2?(app.isDarkMode()?R.drawable.custom_program_color_chooser_orange_selected_dark:R.drawable.custom_program_color_chooser_orange_selected):R.drawable.custom_program_color_chooser_orange);
		colorChooserGreen.setBackgroundResource(color==4?(app.isDarkMode()?R.drawable.custom_program_color_chooser_green_selected_dark:R.drawable.custom_program_color_chooser_green_selected):R.drawable.custom_program_color_chooser_green);
		colorChooserBlue.setBackgroundResource(color==3?(app.isDarkMode()?R.drawable.custom_program_color_chooser_blue_selected_dark:R.drawable.custom_program_color_chooser_blue_selected):R.drawable.custom_program_color_chooser_blue);
		colorChooserArcade.setBackgroundResource(color==5?(app.isDarkMode()?R.drawable.custom_program_color_chooser_arcade_selected_dark:R.drawable.custom_program_color_chooser_arcade_selected):R.drawable.custom_program_color_chooser_arcade);

		// Set color of save button
		saveRedButton.setVisibility(color==1?View.VISIBLE:View.GONE);
		// Green is code 4 and blue is code 3 here as well as in the switch above, so the codes do
		// not follow the order of the fields.
		saveOrangeButton.setVisibility(color==2?View.VISIBLE:View.GONE);
		saveGreenButton.setVisibility(color==4?View.VISIBLE:View.GONE);
		saveBlueButton.setVisibility(color==3?View.VISIBLE:View.GONE);
		saveArcadeButton.setVisibility(color==5?View.VISIBLE:View.GONE);
	}

	/**
	 * Writes the image name and custom flag into the working copy, then shows either the uploaded
	 * file or a built-in drawable picked by name.
	 */
	public final void setImage(String image, boolean custom) {
		editedProgram.setImage(image);
		editedProgram.setIsCustomImage(custom);

		String drawableKey = "";
		if (custom) {
			// The old drawable is cleared first so it is not shown while the custom file loads.
			customProgramImage.setImageResource(0);
			ImageLoader.load("file://".concat(SyncManager.getCustomImagePath(image)), customProgramImage);

			// Keeps customImageUid in step with the custom image now shown, so saved state
			// restores the same uploaded image.
			if (!image.equals(customImageUid))
				customImageUid = image;
		} else {
			// Built-in image names map to drawable names with a "chooser_" prefix;
			// "completeeartrainer" maps to "chooser_app".
			switch(image) {
				case "level1": drawableKey = "chooser_level1"; break;
				case "level2": drawableKey = "chooser_level2"; break;
				case "level3": drawableKey = "chooser_level3"; break;
				case "level4": drawableKey = "chooser_level4"; break;
				case "customdrills": drawableKey = "chooser_customdrills"; break;
				case "easy": drawableKey = "chooser_easy"; break;
				case "completeeartrainer": drawableKey = "chooser_app"; break;
				case "achievements": drawableKey = "chooser_achievements"; break;
				case "arcade": drawableKey = "chooser_arcade"; break;
			}
			// The drawable is looked up by name at runtime, so each name in the switch must match
			// a drawable resource.
			customProgramImage.setImageResource(MultiTypeHolder.getResourceIdByName(drawableKey, "drawable"));
		}
	}

	/*
	 * If something goes wrong, simply reset the image upload state
	 */
	public final void resetImageUploadState() {
		// View changes must happen on the main thread, so a call from a network or background
		// thread is handed off to the main thread and returns at once.
		if (!AppUtils.isMainThread()) {
			App.postToMainThread(new DeferredTask(this, 0));
			return;
		}
		customImageButton.setVisibility(View.VISIBLE);
		customImageProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Re-evaluates which option rows are usable after any option change, and only calls a setter
	 * when the row's enabled state actually differs from the target.
	 */
	public final void refreshOptionStates() {
		// Enable/disable options as needed
		if (editedProgram.isScoringEnabled()&&!leaderboardsOption.isEnabled()) {
			// Leaderboards and stars rows follow the scoring flag.
			setLeaderboardsOptionEnabled(true);
		} else if (!editedProgram.isScoringEnabled()&&leaderboardsOption.isEnabled()) {
			setLeaderboardsOptionEnabled(false);
		}

		if (editedProgram.isScoringEnabled()&&!starsOption.isEnabled()) {
			setStarsOptionEnabled(true);
		} else if (!editedProgram.isScoringEnabled()&&starsOption.isEnabled()) {
			setStarsOptionEnabled(false);
		}

		// The required-stars row container is never toggled itself, so its state is read from the
		// seek bar (child 0).
		if (editedProgram.areStarsEnabled()&&!requiredStarsOption.getChildAt(0).isEnabled()) {
			setRequiredStarsEnabled(true);
		} else if (!editedProgram.areStarsEnabled()&&requiredStarsOption.getChildAt(0).isEnabled()) {
			setRequiredStarsEnabled(false);
		}

		// Both progression rows need chapters and at least one required star; for example with
		// chapters on and required stars moved from 0 to 2, both rows become enabled.
		if (editedProgram.isWithChapters()&&editedProgram.getRequiredStars()>0&&!freeProgressionOption.isEnabled()) {
			setFreeProgressionEnabled(true);
		} else if ((!editedProgram.isWithChapters()||editedProgram.getRequiredStars()==0)&&freeProgressionOption.isEnabled()) {
			setFreeProgressionEnabled(false);
		}

		if (editedProgram.isWithChapters()&&editedProgram.getRequiredStars()>0&&!displayProgressionOption.isEnabled()) {
			setDisplayProgressionEnabled(true);
		} else if ((!editedProgram.isWithChapters()||editedProgram.getRequiredStars()==0)&&displayProgressionOption.isEnabled()) {
			setDisplayProgressionEnabled(false);
		}
	}

	/**
	 * Shows a fixed "disabled" text for 0 required stars and otherwise formats the count into the
	 * enabled string, for example 3 into its placeholder.
	 */
	public final void updateRequiredStarsLabel() {
		((TextView) requiredStarsOption.getChildAt(2)).setText(editedProgram.getRequiredStars()==0?
				getResources().getString(R.string.custom_program_required_stars_disabled):
				String.format(getResources().getString(R.string.custom_program_required_stars_enabled), editedProgram.getRequiredStars())
		);
	}

	/**
	 * Row, switch (child 0), child 1 and the label (child 2) are enabled together so the whole row
	 * looks and acts disabled.
	 */
	public final void setLeaderboardsOptionEnabled(boolean enabled) {
		leaderboardsOption.setEnabled(enabled);
		leaderboardsOption.getChildAt(0).setEnabled(enabled);
		leaderboardsOption.getChildAt(1).setEnabled(enabled);
		leaderboardsOption.getChildAt(2).setEnabled(enabled);
	}

	public final void setStarsOptionEnabled(boolean enabled) {
		starsOption.setEnabled(enabled);
		starsOption.getChildAt(0).setEnabled(enabled);
		starsOption.getChildAt(1).setEnabled(enabled);
		starsOption.getChildAt(2).setEnabled(enabled);
	}

	/**
	 * Unlike the other rows, the container itself is left enabled and only its three children
	 * change.
	 */
	public final void setRequiredStarsEnabled(boolean enabled) {
		requiredStarsOption.getChildAt(0).setEnabled(enabled);
		requiredStarsOption.getChildAt(1).setEnabled(enabled);
		requiredStarsOption.getChildAt(2).setEnabled(enabled);
	}

	public final void setFreeProgressionEnabled(boolean enabled) {
		freeProgressionOption.setEnabled(enabled);
		freeProgressionOption.getChildAt(0).setEnabled(enabled);
		freeProgressionOption.getChildAt(1).setEnabled(enabled);
		freeProgressionOption.getChildAt(2).setEnabled(enabled);
	}

	public final void setDisplayProgressionEnabled(boolean enabled) {
		displayProgressionOption.setEnabled(enabled);
		displayProgressionOption.getChildAt(0).setEnabled(enabled);
		displayProgressionOption.getChildAt(1).setEnabled(enabled);
		displayProgressionOption.getChildAt(2).setEnabled(enabled);
	}

	/**
	 * Applies the form to the stored program field by field. Each difference sets needsUpdate;
	 * chapter changes also set needsGeneration, and scoring or stars changes also set
	 * needsScoringReset and rewrite every drill.
	 */
	public final void saveChanges() {
		// Returns before busy is raised when the user's data is not available, so nothing is
		// changed and the form stays open.
		boolean dataAvailable = programStore.isUserAvailable(uuid);
		if (!dataAvailable)
			return;

		// Raised for the whole copy step and cleared in both branches of the needsUpdate check
		// near the end.
		editState.busy = true;

		boolean needsGeneration = false;
		boolean needsScoringReset = false;
		boolean needsUpdate = false;

		// Only differing fields are copied, so an unchanged form leaves needsUpdate false and no
		// version bump or sync is triggered.
		if (originalProgram.getColor()!=editedProgram.getColor()) {
			originalProgram.setColor(editedProgram.getColor());
			needsUpdate = true;
		}
		if (!editedProgram.getImage().equals(originalProgram.getImage())) {
			originalProgram.setImage(editedProgram.getImage());
			needsUpdate = true;
		}
		if (originalProgram.isCustomImage()!=editedProgram.isCustomImage()) {
			originalProgram.setIsCustomImage(editedProgram.isCustomImage());
			needsUpdate = true;
		}
		if (!editedProgram.getName().equals(originalProgram.getName())) {
			originalProgram.setName(editedProgram.getName());
			needsUpdate = true;
		}
		if (!editedProgram.getAltName().equals(originalProgram.getAltName())) {
			originalProgram.setAltName(editedProgram.getAltName());
			needsUpdate = true;
		}
		if (!editedProgram.getDescription().equals(originalProgram.getDescription())) {
			originalProgram.setDescription(editedProgram.getDescription());
			needsUpdate = true;
		}
		if (!editedProgram.getAltDescription().equals(originalProgram.getAltDescription())) {
			originalProgram.setAltDescription(editedProgram.getAltDescription());
			needsUpdate = true;
		}
		// Switching chapters changes how drills are stored: they either sit directly on the
		// program or inside chapters.
		if (originalProgram.isWithChapters()!=editedProgram.isWithChapters()) {
			originalProgram.setWithChapters(editedProgram.isWithChapters());
			// Turning chapters on moves every top-level drill, in order, into a single new chapter
			// with the auto-name string and a freshly generated id, then empties the top-level
			// list.
			if (originalProgram.isWithChapters()) {
				CustomProgramChapter chapter = new CustomProgramChapter();
				chapter.setName(getResources().getString(R.string.custom_program_chapter_auto_name));
				chapter.setUID(programStore.generateDrillId(originalProgram));
				originalProgram.getChapters().add(chapter);
				for (CustomProgramDrill drill: originalProgram.getDrills()) {
					chapter.getDrills().add(drill);
				}
				originalProgram.getDrills().clear();
			} else {
				// Turning chapters off flattens the drills of every chapter, chapter by chapter,
				// into the top-level list and removes all chapters; for example chapters [a,b] and
				// [c] become [a,b,c].
				for (CustomProgramChapter chapter: originalProgram.getChapters()) {
					for (CustomProgramDrill drill: chapter.getDrills()) {
						originalProgram.getDrills().add(drill);
					}
				}
				originalProgram.getChapters().clear();
			}
			needsGeneration = true;
			needsUpdate = true;
		}
		// A scoring change rewrites every drill: the drill lists are gathered from the chapters or
		// the top level according to the new chapter setting, which has already been copied above.
		if (originalProgram.isScoringEnabled()!=editedProgram.isScoringEnabled()) {
			originalProgram.setScoringEnabled(editedProgram.isScoringEnabled());

			// Reset scores
			List<List<CustomProgramDrill>> listOfDrills = new ArrayList<>();
			if (originalProgram.isWithChapters()) {
				for (CustomProgramChapter chapter: originalProgram.getChapters())
					listOfDrills.add(chapter.getDrills());
			} else {
				listOfDrills.add(originalProgram.getDrills());
			}
			for (List<CustomProgramDrill> drills: listOfDrills) {
				for (CustomProgramDrill drill: drills) {
					// With scoring on each drill gets the default question count for its type;
					// with scoring off the count is 0. The drill is then re-serialised and both
					// its version and scoring version are bumped.
					if (originalProgram.isScoringEnabled()) {
						drill.getCustomDrill().putInteger("questions", CustomDrill.getUnitsPerType(drill.getCustomDrill().type));
					} else {
						drill.getCustomDrill().putInteger("questions", 0);
					}
					drill.setCustomDrillString(drill.getCustomDrill().serialize());
					drill.setVersion();
					drill.setScoringVersion();
				}
			}
			// Stored scores for this program are dropped only when scoring is turned off.
			if (!originalProgram.isScoringEnabled()) {
				programStore.getScoresMap().remove(originalProgram.getUID());
			}

			needsScoringReset = true;
			needsUpdate = true;
		}
		if (originalProgram.areLeaderboardsEnabled()!=editedProgram.areLeaderboardsEnabled()) {
			originalProgram.setLeaderboardsEnabled(editedProgram.areLeaderboardsEnabled());
			needsUpdate = true;
		}
		// A stars change also rewrites each drill and always drops the program's stored scores.
		if (originalProgram.areStarsEnabled()!=editedProgram.areStarsEnabled()) {
			originalProgram.setStarsEnabled(editedProgram.areStarsEnabled());

			// Reset scores
			List<List<CustomProgramDrill>> listOfDrills = new ArrayList<>();
			if (originalProgram.isWithChapters()) {
				for (CustomProgramChapter chapter: originalProgram.getChapters())
					listOfDrills.add(chapter.getDrills());
			} else {
				listOfDrills.add(originalProgram.getDrills());
			}
			for (List<CustomProgramDrill> drills: listOfDrills) {
				for (CustomProgramDrill drill: drills) {
					if (originalProgram.areStarsEnabled()) {
						// The current question count, already updated above if scoring changed,
						// sets the allowed wrong answers per star level.
						int questions = StringFormatter.getIntProperty(-1, drill.getCustomDrill(), "questions");
						// Thresholds are capped by the question count: with 10 questions, 4 stars
						// allow min(2,9)=2 wrong answers, 3 stars min(4,8)=4 and 2 stars
						// min(8,7)=7.
						drill.getCustomDrill().putInteger("maxWrongAnswers_4stars", Math.min(2, questions-1));
						drill.getCustomDrill().putInteger("maxWrongAnswers_3stars", Math.min(4, questions-2));
						drill.getCustomDrill().putInteger("maxWrongAnswers_2stars", Math.min(8, questions-3));
						// editedProgram is read here because the required-star count is only
						// copied into originalProgram further down.
						if (editedProgram.getRequiredStars()>0) {
							drill.getCustomDrill().putInteger("forcedTimeLimit", 1);
						} else {
							drill.getCustomDrill().removeProperty("forcedTimeLimit");
						}
					} else {
						drill.getCustomDrill().removeProperty("maxWrongAnswers_4stars");
						drill.getCustomDrill().removeProperty("maxWrongAnswers_3stars");
						drill.getCustomDrill().removeProperty("maxWrongAnswers_2stars");
						drill.getCustomDrill().removeProperty("forcedTimeLimit");
					}
					drill.setCustomDrillString(drill.getCustomDrill().serialize());
					drill.setVersion();
					drill.setScoringVersion();
				}
			}
			// Runs whether stars were turned on or off, since existing results were earned under
			// the old star rules.
			programStore.getScoresMap().remove(originalProgram.getUID());

			needsScoringReset = true;
			needsUpdate = true;
		}
		// Required stars and the progression flags are plain copies with no effect on drills.
		if (originalProgram.getRequiredStars()!=editedProgram.getRequiredStars()) {
			originalProgram.setRequiredStars(editedProgram.getRequiredStars());
			needsUpdate = true;
		}
		if (originalProgram.isProgressivelyUnlocked()!=editedProgram.isProgressivelyUnlocked()) {
			originalProgram.setProgressiveUnlocking(editedProgram.isProgressivelyUnlocked());
			needsUpdate = true;
		}
		if (originalProgram.isProgressionDisplayed()!=editedProgram.isProgressionDisplayed()) {
			originalProgram.setDisplayProgression(editedProgram.isProgressionDisplayed());
			needsUpdate = true;
		}

		// Enforce consistency
		if (!originalProgram.isWithChapters()) {
			// The rules below are applied last, so a dependent flag is switched off even if the
			// form held it on: for example scoring off forces leaderboards and stars off and
			// required stars to 0.
			originalProgram.setProgressiveUnlocking(false);
			originalProgram.setDisplayProgression(false);
		}
		// These rules repeat what the option rows show, but they are enforced here on the data
		// itself.
		if (!originalProgram.isScoringEnabled()) {
			originalProgram.setLeaderboardsEnabled(false);
			originalProgram.setStarsEnabled(false);
			originalProgram.setRequiredStars(0);
			originalProgram.setProgressiveUnlocking(false);
			originalProgram.setDisplayProgression(false);
		}
		// Without stars there can be no star requirement, and without a requirement the
		// progression flags are cleared by the next rule.
		if (!originalProgram.areStarsEnabled()) {
			originalProgram.setRequiredStars(0);
			originalProgram.setProgressiveUnlocking(false);
			originalProgram.setDisplayProgression(false);
		}
		// A program needs at least one required star for progressive unlocking or progression
		// display.
		if (originalProgram.getRequiredStars()==0) {
			originalProgram.setProgressiveUnlocking(false);
			originalProgram.setDisplayProgression(false);
		}

		// Only a real change bumps the program version, re-registers it if it is missing from the
		// store and starts a background job with the scoring-reset flag.
		if (needsUpdate) {
			originalProgram.setVersion();
			// Re-adding to both the map and the id list keeps the two in step if the program had
			// been removed from the store while the form was open.
			if (programStore.getPrograms().get(originalProgram.getUID())==null) {
				programStore.getPrograms().put(originalProgram.getUID(), originalProgram);
				programStore.getProgramIds().add(originalProgram.getUID());
			}

			// busy is cleared before the background job is started and the sync is flagged.
			editState.busy = false;
			programStore.runInBackground(originalProgram.getUID(), true, needsScoringReset);
			editState.markSyncNeeded();
		} else {
			editState.busy = false;
		}

		// Write the current form values as default values in user's settings
		App.postToBackgroundThread(new writeFormValuesToSettingsTask(editedProgram));
		// Runs after saving and also in the no-change case. A chapter change opens the program
		// view again because its drill layout changed; otherwise the app goes back one screen.
		if (needsGeneration) {
			NavigationManager.getInstance().navigateToCustomProgram(originalProgram, null, uuid);
		} else {
			NavigationManager.getInstance().goBackOne(uuid);
		}
	}

	/**
	 * This screen turns off both refresh and the toolbar-less mode.
	 */
	@Override
	public final boolean isRefreshEnabled() {
		return false;
	}

	@Override
	public final boolean hasNoToolbar() {
		return false;
	}

	/**
	 * Turns the seek bar position into a required-star count and re-applies the dependent labels
	 * and option states.
	 */
	private static class RequiredStarsSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		public final CustomProgramFragment fragment;

		public RequiredStarsSeekBarListener(CustomProgramFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Position 0 means no required stars, and any other position p means p+1 stars, so
			// position 1 gives 2 and position 4 gives 5; onCreateView maps the count back by
			// subtracting one.
			if(progress == 0) {
				progress = 0;
			} else {
				progress++;
			}

			// Fires for code-driven changes too (fromUser is ignored), so setProgress in
			// onCreateView also passes through here.
			CustomProgramFragment fragment = this.fragment;
			fragment.editedProgram.setRequiredStars(progress);
			fragment.updateRequiredStarsLabel();
			fragment.refreshOptionStates();
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {}
	}

	/**
	 * Handles the reply of the custom image upload. Every failure path shows a message and calls
	 * resetImageUploadState so the upload button is shown again and the progress bar is hidden.
	 */
	static class ImageUploadCallback implements Callback<API.Envelope<String>> {
		public final CustomProgramFragment fragment;

		public ImageUploadCallback(CustomProgramFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Network or conversion failures land here rather than in onResponse.
		 */
		@Override
		public final void onFailure(Call<API.Envelope<String>> call, Throwable throwable) {
			MessageLogger.showToast(R.string.error_api_general_short);
			fragment.resetImageUploadState();
		}

		@Override
		public final void onResponse(Call<API.Envelope<String>> call, Response<API.Envelope<String>> response) {
			CustomProgramFragment fragment = this.fragment;
			if(response.isSuccessful() && response.body() != null) {
				// Status 0 is success: the returned image name is downloaded on the background queue,
				// and the download runnable then posts the result back to the main thread.
				if(((API.Envelope)response.body()).status == 0) {
					// The envelope's data field holds the name of the stored image, which the
					// download runnable receives along with this callback.
					String data = (String)((API.Envelope)response.body()).data;
					App.postToBackgroundThread(new ImageDownloadRunnable(this, data, 0));
				} else if(((API.Envelope)response.body()).status == 1202) {
					// Status 1202 is logged with this message instead of showing the generic
					// toast.
					MessageLogger.logError("Image dimensions too small");
					fragment.resetImageUploadState();
				} else {
					MessageLogger.showToast(R.string.error_api_general_short);
					fragment.resetImageUploadState();
				}
			} else {
				// A non-2xx HTTP response or an empty body is handled the same way as a network
				// failure.
				MessageLogger.showToast(R.string.error_api_general_short);
				fragment.resetImageUploadState();
			}

		}
	}

}
