/*
 * Shows a custom program's chapters as cards and lets the program's creator add, rename, delete
 * (with undo), reorder, cut, copy and paste them. onCreateView checks the arguments, resolves the
 * program through the helper, sends programs without chapters to the drills screen, measures
 * whether the card action bar fits, and adds the score header. setUpCardLists then rebuilds one
 * card per chapter with createChapterView, which also wires each card's open, long-press and owner
 * action buttons. Every edit follows the same order: raise saveState.isModifying, change the
 * chapter list, call program.setVersion, helper.scheduleWrite and set saveState.isDirty, then
 * update the cards through cardsEditor. Actions that must not overlap a running save wait through
 * saveState.waitForSave and then call themselves again.
 */
package com.zalberio.completeeartrainer.fragments;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberio.completeeartrainer.CustomProgram;
import com.zalberio.completeeartrainer.CustomProgramChapter;
import com.zalberio.completeeartrainer.CustomProgramClipBoard;
import com.zalberio.completeeartrainer.CustomProgramDrill;
import com.zalberio.completeeartrainer.CustomProgramDrillScore;
import com.zalberio.completeeartrainer.CustomProgramHelper;
import com.zalberio.completeeartrainer.CustomProgramScores;
import com.zalberio.completeeartrainer.R;

import common.core.app.ColorUtils;
import common.core.app.ProgressStore;
import common.core.app.helpers.HelperPrefs;

import f.s.k_2;
import g.a.a.b;
import g.a.a.g_2;
import g.a.a.k.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fields such as activity, appState, cardsEditor, listOfCards, listOfCardsLeft, listOfCardsRight,
 * rootView and layoutInflater are not declared here, so they are inherited; the overrides below
 * plug chapter-specific behaviour into the superclass's card, menu and edit-mode flow.
 */
public class CustomProgramChaptersFragment extends FlexibleEditableCardsFragment {


    public static final int DEFAULT_INDEX = 0;


    /**
     * Computed once in onCreateView, and only for the owner; createChapterView reads it to choose
     * between the two action bar layouts, so cards built before onCreateView finishes would use
     * the default false.
     */
    public boolean useAltActionBar = false;


    /**
     * program, saveState, helper and programUID are set in onCreateView; setUpCardLists looks
     * program up again by programUID on every rebuild, so a newer instance from the helper
     * replaces the old reference.
     */
    public CustomProgram program;
    public ProgressStore saveState;
    public CustomProgramHelper helper;
    public String programUID;


    /**
     * Assigned from program.getChapters() in setUpCardLists; most edits below go through this
     * field, while some paste paths call program.getChapters() directly and then count with
     * chapters.size().
     */
    public List<CustomProgramChapter> chapters;
    /**
     * True when the program's creator equals the current user's UID; it decides edit support,
     * which card layout is inflated, whether action bars and long-press exist, and whether sharing
     * opens here.
     */
    public boolean isOwner;
    /**
     * Both colors come from CustomProgramHelper for this program; headerColor paints the flexible
     * header and accentColor tints completion bars and the perfect badge.
     */
    public int headerColor;
    public int accentColor;


    /**
     * Only the most recently deleted chapter and its former index are kept for undo; a second
     * delete overwrites both before an earlier snackbar is acted on.
     */
    public CustomProgramChapter pendingChapter;
    public int pendingChapterIndex;


    /**
     * Non-owners never get edit mode, which in turn hides the add button flow, action bars and
     * paste entries that depend on isEditModeActive.
     */
    @Override
    public boolean isEditSupported() {

        return isOwner;

    }


    @Override
    public String getTitle() {

        return program.getDisplayName(saveState.currentUser.getUID());

    }


    /**
     * Decides per menu entry whether it is shown as enabled; unknown ids fall through to the
     * superclass.
     */
    @Override
    public boolean isMenuItemEnabled(int menuItemId) {

        switch (menuItemId) {

            case R.id.menu_add_shortcut:
                // Needs the helper and a positive result from f.h.c.b.a.a for the activity before
                // offering to pin a shortcut.
                return helper != null && f.h.c.b.a.a(activity);

            case R.id.menu_edit_program:
                // Editing, deleting and removing users are creator-only, while leaving is offered
                // only to a non-creator, so the two groups never appear together.
                return program.getCreator() == saveState.currentUser.getUID();

            case R.id.menu_delete_program:
                return program.getCreator() == saveState.currentUser.getUID();

            case R.id.menu_leave_program:
                return program.getCreator() != saveState.currentUser.getUID();

            case R.id.menu_remove_user:
                return program.getCreator() == saveState.currentUser.getUID();

            case R.id.menu_reset_scores:
                return true;

            case R.id.menu_refresh:
                return true;

            case R.id.menu_copy_all_chapters:
                // Copy and cut of all chapters need edit mode and at least one chapter; a null
                // list counts as empty.
                return isEditModeActive() && (chapters != null && chapters.size() > 0);

            case R.id.menu_cut_all_chapters:
                return isEditModeActive() && (chapters != null && chapters.size() > 0);

            case R.id.menu_paste_all_chapters:
                // Pasting all chapters is tied to a clipboard for which isSingleDrill is true, the
                // same check pasteChapter uses to delegate to pasteAllChapters.
                return helper != null && isEditModeActive() &&
                        helper.clipBoard != null && helper.clipBoard.isSingleDrill();

            case R.id.menu_paste_chapter:
                // Pasting one chapter needs edit mode and a clipboard holding a chapter.
                return helper != null && isEditModeActive() &&
                        helper.clipBoard != null && helper.clipBoard.isChapter();

            default:
                return super.isMenuItemEnabled(menuItemId);

        }

    }


    /**
     * Drag reordering is turned off while edit mode is active, where the move up and down buttons
     * take over.
     */
    @Override
    public boolean isReorderEnabled() {

        return super.isReorderEnabled() && !isEditModeActive();

    }


    /**
     * Rebuilds the cards once the pending save finishes; on failure it still rebuilds from local
     * data and then shows the retry snackbar.
     */
    @Override
    public void reloadAfterSync() {

        ProgressStore.Callback callback = new ProgressStore.Callback() {
            @Override
            public void onSyncSuccess() {
                // The callback can run after the fragment has been detached, so views are touched
                // only while isAdded is true.
                if (isAdded()) {
                    reloadCards();
                }
            }
            @Override
            public void onSyncFailed(int errorCode) {
                if (isAdded()) {
                    reloadCards();
                    showRetryError();
                }
            }
        };

        // A save in progress is joined with whenSaved; otherwise whenSavedDelayed is called with a
        // zero delay so the callback still runs through the store.
        if (saveState.isSaving) {
            saveState.whenSaved(callback);
        } else {
            saveState.whenSavedDelayed(callback, 0);
        }

    }


    /**
     * Returns null instead of a view in three cases: no arguments, helper.canOpen refusing the
     * program, or a program without chapters, which is redirected to the drills fragment.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);

        saveState = appState.getProgressStore();
        helper = appState.getCustomProgramHelper();

        // Check if the arguments are ok
        Bundle bundle = getArguments();
        // Without arguments there is no program UID, so the exception is handed to a.b1 and the
        // screen is closed.
        if (bundle == null) {
            a.b1(new IllegalStateException("CustomProgramChaptersFragment called without args"));
            activity.finishFragment(false);
            return null;
        }

        // isModifying is raised before canOpen and the program lookup and lowered again on every
        // return path that follows, including both early returns.
        saveState.isModifying = true;
        programUID = bundle.getString("customProgramUID");
        // The extra arguments are passed as null here and in setUpCardLists; when canOpen returns
        // false nothing is built.
        if (!helper.canOpen(activity, programUID, null, null)) {
            saveState.isModifying = false;
            return null;
        }
        program = helper.getPrograms().get(programUID);
        // Ownership is decided before any layout work because the width estimate below and the
        // card layouts depend on it.
        isOwner = program.getCreator() == saveState.currentUser.getUID();
        // A program without chapters has no use for this screen, so the same program UID is
        // forwarded to CustomProgramDrillsFragment.
        if (!program.isWithChapters()) {
            // This program has no chapters, so let's proceed to the drills fragment
            saveState.isModifying = false;
            Bundle args = new Bundle();
            args.putString("customProgramUID", programUID);
            activity.navigate(CustomProgramDrillsFragment.class, args, null);
            return null;
        }

        activity.getApplicationContext().getPackageName();

        // Colors are fixed per program at creation; setUpCardLists does not recompute them after a
        // reload.
        headerColor = CustomProgramHelper.getBackgroundColor(activity, program);
        accentColor = CustomProgramHelper.getSecondaryColor(activity, program);

        rootView = createFlexibleLayout(R.layout.fragment_base_flexiblespace, R.layout.fragment_flexible_cards, viewGroup, headerColor);
        setHeaderImage(CustomProgramHelper.normalizeImage(program));

        // Only owners get an action bar, so only they need the fit check; for others
        // useAltActionBar stays false.
        if (isOwner) {

            // Estimate the width the card action bar needs, to fall back on the alternative layout when it doesn't fit

            int paddings = activity.statusBarHelper.isWide() ? 3 : 2;

            // Outer card-list padding: three paddings on a wide layout and two otherwise, each
            // enlarged by 4 dp below API 21; for example a 16 px padding on a wide API 21+ screen
            // gives 48 px.
            int totalWidth =
                    (getResources().getDimensionPixelSize(R.dimen.listOfCards_padding)
                            + (Build.VERSION.SDK_INT < 21 ? activity.statusBarHelper.dpToPx(4.0F) : 0)) * paddings
            ;


            // Action bar left plus right padding, counted twice on a wide layout and once
            // otherwise.
            int timesActionBarSizes = activity.statusBarHelper.isWide() ? 2 : 1;

            totalWidth +=
                    (
                            getResources().getDimensionPixelSize(R.dimen.card_actionBar_paddingLeft) +
                            getResources().getDimensionPixelSize(R.dimen.card_actionBar_paddingRight)
                    )
                            *
                    timesActionBarSizes;


            // Icon slots are 10 on a wide layout and 5 otherwise; each adds its own size plus
            // padding on both sides, with the icon at 16 dp under 600 dp screen width and 18 dp
            // from there up.
            int icons = activity.statusBarHelper.isWide() ? 10 : 5;
            int iconSize = activity.statusBarHelper.dpToPx(
                    activity.statusBarHelper.getScreenWidthDp() < 600 ? 16.0F : 18.0F);

            totalWidth +=
                    (
                            2 * getResources().getDimensionPixelSize(R.dimen.card_actionIcon_paddingLR) +
                            iconSize
                    )
                            *
                    icons
            ;


            // Spacing between actions, 8 on a wide layout and 4 otherwise.
            int actions = activity.statusBarHelper.isWide() ? 8 : 4;

            totalWidth +=
                    actions
                            *
                    getResources().getDimensionPixelSize(R.dimen.card_action_padding)
            ;


            int timesSizes = activity.statusBarHelper.isWide() ? 2 : 1;

            // The values a.v0 returns for the upper-cased rename and delete labels at the action
            // text size are added, doubled on a wide layout, to the running total.
            int renameWidth=
                    a.v0(
                            activity,
                            getResources().getString(R.string.dialog_rename).toUpperCase(),
                            getResources().getDimensionPixelSize(R.dimen.card_action_textSize)
                    )
                            *
                    timesSizes;
            totalWidth += renameWidth;

            timesSizes = activity.statusBarHelper.isWide() ? 2 : 1;

            int deleteWidth=
                    a.v0(
                            activity,
                            getResources().getString(R.string.dialog_delete).toUpperCase(),
                            getResources().getDimensionPixelSize(R.dimen.card_action_textSize)
                    )
                            *
                    timesSizes;
            totalWidth += deleteWidth
            ;

            // The alternative action bar is used as soon as the estimated total exceeds the
            // content width; an exact fit keeps the default layout.
            useAltActionBar = totalWidth > activity.statusBarHelper.getContentWidth();

        }

        // The score header appears only with scoring enabled; passing this as listener only when
        // leaderboards are enabled is what makes onClick open the leaderboard.
        if (program.isScoringEnabled()) {
            addHeaderAction(String.format(getResources().getString(R.string.score), helper.getProgramScore(program)), R.drawable.ic_score,
                    program.areLeaderboardsEnabled() ? this : null);
        }

        // Lowered before applyEditMode so the edit-mode switch does not run with the flag still
        // up.
        saveState.isModifying = false;

        // Re-enters edit mode when the helper is marked dirty and the user owns the program;
        // toggleEditMode sets helper.dirty to the edit state, so leaving the screen mid-edit
        // reopens it in edit mode.
        applyEditMode(isEditModeActive() || (helper.dirty && isOwner), false, false);

        // Starts on the first page, the value DEFAULT_INDEX also holds.
        setCurrentPage(0);

        return rootView;

    }


    /**
     * Rebuilds all chapter cards from the current program; called on first display and again from
     * onVisible and reloadAfterSync.
     */
    @Override
    public void setUpCardLists() {

        super.setUpCardLists();

        // With two columns both are cleared and filling starts on the left; with one column only
        // listOfCards is cleared.
        if (listOfCardsLeft != null) {
            listOfCardsLeft.removeAllViews();
            listOfCardsRight.removeAllViews();
            listOfCards = listOfCardsLeft;
        }
        else {
            listOfCards.removeAllViews();
        }

        // The flag is raised for the whole rebuild and lowered on every exit, so other code sees
        // the chapter list as being modified while cards are created.
        saveState.isModifying = true;

        if (!helper.canOpen(activity, programUID, null, null)) {
            saveState.isModifying = false;
            return;
        }

        // The program is looked up again since a sync may have replaced it or changed its owner or
        // structure since onCreateView.
        program = helper.getPrograms().get(programUID);
        isOwner = program.getCreator() == saveState.currentUser.getUID();
        if (!program.isWithChapters()) {
            // This program in the meantime has become no-chapter,
            // so let's proceed to the drills fragment
            saveState.isModifying = false;
            Bundle args = new Bundle();
            args.putString("customProgramUID", programUID);
            activity.navigate(CustomProgramDrillsFragment.class, args, null);
            return;
        }

        // A null chapter list builds no cards but still lowers the flag and shows overlay helpers.
        chapters = program.getChapters();
        if (chapters != null) {
            for (int i = 0; i < chapters.size(); i++) {
                // The right column starts at index (size + 1) / 2; with 5 chapters that is index
                // 3, so chapters 1 to 3 go left and 4 and 5 go right, and with 4 chapters the
                // split is 2 and 2.
                if (listOfCardsRight != null && i == (chapters.size()+1)/2) {
                    // With two columns, the second half of the cards goes to the right one
                    listOfCards = listOfCardsRight;
                }
                View chapterView = createChapterView(i+1, chapters.get(i));
                listOfCards.addView(chapterView);
                // Each card's action state is set as soon as it is added, and the options menu is
                // refreshed once per card.
                onPageSelected(i);
                activity.invalidateOptionsMenu();
            }
        }

        // Overlay helpers are checked after the flag is lowered, which makes them depend on the
        // final chapter count.
        saveState.isModifying = false;

        showOverlayHelpers();

    }


    /**
     * Outside edit mode the progress is saved right away; in edit mode saving waits until
     * toggleEditMode leaves edit mode.
     */
    @Override
    public void onHide() {

        if (!isEditModeActive()) {
            saveState.saveDelayed(activity, 0);
        }

    }


    /**
     * Rebuilds only when the fragment is displayed, so a hidden fragment does not recreate its
     * cards.
     */
    @Override
    public void onVisible() {

        if (isDisplayed) setUpCardLists();

    }


    /**
     * After the superclass's back handling, the app navigates explicitly to
     * CustomTrainingFragment, whatever screen opened this one.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        activity.navigate(CustomTrainingFragment.class, null, null);

    }


    /**
     * Fills the share string with the program's display name for -1, its share UID and its current
     * score.
     */
    @Override
    public String getShareText() {

        return String.format(
                getResources().getString(R.string.share_custom_program_score),
                program.getDisplayName(-1),
                program.getShareUID(),
                helper.getProgramScore(program)
        );

    }


    /**
     * Refresh is consumed here without action, while every other entry is passed to the activity;
     * onOptionsItemSelected handles refresh separately through reloadProgram.
     */
    @Override
    public boolean handleMenuItem(int menuItemId) {

        switch (menuItemId) {

            case R.id.menu_refresh:

                return true;

            default:

                // Let our activity do it
                return activity.onMenuItemSelected(menuItemId);

        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Bundle args;

        switch (item.getItemId()) {

            case R.id.menu_add_shortcut:

                // Pinning is delegated to CustomProgramHelper with this program, the progress
                // store and the activity.
                CustomProgramHelper.pinShortcut(program, saveState, activity);

                return true;

            case R.id.menu_edit_program:

                // Open the program editor
                openProgramEditor();
                return true;

            case R.id.menu_paste_chapter:
                pasteChapter(null);
                return true;

            case R.id.menu_paste_all_chapters:
                pasteAllChapters(null);
                return true;

            case R.id.menu_cut_all_chapters:

                // Cut all and copy all store the whole program on the clipboard; they differ only
                // in the first argument, which the per-card buttons also pass as true for cut and
                // false for copy and which paste reads back as clipBoard.cut.
                helper.clipBoard = new CustomProgramClipBoard(true, programUID, null, null, true, false);
                activity.invalidateOptionsMenu();
                cardsEditor.refreshCards(null);
                return true;

            case R.id.menu_copy_all_chapters:

                // Refreshing the menu and all cards makes every card's paste and cut state reflect
                // the new clipboard at once.
                helper.clipBoard = new CustomProgramClipBoard(false, programUID, null, null, true, false);
                activity.invalidateOptionsMenu();
                cardsEditor.refreshCards(null);
                return true;

            case R.id.menu_delete_program:

                // Deletion runs only after the confirm button; the cancel button has no callback.
                ColorUtils.showDialog(
                        activity,
                        R.string.custom_program_delete_warning_title,
                        R.string.custom_program_delete_warning_text,
                        R.string.dialog_delete, R.string.dialog_cancel, 0,
                        new g_2.g_3() {

                            @Override
                            public void a(g_2 dialog, b which) {
                                // Delete the program
                                deleteProgram(CustomProgramChaptersFragment.this);
                            }

                        },
                        null
                );

                return true;

            case R.id.menu_leave_program:

                // A non-creator leaving uses the same deleteProgram path, which marks the program
                // for deletion and schedules its write.
                ColorUtils.showDialog(
                        activity,
                        R.string.custom_program_leave_warning_title,
                        R.string.custom_program_leave_warning_text,
                        R.string.dialog_leave, R.string.dialog_cancel, 0,
                        new g_2.g_3() {

                            @Override
                            public void a(g_2 dialog, b which) {
                                // Leaving goes through the same path as deleting
                                deleteProgram(CustomProgramChaptersFragment.this);
                            }

                        },
                        null
                );

                return true;

            case R.id.menu_reset_scores:

                resetScores();
                return true;

            case R.id.menu_refresh:

                reloadProgram();
                return true;

            case R.id.menu_remove_user:

                helper.showRemoveUserDialog(programUID, activity, null);
                return true;

            case R.id.menu_share:

                // Only the owner reaches the share screen here; for others the break falls through
                // to the superclass.
                if (isOwner) {
                    args = new Bundle();
                    args.putString("customProgramUID", programUID);
                    activity.navigate(ShareCustomProgramFragment.class, args, null);
                    return true;
                }
                else {
                    break;
                }

        }

        return super.onOptionsItemSelected(item);

    }


    /**
     * Updates the action buttons of the card at position for the owner; position must be a valid
     * index into chapters, because the cut check reads that chapter's UID.
     */
    @Override
    public void onPageSelected(int position) {

        CustomProgramClipBoard clipBoard = helper.clipBoard;

        if (isOwner) {
            // Third argument: true when the clipboard holds a chapter or all chapters, so paste is
            // possible; fourth: true in edit mode when the clipboard is a cut of this very chapter
            // or of this program's chapters, marking the card as cut.
            cardsEditor.setCardActions(
                    position, isEditModeActive(),
                    clipBoard != null && (clipBoard.isChapter() || clipBoard.isSingleDrill()),
                    isEditModeActive() && clipBoard != null && clipBoard.cut &&
                    (
                            clipBoard.matchesChapterWithName(programUID, chapters.get(position).getUID()) ||
                            clipBoard.matchesSingleDrill(programUID)
                    )
            );
        }

    }


    /**
     * Switches edit mode, but only when not entering it during a save; a request to enter edit
     * mode while saving waits for the save and then calls itself again.
     */
    @Override
    public void toggleEditMode(final boolean animate, final boolean adjustFab) {

        // Leaving edit mode is always allowed; entering it needs no save in progress.
        if (isEditModeActive() || !saveState.isSaving) {

            applyEditMode(!isEditModeActive(), animate, adjustFab);

            // Mirrors edit mode into helper.dirty, which onCreateView reads to reopen edit mode.
            helper.dirty = isEditModeActive();

            // Lock overlays only change for progressively unlocked programs, because locked cards
            // show differently in and out of edit mode.
            if (program.isProgressivelyUnlocked()) {
                // Number of the first locked chapter: the one after the first chapter not yet completed, 0 if none
                int firstToUnlock = 0;
                // Scans all chapters but the last and stops at the first whose progress is under
                // 100. With progress 100, 60 and 0 over three chapters, i = 1 gives firstToUnlock
                // = 3, locking only the third card. If only the last chapter is incomplete,
                // firstToUnlock stays 0 and nothing is locked.
                if (program.isProgressivelyUnlocked() && program.isProgressionEnabled() && program.areStarsEnabled()) {
                    for (int i = 0; i < program.getChapters().size() - 1; i++) {
                        if (helper.getChapterProgress(program, program.getChapters().get(i)) < 100) {
                            firstToUnlock = i + 2;
                            break;
                        }
                    }
                }
                if (chapters != null) {
                    for (int i=0; i<chapters.size(); i++) {
                        View cardView = cardsEditor.getCardView(i);
                        // firstToUnlock is a 1-based chapter number, so index firstToUnlock - 1
                        // and everything after it is locked.
                        boolean locked = firstToUnlock != 0 && i >= firstToUnlock-1;
                        FrameLayout cardSelectorLayout = (FrameLayout) cardView.findViewById(R.id.card_selector);
                        ImageView cardLock = (ImageView) cardView.findViewById(R.id.card_lock);
                        if (locked) {
                            // In edit mode a locked card loses its lock image, with the plain
                            // hatching selector below API 21 and no foreground from API 21;
                            // outside edit mode it gets the locked hatching and a visible lock.
                            // Each branch runs only when the lock's visibility differs, so cards
                            // already in the right state are left alone.
                            if (isEditModeActive() && cardLock.getVisibility() != View.INVISIBLE) {
                                if (Build.VERSION.SDK_INT < 21) {
                                    cardSelectorLayout.setForeground(getResources().getDrawable(a.x0(
                                            activity,
                                            R.attr.App_HatchingSelector
                                    )));
                                } else {
                                    cardSelectorLayout.setForeground(null);
                                }
                                cardLock.setVisibility(View.INVISIBLE);
                            } else if (cardLock.getVisibility() != View.VISIBLE) {
                                cardSelectorLayout.setForeground(getResources().getDrawable(a.x0(
                                        activity,
                                        R.attr.App_HatchingLockedSelector
                                )));
                                cardLock.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Unlocked cards lose any lock image; the visibility check skips cards
                            // that are already unlocked.
                            if (cardLock.getVisibility() != View.GONE) {
                                if (Build.VERSION.SDK_INT < 21) {
                                    cardSelectorLayout.setForeground(getResources().getDrawable(a.x0(
                                            activity,
                                            R.attr.App_HatchingSelector
                                    )));
                                } else {
                                    cardSelectorLayout.setForeground(null);
                                }
                                cardLock.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }

            showOverlayHelpers();

            // Save some time after the user has exited edit mode
            if (!isEditModeActive()) {
                // Leaving edit mode schedules a save one second later.
                saveState.saveDelayed(activity, 1000);
            }

        }
        else {

            // Both outcomes retry the toggle once the save is over; a failure additionally shows
            // the retry snackbar.
            saveState.waitForSave(activity, new ProgressStore.Callback() {
                @Override
                public void onSyncSuccess() {
                    if (isAdded()) {
                        toggleEditMode(animate, adjustFab);
                    }
                }
                @Override
                public void onSyncFailed(int errorCode) {
                    if (isAdded()) {
                        showRetryError();
                        toggleEditMode(animate, adjustFab);
                    }
                }
            });

        }

    }


    /**
     * Adds a chapter in edit mode and does nothing outside it; at 20 chapters or more only a
     * snackbar with the limit is shown.
     */
    @Override
    public void onFloatingActionButtonClick() {

        if (isEditModeActive()) {

            if (chapters.size() >= 20) {

                ColorUtils.showSnackbar(String.format(
                        getResources().getString(R.string.error_snack_max_chapters),
                        20
                ));

            }
            else {

                // Put up a dialog with an editText
                g_2.a builder = new g_2.a(activity);
                builder.b_3 = getResources().getString(R.string.custom_program_chapter_name_title);
                builder.b(getResources().getString(R.string.custom_program_chapter_name_text));
                builder.a0 = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                g_2.a dialogBuilder = builder.i(R.string.dialog_cancel);
                dialogBuilder.j(R.string.dialog_create);
                dialogBuilder.f(CustomProgramChapter.NAME_MINIMUM_LENGTH, CustomProgramChapter.NAME_MAXIMUM_LENGTH,
                        a.w0(activity, R.attr.App_InputDialog_InvalidColor));
                // The name input starts empty; the minimum and maximum name lengths from
                // CustomProgramChapter are passed to the builder together with a color attribute.
                dialogBuilder.e("", "", new g_2.c() {

                            @Override
                            public void a(g_2 dialog, CharSequence input) {

                                // Trims the input and collapses runs of spaces, so "  Major
                                // scales " becomes "Major scales"; an input that is empty after
                                // trimming adds nothing.
                                String name = input.toString().trim().replaceAll(" +", " ");

                                if (!name.isEmpty()) {

                                    saveState.isModifying = true;

                                    // Create the chapter
                                    CustomProgramChapter chapter = new CustomProgramChapter();
                                    // The new chapter receives a UID generated for this program
                                    // and starts with no drills.
                                    chapter.setUID(helper.generateUid(program));
                                    chapter.setName(name);

                                    // Add it to the list of the chapters
                                    chapters.add(chapter);
                                    // The program has been modified, we need to set a new version
                                    program.setVersion();
                                    saveState.isModifying = false;

                                    // Save it
                                    helper.scheduleWrite(programUID, false, false, false);

                                    // Flagged dirty after scheduling the write, as in every other
                                    // edit in this class.
                                    saveState.isDirty = true;

                                    // Let's add a card
                                    View chapterView = createChapterView(chapters.size(), chapter);
                                    // The new chapter is last, so its number is chapters.size()
                                    // and its index one less; with 3 existing chapters it becomes
                                    // chapter 4 at index 3.
                                    cardsEditor.addCard(chapterView, chapters.size() - 1);
                                    onPageSelected(chapters.size() - 1);

                                }

                            }

                        });

                g_2 dialog = new g_2(dialogBuilder);
                dialog.show();
            }

        }

    }


    @Override
    public void onClick(View v) {

        if (!isAdded()) return;

        Bundle args;

        switch (v.getId()) {

            case R.id.flexible_space_right_text:
                args = new Bundle();
                args.putString("customProgramUID", programUID);
                activity.navigate(CustomProgramLeaderboardFragment.class, args, null);
                break;

        }

    }


    /**
     * Builds one chapter card: layout by ownership and progression display, number and title, open
     * and long-press listeners, the owner's action bar, completion and perfection, and the lock
     * state. chapterNumber is 1-based.
     */
    public final View createChapterView(int chapterNumber, CustomProgramChapter chapter) {

        final String chapterUID = chapter.getUID();

        int layout;
        // Progression layouts are used only when progression is both enabled and displayed; the
        // completion block below uses the same test, so its views are looked up only in layouts
        // that contain them.
        if (isOwner) {
            layout = program.isProgressionEnabled() && program.isProgressionDisplayed() ?
                    R.layout.card_chapter_editable :
                    R.layout.card_chapter_editable_no_progression;
        }
        else {
            layout = program.isProgressionEnabled() && program.isProgressionDisplayed() ?
                    R.layout.card_chapter :
                    R.layout.card_chapter_no_progression;
        }

        // Inflated with listOfCards as parent for layout parameters but not attached; callers add
        // the card to a list or to cardsEditor themselves.
        View chapterView = layoutInflater.inflate(
                layout,
                listOfCards,
                false
        );

        setChapterNumber(chapterView, chapterNumber);

        String title = chapter.getName();
        ((TextView)chapterView.findViewById(R.id.card_title)).setText(title);

        // Opening a card passes both the program and the chapter UID to the drills fragment.
        final View.OnClickListener cardClickedListener =
        new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle args = new Bundle();
                args.putString("customProgramUID", programUID);
                args.putString("customProgramChapterUID", chapterUID);
                activity.navigate(CustomProgramDrillsFragment.class, args, null);

            }

        };

        // Only owners get a long-press, and it enters or leaves edit mode with animation.
        final View.OnLongClickListener cardLongClickedListener;
        if (isOwner) {
            cardLongClickedListener =
            new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    toggleEditMode(true, true);
                    return true;

                }

            };
        } else {
            cardLongClickedListener = null;
        }

        // From API 21 the whole card takes the clicks; below it they go to the card_selector child
        // instead.
        if (Build.VERSION.SDK_INT >= 21) {

            chapterView.setOnClickListener(cardClickedListener);
            if (isOwner) {
                chapterView.setOnLongClickListener(cardLongClickedListener);
            }

        }
        else {

            chapterView.findViewById(R.id.card_selector).setOnClickListener(cardClickedListener);
            if (isOwner) {
                chapterView.findViewById(R.id.card_selector).setOnLongClickListener(cardLongClickedListener);
            }
            
        }

        if (isOwner) {

            // The stub is inflated once per card with the layout chosen by the width check in
            // onCreateView.
            ViewStub actionBar = (ViewStub)chapterView.findViewById(R.id.card_action_bar_stub);
            actionBar.setLayoutResource(
                    useAltActionBar ?
                            R.layout.editable_card_action_bar_chapter_alt :
                            R.layout.editable_card_action_bar_chapter
            );
            // Every button listener captures chapterUID, not an index, and looks the chapter up
            // again on click, so the buttons still work after the card has been moved.
            View inflatedActionBar = actionBar.inflate();

            // Rename button
            inflatedActionBar.findViewById(R.id.card_rename).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the chapter is no longer in the program, no rename dialog is shown.
                    final CustomProgramChapter chapter = program.getChapter(chapterUID);
                    if (chapter != null) {
                        g_2.a builder = new g_2.a(activity);
                        builder.b_3 = getResources().getString(R.string.custom_program_chapter_rename_title);
                        builder.b(getResources().getString(R.string.custom_program_chapter_rename_text));
                        builder.a0 = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                        g_2.a dialogBuilder = builder.i(R.string.dialog_cancel);
                        dialogBuilder.j(R.string.dialog_rename);
                        dialogBuilder.f(CustomProgramChapter.NAME_MINIMUM_LENGTH, CustomProgramChapter.NAME_MAXIMUM_LENGTH,
                                a.w0(activity, R.attr.App_InputDialog_InvalidColor));
                        dialogBuilder.e("", chapter.getName(), new g_2.c() {

                                    @Override
                                    public void a(g_2 dialog, CharSequence input) {

                                        // The name is normalised the same way as when adding a
                                        // chapter.
                                        String name = input.toString().trim().replaceAll(" +", " ");

                                        // An unchanged or empty name changes nothing, so no
                                        // version bump or write happens.
                                        if (!name.equals(chapter.getName()) && !name.isEmpty()) {

                                            saveState.isModifying = true;

                                            // Rename the chapter
                                            chapter.setName(name);

                                            // The program has been modified, we need to set a new version
                                            program.setVersion();
                                            saveState.isModifying = false;

                                            // Save it
                                            helper.scheduleWrite(programUID, false, false, false);

                                            saveState.isDirty = true;

                                            // Update cards' text
                                            int chapterIndex = chapters.indexOf(chapter);
                                            // The card is found by the chapter's current index; if
                                            // the chapter is no longer in the list, no card is
                                            // updated.
                                            if (chapterIndex >= 0) {
                                                View chapterView = cardsEditor.getCardView(chapterIndex);
                                                String title = chapter.getName();
                                                ((TextView) chapterView.findViewById(R.id.card_title)).setText(title);
                                            }

                                        }

                                    }

                                });

                        g_2 dialog = new g_2(dialogBuilder);
                        dialog.show();
                    }

            }
            });

            // Delete button
            inflatedActionBar.findViewById(R.id.card_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Delete the chapter

                    saveState.isModifying = true;

                    // A clipboard pointing at the deleted chapter is cleared, and removeCard is
                    // told about it so the other cards can refresh their paste state.
                    boolean settingsRemovedFromClipboard = false;
                    if (helper.clipBoard != null && helper.clipBoard.matchesChapterWithName(programUID, chapterUID)) {
                        helper.clipBoard = null;
                        settingsRemovedFromClipboard = true;
                    }

                    // The index is read before removal because it is both where the card
                    // disappears and where undo reinserts the chapter.
                    CustomProgramChapter chapter = program.getChapter(chapterUID);
                    pendingChapter = chapter;
                    pendingChapterIndex = chapters.indexOf(pendingChapter);

                    chapters.remove(chapter);
                    program.setVersion();

                    helper.scheduleWrite(programUID, false, false, false);

                    saveState.isDirty = true;

                    // Refresh drop menu
                    activity.invalidateOptionsMenu();

                    // Of the five callbacks handed to removeCard, d and e each show the same undo
                    // snackbar and the other three do nothing.
                    cardsEditor.removeCard(
                            pendingChapterIndex, settingsRemovedFromClipboard,
                            new k_2.d() {

                                @Override
                                public void a(k_2 transition) {

                                }

                                @Override
                                public void b(k_2 transition) {

                                }

                                @Override
                                public void c(k_2 transition) {

                                }

                                @Override
                                public void d(k_2 transition) {

                                    ColorUtils.showSnackbarWithAction(
                                            R.string.snack_message_chapter_deleted, R.string.snack_action_undo,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    // Undo acts only while the pending chapter is still
                                                    // the one this snackbar deleted; after a later
                                                    // delete, the earlier snackbar's undo does nothing.
                                                    if (chapterUID.equals(pendingChapter.getUID())) {

                                                        saveState.isModifying = true;

                                                        // Restoring puts the chapter back at its old index;
                                                        // with chapters A, B, C and B deleted from index 1,
                                                        // undo gives A, B, C again.
                                                        chapters.add(pendingChapterIndex, pendingChapter);
                                                        program.setVersion();
                                                        helper.scheduleWrite(programUID, false, false, false);

                                                        saveState.isDirty = true;

                                                        activity.invalidateOptionsMenu();

                                                        // The model is restored even when the fragment is
                                                        // detached; only the card work is skipped then.
                                                        if (isAdded()) {

                                                            int position = pendingChapterIndex;

                                                            // Re-create this card and then update the following ones
                                                            View chapterView = createChapterView(position + 1, pendingChapter);
                                                            cardsEditor.addCard(chapterView, position);
                                                            onPageSelected(position);
                                                            for (int i = position; i < chapters.size(); i++) {
                                                                View view = cardsEditor.getCardView(i);
                                                                setChapterNumber(view, i + 1);
                                                            }

                                                        }

                                                        // Clearing the pending pair after undo means the
                                                        // next delete starts from a clean state.
                                                        pendingChapter = null;
                                                        pendingChapterIndex = 0;

                                                        saveState.isModifying = false;

                                                    }

                                                }
                                            }
                                    );

                                }

                                @Override
                                public void e(k_2 transition) {

                                    ColorUtils.showSnackbarWithAction(
                                            R.string.snack_message_chapter_deleted, R.string.snack_action_undo,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    if (chapterUID.equals(pendingChapter.getUID())) {

                                                        saveState.isModifying = true;

                                                        // Same undo steps as the other callback: reinsert,
                                                        // bump version, schedule write, mark dirty, then
                                                        // rebuild the card and renumber the cards after it.
                                                        chapters.add(pendingChapterIndex, pendingChapter);
                                                        program.setVersion();
                                                        helper.scheduleWrite(programUID, false, false, false);

                                                        saveState.isDirty = true;

                                                        activity.invalidateOptionsMenu();

                                                        if (isAdded()) {

                                                            int position = pendingChapterIndex;

                                                            // Re-create this card and then update the following ones
                                                            View chapterView = createChapterView(position + 1, pendingChapter);
                                                            cardsEditor.addCard(chapterView, position);
                                                            onPageSelected(position);
                                                            for (int i = position; i < chapters.size(); i++) {
                                                                View view = cardsEditor.getCardView(i);
                                                                setChapterNumber(view, i + 1);
                                                            }

                                                        }

                                                        pendingChapter = null;
                                                        pendingChapterIndex = 0;

                                                        saveState.isModifying = false;

                                                    }

                                                }
                                            }
                                    );

                                }

                            }
                    );

                    // Update cards' text
                    for (int i = pendingChapterIndex; i < chapters.size(); i++) {
                        // Cards from the deleted index onward are renumbered as index plus one, so
                        // after deleting chapter 2 of 4 the former chapters 3 and 4 read 2 and 3.
                        View cardView = cardsEditor.getCardView(i);
                        setChapterNumber(cardView, i + 1);
                    }

                    saveState.isModifying = false;

                }
            });

            // Cut button
            inflatedActionBar.findViewById(R.id.card_cut).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Cut the chapter, or clear the clipboard if it is already cut
                    if (helper.clipBoard != null && helper.clipBoard.cut && helper.clipBoard.matchesChapterWithName(programUID, chapterUID)) {
                        // Pressing cut on the chapter that is already cut clears the clipboard, so
                        // the button toggles.
                        helper.clipBoard = null;
                    }
                    else {
                        // Any other clipboard content, including a copy of the same chapter, is
                        // replaced by a cut of this chapter.
                        helper.clipBoard = new CustomProgramClipBoard(true, programUID, chapterUID, null, false, false);
                    }

                    // Refresh drop menu
                    activity.invalidateOptionsMenu();

                    cardsEditor.refreshCards(null);

                }
            });

            // Copy button
            inflatedActionBar.findViewById(R.id.card_copy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Copy the chapter, or clear the clipboard if it is already copied
                    if (helper.clipBoard != null && !helper.clipBoard.cut && helper.clipBoard.matchesChapterWithName(programUID, chapterUID)) {
                        // Same toggle for copy: it clears only a copy of this chapter, and a cut
                        // of it is replaced by a copy.
                        helper.clipBoard = null;
                    }
                    else {
                        helper.clipBoard = new CustomProgramClipBoard(false, programUID, chapterUID, null, false, false);
                    }

                    // Refresh drop menu
                    activity.invalidateOptionsMenu();

                    cardsEditor.refreshCards(null);

                }
            });

            // Paste button
            inflatedActionBar.findViewById(R.id.card_paste).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Passing this card's UID makes pasteChapter insert right after this card
                    // instead of at the end.
                    pasteChapter(chapterUID);

                }
            });

            // Move up button
            inflatedActionBar.findViewById(R.id.card_move_up).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Raise the chapter

                    saveState.isModifying = true;

                    // Find the chapter
                    int currentPosition = program.getChapterNumber(chapterUID)-1;

                    // getChapterNumber is 1-based, so the first chapter gives 0; it cannot move
                    // up, and the card only bounces.
                    if (currentPosition == 0) {
                        // The chapter is already at the top of the list

                        // "Bounce" the card
                        cardsEditor.bounceCard(0);

                        saveState.isModifying = false;

                    }
                    else {
                        // Raise the chapter by one position
                        final int newPosition = currentPosition - 1;
                        // Swaps with the previous chapter; for a chapter at index 2 (chapter 3)
                        // the swap makes it index 1, and the two cards are renumbered 2 and 3.
                        Collections.swap(chapters, currentPosition, newPosition);
                        // The chapter has been modified, we need to set a new version on the program
                        program.setVersion();
                        // Save it
                        helper.scheduleWrite(programUID, false, false, false);

                        saveState.isDirty = true;

                        // The move animation runs before renumbering, and getCardView is then read
                        // at the swapped positions.
                        cardsEditor.animateMoveUp(newPosition);

                        // Update the chapter number of the 2 affected cards
                        setChapterNumber(cardsEditor.getCardView(newPosition), currentPosition);
                        setChapterNumber(cardsEditor.getCardView(currentPosition), currentPosition + 1);

                        saveState.isModifying = false;

                    }

                }
            });

            // Move down button
            inflatedActionBar.findViewById(R.id.card_move_down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Lower the chapter

                    saveState.isModifying = true;

                    // Find the chapter
                    int currentPosition = program.getChapterNumber(chapterUID)-1;

                    // The last chapter cannot move down; the bottom card is bounced instead.
                    if (currentPosition >= chapters.size()-1) {
                        // The chapter is already at the bottom of the list

                        // "Bounce" the card
                        cardsEditor.bounceCard(chapters.size() - 1);

                        saveState.isModifying = false;

                    }
                    else {
                        // Let's lower the chapter by one position
                        final int newPosition = currentPosition + 1;
                        // Swaps with the next chapter; for index 1, the card left at index 1 gets
                        // number 2 (newPosition) and the one at index 2 gets 3 (currentPosition +
                        // 2).
                        Collections.swap(chapters, currentPosition, newPosition);
                        // The chapter has been modified, we need to set a new version on the program
                        program.setVersion();
                        // Save it
                        helper.scheduleWrite(programUID, false, false, false);

                        saveState.isDirty = true;

                        cardsEditor.animateMoveDown(newPosition);

                        // Update the chapter number of the 2 affected cards
                        setChapterNumber(cardsEditor.getCardView(currentPosition), newPosition);
                        setChapterNumber(cardsEditor.getCardView(newPosition), currentPosition + 2);

                        saveState.isModifying = false;

                    }

                }
            });

        }

        // Display completion
        if (program.isProgressionEnabled() && program.isProgressionDisplayed()) {
            // The bar's full width is taken from the background bar's layout width, so it must be
            // a fixed size in the layout.
            int completionBarMaxWidth = ((ImageView)chapterView.findViewById(R.id.card_completion_bar_0)).getLayoutParams().width;
            int progress = helper.getChapterProgress(program, chapter);

            ImageView completionBar = ((ImageView)chapterView.findViewById(R.id.card_completion_bar_1));
            completionBar.setBackgroundColor(accentColor);
            ViewGroup.LayoutParams cardCompletionBarLayoutParams = completionBar.getLayoutParams();
            // Integer scaling: with a 200 px bar and 45 percent progress the filled bar is 90 px
            // wide.
            cardCompletionBarLayoutParams.width = (completionBarMaxWidth*progress)/100;
            completionBar.setLayoutParams(cardCompletionBarLayoutParams);

            TextView completionText = ((TextView)chapterView.findViewById(R.id.card_completion_text));
            completionText.setText(progress + "%");

            // Display perfection: share of drills with 5 stars, -1 without stars
            int perfectionProgress;
            // Perfection needs stars and progression; then it is the integer share of drills with
            // at least 5 stars, 0 when the chapter has no drills or the program has no scores, and
            // -1 otherwise.
            if (program.areStarsEnabled() && program.isProgressionEnabled()) {
                if (chapter.getDrills().size() != 0) {
                    CustomProgramScores programScores = helper.scores.get(program.getUID());
                    if (programScores != null) {
                        int perfectDrills = 0;
                        for (CustomProgramDrill drill : chapter.getDrills()) {
                            CustomProgramDrillScore score = programScores.getScore(drill.getUID());
                            if (score != null && score.getStars() >= 5) {
                                perfectDrills++;
                            }
                        }
                        // With 3 of 4 drills at 5 stars the share is 75, so no badge; only all
                        // drills starred gives 100.
                        perfectionProgress = perfectDrills * 100 / chapter.getDrills().size();
                    } else {
                        perfectionProgress = 0;
                    }
                } else {
                    perfectionProgress = 0;
                }
            } else {
                perfectionProgress = -1;
            }
            // The badge shows only at exactly 100 and is tinted with the accent color before being
            // made visible.
            boolean perfect = perfectionProgress == 100;
            if (perfect) {
                (chapterView.findViewById(R.id.card_perfect)).getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            chapterView.findViewById(R.id.card_perfect).setVisibility(perfect ? View.VISIBLE : View.GONE);
        }

        // Locking is decided by the helper for this chapter, independent of the scan
        // toggleEditMode does later.
        boolean locked = !helper.isChapterUnlocked(program, chapter);

        FrameLayout cardSelectorLayout = (FrameLayout) chapterView.findViewById(R.id.card_selector);
        ImageView cardLock = (ImageView) chapterView.findViewById(R.id.card_lock);

        // Change the lock image tint
        int tint = a.w0(activity, R.attr.App_CardLockTint);
        // A zero tint from a.w0 leaves the lock image untinted.
        if (tint != 0) cardLock.setColorFilter(tint, PorterDuff.Mode.SRC_IN);

        // The same four lock states as toggleEditMode, applied at creation without the visibility
        // checks.
        if (locked) {
            if (isEditModeActive()) {
                if (Build.VERSION.SDK_INT < 21) {
                    cardSelectorLayout.setForeground(getResources().getDrawable(a.x0(activity, R.attr.App_HatchingSelector)));
                } else {
                    cardSelectorLayout.setForeground(null);
                }
                cardLock.setVisibility(View.INVISIBLE);
            } else {
                cardSelectorLayout.setForeground(getResources().getDrawable(a.x0(activity, R.attr.App_HatchingLockedSelector)));
                cardLock.setVisibility(View.VISIBLE);
            }
        } else {
            if (Build.VERSION.SDK_INT < 21) {
                cardSelectorLayout.setForeground(getResources().getDrawable(a.x0(activity, R.attr.App_HatchingSelector)));
            } else {
                cardSelectorLayout.setForeground(null);
            }
            cardLock.setVisibility(View.GONE);
        }

        return chapterView;

    }


    /**
     * Formats the chapter_number string with the 1-based number and appends a non-breaking space.
     */
    public final void setChapterNumber(View chapterView, int chapterNumber) {

        ((TextView)chapterView.findViewById(R.id.card_chapter_number)).setText(
                String.format(
                        getResources().getString(R.string.chapter_number),
                        chapterNumber
                )+"\u00a0"
        );

    }


    /**
     * Pastes the clipboard chapter after the chapter with the given UID, or at the end when uid is
     * null; a clipboard for which isSingleDrill is true is handed to pasteAllChapters, and any
     * other clipboard does nothing.
     */
    public final void pasteChapter(String uid) {

        final CustomProgramClipBoard clipBoard = helper.clipBoard;

        if (clipBoard != null && clipBoard.isSingleDrill()) {

            pasteAllChapters(uid);

        }
        else if (clipBoard != null && clipBoard.isChapter()) {

            saveState.isModifying = true;

            int insertAt;
            CustomProgramChapter chapter = null;

            // A cut from this same program is a move: remove from the old index, insert at the new
            // one, and shift the existing card without creating a new one.
            if (clipBoard.cut && clipBoard.isChapter() && clipBoard.uid.equals(programUID)) {

                // Move the chapter to the given position within this program

                int oldPosition = program.getChapterNumber(clipBoard.name)-1;
                // Removed first, so the target's number is read from the shortened list: moving
                // index 0 onto the chapter at index 2 leaves the target at index 1, number 2, and
                // the chapter lands at index 2, right after the target.
                chapter = chapters.remove(oldPosition);

                // getChapterNumber is 1-based, so using it as the index inserts right after the
                // target chapter.
                insertAt = uid == null ? chapters.size() : program.getChapterNumber(uid);
                chapters.add(insertAt, chapter);
                // The chapter has been modified, we need to set a new version on the program
                program.setVersion();

                // Save it
                helper.scheduleWrite(programUID, false, false, false);

                saveState.isDirty = true;

                // Renumbering starts at the smaller of the two indexes because every card between
                // the old and new places changes number.
                cardsEditor.moveCard(oldPosition, insertAt);

                // Update the chapter number on the affected cards
                for (int i=Math.min(oldPosition, insertAt); i<chapters.size(); i++) {
                    View cardView = cardsEditor.getCardView(i);
                    setChapterNumber(cardView, i + 1);
                }

            }
            else {

                // The 20-chapter limit applies only to new chapters; moving within the program
                // above does not grow the list.
                if (chapters.size() >= 20) {
                    ColorUtils.showSnackbar(String.format(
                            getResources().getString(R.string.error_snack_max_chapters),
                            20
                    ));

                    saveState.isModifying = false;

                    return;
                }

                // If uid is specified, we need to paste the chapter right after it,
                // otherwise at the bottom
                insertAt = uid == null ? chapters.size() : program.getChapterNumber(uid);

                // The source program is looked up by the clipboard's program UID; a missing source
                // or one without chapters leaves chapter null.
                CustomProgram sourceProgram = helper.getPrograms().get(clipBoard.uid);
                if (sourceProgram != null && sourceProgram.isWithChapters()) {
                    // Get the chapter from the source program
                    CustomProgramChapter originalChapter = sourceProgram.getChapter(clipBoard.name);
                    if (originalChapter != null) {
                        // A cut whose source resolves to this same program moves the original
                        // chapter object instead of duplicating it.
                        if (clipBoard.cut && sourceProgram == program) {

                            // Move the chapter to the given position

                            program.getChapters().remove(originalChapter);

                            // Add it to the current program
                            program.getChapters().add(insertAt, originalChapter);
                            // The chapter has been modified, we need to set a new version on the program
                            program.setVersion();

                            chapter = originalChapter;

                        } else {

                            // Duplicate the chapter
                            chapter = new CustomProgramChapter();
                            // A copy gets new UIDs from this program for the chapter and for each
                            // drill, so copies never share UIDs with the original.
                            chapter.setUID(helper.generateUid(program));
                            chapter.setName(originalChapter.getName());

                            // Copy all drills
                            for (CustomProgramDrill originalDrill : originalChapter.getDrills()) {
                                CustomProgramDrill drill = new CustomProgramDrill();
                                drill.setUID(helper.generateUid(program));
                                // Each drill is rebuilt from its drill string, gets fresh version
                                // and scoring version, and its settings are updated for the target
                                // program.
                                drill.setCustomDrillString(originalDrill.getCustomDrill().toDrillString());
                                drill.setVersion();
                                drill.setScoringVersion();
                                helper.updateDrillSettings(program, drill);
                                chapter.getDrills().add(drill);
                            }

                            // Add it to the current program
                            program.getChapters().add(insertAt, chapter);
                            // The chapter has been modified, we need to set a new version on the program
                            program.setVersion();

                            // For a cut from another program the original is removed there,
                            // outdated scores are dropped, and that program gets its own write,
                            // passing along whether the scores timestamp changed.
                            if (clipBoard.cut) {
                                // Delete it from the source program
                                sourceProgram.getChapters().remove(originalChapter);
                                sourceProgram.setVersion();
                                boolean scoresTimestampUpdated = helper.removeOutdatedScores(sourceProgram.getUID());
                                // Save it
                                helper.scheduleWrite(sourceProgram.getUID(), false, false, scoresTimestampUpdated);
                            }

                        }
                    }
                }

                // The source program or chapter is gone: nothing to paste, just clear the clipboard
                if (chapter == null) {
                    helper.clipBoard = null;
                    activity.invalidateOptionsMenu();
                    saveState.isModifying = false;
                    return;
                }

                // Save it
                helper.scheduleWrite(programUID, false, false, false);

                // Both the move and duplicate paths reach this point; only a null chapter returned
                // earlier.
                saveState.isDirty = true;

                // Add a card
                View chapterView = createChapterView(insertAt + 1, chapter);
                // The new card gets number insertAt + 1, then every card from insertAt is
                // renumbered to push the following chapters down by one.
                cardsEditor.insertCard(chapterView, insertAt);
                onPageSelected(insertAt);

                // Update the chapter number on the affected cards
                for (int i=insertAt; i<chapters.size(); i++) {
                    View cardView = cardsEditor.getCardView(i);
                    setChapterNumber(cardView, i + 1);
                }

            }

            // The clipboard is cleared after any paste, so a copied chapter can be pasted only
            // once.
            helper.clipBoard = null;

            // Refresh drop menu
            activity.invalidateOptionsMenu();

            // finishUpdate on cardsEditor is called once after the card changes of a paste.
            cardsEditor.finishUpdate();

            saveState.isModifying = false;

        }

    }


    /**
     * Pastes every chapter of the clipboard's source program after the chapter with the given UID,
     * or at the end when uid is null, and clears the clipboard afterwards; it does nothing unless
     * isSingleDrill is true.
     */
    public final void pasteAllChapters(String uid) {

        final CustomProgramClipBoard clipBoard = helper.clipBoard;

        if (clipBoard != null && clipBoard.isSingleDrill()) {

            saveState.isModifying = true;

            int insertAt;

            // A cut matching this program skips all of the work below, so only the clipboard is
            // cleared.
            if (!clipBoard.cut || !clipBoard.matchesSingleDrill(programUID)) {

                CustomProgram sourceProgram = helper.getPrograms().get(clipBoard.uid);
                // A missing source program counts as zero chapters for the limit.
                int sourceChapterCount = sourceProgram != null ? sourceProgram.getChapters().size() : 0;

                // The limit counts this program's chapters plus every chapter of the source, and
                // it rejects the paste when the sum exceeds 20. For example, 15 + 6 = 21 is
                // refused and 15 + 5 is accepted.
                if (chapters.size() + sourceChapterCount > 20) {
                    ColorUtils.showSnackbar(String.format(
                            getResources().getString(R.string.error_snack_max_chapters),
                            20
                    ));

                    saveState.isModifying = false;

                    return;
                }

                // If uid is specified, we need to paste the new chapter right after it,
                // otherwise at the bottom
                insertAt = uid == null ? chapters.size() : program.getChapterNumber(uid);

                // Duplicate the chapters of the source program into the current one
                List<CustomProgramChapter> newChapters = new ArrayList<>();
                // When the source program is missing or has no chapters, nothing is inserted, but
                // a write is still scheduled and the clipboard cleared.
                CustomProgram originalProgram = helper.getPrograms().get(clipBoard.uid);
                // The source is read again here, the same lookup as for the limit check.
                if (originalProgram == null || !originalProgram.isWithChapters()) {
                    newChapters = new ArrayList<>();
                } else if (!clipBoard.cut || originalProgram != program) {
                    for (int i=0; i<originalProgram.getChapters().size(); i++) {
                        CustomProgramChapter originalChapter = originalProgram.getChapters().get(i);
                        CustomProgramChapter newChapter = new CustomProgramChapter();
                        newChapter.setUID(helper.generateUid(program));
                        newChapter.setName(originalChapter.getName());

                        // Copy all drills
                        for (CustomProgramDrill originalDrill : originalChapter.getDrills()) {
                            CustomProgramDrill drill = new CustomProgramDrill();
                            drill.setUID(helper.generateUid(program));
                            drill.setCustomDrillString(originalDrill.getCustomDrill().toDrillString());
                            drill.setVersion();
                            drill.setScoringVersion();
                            helper.updateDrillSettings(program, drill);
                            newChapter.getDrills().add(drill);
                        }

                        // Add the chapter to the current program
                        program.getChapters().add(insertAt + i, newChapter);
                        // Chapters go to insertAt + i so they keep their order: inserting two
                        // chapters at index 3 puts them at 3 and 4.
                        newChapters.add(newChapter);
                    }

                    // The program has been modified, we need to set a new version
                    program.setVersion();

                    // A cut empties the source program's chapter list, drops its outdated scores
                    // and schedules its own write.
                    if (clipBoard.cut) {
                        // Empty the source program
                        originalProgram.getChapters().clear();
                        originalProgram.setVersion();
                        boolean scoresTimestampUpdated = helper.removeOutdatedScores(originalProgram.getUID());
                        // Save it
                        helper.scheduleWrite(originalProgram.getUID(), false, false, scoresTimestampUpdated);
                    }
                }

                // Save it
                helper.scheduleWrite(programUID, false, false, false);

                saveState.isDirty = true;


                // Cards are added in order at the same positions as the chapters, each numbered
                // position + 1.
                for (int i=0; i<newChapters.size(); i++) {

                    // Add a card
                    int position = insertAt+i;
                    // After all inserts, cards from insertAt to the end are renumbered so the
                    // chapters after the pasted block show their shifted numbers.
                    View chapterView = createChapterView(position+1, newChapters.get(i));
                    cardsEditor.insertCard(chapterView, position);
                    onPageSelected(position);

                }

                // Update the chapter number on the affected cards
                for (int i=insertAt; i<chapters.size(); i++) {
                    View cardView = cardsEditor.getCardView(i);
                    setChapterNumber(cardView, i + 1);
                }

            }

            // As in pasteChapter, the clipboard is cleared even when nothing was inserted.
            helper.clipBoard = null;

            // Refresh drop menu
            activity.invalidateOptionsMenu();

            cardsEditor.finishUpdate();

            saveState.isModifying = false;

        }

    }


    /**
     * Opens the program editor only when no save is running; otherwise it waits and calls itself
     * again.
     */
    public final void openProgramEditor() {

        // Waiting keeps the editor from opening on data a save in progress may still change.
        if (!saveState.isSaving) {

            Bundle args = new Bundle();
            args.putString("customProgramUID", programUID);
            activity.navigate(CustomProgramFragment.class, args, null);

        }
        else {

            // After a failed save the error is shown and the editor is still opened.
            saveState.waitForSave(activity, new ProgressStore.Callback() {
                @Override
                public void onSyncSuccess() {
                    if (isAdded()) {
                        openProgramEditor();
                    }
                }

                @Override
                public void onSyncFailed(int errorCode) {
                    if (isAdded()) {
                        showRetryError();
                        openProgramEditor();
                    }
                }
            });

        }

    }


    /**
     * Static and given the fragment so the dialog callbacks and the save callback can rerun it on
     * the same instance; used for both deleting and leaving.
     */
    public static void deleteProgram(final CustomProgramChaptersFragment fragment) {

        if (!fragment.saveState.isSaving) {

            fragment.saveState.isModifying = true;

            // The program is only marked here; the write scheduled next carries the mark to the
            // store.
            fragment.program.markForDeletion();

            // Save it
            fragment.helper.scheduleWrite(
                    fragment.programUID,
                    false, false, false
            );

            fragment.saveState.isDirty = true;
            fragment.saveState.isModifying = false;

            // Goes straight back to the program list without waiting for the write.
            fragment.activity.navigate(CustomTrainingFragment.class, null, null);

        } else {

            // While saving, the deletion is retried after the save, also after a failure, as long
            // as the fragment is still attached.
            fragment.saveState.waitForSave(fragment.activity, new ProgressStore.Callback() {
                @Override
                public void onSyncSuccess() {
                    if (fragment.isAdded()) {
                        deleteProgram(fragment);
                    }
                }

                @Override
                public void onSyncFailed(int errorCode) {
                    if (fragment.isAdded()) {
                        fragment.showRetryError();
                        deleteProgram(fragment);
                    }
                }
            });

        }

    }


    /**
     * Asks for confirmation when no save is running; otherwise the whole method, dialog included,
     * runs again after the save.
     */
    public final void resetScores() {

        if (!saveState.isSaving) {

            ColorUtils.showDialog(
                    activity,
                    R.string.custom_program_reset_warning_title,
                    R.string.custom_program_reset_warning_text,
                    R.string.dialog_reset, R.string.dialog_cancel, 0,
                    new g_2.g_3() {
                        @Override
                        public void a(g_2 dialog, b which) {
                            // Scores are reset by the helper for this program UID, the store is
                            // marked dirty, and reloadProgram then waits for the resulting save.
                            helper.resetScores(programUID);
                            saveState.isDirty = true;
                            reloadProgram();
                        }
                    },
                    null
            );

        } else {

            // A failed save shows the retry snackbar and then still offers the reset.
            saveState.waitForSave(activity, new ProgressStore.Callback() {
                @Override
                public void onSyncSuccess() {
                    if (isAdded()) {
                        resetScores();
                    }
                }

                @Override
                public void onSyncFailed(int errorCode) {
                    if (isAdded()) {
                        showRetryError();
                        resetScores();
                    }
                }
            });

        }

    }


    /**
     * Waits for the current save; success needs no action here, and failure shows a snackbar whose
     * retry calls this method again.
     */
    public void reloadProgram() {

        saveState.waitForSave(activity, new ProgressStore.Callback() {
            // Nothing is rebuilt on success here; card rebuilding happens in reloadAfterSync.
            @Override
            public void onSyncSuccess() {
            }

            @Override
            public void onSyncFailed(int errorCode) {
                if (isAdded()) {
                    showRetryError();
                }
            }
        });

    }


    /**
     * The retry action calls reloadProgram, so repeated failures show this snackbar again until a
     * save succeeds or the user ignores it.
     */
    public void showRetryError() {

        ColorUtils.showSnackbarWithAction(
                R.string.error_api_general_short,
                R.string.dialog_retry,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reloadProgram();
                    }
                }
        );

    }


    /**
     * Collects the owner-only helper keys not yet marked shown and displays them together; nothing
     * happens when the fragment is detached or no key is pending.
     */
    public void showOverlayHelpers() {

        if (isAdded()) {

            final ArrayList<String> overlayHelpers = new ArrayList<String>();

            // Check if the "edit mode" helper hasn't been shown
            if (isOwner) {
                // The edit-mode helper is offered outside edit mode only, because it points at how
                // to enter it.
                if (!isEditModeActive() && !HelperPrefs.isShown("overlay_helper_custom_program_edit_mode")) {
                    overlayHelpers.add("overlay_helper_custom_program_edit_mode");
                }
            }

            // The share helper also needs at least one chapter; chapters must be non-null here for
            // owners, as it is after setUpCardLists.
            if (isOwner && chapters.size() > 0) {
                // Check if the "share" helper hasn't been shown
                if (!isEditModeActive() && !HelperPrefs.isShown("overlay_helper_custom_program_share")) {
                    overlayHelpers.add("overlay_helper_custom_program_share");
                }
            }

            if (overlayHelpers.size() > 0) {
                // prepareOverlay runs right away; the helpers themselves appear 500 ms later
                // through rootView.
                prepareOverlay();
                // The list is captured by the runnable and turned into an array only when it runs.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.showOverlayHelpers(overlayHelpers.toArray(new String[0]));
                    }
                }, 500L);
            }

        }

    }


}
