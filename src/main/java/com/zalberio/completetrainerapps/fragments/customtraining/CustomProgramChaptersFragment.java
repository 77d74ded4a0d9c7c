/*
 * Shows one custom program as a list of chapter cards and lets the program's creator edit that
 * list. onCreateView checks the arguments and the program, and sends programs without chapters to
 * the drills screen. It also estimates whether a card's action bar fits the screen. onContentReady
 * builds one card per chapter, in program order, through createChapterCard. Edits change the
 * CustomProgram model, save it with runInBackground and call markSyncNeeded, then update the cards
 * through reorderHelper by index. Every step that reads or writes program data is bracketed by
 * session.busy. Actions that need fresh data wait for a running sync with syncAndShow and then
 * call themselves again.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import android.graphics.PorterDuff;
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

import androidx.core.content.res.ResourcesCompat;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;
import com.zalberio.completetrainerapps.fragments.FlexibleEditableCardsFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.DialogHelper;
import unnamed.AppUtils;
import unnamed.ArrayUtils;
import unnamed.ChapterClickListener;
import unnamed.ChapterDialogListener;
import unnamed.ClipboardState;
import unnamed.CustomDrillResult;
import unnamed.CustomProgramManager;
import unnamed.FragmentLongClickListener;
import unnamed.MaterialDialogBuilder;
import unnamed.MessageLogger;
import unnamed.MiscUtils;
import unnamed.NavigationManager;
import unnamed.Screen;
import unnamed.SoundBankUtil;
import unnamed.SyncListener;
import unnamed.SyncManager;
import unnamed.TaskRunnable;
import unnamed.TipManager;

/**
 * The card at index i in reorderHelper has to match chapters.get(i). The paste, renumber and lock
 * code reach cards only through getCardView(i), so any change to chapters has to make the same
 * change to the cards.
 */
public class CustomProgramChaptersFragment extends FlexibleEditableCardsFragment {

    /** the program manager */
    public CustomProgramManager programManager;
    /** the session manager */
    public SyncManager session;
    /** the current program */
    public CustomProgram program;
    /** true if the current user is the owner of the program */
    public boolean isOwner;
    /** the current program UID */
    public String programUID;
    /** whether the alternative card action bar layout is used */
    public boolean useAltActionBar = false;
    /** the current dialog */
    public CustomDrillResult dialog;
    /** the chapters in the program */
    public List chapters;
    /** the color of the header */
    public int headerColor;
    /** the color of the completion bars */
    public int progressColor;
    /** the currently selected chapter */
    public CustomProgramChapter selectedChapter;
    /** the currently selected chapter index */
    public int selectedIndex;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        session = app.getSyncState();
        programManager = app.getUserData(true);
        Bundle args = getArguments();
        // Without arguments there is no program UID to show, so the problem is recorded and the
        // user goes back to the custom training screen. Returning null means this fragment gets no
        // view.
        if (args == null) {
            MiscUtils.recordException(new IllegalStateException(
                    "CustomProgramChaptersFragment called without args"));
            NavigationManager.getInstance().resetAndGoToCustomTraining(uuid,
                    false);
            return null;
        }
        // busy stays set while the program is read. It is cleared on every exit path below,
        // including both early returns.
        session.busy = true;
        programUID = args.getString("customProgramUID");
        if (!programManager.validateSelection(uuid, programUID, null, null, 0L)) {
            session.busy = false;
            return null;
        }
        program = programManager.getPrograms().get(programUID);
        // isOwner chooses the card layouts, whether the action bar and long-click exist, and which
        // menu items are visible.
        isOwner = program.getCreator() == session.user.getUID();
        if (!program.isWithChapters()) {
            // programs without chapters are shown directly as a list of drills
            session.busy = false;
            Bundle resultData = new Bundle();
            resultData.putString("customProgramUID", programUID);
            NavigationManager.getInstance().goToScreenWithEntries(
                    Screen.CUSTOM_PROGRAM_DRILLS, uuid, resultData, 1, null);
            return null;
        }
        // Both colors are computed once. headerColor is passed to inflateFragment; progressColor
        // tints the completion bars and the perfect badge in createChapterCard.
        headerColor = CustomProgramManager.getBackgroundColor(activity, program);
        progressColor = CustomProgramManager.getSecondaryColor(activity, program);

        fragmentView = inflateFragment(R.layout.fragment_base_flexiblespace,
                R.layout.fragment_flexible_cards, container, headerColor);

        initScrollView();

        // The estimate adds outer list padding, action bar padding, five action icons, four gaps
        // and the rename and delete captions. A large screen has two columns, so each part is
        // doubled and the outer padding counts 3 times. Example on a normal screen: padding 16
        // gives 32, bar padding 8+8 gives 16, icons (12*2+32)*5 give 280, gaps 4*4 give 16,
        // captions add 60 and 50, total 454. With 400 px available, the alt layout is used.
        if (isOwner) {
            // estimate the width needed by the action bar of a card to decide
            // whether the alternative layout has to be used

            // padding around the list of cards
            int totalWidth = getResources()
                    .getDimensionPixelSize(R.dimen.listOfCards_padding)
                    * (activity.setupHelper.isLargeScreen() ? 3 : 2);
            // inner padding of the action bars
            totalWidth += (getResources().getDimensionPixelSize(
                    R.dimen.card_actionBar_paddingLeft) + getResources()
                    .getDimensionPixelSize(R.dimen.card_actionBar_paddingRight))
                    * (activity.setupHelper.isLargeScreen() ? 2 : 1);
            // action icons
            totalWidth += (getResources().getDimensionPixelSize(
                    R.dimen.card_actionIcon_paddingLR) * 2
                    + activity.setupHelper.dpToPx(activity.setupHelper.getScreenWidthDp() < 600 ? 16.0F : 18.0F))
                    * (activity.setupHelper.isLargeScreen() ? 10 : 5);
            // spacing between the actions
            totalWidth += getResources().getDimensionPixelSize(R.dimen.card_action_padding)
                    * (activity.setupHelper.isLargeScreen() ? 8 : 4);
            // rename caption
            totalWidth += AppUtils.measureTextWidth(
                    getResources().getDimensionPixelSize(R.dimen.card_action_textSize),
                    activity, getResources().getString(R.string.dialog_rename).toUpperCase())
                    * (activity.setupHelper.isLargeScreen() ? 2 : 1);
            // delete caption
            totalWidth += AppUtils.measureTextWidth(
                    getResources().getDimensionPixelSize(R.dimen.card_action_textSize),
                    activity, getResources().getString(R.string.dialog_delete).toUpperCase())
                    * (!activity.setupHelper.isLargeScreen() ? 1 : 2);
            // This only becomes true for owners. It is set before showContent, because
            // createChapterCard reads it when it picks the action bar layout.
            useAltActionBar = totalWidth > activity.setupHelper.getAvailableWidth();
        }

        // score in the header
        updateScoreLabel();

        session.busy = false;

        // toggleEditMode sets programManager.dirty to the edit state. An owner who left while
        // still editing therefore comes back in edit mode.
        setEditMode(isInEditMode()
                || (programManager.dirty && isOwner),
                false, false);
        showContent(0);
        return fragmentView;
    }

    @Override
    public final void onDestroyView() {
        // The chapter-name dialog from onFloatingActionButtonReady is stored in the dialog field.
        // It is dismissed here so it does not stay on screen after this fragment's view is gone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public final void onContentReady() {
        super.onContentReady();

        // In the two-column layout both columns are cleared, and filling starts with the left one.
        // The loop below switches to the right one halfway through.
        if (leftCardsContainer != null) {
            leftCardsContainer.removeAllViews();
            rightCardsContainer.removeAllViews();
            cardsContainer = leftCardsContainer;
        } else {
            cardsContainer.removeAllViews();
        }

        // The program is read again on every rebuild, since scrollTo2 rebuilds after the
        // stored data has changed.
        session.busy = true;
        // These are the same checks as in onCreateView. The program may have been removed, or
        // changed to have no chapters, since the last build.
        if (!programManager.validateSelection(uuid, programUID, null, null, 0L)) {
            session.busy = false;
            return;
        }
        program = programManager.getPrograms().get(programUID);
        isOwner = program.getCreator() == session.user.getUID();
        if (!program.isWithChapters()) {
            // programs without chapters are shown directly as a list of drills
            session.busy = false;
            Bundle resultData = new Bundle();
            resultData.putString("customProgramUID", programUID);
            NavigationManager.getInstance().goToScreenWithEntries(
                    Screen.CUSTOM_PROGRAM_DRILLS, uuid, resultData, 1, null);
            return;
        }
        // chapters
        chapters = program.getChapters();
        // A null chapter list adds no cards, but the overlay helpers still run.
        if (chapters != null) {
            for (int i = 0; i < chapters.size(); i++) {
                // The first (n+1)/2 cards go in the left column. With 5 chapters that is 3, so
                // indices 0 to 2 go left and 3 to 4 go right. With 4 chapters, indices 0 and 1 go
                // left.
                if (rightCardsContainer != null
                        && i == (chapters.size() + 1) / 2) {
                    cardsContainer = rightCardsContainer;
                }
                // Chapter numbers shown on the cards start at 1, while list indices start at 0.
                View card = createChapterCard(i + 1,
                        (CustomProgramChapter) chapters.get(i));
                cardsContainer.addView(card);
                // refreshCardActions reads chapters.get(i) and updates the card at i through
                // reorderHelper, so it runs right after that card is added.
                refreshCardActions(i);
                activity.invalidateOptionsMenu();
            }
        }
        session.busy = false;

        // The tips are queued after busy is cleared, once the chapters list is set.
        showOverlayHelpers();
    }

    @Override
    public final String getTitle() {
        return program.getDisplayName(session.user.getUID());
    }

    @Override
    public final boolean isRefreshAllowed() {
        // Pull-to-refresh is off while editing; onPreShow checks the same condition.
        return super.isRefreshAllowed() && !isInEditMode();
    }

    @Override
    public final void onPreShow() {
        if (!isInEditMode()) {
            // Sync kind 9 is also used by refresh and the refresh menu item. This call uses no
            // delay, while leaving edit mode in toggleEditMode uses 1000.
            session.syncIfStale(9, activity, 0);
        }
    }

    @Override
    public final void refresh() {
        // The refresh spinner stops on both outcomes, but only while the fragment is still
        // attached. A failure also shows the retry snack from showLoadError.
        session.requestSync(9,
                new SyncListener() {
                    @Override
                    public void onSuccess() {
                        if (isAdded()) {
                            stopRefreshing();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (isAdded()) {
                            stopRefreshing();
                            showLoadError();
                        }
                    }
                });
    }

    @Override
    public final void scrollTo2(int what) {
        // Only codes 0 and 7 trigger a reload; any other code is ignored.
        switch (what) {
        case 0:
        case 7:
            if (!isAdded()) {
                return;
            }
            // The cards are rebuilt only when rendered is set. The image, title and score label
            // are updated either way.
            if (rendered) {
                onContentReady();
            }
            loadImage();
            setTitleText(getTitle());
            updateScoreLabel();
            break;
        }
    }

    /**
     * This reads the arguments and the app-wide manager directly instead of the program field, so
     * it works even before onCreateView has set that field. With no arguments or no matching
     * program, the key stays "customdrills". A program with a custom image "abc" gives
     * "custom:abc".
     */
    @Override
    public final String getPageKey() {
        // image key
        String imageKey = "customdrills";
        Bundle args = getArguments();
        if (args != null) {
            CustomProgramManager programManager = App.instance
                    .getUserData(true);
            CustomProgram program = programManager.getPrograms()
                    .get(args.getString("customProgramUID"));
            if (program != null) {
                if (program.isCustomImage()) {
                    imageKey = "custom:" + program.getImage();
                } else {
                    imageKey = CustomProgramManager.imageKey(program);
                }
            }
        }
        return imageKey;
    }

    @Override
    public final String getExtraTitle() {
        // The share text is filled with the display name (looked up with -1 instead of the user's
        // UID), the share UID and the current score as a string.
        return String.format(getResources().getString(R.string.share_custom_program_score),
                program.getDisplayName(-1), program.getShareUID(),
                String.valueOf(programManager.getProgramScore(program)));
    }

    /**
     * Up to two tips are collected. Both need an owner outside edit mode, and the share tip also
     * needs at least one chapter. Each tip is skipped once TipManager reports it shown.
     */
    public final void showOverlayHelpers() {
        if (isAdded()) {
            final List<String> oh2Show = new ArrayList<String>();

            if (isOwner
                    && !isInEditMode()
                    && !TipManager.isTipShown(1,
                            "overlay_helper_custom_program_edit_mode")) {
                oh2Show.add("overlay_helper_custom_program_edit_mode");
            }
            if (isOwner
                    && !chapters.isEmpty()
                    && !isInEditMode()
                    && !TipManager.isTipShown(1,
                            "overlay_helper_custom_program_share")) {
                oh2Show.add("overlay_helper_custom_program_share");
            }

            if (!oh2Show.isEmpty()) {
                // The saved scroll state is cleared before the tips are posted. The list goes to
                // TaskRunnable code 16 after 500 ms on the fragment view.
                clearSavedScrollState();
                // the overlay helpers are shown after a short delay
                fragmentView.postDelayed(new TaskRunnable(16, this, oh2Show), 500L);
            }
        }
    }

    public final void updateScoreLabel() {
        // When scoring is off, the header label is not set at all. When leaderboards are on, this
        // fragment is the label's click listener, and onClick then opens the leaderboard.
        if (program.isScoringEnabled()) {
            setRightText(String.format(getResources().getString(R.string.score),
                    String.valueOf(programManager.getProgramScore(program))),
                    program.areLeaderboardsEnabled() ? this : null);
        }
    }

    @Override
    public final boolean isEditable() {
        return isOwner;
    }

    @Override
    public final void toggleEditMode() {
        // Only entering edit mode waits for a running sync. After the sync, toggleEditMode calls
        // itself again. After a failure it shows the error and still toggles.
        if (!isInEditMode() && session.syncing) {
            session.syncAndShow(activity, new SyncListener() {
                @Override
                public void onSuccess() {
                    if (isAdded()) {
                        toggleEditMode();
                    }
                }

                @Override
                public void onFailure() {
                    if (isAdded()) {
                        showLoadError();
                        toggleEditMode();
                    }
                }
            });
            return;
        }

        super.toggleEditMode();
        // dirty copies the new edit state, and onCreateView reads it back.
        programManager.dirty = isInEditMode();
        if (program.isProgressivelyUnlocked()) {
            // number of the first locked chapter, 0 if no chapter is locked
            int fl = 0;
            if (program.isProgressivelyUnlocked() && program.isProgressionEnabled()
                    && program.areStarsEnabled()) {
                for (int i = 0; i < program.getChapters().size() - 1; i++) {
                    if (programManager.getChapterCompletionPercent(program,
                            program.getChapters().get(i)) < 100) {
                        fl = i + 2;
                        break;
                    }
                }
            }
            // chapters
            if (chapters != null) {
                for (int i = 0; i < chapters.size(); i++) {
                    View card = reorderHelper.getCardView(i);
                    boolean locked = fl != 0
                            && i >= fl - 1;
                    FrameLayout selector = (FrameLayout) card
                            .findViewById(R.id.card_selector);
                    ImageView cardLock = (ImageView) card
                            .findViewById(R.id.card_lock);

                    // let's add the hatching border to the card if it should be
                    // locked (but only on the preview, hide it when entering
                    // edit mode)
                    if (locked) {
                        // Outside edit mode a locked card gets the hatching and a visible lock,
                        // unless the lock is already visible. Entering edit mode hides a visible
                        // lock as INVISIBLE, which keeps its space, and removes the hatching.
                        if (!isInEditMode() || cardLock.getVisibility() == View.INVISIBLE) {
                            if (cardLock.getVisibility() != View.VISIBLE) {
                                selector.setForeground(ResourcesCompat
                                        .getDrawable(getResources(),
                                                AppUtils.resolveThemeResourceId(
                                                        R.attr.App_HatchingLockedSelector,
                                                        activity), null));
                                cardLock.setVisibility(View.VISIBLE);
                            }
                        } else {
                            selector.setForeground(null);
                            cardLock.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // Unlocked cards use GONE. They are touched only when their state differs,
                        // so a repeated toggle changes nothing.
                        if (cardLock.getVisibility() != View.GONE) {
                            selector.setForeground(null);
                            cardLock.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        showOverlayHelpers();
        // Only leaving edit mode asks for a sync, like onPreShow, which never syncs during
        // editing.
        if (!isInEditMode()) {
            session.syncIfStale(9, activity, 1000);
        }
    }

    public final View createChapterCard(int number, CustomProgramChapter chapter) {
        String chapterUID = chapter.getUID();
        // There are four card layouts: owner or not, times progression shown or not. The
        // progression flags must match the check further down, which looks for the completion
        // views.
        View card = layoutInflater.inflate(
                (isOwner ? (program.isProgressionEnabled() && program
                        .isProgressionDisplayed() ? R.layout.card_chapter_editable
                        : R.layout.card_chapter_editable_no_progression)
                        : (program.isProgressionEnabled() && program
                                .isProgressionDisplayed() ? R.layout.card_chapter
                                : R.layout.card_chapter_no_progression)),
                cardsContainer, false);
        setChapterNumber(card, number);
        String chapterTitle = chapter.getName();
        TextView cardTitle = (TextView) card.findViewById(R.id.card_title);
        cardTitle.setText(chapterTitle);

        // listeners
        View.OnClickListener cl = new ChapterClickListener(this, chapterUID, 3);
        View.OnLongClickListener lcl = isOwner ? new FragmentLongClickListener(this, 0) : null;
        card.setOnClickListener(cl);
        if (isOwner) {
            card.setOnLongClickListener(lcl);
        }

        // edit bar (only for program owners)
        if (isOwner) {
            // The stub is inflated once per new card, so the layout chosen by useAltActionBar
            // stays with that card until the cards are rebuilt.
            ViewStub stub = (ViewStub) card
                    .findViewById(R.id.card_action_bar_stub);
            stub.setLayoutResource(useAltActionBar ? R.layout.editable_card_action_bar_chapter_alt
                    : R.layout.editable_card_action_bar_chapter);
            View actionBar = stub.inflate();
            actionBar.findViewById(R.id.card_rename).setOnClickListener(
                    new ChapterClickListener(this, chapterUID, 4));
            // The delete button uses DeleteItemClickListener with mode 0. The undo snack in
            // ChapterDeleteSnackCallback creates the same class with mode 1.
            actionBar.findViewById(R.id.card_delete).setOnClickListener(
                    new DeleteItemClickListener(this, chapterUID, 0));
            actionBar.findViewById(R.id.card_cut).setOnClickListener(
                    new ChapterClickListener(this, chapterUID, 5));
            actionBar.findViewById(R.id.card_copy).setOnClickListener(
                    new ChapterClickListener(this, chapterUID, 6));
            actionBar.findViewById(R.id.card_paste).setOnClickListener(
                    new ChapterClickListener(this, chapterUID, 0));
            actionBar.findViewById(R.id.card_move_up).setOnClickListener(
                    new ChapterClickListener(this, chapterUID, 1));
            actionBar.findViewById(R.id.card_move_down).setOnClickListener(
                    new ChapterClickListener(this, chapterUID, 2));
        }

        // completion progress bar
        if (program.isProgressionEnabled() && program.isProgressionDisplayed()) {
            ImageView completionBarBg = (ImageView) card
                    .findViewById(R.id.card_completion_bar_0);
            // The background bar's layout width is the 100% scale. Multiplying before dividing
            // keeps integer precision: a width of 200 at 45% gives 200*45/100 = 90.
            int width = completionBarBg.getLayoutParams().width;
            int completionPercent = programManager
                    .getChapterCompletionPercent(program, chapter);
            ImageView completionBar = (ImageView) card
                    .findViewById(R.id.card_completion_bar_1);
            completionBar.setBackgroundColor(progressColor);
            ViewGroup.LayoutParams completionBarParams = completionBar
                    .getLayoutParams();
            completionBarParams.width = width * completionPercent / 100;
            completionBar.setLayoutParams(completionBarParams);
            ((TextView) card.findViewById(R.id.card_completion_text))
                    .setText(completionPercent + "%");
            TextView perfect = (TextView) card.findViewById(R.id.card_perfect);
            // The perfect badge appears only when the star percent is exactly 100. It is then
            // tinted with progressColor.
            boolean isPerfect = programManager
                    .getChapterStarPercent(program,
                            chapter) == 100;
            if (isPerfect) {
                perfect.getBackground().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            }
            perfect.setVisibility(isPerfect ? View.VISIBLE : View.GONE);
        }

        // Here the lock state comes from isChapterUnlocked. toggleEditMode works it out again from
        // completion percentages when the mode changes.
        boolean unlock = programManager.isChapterUnlocked(program, chapter);

        // locking
        FrameLayout selector = (FrameLayout) card
                .findViewById(R.id.card_selector);
        ImageView cardLock = (ImageView) card.findViewById(R.id.card_lock);

        // lock icon
        int cardLockTint = AppUtils.resolveThemeData(R.attr.App_CardLockTint, activity);
        // A resolved value of 0 leaves the lock icon untinted.
        if (cardLockTint != 0) {
            AppUtils.tintImage(cardLock, cardLockTint);
        }
        if (!unlock) {
            // let's add the hatching border to the card if it should be locked
            // (but only on the preview, hide it when entering edit mode)
            if (isInEditMode()) {
                selector.setForeground(null);
                cardLock.setVisibility(View.INVISIBLE);
            } else {
                selector.setForeground(
                        ResourcesCompat
                                .getDrawable(getResources(),
                                        AppUtils.resolveThemeResourceId(
                                                R.attr.App_HatchingLockedSelector,
                                                activity), null));
                cardLock.setVisibility(View.VISIBLE);
            }
        } else {
            selector.setForeground(null);
            cardLock.setVisibility(View.GONE);
        }

        return card;
    }

    public final void setChapterNumber(View card, int number) {
        TextView drillNumber = (TextView) card
                .findViewById(R.id.card_chapter_number);
        // The formatted number string ends in a non-breaking space.
        drillNumber.setText(String.format(
                getResources().getString(R.string.chapter_number),
                String.valueOf(number))
                + "\u00A0" // trailing non-breaking space
                );
    }

    @Override
    public final boolean handleMenuItem(MenuItem item) {
        int itemId = item.getItemId();
        // Share and invite open the same share screen, and only for the owner. A non-owner's press
        // falls through to super.handleMenuItem.
        if (itemId == R.id.menu_share) {
            if (isOwner) {
                Bundle args = new Bundle();
                args.putString("customProgramUID", programUID);
                NavigationManager.getInstance().goToScreen2(
                        Screen.SHARE_CUSTOM_PROGRAM, uuid, args);
                return true;
            }
        } else if (itemId == R.id.menu_invite) {
            if (isOwner) {
                Bundle args = new Bundle();
                args.putString("customProgramUID", programUID);
                NavigationManager.getInstance().goToScreen2(
                        Screen.SHARE_CUSTOM_PROGRAM, uuid, args);
                return true;
            }
        } else if (itemId == R.id.menu_refresh) {
            // A successful manual sync does nothing here; a failure shows the retry snack while
            // the fragment is attached.
            session.sync(9, activity,
                    new SyncListener() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            if (isAdded()) {
                                showLoadError();
                            }
                        }
                    }, false, null, true);
            return true;
        } else if (itemId == R.id.menu_leaderboard) {
            Bundle args = new Bundle();
            args.putString("customProgramUID", programUID);
            NavigationManager.getInstance().goToScreen2(
                    Screen.CUSTOM_PROGRAM_LEADERBOARD, uuid, args);
            return true;
        } else if (itemId == R.id.menu_reset_scores) {
            confirmResetScores();
            return true;
        } else if (itemId == R.id.menu_remove_user) {
            programManager.fetchProgram(programUID, activity, null);
            return true;
        } else if (itemId == R.id.menu_copy_all_chapters) {
            // Copy-all and cut-all differ only in the first argument, the cut flag. Invalidating
            // the menu lets the paste items reappear through isMenuItemVisible. clearCards(null)
            // is then called on the card helper.
            programManager.selection = new ClipboardState(false, programUID,
                    null, null, true, false);
            activity.invalidateOptionsMenu();
            reorderHelper.clearCards(null);
            return true;
        } else if (itemId == R.id.menu_cut_all_chapters) {
            programManager.selection = new ClipboardState(true, programUID,
                    null, null, true, false);
            activity.invalidateOptionsMenu();
            reorderHelper.clearCards(null);
            return true;
        } else if (itemId == R.id.menu_paste_chapter) {
            pasteChapter(null);
            return true;
        } else if (itemId == R.id.menu_paste_all_chapters) {
            pasteAllChapters(null);
            return true;
        } else if (itemId == R.id.menu_add_shortcut) {
            CustomProgramManager.addLauncherShortcut(program, session, activity);
            return true;
        } else if (itemId == R.id.menu_edit_program) {
            openEditor();
            return true;
        } else if (itemId == R.id.menu_delete_program) {
            // The confirm listener's mode picks the action: 2 for delete and 0 for leave here, and
            // 1 for the chapter-name dialog in onFloatingActionButtonReady.
            DialogHelper.showConfirmDialog(activity,
                    R.string.custom_program_delete_warning_title,
                    R.string.custom_program_delete_warning_text,
                    R.string.dialog_delete, R.string.dialog_cancel,
                    new ChapterDialogListener(this, 2), null);
            return true;
        } else if (itemId == R.id.menu_leave_program) {
            DialogHelper.showConfirmDialog(activity,
                    R.string.custom_program_leave_warning_title,
                    R.string.custom_program_leave_warning_text,
                    R.string.dialog_leave, R.string.dialog_cancel,
                    new ChapterDialogListener(this, 0), null);
            return true;
        }

        return super.handleMenuItem(item);
    }

    @Override
    public final boolean isMenuItemVisible(int itemId) {
        // Each item here is matched by isMenuItemEnabled, which asks the activity whether it
        // is enabled.
        if (itemId == R.id.menu_refresh) {
            return !isInEditMode();
        } else if (itemId == R.id.menu_invite) {
            return isOwner;
        } else if (itemId == R.id.menu_leaderboard) {
            // The leaderboard and reset items need program to be set, and are hidden before it is
            // loaded.
            return program != null
                    && program.areLeaderboardsEnabled();
        } else if (itemId == R.id.menu_reset_scores) {
            return program != null && program.isScoringEnabled();
        } else if (itemId == R.id.menu_remove_user) {
            // Remove-user, edit and delete compare the creator with the current user. Leave uses
            // the opposite test, so for a signed-in user only one of the two groups is visible.
            return session.user != null
                    && program.getCreator() == session.user.getUID();
        } else if (itemId == R.id.menu_copy_all_chapters) {
            return isInEditMode() && chapters != null && !chapters.isEmpty();
        } else if (itemId == R.id.menu_cut_all_chapters) {
            return isInEditMode() && chapters != null && !chapters.isEmpty();
        } else if (itemId == R.id.menu_paste_chapter) {
            // A paste item is visible only in edit mode and only when the clipboard holds the
            // matching kind: one chapter, or all chapters.
            if (programManager != null && isInEditMode()) {
                ClipboardState clipboard = programManager.selection;
                return clipboard != null && clipboard.isChapter();
            } else {
                return false;
            }
        } else if (itemId == R.id.menu_paste_all_chapters) {
            if (programManager != null && isInEditMode()) {
                ClipboardState clipboard = programManager.selection;
                return clipboard != null && clipboard.isAllChapters();
            } else {
                return false;
            }
        } else if (itemId == R.id.menu_add_shortcut) {
            return programManager != null
                    && ArrayUtils.supportsShortcuts(activity);
        } else if (itemId == R.id.menu_edit_program) {
            return session.user != null
                    && program.getCreator() == session.user.getUID();
        } else if (itemId == R.id.menu_delete_program) {
            return session.user != null
                    && program.getCreator() == session.user.getUID();
        } else if (itemId == R.id.menu_leave_program) {
            return session.user != null
                    && program.getCreator() != session.user.getUID();
        } else {
            return super.isMenuItemVisible(itemId);
        }
    }

    @Override
    public final boolean isMenuItemEnabled(int itemId) {
        // Refresh is always enabled. Every other item is left to the activity.
        if (itemId == R.id.menu_refresh) {
            return true;
        }

        return activity.isMenuItemEnabled(itemId);
    }

    @Override
    public final void refreshCardActions(int index) {
        ClipboardState clipboard = programManager.selection;

        // Non-owners' cards get no update. The third argument offers paste whenever the clipboard
        // holds one chapter or all chapters. The fourth marks this card as cut only in edit mode,
        // with a cut clipboard that names this chapter, or all chapters of this same program.
        // Example: cut-all from this program marks every card, while cut-all from another program
        // marks none.
        if (isOwner) {
            reorderHelper.updateCardActions(
                    index,
                    isInEditMode(),
                    clipboard != null
                            && (clipboard.isChapter() || clipboard
                                    .isAllChapters()),
                    isInEditMode() && clipboard != null
                            && clipboard.cut
                            && (clipboard.matchesChapter(
                                    programUID,
                                    ((CustomProgramChapter) chapters.get(index))
                                            .getUID()) ||
                            // all chapters of this program are being cut
                            clipboard.isAllChapters()
                                    && clipboard.programUID
                                            .equals(programUID)));
        }
    }

    @Override
    public final void onFloatingActionButtonReady() {
        if (isInEditMode()) {
            // a program has at most 20 chapters
            if (chapters.size() >= 20) {
                MessageLogger
                        .showMessage(String
                                .format(getResources().getString(
                                        R.string.error_snack_max_chapters),
                                        Integer.valueOf(20)));
            } else {
                MaterialDialogBuilder builder = new MaterialDialogBuilder(activity);
                builder.title = getResources().getString(
                        R.string.custom_program_chapter_name_title);
                builder.setContent(getResources().getString(
                        R.string.custom_program_chapter_name_text));
                builder.inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                builder.setNegativeText(R.string.dialog_cancel);
                builder.setPositiveText(R.string.dialog_create);
                // The name must meet CustomProgramChapter's minimum and maximum lengths. The
                // theme's invalid color marks input outside those limits.
                builder.setInputLimits(
                        CustomProgramChapter.NAME_MINIMUM_LENGTH,
                        CustomProgramChapter.NAME_MAXIMUM_LENGTH,
                        AppUtils.resolveThemeData(
                                R.attr.App_InputDialog_InvalidColor, activity));
                // The input starts empty, and ChapterDialogListener mode 1 receives the entered
                // name.
                builder.setInput("", new ChapterDialogListener(this, 1));
                CustomDrillResult dialog = new CustomDrillResult(builder);
                dialog.show();
                // The dialog is kept so onDestroyView can dismiss it.
                this.dialog = dialog;
            }
        }
    }

    @Override
    public final void onClick(View v) {
        if (!isAdded()) {
            return;
        }

        // Only the header's right text reacts to clicks. updateScoreLabel registers this listener
        // on it only when leaderboards are enabled.
        if (v.getId() == R.id.flexible_space_right_text) {
            Bundle args = new Bundle();
            args.putString("customProgramUID", programUID);
            NavigationManager.getInstance().goToScreen2(
                    Screen.CUSTOM_PROGRAM_LEADERBOARD, uuid, args);
        }
    }

    public final void openEditor() {
        // A running sync is waited for first, and then openEditor calls itself again. After a
        // failed sync the error is shown and the editor still opens.
        if (session.syncing) {
            session.syncAndShow(activity, new SyncListener() {
                @Override
                public void onSuccess() {
                    if (isAdded()) {
                        openEditor();
                    }
                }

                @Override
                public void onFailure() {
                    if (isAdded()) {
                        showLoadError();
                        openEditor();
                    }
                }
            });
            return;
        }

        Bundle args = new Bundle();
        args.putString("customProgramUID", programUID);
        NavigationManager.getInstance().goToScreen2(Screen.CUSTOM_PROGRAM, uuid,
                args);
    }

    public final void pasteAllChapters(String beforeChapterUID) {
        // With no clipboard, or one that does not hold all chapters, the method returns before
        // busy is set and changes nothing.
        ClipboardState clipboard = programManager.selection;
        if (null == clipboard) {
            return;
        }

        String sourceProgramUID = clipboard.programUID;
        boolean cut = clipboard.cut;

        if (!clipboard.isAllChapters()) {
            return;
        }

        // we are beginning to modify data and change UI
        session.busy = true;

        // cutting all chapters and pasting them into the same program changes
        // nothing
        if (!cut || !clipboard.isAllChapters()
                || !sourceProgramUID.equals(this.programUID)) {
            // see if the new chapters will overflow the maximum number of
            // chapters (20)
            int programToBeAddedsChapters = programManager.getPrograms().get(sourceProgramUID) == null ? 0
                    : programManager.getPrograms().get(sourceProgramUID).getChapters().size();
            if (chapters.size() + programToBeAddedsChapters > 20) {
                MessageLogger
                        .showMessage(String
                                .format(getResources().getString(
                                        R.string.error_snack_max_chapters),
                                        Integer.valueOf(20)));
                session.busy = false;
                return;
            }

            // A null beforeChapterUID inserts after the last chapter.
            int beforeNumber = beforeChapterUID == null ? chapters.size()
                    : program.getChapterNumber(beforeChapterUID);

            // copying the chapters and their drills into this program
            List<CustomProgramChapter> pastedChapters = new ArrayList<>();
            CustomProgram sourceProgram = programManager
                    .getPrograms().get(sourceProgramUID);
            if (sourceProgram == null || !sourceProgram.isWithChapters()) {
                pastedChapters = new ArrayList<>();
            } else if (!cut || !sourceProgram.getUID().equals(program.getUID())) {
                // The source list is copied before anything is inserted. When copying a program
                // into itself, the chapters added to program.getChapters() are therefore not
                // iterated again. Example: 3 chapters copied into their own program produce
                // exactly 3 new ones.
                List sourceChapters = new ArrayList(sourceProgram.getChapters());
                int sourceChaptersCount = sourceChapters.size();
                for (int i = 0; i < sourceChaptersCount; i++) {
                    CustomProgramChapter sourceChapter = (CustomProgramChapter) sourceChapters.get(i);
                    CustomProgramChapter newChapter = new CustomProgramChapter();
                    // Chapters and drills get fresh UIDs from generateDrillId(program). Each drill
                    // is rebuilt from its serialized custom drill, gets new version and scoring
                    // version stamps, and is normalized to this program's settings.
                    newChapter.setUID(CustomProgramManager.generateDrillId(program));
                    newChapter.setName(sourceChapter.getName());
                    // Inserting at beforeNumber + i keeps the source chapters in their original
                    // order.
                    program.getChapters().add(beforeNumber + i, newChapter);
                    pastedChapters.add(newChapter);
                    for (CustomProgramDrill drill : sourceChapter.getDrills()) {
                        CustomProgramDrill newDrill = new CustomProgramDrill();
                        newDrill.setUID(CustomProgramManager.generateDrillId(program));
                        newDrill.setCustomDrillString(drill.getCustomDrill().serialize());
                        newDrill.setVersion();
                        newDrill.setScoringVersion();
                        CustomProgramManager.normalizeDrillSettings(program, newDrill);
                        newChapter.getDrills().add(newDrill);
                    }
                }
                program.setVersion();
                // A cut from another program empties the source and bumps its version. It also
                // prunes its outdated scores and saves it, passing the result of
                // pruneOutdatedScores to runInBackground.
                if (cut) {
                    // emptying the source program
                    sourceProgram.getChapters().clear();
                    sourceProgram.setVersion();
                    boolean synced = programManager.pruneOutdatedScores(sourceProgram.getUID());
                    programManager.runInBackground(sourceProgram.getUID(), false, synced);
                }
            }

            // saving everything locally
            programManager.runInBackground(
                    this.programUID,
                    false, false);

            // marking program as changed
            session.markSyncNeeded();

            // New cards go in at the same indices as their chapters, and each shows its index plus
            // 1 as the chapter number.
            for (int i = 0; i < pastedChapters.size(); i++) {
                View card = createChapterCard(beforeNumber + i + 1,
                        pastedChapters.get(i));
                reorderHelper.insertCard(card, beforeNumber + i);
                refreshCardActions(beforeNumber + i);
            }

            // updating all renumbered cards
            for (int i = beforeNumber; i < chapters.size(); i++) {
                View renumberCard = reorderHelper.getCardView(i);
                setChapterNumber(renumberCard, i + 1);
            }
        }

        // The clipboard is cleared after paste-all even for a copy. pasteChapter clears it only
        // after a cut.
        programManager.selection = null;
        activity.invalidateOptionsMenu();

        reorderHelper.notifyAllCards();

        // we are no longer busy!
        session.busy = false;
    }

    public final void pasteChapter(String beforeChapterUID) {
        ClipboardState clipboard = programManager.selection;

        // A clipboard holding all chapters is handed to pasteAllChapters with the same insert
        // point.
        if (null != clipboard && clipboard.isAllChapters()) {
            pasteAllChapters(beforeChapterUID);
            return;
        }

        if (null == clipboard) {
            return;
        }

        String chapterUID = clipboard.chapterUID;
        String sourceProgramUID = clipboard.programUID;
        boolean cut = clipboard.cut;

        if (!clipboard.isChapter()) {
            return;
        }

        session.busy = true;

        // Moving a chapter in the same program is a special case, since nothing
        // needs to be copied, just moved
        if (cut && clipboard.isChapter()
                && sourceProgramUID.equals(this.programUID)) {
            // fromPosition is getChapterNumber minus 1.
            int fromPosition = program.getChapterNumber(chapterUID) - 1;
            int toPosition;

            CustomProgramChapter chapter = (CustomProgramChapter) chapters
                    .remove(fromPosition);
            // The target is computed after the removal, so it indexes the shortened list. Example:
            // with 5 chapters, moving index 1 with no target gives size 4 after removal, so the
            // chapter is appended at index 4.
            toPosition = beforeChapterUID != null ? program
                    .getChapterNumber(beforeChapterUID) : chapters.size();
            chapters.add(toPosition, chapter);

            program.setVersion();
            programManager.runInBackground(this.programUID, false, false);

            // marking program as changed
            session.markSyncNeeded();

            // moving card and renumbering chapters
            reorderHelper.moveCard(fromPosition, toPosition);
            // Cards are renumbered from the lower of the two positions to the end. Example: moving
            // index 3 to index 1 renumbers from index 1 onward.
            int min = Math.min(fromPosition, toPosition);
            for (int i = min; i < chapters.size(); i++) {
                View card = reorderHelper.getCardView(i);
                setChapterNumber(card, i + 1);
            }
        } else { // we're pasting from another program
            // a program has at most 20 chapters
            if (chapters.size() >= 20) {
                MessageLogger
                        .showMessage(String
                                .format(getResources().getString(
                                        R.string.error_snack_max_chapters),
                                        Integer.valueOf(20)));
                session.busy = false;
                return;
            }

            int beforeNumber = beforeChapterUID == null ? chapters.size()
                    : program.getChapterNumber(beforeChapterUID);

            // copying (or moving) the chapter into this program
            CustomProgram sourceProgram = programManager
                    .getPrograms().get(sourceProgramUID);
            CustomProgramChapter pastedChapter;
            if (sourceProgram != null && sourceProgram.isWithChapters()) {
                pastedChapter = sourceProgram.getChapter(chapterUID);
                if (pastedChapter != null) {
                    if (cut && sourceProgram.getUID().equals(program.getUID())) {
                        program.getChapters().remove(pastedChapter);
                        program.getChapters().add(beforeNumber, pastedChapter);
                        program.setVersion();
                    } else {
                        CustomProgramChapter newChapter = new CustomProgramChapter();
                        newChapter.setUID(CustomProgramManager.generateDrillId(program));
                        newChapter.setName(pastedChapter.getName());
                        program.getChapters().add(beforeNumber, newChapter);
                        for (CustomProgramDrill drill : pastedChapter.getDrills()) {
                            CustomProgramDrill newDrill = new CustomProgramDrill();
                            newDrill.setUID(CustomProgramManager.generateDrillId(program));
                            newDrill.setCustomDrillString(drill.getCustomDrill().serialize());
                            newDrill.setVersion();
                            newDrill.setScoringVersion();
                            CustomProgramManager.normalizeDrillSettings(program, newDrill);
                            newChapter.getDrills().add(newDrill);
                        }
                        program.setVersion();
                        if (cut) {
                            // removing the chapter from the source program
                            sourceProgram.getChapters().remove(pastedChapter);
                            sourceProgram.setVersion();
                            boolean synced = programManager.pruneOutdatedScores(sourceProgram.getUID());
                            programManager.runInBackground(sourceProgram.getUID(), false, synced);
                        }
                        pastedChapter = newChapter;
                    }
                } else {
                    pastedChapter = null;
                }
            } else {
                pastedChapter = null;
            }
            // When the source program or chapter is missing, only busy is reset; the clipboard and
            // the cards are left as they were.
            if (pastedChapter == null) {
                session.busy = false;
                return;
            }

            // saving everything locally
            programManager.runInBackground(
                    this.programUID,
                    false, false);

            // marking program as changed
            session.markSyncNeeded();

            View card = createChapterCard(beforeNumber + 1, pastedChapter);
            reorderHelper.insertCard(card, beforeNumber);
            refreshCardActions(beforeNumber);

            // updating all renumbered cards
            for (int i = beforeNumber; i < chapters.size(); i++) {
                View renumberCard = reorderHelper.getCardView(i);
                setChapterNumber(renumberCard, i + 1);
            }
        }

        // Only a cut empties the clipboard. A copied chapter can be pasted again and again.
        if (cut) {
            programManager.selection = null;
        }
        activity.invalidateOptionsMenu();
        reorderHelper.notifyAllCards();

        // we are no longer busy!
        session.busy = false;
    }

    public final void deleteProgram() {
        // A running sync is waited for first, and deleteProgram is then called again. After a
        // failed sync the error is shown and the delete still goes ahead.
        if (session.syncing) {
            session.syncAndShow(activity, new SyncListener() {
                @Override
                public void onSuccess() {
                    if (isAdded()) {
                        deleteProgram();
                    }
                }

                @Override
                public void onFailure() {
                    if (isAdded()) {
                        showLoadError();
                        deleteProgram();
                    }
                }
            });
            return;
        }

        // we are busy!
        session.busy = true;

        // The program is only marked for deletion, then saved and flagged for sync. After that the
        // user goes back to the custom training screen.
        program.markForDeletion();
        programManager.runInBackground(programUID, false, false);

        // program marked as changed
        session.markSyncNeeded();

        // we are no longer busy!
        session.busy = false;

        NavigationManager.getInstance().resetAndGoToCustomTraining(uuid, false);
    }

    public final void confirmResetScores() {
        // A running sync is waited for before the confirm dialog opens. On confirm,
        // ReorderListener mode 0 is called.
        if (session.syncing) {
            session.syncAndShow(activity, new SyncListener() {
                @Override
                public void onSuccess() {
                    if (isAdded()) {
                        confirmResetScores();
                    }
                }

                @Override
                public void onFailure() {
                    if (isAdded()) {
                        showLoadError();
                        confirmResetScores();
                    }
                }
            });
            return;
        }
        DialogHelper.showConfirmDialog(activity,
                R.string.custom_program_reset_warning_title,
                R.string.custom_program_reset_warning_text,
                R.string.dialog_reset, R.string.dialog_cancel,
                new ReorderListener(this, 0),
                null);
    }

    public final void showLoadError() {
        // The retry action is ProgramActionClickListener mode 0. refresh, toggleEditMode,
        // openEditor and the other sync-waiting methods all use this snack on failure.
        MessageLogger.showActionSnack(R.string.error_api_general_short,
                R.string.dialog_retry, new ProgramActionClickListener(this, 0));
    }
}
