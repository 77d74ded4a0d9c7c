/*
 * Supports the screens that edit one custom drill, either inside a custom program (optionally
 * within a chapter) or as a standalone drill. createView reads UIDs from h, resolves the program,
 * chapter and stored drill, and builds the working copy held in drill. The button, dot and
 * separator factories style themselves from the program color or a red default. createDrillBundle
 * passes the working copy onward through the tempCustomDrill preference, and saveDrill writes it
 * back on exit, asking for confirmation when CustomDrill.compare gives neither 0 nor 1. The
 * inProgram flag set in createView picks the branch in nearly every later method.
 */
package com.zalberio.completeeartrainer.fragments.customdrills;

import android.os.Bundle;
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

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.CustomProgram;
import com.zalberio.completeeartrainer.CustomProgramChapter;
import com.zalberio.completeeartrainer.CustomProgramDrill;
import com.zalberio.completeeartrainer.CustomProgramHelper;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completeeartrainer.fragments.BaseFragment;
import com.zalberio.completeeartrainer.fragments.CustomProgramDrillsFragment;
import com.zalberio.completeeartrainer.fragments.CustomTrainingFragment;
import com.zalberio.completeeartrainer.fragments.CustomTrainingWizardFragment;
import com.zalberio.completeeartrainer.fragments.QuickCustomDrillsFragment;
import com.zalberio.completeeartrainer.fragments.ShareCustomProgramFragment;

import app.core.common.ColorUtils;
import app.core.common.CustomDrill;
import app.core.common.DebugTags;
import app.core.common.ProgressStore;
import g.a.a.g_2;
import g.a.a.k.a;

public class CustomDrillFragment extends BaseFragment {
    /**
     * UIDs come from h in createView; programUID, chapterUID and drillUID are used only when
     * inProgram is true, the other two only when it is false.
     */
    public String programUID = null;
    public String chapterUID = null;
    public String drillUID = null;
    public String standaloneDrillUID = null;
    public boolean comingFromWizard = false;

    /**
     * Set only in program mode, so any use outside an inProgram branch would find it null.
     */
    public CustomProgramHelper programHelper;

    public CustomProgram program = null;
    public CustomProgramChapter chapter = null;
    /**
     * Stays null when creating a new drill in a program; saveDrill then appends a fresh
     * CustomProgramDrill instead of comparing.
     */
    public CustomProgramDrill programDrill = null;

    /**
     * True exactly when h held a non-empty customProgramUID at creation.
     */
    public boolean inProgram = false;

    /**
     * Working copy being edited; saveDrill compares it with the stored version before writing.
     */
    public CustomDrill drill;

    /**
     * Shared progress store: busy is raised while program objects are being read or changed and
     * lowered afterwards, and modified is set after a program write is scheduled.
     */
    public ProgressStore saveState;

    public ImageButton nextButton;

    @Override
    public boolean isBackAllowed() {
        return false;
    }

    @Override
    public String getTitle() {
        return A().getString(R.string.title_customdrill);
    }

    @Override
    public boolean hasOptionsMenu() {
        return false;
    }

    @Override
    public boolean hasActionBarTitle() {
        return false;
    }

    @Override
    public boolean handleMenuItem(int itemId) {
        // Refresh is not handled here; every other item goes to the activity.
        if (itemId == R.id.menu_refresh) {
            return false;
        }

        return activity.handleMenuItem(itemId);
    }

    @Override
    public boolean handleShareItem(MenuItem item) {
        // Sharing works at program level, so a standalone drill has nothing to share and the item
        // is not consumed.
        if (item.getItemId() == R.id.menu_share) {
            if(this.inProgram) {
                Bundle extras = new Bundle();
                extras.putString("customProgramUID", programUID);
                activity.switchFragment(ShareCustomProgramFragment.class, extras, null);
                return true;
            }
        }

        return false;
    }

    @Override
    public void refreshIfNeeded() {
        // Skips straight to the next step when refreshing is turned off or the app's refresh state
        // is not ready.
        if(app.skipRefresh || !app.refreshState.isReady())
            nextStep();
    }

    public void nextStep() { }

    @Override
    public void checkEditable() {
        // Standalone drills have no program to open, so there is nothing to check.
        if(!this.inProgram)
            return;

        this.saveState.busy = true;

        // busy wraps the canOpen call and is lowered on both outcomes.
        if(!this.programHelper.canOpen(activity, this.programUID, this.chapterUID, this.drillUID)) {
            this.saveState.busy = false;
            return;
        } else {
            this.saveState.busy = false;
        }
    }

    /**
     * Builds the hand-off for the next screen using the same keys createView reads, so the next
     * fragment gets this working copy back from the tempCustomDrill preference instead of the
     * stored drill.
     */
    public Bundle createDrillBundle() {
        Bundle extras = new Bundle();

        extras.putBoolean("customDrill", true);
        // The drill travels as a serialized preference rather than inside the Bundle; the
        // customDrill flag tells createView to look for it.
        App.setStringPreference("tempCustomDrill", this.drill.serialize());

        if(this.inProgram) {
            extras.putString("customProgramUID", this.programUID);
            if(this.chapterUID != null)
                extras.putString("customProgramChapterUID", this.chapterUID);
            if(this.drillUID != null)
                extras.putString("customProgramDrillUID", this.drillUID);
        } else {
            if(this.standaloneDrillUID != null) {
                extras.putString("customDrillUID", this.standaloneDrillUID);
            }

            // Only standalone drills carry the wizard flag, so navigateBack can return to the
            // wizard later.
            if(this.comingFromWizard)
                extras.putBoolean("comingFromCustomTrainingWizard", true);
        }

        return extras;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if(id == R.id.next)
            this.nextStep();
    }

    public void save() {
        // exit is false here, so saveDrill returns at its first check and never runs the null
        // runnable.
        this.saveDrill(false, null);
    }

    /**
     * Writes the working copy back only when exiting, then always ends by running
     * onFinishRunnable, either directly or from a dialog button. The result of CustomDrill.compare
     * picks the path: 0 means nothing to write, 1 writes silently, and any other value asks the
     * user first.
     */
    public void saveDrill(boolean exit, final Runnable onFinishRunnable) {
        if(!exit)
            return;

        if(this.inProgram) {

            // An existing program drill; without drillUID the drill is new and the else branch
            // appends it.
            if(this.drillUID != null) {
                // Let's check if the saved drill was modified before saving the
                // new one...
                int compareResult = CustomDrill.compare(this.programDrill.getCustomDrill(), this.drill);

                if(compareResult == 0) {
                    String logTag = DebugTags.LOG_TAG;

                    onFinishRunnable.run();
                    return;
                } else if(compareResult == 1) {
                    this.saveState.busy = true;
                    // The drill version and then the program version are bumped before scheduling
                    // the write, so the write covers the new values.
                    this.programDrill.setCustomDrillString(this.drill.serialize());
                    this.programDrill.setVersion();
                    this.program.setVersion();

                    this.programHelper.scheduleWrite(this.programUID, false, false, false);

                    this.saveState.modified = true;
                    this.saveState.busy = false;

                    onFinishRunnable.run();

                    return;
                } else {
                    ColorUtils.showConfirmDialog(activity, R.string.custom_program_drill_save_warning_title, R.string.custom_program_drill_save_warning_text, R.string.dialog_save, R.string.dialog_cancel, 0, new g_2.g_3() {
                        @Override
                        public void a(g_2 dialog, g.a.a.b which) {
                            saveState.busy = true;
                            programDrill.setCustomDrillString(drill.serialize());
                            programDrill.setVersion();
                            // Unlike the silent path, confirming also bumps the scoring version
                            // and removes outdated scores; whether that changed the program is
                            // passed on to scheduleWrite.
                            programDrill.setScoringVersion();

                            boolean programChanged = programHelper.removeOutdatedScores(programUID);
                            program.setVersion();

                            saveState.busy = false;
                            programHelper.scheduleWrite(programUID, false, false, programChanged);
                            saveState.modified = true;

                            onFinishRunnable.run();

                        }
                    }, new g_2.g_3() {
                        @Override
                        public void a(g_2 dialog, g.a.a.b which) {
                            // Cancelling keeps the stored drill untouched and still finishes.
                            onFinishRunnable.run();

                        }
                    });

                    return;
                }
            } else {
                this.saveState.busy = true;

                // New drill: gets a UID from the program helper and goes into the chapter when one
                // is open, otherwise into the program's top-level list.
                CustomProgramDrill programDrill = new CustomProgramDrill();
                programDrill.setUID(this.programHelper.generateUid(this.program));
                programDrill.setCustomDrillString(this.drill.serialize());
                programDrill.setVersion();
                programDrill.setScoringVersion();

                if(this.chapter != null)
                    this.chapter.getDrills().add(programDrill);
                else
                    this.program.getDrills().add(programDrill);

                this.program.setVersion();

                this.saveState.busy = false;
                this.programHelper.scheduleWrite(this.programUID, false, false, false);
                this.saveState.modified = true;

                onFinishRunnable.run();

                return;
            }
        } else {
            if(this.standaloneDrillUID != null) {
                // Let's check if the saved drill was modified before saving the
                // new one...
                int compareResult = 1;
                try {
                    // compareResult stays 1 when this throws, which sends it to the overwrite
                    // branch.
                    compareResult = CustomDrill.compare(a.l0(this.standaloneDrillUID), this.drill);
                } catch (Exception e) {
                    // A stored drill that can't be compared is simply overwritten
                }
                if(compareResult == 0) {
                    String logTag = DebugTags.LOG_TAG;

                    onFinishRunnable.run();
                    return;
                } else if(compareResult == 1 || (compareResult == 2 && this.drill.getInteger("score", 0) == 0)) {
                    // Standalone drills are written with a.k1 and then a.x, with no version or
                    // busy bookkeeping.
                    a.k1(this.standaloneDrillUID, this.drill);
                    a.x();

                    onFinishRunnable.run();

                    return;
                } else {
                    ColorUtils.showConfirmDialog(activity, R.string.custom_program_drill_save_warning_title, R.string.quick_custom_drill_save_warning_text, R.string.dialog_save, R.string.dialog_cancel, 0, new g_2.g_3() {
                        @Override
                        public void a(g_2 dialog, g.a.a.b which) {
                            // Reset score and save
                            drill.properties.remove("score");
                            a.k1(standaloneDrillUID, drill);
                            a.x();

                            onFinishRunnable.run();

                        }
                    }, new g_2.g_3() {
                        @Override
                        public void a(g_2 dialog, g.a.a.b which) {
                            // Reset the drill to the stored value
                            drill = a.l0(standaloneDrillUID);

                            onFinishRunnable.run();

                        }
                    });

                    return;
                }
            }
        }

        // Reached when there is no stored drill to compare against, e.g. a new standalone drill,
        // and only finishes without writing.
        onFinishRunnable.run();
    }

    /**
     * Returns false when the program cannot be opened or the drill is missing, so callers must not
     * use the view then. Every early exit in program mode lowers busy again.
     */
    public boolean createView(int indexInHistory, ViewGroup container) {
        if(this.h != null) {
            this.programUID = this.h.getString("customProgramUID");
            // An empty UID counts as standalone mode, the same as a missing one.
            if(this.programUID != null && !this.programUID.isEmpty()) {

                this.inProgram = true;
                this.saveState = app.getProgressStore();
                this.programHelper = app.getCustomProgramHelper();

                this.programUID = this.h.getString("customProgramUID");
                this.chapterUID = this.h.getString("customProgramChapterUID");
                this.drillUID = this.h.getString("customProgramDrillUID");

                this.saveState.busy = true;

                // canOpen runs before any lookup, so the program, chapter and drill below are read
                // only after it has passed.
                if(!this.programHelper.canOpen(activity, this.programUID, this.chapterUID, this.drillUID)) {
                    this.saveState.busy = false;
                    return false;
                }

                this.program = this.programHelper.getPrograms().get(this.programUID);

                if(this.chapterUID != null)
                    this.chapter = this.program.getChapter(this.chapterUID);

                if(this.drillUID != null)
                    this.programDrill = this.chapter != null ? this.chapter.getDrill(this.drillUID) : this.program.getDrill(this.drillUID);
            } else {
                this.standaloneDrillUID = this.h.getString("customDrillUID");

                this.comingFromWizard = this.h.getBoolean("comingFromCustomTrainingWizard", false);
            }

            String tempCustomDrillString = null;
            // The temporary preference is read only when the bundle's customDrill flag is set, so
            // a stale value from an earlier screen is ignored otherwise.
            if(this.h.getBoolean("customDrill", false))
                tempCustomDrillString = App.getStringPreference("tempCustomDrill", null);
            if(tempCustomDrillString != null) {
                this.drill = new CustomDrill(tempCustomDrillString);
            } else {
                if(this.inProgram && this.programDrill != null)
                    this.drill = new CustomDrill(this.programDrill.getCustomDrill().serialize());
                else if(!this.inProgram && this.standaloneDrillUID != null) {
                   this.drill = a.l0(this.standaloneDrillUID);
                }
            }
        }

        // Every subclass except TypeSelectFragment needs a drill here; without one the problem
        // goes to a.b1, busy is lowered and the screen goes back.
        if(!getClass().getSimpleName().equals("TypeSelectFragment") && this.drill == null) {
            a.b1(new IllegalStateException("customDrill must be passed to the fragment."));
            if(this.inProgram)
                this.saveState.busy = false;
            activity.goBack();
            return false;
        }

        //noinspection ConstantConditions
        rootView = inflateBaseView(R.layout.fragment_base, indexInHistory, container, this.inProgram ? CustomProgramHelper.getBackgroundColor(activity, this.program) : a.w0(activity, R.attr.App_ActionBarCustomDrillsColor));

        if(this.inProgram) {
            this.saveState.busy = false;
        }

        this.nextButton = (ImageButton)rootView.findViewById(R.id.next);
        // The next button routes through onClick to nextStep.
        this.nextButton.setOnClickListener(this);

        return true;
    }

    @Override
    public void refresh() {}

    /**
     * Dimensions are cached lazily; -1 marks a value not yet read from resources.
     */
    public int itemButtonSize = -1;
    public int itemButtonMarginH = -1;
    public int itemButtonMarginV = -1;
    public int itemButtonLongTextSize = -1;

    /**
     * Buttons are sized for a RelativeLayout parent, such as one from createButtonsLayout; id lets
     * createDotView anchor to them.
     */
    public Button createDrillButton(int id, CharSequence text, boolean active) {
        if(this.itemButtonSize < 0)
            this.itemButtonSize = A().getDimensionPixelSize(R.dimen.customDrillsForm_itemButtons_size);
        if(this.itemButtonMarginH < 0)
            this.itemButtonMarginH = A().getDimensionPixelSize(R.dimen.customDrillsForm_itemButtons_marginH);
        if(this.itemButtonMarginV < 0)
            this.itemButtonMarginV = A().getDimensionPixelSize(R.dimen.customDrillsForm_itemButtons_marginV);
        if(this.itemButtonLongTextSize < 0)
            this.itemButtonLongTextSize = A().getDimensionPixelSize(R.dimen.customDrillsForm_itemButtons_longTextSize);

        Button button = (Button)inflater.inflate(R.layout.form_circle_button, null);

        button.setText(text);
        String buttonText = button.getText().toString();

        // Long labels get a smaller font so they fit in the circle
        if(buttonText.length() >= 5 || buttonText.contains("add") || buttonText.contains("sus"))
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.itemButtonLongTextSize);

        button.setSingleLine(true);

        if(this.inProgram) {
            button.setBackgroundResource(CustomProgramHelper.getButtonBackground(activity, this.program, active));
        } else {
            if(active)
                button.setBackgroundResource(a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Red));
            else
                button.setBackgroundResource(a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Red));
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.itemButtonSize, this.itemButtonSize);
        lp.setMargins(this.itemButtonMarginH, this.itemButtonMarginV, this.itemButtonMarginH, this.itemButtonMarginV);
        button.setLayoutParams(lp);

        button.setId(id);

        return button;
    }

    /**
     * Draws a small numbered badge pinned to the top-right corner of the view with anchorId; both
     * must share a RelativeLayout parent for the alignment rules to work.
     */
    public TextView createDotView(int id, int anchorId, int number) {

        if(this.itemButtonSize < 0)
            this.itemButtonSize = A().getDimensionPixelSize(R.dimen.customDrillsForm_itemButtons_size);

        // One third of the button size, e.g. a 120 px button gets a 40 px dot.
        int dotSize = this.itemButtonSize / 3;

        TextView dot = (TextView)inflater.inflate(R.layout.form_circle_button_dot, null);
        dot.setText("" + number);

        if(this.inProgram) {
            int resourceId;
            // Program colors 1 to 5 map to themed dot backgrounds; any other value goes to a.b1
            // and falls back to red.
            switch (this.program.getColor()) {
                case 1:
                    resourceId = a.x0(activity, R.attr.App_CustomDrillsFormItemButtonDotBackground_Red);
                    break;
                case 2:
                    resourceId = a.x0(activity, R.attr.App_CustomDrillsFormItemButtonDotBackground_Orange);
                    break;
                case 3:
                    resourceId = a.x0(activity, R.attr.App_CustomDrillsFormItemButtonDotBackground_Blue);
                    break;
                case 4:
                    resourceId = a.x0(activity, R.attr.App_CustomDrillsFormItemButtonDotBackground_Green);
                    break;
                case 5:
                    resourceId = a.x0(activity, R.attr.App_CustomDrillsFormItemButtonDotBackground_Arcade);
                    break;
                default:
                    a.b1(new RuntimeException("Invalid custom program color: " + this.program.getColor()));
                    resourceId = a.x0(activity, R.attr.App_CustomDrillsFormItemButtonDotBackground_Red);
            }
            dot.setBackgroundResource(resourceId);
        } else {
            dot.setBackgroundResource(a.x0(activity, R.attr.App_CustomDrillsFormItemButtonDotBackground_Red));
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dotSize, dotSize);
        lp.addRule(RelativeLayout.ALIGN_RIGHT, anchorId);
        lp.addRule(RelativeLayout.ALIGN_TOP, anchorId);
        dot.setLayoutParams(lp);

        dot.setId(id);

        return dot;
    }

    /**
     * Program drills return to the drill list; standalone drills return to the wizard if they came
     * from it, else to the quick list when a.n0() is non-null, else to custom training.
     */
    public void navigateBack() {
        if(this.inProgram) {
            this.openProgramDrills();
        } else {
            if(this.comingFromWizard) {
                activity.switchFragment(CustomTrainingWizardFragment.class, null, null);
            } else if(a.n0() != null) {
                activity.switchFragment(QuickCustomDrillsFragment.class, null, null);
            } else {
                activity.switchFragment(CustomTrainingFragment.class, null, null);
            }
        }
    }

    public void openProgramDrills() {
        Bundle extras = new Bundle();
        // The chapter UID is kept so the list reopens in the same chapter.
        extras.putString("customProgramUID", this.programUID);
        if(this.chapterUID != null)
            extras.putString("customProgramChapterUID", this.chapterUID);
        activity.switchFragment(CustomProgramDrillsFragment.class, extras, null);
    }

    /**
     * Active separators follow the program color (1 to 5, red on any other value or outside a
     * program); inactive ones use a single layout.
     */
    public View createSeparator(boolean active) {
        if(active) {
            int resourceId;
            if(this.inProgram) {
                switch (this.program.getColor()) {
                    case 1:
                        resourceId = R.layout.form_list_separator_active_red;
                        break;
                    case 2:
                        resourceId = R.layout.form_list_separator_active_orange;
                        break;
                    case 3:
                        resourceId = R.layout.form_list_separator_active_blue;
                        break;
                    case 4:
                        resourceId = R.layout.form_list_separator_active_green;
                        break;
                    case 5:
                        resourceId = R.layout.form_list_separator_active_arcade;
                        break;
                    default:
                        a.b1(new RuntimeException("Invalid custom program color: " + this.program.getColor()));
                        resourceId = R.layout.form_list_separator_active_red;
                }

                return inflater.inflate(resourceId, null);
            } else {
                return inflater.inflate(R.layout.form_list_separator_active_red, null);
            }
        } else {
            return inflater.inflate(R.layout.form_list_separator, null);
        }
    }

    public RelativeLayout createButtonsLayout() {
        RelativeLayout buttonsLayout = new RelativeLayout(activity);

        // The params are LinearLayout ones, so the returned layout belongs in a LinearLayout
        // parent, centered and wrapping its buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        buttonsLayout.setLayoutParams(lp);

        return buttonsLayout;
    }

    /**
     * Uses the same backgrounds as createDrillButton, so a button's active state can be changed
     * after it is created.
     */
    public void setItemBackground(View button, boolean active) {
        if(this.inProgram) {
            button.setBackgroundResource(CustomProgramHelper.getButtonBackground(activity, this.program, active));
        } else {
            if(active)
                button.setBackgroundResource(a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Red));
            else
                button.setBackgroundResource(a.x0(activity, R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Red));
        }
    }

}
