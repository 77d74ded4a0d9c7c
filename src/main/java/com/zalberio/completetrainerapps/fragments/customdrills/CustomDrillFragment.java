/*
 * Builds the shared base for the custom drill form screens, in either program mode or standalone
 * mode. onCreateContentView reads the fragment arguments, sets inProgram, and loads the drill
 * being edited from the "tempCustomDrill" preference, the program tree or DrillParser, then
 * inflates the layout. buildDrillArguments writes the drill back to that preference and packs the
 * matching UIDs, so the next form screen can pick it up through onCreateContentView. The view
 * helpers build buttons, dots and separators whose colors follow the program color.
 * saveCustomDrillIfNeeded compares the edited drill with the stored one and then updates, adds or
 * asks before continuing.
 */
package com.zalberio.completetrainerapps.fragments.customdrills;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;
import com.zalberio.completetrainerapps.fragments.BaseFragment;

import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.BackgroundTasks;
import unnamed.CustomDrill;
import unnamed.DrillParser;
import unnamed.CustomProgramManager;
import unnamed.DialogHelper;
import unnamed.EventStoreTask;

import unnamed.MiscUtils;
import unnamed.NavigationManager;
import unnamed.ResultCallbackTask;
import unnamed.RunnableCancelListener;
import unnamed.SaveDrillAction;
import unnamed.Screen;
import unnamed.StringFormatter;
import unnamed.StringUtils;
import unnamed.SyncManager;
import unnamed.TaskRunnable2;

/**
 * The form body comes from the xmlFileId given to onCreateContentView, and the empty onNextClicked
 * and onDrillSaved hooks can be overridden to react to the next button and to saves.
 */
public class CustomDrillFragment extends BaseFragment {
    /**
     * Set to true only when the arguments carry a non-empty customProgramUID, and it picks which
     * UID set, colors and save path every later method uses.
     */
    public boolean inProgram;
    public String customProgramUID, customProgramChapterUID, customProgramDrillUID;
    public SyncManager progressState;
    public CustomProgramManager programManager;
    public CustomProgram customProgram;
    public CustomProgramChapter customProgramChapter;
    public CustomProgramDrill customProgramDrill;
    public String customDrillUID;
    public CustomDrill customDrill;
    /**
     * A value of -1 means the dimension has not been read yet, so each size is read from resources
     * once, on first use, in createItemButton or createColorDot.
     */
    public int itemButtonSize = -1;
    public int itemButtonMarginH = -1;
    public int itemButtonMarginV = -1;
    public int itemButtonLongTextSize = -1;

    @Override
    public final void refresh() {
    }

    /**
     * Makes the same mode-dependent UID test that saveCustomDrillIfNeeded uses to choose between
     * updating a stored drill and adding or skipping one.
     */
    public final boolean hasDrill() {
        return (inProgram && customProgramDrillUID != null) || (!inProgram && customDrillUID != null);
    }

    public final void unregisterFromBus() {
        NavigationManager.getInstance().popCustomDrillEntries(uuid);
    }

    /**
     * The drill travels through the "tempCustomDrill" string preference, not the bundle, and
     * onCreateContentView only reads it when "customDrill" is true, so both are written here
     * together; null UIDs are left out so the receiver's getString returns null for them.
     */
    public final Bundle buildDrillArguments() {
        Bundle args = new Bundle();
        args.putBoolean("customDrill", true);
        // customDrill must be non-null here, because serialize is called on it with no check.
        App.setStringPref("tempCustomDrill", customDrill.serialize());
        if (inProgram) {
            args.putString("customProgramUID", customProgramUID);
            if (customProgramChapterUID != null) {
                args.putString("customProgramChapterUID", customProgramChapterUID);
            }
            if (customProgramDrillUID != null) {
                args.putString("customProgramDrillUID", customProgramDrillUID);
            }
        } else if (customDrillUID != null) {
            args.putString("customDrillUID", customDrillUID);
        }
        return args;
    }

    /**
     * Creates a circular item button with the given view id and text, sized and colored for the
     * current mode; selected chooses the active background over the selector one.
     */
    public final Button createItemButton(int id, CharSequence text, boolean selected) {
        if (itemButtonSize < 0) {
            itemButtonSize = getResources().getDimensionPixelSize(R.dimen.customDrillsForm_itemButtons_size);
        }
        if (itemButtonMarginH < 0) {
            itemButtonMarginH = getResources().getDimensionPixelSize(R.dimen.customDrillsForm_itemButtons_marginH);
        }
        if (itemButtonMarginV < 0) {
            itemButtonMarginV = getResources().getDimensionPixelSize(R.dimen.customDrillsForm_itemButtons_marginV);
        }
        if (itemButtonLongTextSize < 0) {
            itemButtonLongTextSize = getResources().getDimensionPixelSize(R.dimen.customDrillsForm_itemButtons_longTextSize);
        }
        // The button is inflated with no parent, so the root layout params in the XML are not
        // applied; the RelativeLayout params set below give it its size and margins.
        Button button = (Button)layoutInflater.inflate(R.layout.form_circle_button, null);
        button.setText(text);
        final String textUpperUnsafe = button.getText().toString();
        // A label such as "Cmaj7" has five characters and gets the smaller long-text size, while
        // "C" keeps the layout's size; shorter labels that contain "add" or "sus" also switch to
        // the smaller size.
        if (textUpperUnsafe.length() >= 5 || textUpperUnsafe.contains("add") || textUpperUnsafe.contains("sus")) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemButtonLongTextSize);
        }
        button.setSingleLine(true);
        // Program mode takes the background from the program color, and standalone mode always
        // uses the red drawables; setItemBackground follows the same rule.
        if (inProgram) {
            button.setBackgroundResource(CustomProgramManager.getButtonBackground(activity, customProgram, selected));
        }
        else {
            if (selected) {
                button.setBackgroundResource(AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Red, activity));
            } else {
                button.setBackgroundResource(AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Red, activity));
            }
        }
        // The button is square, itemButtonSize on each side, with horizontal and vertical margins
        // added around it.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemButtonSize, itemButtonSize);
        layoutParams.setMargins(itemButtonMarginH, itemButtonMarginV, itemButtonMarginH, itemButtonMarginV);
        button.setLayoutParams(layoutParams);
        button.setId(id);

        return button;
    }

    /**
     * Creates a small numbered badge anchored to the top right corner of the view with id
     * toItemId, so that view must be a sibling in the same RelativeLayout for the alignment rules
     * to resolve.
     */
    public final TextView createColorDot(int id, int toItemId, int number) {
        if (itemButtonSize < 0) {
            itemButtonSize = getResources().getDimensionPixelSize(R.dimen.customDrillsForm_itemButtons_size);
        }
        // The dot is a third of the button size with integer division, so 96 px gives 32 px and
        // 100 px gives 33 px.
        int dotSize = itemButtonSize / 3;
        TextView dot = (TextView)layoutInflater.inflate(R.layout.form_circle_button_dot, null);
        dot.setText(String.valueOf(number));
        if (inProgram) {
            int colorResId;
            // Custom program colors: 1 red, 2 orange, 3 blue, 4 green, 5 arcade
            switch(customProgram.getColor()) {
                case 1:
                    colorResId = AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonDotBackground_Red, activity);
                    break;
                case 2:
                    colorResId = AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonDotBackground_Orange, activity);
                    break;
                case 3:
                    colorResId = AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonDotBackground_Blue, activity);
                    break;
                case 4:
                    colorResId = AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonDotBackground_Green, activity);
                    break;
                case 5:
                    colorResId = AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonDotBackground_Arcade, activity);
                    break;
                // An unknown color is recorded as an exception but does not stop the build; the
                // dot falls back to red, just as createSeparator falls back to the red separator.
                default:
                    MiscUtils.recordException(new RuntimeException("Invalid custom program color: " + customProgram.getColor()));
                    colorResId = AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonDotBackground_Red, activity);
                    break;
            }

            dot.setBackgroundResource(colorResId);
        }
        else {
            dot.setBackgroundResource(AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonDotBackground_Red, activity));
        }
        RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(dotSize, dotSize);
        dotParams.addRule(RelativeLayout.ALIGN_RIGHT, toItemId);
        dotParams.addRule(RelativeLayout.ALIGN_TOP, toItemId);
        dot.setLayoutParams(dotParams);
        dot.setId(id);

        return dot;
    }

    /**
     * The wrapper uses LinearLayout params, so the centering only takes effect when the returned
     * layout is added to a LinearLayout parent.
     */
    public final RelativeLayout createLayout() {
        RelativeLayout layout = new RelativeLayout(activity);
        LinearLayout.LayoutParams layoutWrapper = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutWrapper.gravity = Gravity.CENTER;
        layout.setLayoutParams(layoutWrapper);

        return layout;
    }

    /**
     * Inactive separators always use the plain layout, while active ones take the program color in
     * program mode and red otherwise.
     */
    public final View createSeparator(boolean isActive) {
        if (isActive) {
            if (inProgram) {
                int resId;
                switch(customProgram.getColor()) {
                    case 1:
                        resId = R.layout.form_list_separator_active_red;
                        break;
                    case 2:
                        resId = R.layout.form_list_separator_active_orange;
                        break;
                    case 3:
                        resId = R.layout.form_list_separator_active_blue;
                        break;
                    case 4:
                        resId = R.layout.form_list_separator_active_green;
                        break;
                    case 5:
                        resId = R.layout.form_list_separator_active_arcade;
                        break;
                    default:
                        MiscUtils.recordException(new RuntimeException("Invalid custom program color: " + customProgram.getColor()));
                        resId = R.layout.form_list_separator_active_red;
                        break;
                }

                return layoutInflater.inflate(resId, null);
            }
            else {
                return layoutInflater.inflate(R.layout.form_list_separator_active_red, null);
            }
        }
        else {
            return layoutInflater.inflate(R.layout.form_list_separator, null);
        }
    }

    /**
     * Returns false when program validation fails or when no drill can be found for a screen that
     * needs one, and returns true once the layout is inflated and the next button is wired.
     */
    public final boolean onCreateContentView(ViewGroup parent, int xmlFileId) {
        if (getArguments() != null) {
            customProgramUID = getArguments().getString("customProgramUID");
            // An empty program UID is handled the same as a missing one, which selects standalone
            // mode and reads customDrillUID instead.
            if (customProgramUID != null && !customProgramUID.isEmpty()) {
                inProgram = true;
                progressState = app.getSyncState();
                programManager = app.getUserData(true);
                customProgramUID = getArguments().getString("customProgramUID");
                customProgramChapterUID = getArguments().getString("customProgramChapterUID");
                customProgramDrillUID = getArguments().getString("customProgramDrillUID");
                // The busy flag stays set through validation and loading, and each later return
                // clears it again in program mode, either directly or after inflating.
                progressState.busy = true;
                if (!programManager.validateSelection(uuid, customProgramUID, customProgramChapterUID, customProgramDrillUID, 0L)) {
                    progressState.busy = false;
                    return false;
                }
                customProgram = programManager.getPrograms().get(customProgramUID);
                // The chapter UID decides where the drill is looked up: in that chapter's drills
                // when it is given, otherwise among the program-level drills.
                if (customProgramChapterUID != null) {
                    customProgramChapter = customProgram.getChapter(customProgramChapterUID);
                }
                if (customProgramDrillUID != null) {
                    if (customProgramChapter != null) {
                        customProgramDrill = customProgramChapter.getDrill(customProgramDrillUID);
                    }
                    else {
                        customProgramDrill = customProgram.getDrill(customProgramDrillUID);
                    }
                }
            }
            else {
                customDrillUID = getArguments().getString("customDrillUID");
            }
            String serializedDrill = null;
            // The preference is only consulted when "customDrill" is true, so a value left over
            // from an earlier session is ignored when that flag is false.
            if (getArguments().getBoolean("customDrill", false)) {
                serializedDrill = App.getStringPref("tempCustomDrill", null);
            }
            // A drill passed through the preference wins over the stored one, so edits made on the
            // previous form screen carry forward.
            if (serializedDrill != null) {
                customDrill = new CustomDrill(serializedDrill);
            }
            else {
                if (inProgram && customProgramDrill != null) {
                    // Builds a separate object from the serialized form, so
                    // saveCustomDrillIfNeeded can compare the edited drill against the program's
                    // stored drill.
                    customDrill = new CustomDrill(customProgramDrill.getCustomDrill().serialize());
                }
                else if (!inProgram && customDrillUID != null) {
                    customDrill = DrillParser.loadCustomDrill(customDrillUID);
                }
            }
        }

        // Only the type selection may open without a drill (it makes a new one). Every other subclass
        // backs out here, and it first clears the busy flag that was set during program
        // validation.
        if (customDrill == null && !TextUtils.equals(getClass().getName(), TypeSelectFragment.class.getName())) {
            StringUtils.logError("customDrill must be passed to the fragment.");
            if (inProgram) {
                progressState.busy = false;
            }
            NavigationManager.getInstance().goBackOne(uuid);
            return false;
        }

        // The header color comes from the program color in program mode, or from a theme attribute
        // in standalone mode.
        fragmentView = inflateFragment(R.layout.fragment_base, xmlFileId, parent, inProgram ? CustomProgramManager.getBackgroundColor(activity, customProgram) : AppUtils.resolveThemeData(R.attr.App_ActionBarCustomDrillsColor, activity));

        if (inProgram) {
            progressState.busy = false;
        }

        // Every form layout must contain R.id.next, because the result is used with no null check.
        ImageButton nextButton = (ImageButton)fragmentView.findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        return true;
    }

    public void onNextClicked() {
    }

    public void onDrillSaved() {
    }

    /**
     * Runs onSaveNotNeeded directly after any synchronous outcome and otherwise hands it to the
     * dialog or background task objects, so the caller's continuation is carried along on every
     * path.
     */
    public final void saveCustomDrillIfNeeded(final Runnable onSaveNotNeeded) {
        if (inProgram) {
            if (customProgramDrillUID != null) {
                // A compare result of 0 only continues, a result of 1 writes the drill back with
                // no prompt, and any other result asks the user to save or reset.
                switch (CustomDrill.compare(customProgramDrill.getCustomDrill(), customDrill)) {
                    case 0:
                        String tag = AppLogger.TAG;
                        onSaveNotNeeded.run();
                        break;

                    case 1:
                        progressState.busy = true;
                        // The drill string and drill version are stamped before the program
                        // version, and then the program is run in the background and marked for
                        // sync.
                        customProgramDrill.setCustomDrillString(customDrill.serialize());
                        customProgramDrill.setVersion();
                        customProgram.setVersion();
                        programManager.runInBackground(customProgramUID, false, false);
                        progressState.markSyncNeeded();
                        progressState.busy = false;
                        onSaveNotNeeded.run();
                        break;

                    default:
                        DialogHelper.showConfirmDialog(
                                activity,
                                R.string.custom_program_drill_save_warning_title,
                                R.string.custom_program_drill_save_warning_text,
                                R.string.dialog_save, R.string.dialog_reset,
                                new ResultCallbackTask(this, onSaveNotNeeded, 0),
                                new RunnableCancelListener(onSaveNotNeeded));
                        break;
                }
            } else {
                // Save the new drill to the chapter or program
                progressState.busy = true;
                CustomProgramDrill drill = new CustomProgramDrill();
                drill.setUID(programManager.generateDrillId(customProgram));
                drill.setCustomDrillString(customDrill.serialize());
                drill.setVersion();
                drill.setScoringVersion();
                if (customProgramChapter != null) {
                    customProgramChapter.getDrills().add(drill);
                }
                else {
                    customProgram.getDrills().add(drill);
                }
                customProgram.setVersion();
                progressState.busy = false;
                programManager.runInBackground(customProgramUID, false, false);
                progressState.markSyncNeeded();
                onSaveNotNeeded.run();
            }
        } else {
            if (customDrillUID != null) {
                // The result starts at 1, so if loading or comparing the stored drill throws, the
                // edited drill is still saved with no prompt.
                int result = 1;
                try {
                    result = CustomDrill.compare(DrillParser.loadCustomDrill(customDrillUID), customDrill);
                }
                catch (Exception e) {
                }

                if (result == 0) {
                    String tag = AppLogger.TAG;
                    onSaveNotNeeded.run();
                }
                else if (result == 1 || (result == 2 && StringFormatter.getIntProperty(0, customDrill, "score") == 0)) {
                    BackgroundTasks.getInstance().post(
                            "CustomDrillFragment.saveCustomDrillIfNeeded",
                            new SaveDrillAction(this, new CustomDrill(customDrill.serialize()), onSaveNotNeeded, 0));
                }
                else {
                    DialogHelper.showConfirmDialog(
                            activity,
                            R.string.custom_program_drill_save_warning_title,
                            R.string.quick_custom_drill_save_warning_text,
                            R.string.dialog_save, R.string.dialog_reset,
                            new EventStoreTask(this, new CustomDrill(customDrill.serialize()), onSaveNotNeeded, 1),
                            new ResultCallbackTask(this, onSaveNotNeeded, 1));
                }
            }
            else {
                // A standalone drill with no UID has nothing to compare against, so nothing is
                // saved and the flow just continues.
                onSaveNotNeeded.run();
            }
        }
    }

    /**
     * Applies the same background rule as createItemButton, so an existing view can be recolored
     * when its selection changes.
     */
    public final void setItemBackground(View view, boolean isActive) {
        if (inProgram) {
            view.setBackgroundResource(CustomProgramManager.getButtonBackground(activity, customProgram, isActive));
        }
        else {
            if (isActive) {
                view.setBackgroundResource(AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Red, activity));
            }
            else {
                view.setBackgroundResource(AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Red, activity));
            }
        }
    }

    @Override
    public final String getTitle() {
        return getResources().getString(R.string.title_customdrill);
    }

    /**
     * The refresh item is always hidden, and every other item follows the activity's visibility.
     */
    @Override
    public boolean isMenuItemVisible(int itemId) {
        switch (itemId) {
            case R.id.menu_refresh:
                return false;
        }

        return activity.isMenuItemVisible(itemId);
    }

    @Override
    public final void restoreScrollPosition() {
        // The forms never restore a scroll position.
    }

    /**
     * Sharing is handled only in program mode, where it opens the share screen for this program;
     * in standalone mode the item falls through and returns false, leaving it to other handlers.
     */
    @Override
    public boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share:
                if (inProgram) {
                    Bundle args = new Bundle();
                    args.putString("customProgramUID", customProgramUID);
                    NavigationManager.getInstance().goToScreen2(Screen.SHARE_CUSTOM_PROGRAM, uuid, args);
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Acts only in program mode, where sections 0 and 7 re-run the program manager's selection
     * check between busy flags; all other sections do nothing.
     */
    @Override
    public final void scrollTo2(int currentSection) {
        if (!inProgram) {
            return;
        }
        switch (currentSection) {
            case 0:
            case 7:
                progressState.busy = true;
                programManager.canSelect(uuid, customProgramUID, customProgramChapterUID, customProgramDrillUID);
                progressState.busy = false;
                break;

            default:
                break;
        }
    }

    @Override
    public boolean isFullScreen() {
        // Each query posts a task to the main thread, and the method always reports full screen.
        App.postToMainThread(new TaskRunnable2(17, this));
        return true;
    }

    @Override
    public final void onClick(View view) {
        // Only the next button is dispatched, to the onNextClicked hook, and clicks from other ids
        // are ignored.
        switch (view.getId()) {
            case R.id.next:
                onNextClicked();
                break;

            default:
                break;
        }
    }
}
