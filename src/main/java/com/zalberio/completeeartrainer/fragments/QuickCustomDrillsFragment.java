/*
 * Shows the user's quick custom drills as editable cards and handles playing, editing, deleting
 * with undo, reordering and clipboard actions on them. reloadCards and createCard turn the uid
 * list stored through ViewUtils into cards, and each card's click handlers capture that card's
 * drill uid rather than a position. Handlers that change the list write storage first, then
 * re-read the cached drillUids field, then tell cardsEditor which card to add, remove or move. The
 * clipboard lives on the shared CustomProgramHelper, so copy, cut and paste work between this list
 * and custom programs, and pasting a cut from a program also removes the drills from that program.
 * Each deletion keeps one undo snapshot, which the $2 and $3 listeners hand back to undoDelete.
 */
package com.zalberio.completeeartrainer.fragments;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.CustomProgram;
import com.zalberio.completeeartrainer.CustomProgramClipBoard;
import com.zalberio.completeeartrainer.CustomProgramDrill;
import com.zalberio.completeeartrainer.CustomProgramHelper;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completeeartrainer.fragments.customdrills.ChordChooserFragment;
import com.zalberio.completeeartrainer.fragments.customdrills.IntervalChooserFragment;
import com.zalberio.completeeartrainer.fragments.customdrills.OptionsFragment;
import com.zalberio.completeeartrainer.fragments.customdrills.ScaleChooserFragment;
import com.zalberio.completeeartrainer.fragments.customdrills.TypeSelectFragment;

import shared.core.common.util.ViewUtils;
import shared.support.lang.helpers.ResourceNames;
import shared.trainer.drills.ColorUtils;
import shared.trainer.drills.CustomDrill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuickCustomDrillsFragment extends FlexibleEditableCardsFragment {
    /**
     * Cached copy of the stored quick drill order. Card positions, onPageSelected and the move and
     * paste handlers index into it, so it is re-read from storage after every change to the stored
     * list.
     */
    public String[] drillUids;
    /**
     * Snapshot for undoing the latest deletion: slot 0 holds the drill uid and slot 1 its stored
     * "customDrill_" preference string, while the other slots stay null here. Each new deletion
     * overwrites it, so only one delete can be undone at a time.
     */
    public String[] undoData;
    /**
     * Position returned by removeQuickDrill for the deleted drill; it is passed to removeCard and
     * reused by undoDelete as the reinsertion point.
     */
    public int undoIndex;
    /**
     * Hex form of the themed field-value color, wrapped as an HTML font color around the values
     * shown in drill summaries.
     */
    public String highlightColor;
    public CustomProgramHelper programHelper;
    /**
     * Set in onCreateView when the estimated action bar width exceeds the screen width; createCard
     * then inflates the alternate action bar layout for every card.
     */
    public boolean altActionBar = false;

    /**
     * Drill tapped while an unlock check is still running; onUnlockCheckFinished replays it
     * through playDrill.
     */
    public String pendingDrillUid;

    @Override
    public void setUpCardLists() {
        super.setUpCardLists();
        // Cards are built only after the base class has finished its own list setup.
        reloadCards();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        app.ensureLoaded();
        // The helper is fetched after ensureLoaded and kept for the clipboard and program lookups
        // that the card actions and menu checks use.
        programHelper = app.getCustomProgramHelper();

        rootView = setUpFragment(R.layout.fragment_base_flexiblespace,
                R.layout.fragment_flexible_cards, container,
                ViewUtils.getThemeColor(activity, R.attr.App_ActionBarCustomDrillsColor));
        setUpHelpButton("customdrills");

        highlightColor = ViewUtils.colorToHexString(ViewUtils.getThemeColor(activity, R.attr.App_CardCustomDrillFieldValue));

        // Estimate the width needed by the card action bars to choose between the normal and the alternate layout
        int enoughWidth = 0;
        // Two-column layouts count three list paddings instead of two. Every later term counts the
        // action bars of both columns, which is why each factor doubles in that case.
        enoughWidth += (activity.displayHelper.isTwoColumnLayout() ? 3 : 2) * A().getDimensionPixelSize(R.dimen.listOfCards_padding);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop an extra 4dp is added for each of those padding gaps.
            enoughWidth += (activity.displayHelper.isTwoColumnLayout() ? 3 : 2) * activity.displayHelper.dpToPx(4);
        }
        enoughWidth += (activity.displayHelper.isTwoColumnLayout() ? 2 : 1) * (A().getDimensionPixelSize(R.dimen.card_actionBar_paddingLeft) +
                       A().getDimensionPixelSize(R.dimen.card_actionBar_paddingRight));
        // Five icons per action bar, each 16dp wide when the screen is below 600dp and 18dp
        // otherwise, plus icon padding on both sides. For example, a single-column screen 400dp
        // wide adds 5 × (16dp in pixels + 2 × the icon padding).
        enoughWidth += (activity.displayHelper.isTwoColumnLayout() ? 10 : 5) * (activity.displayHelper.dpToPx(activity.displayHelper.getWidthDp() < 600 ? 16 : 18) + 2 * A().getDimensionPixelSize(R.dimen.card_actionIcon_paddingLR));
        enoughWidth += (activity.displayHelper.isTwoColumnLayout() ? 8 : 4) * A().getDimensionPixelSize(R.dimen.card_action_padding);
        // The edit and delete labels are measured upper-cased at the action text size.
        enoughWidth += (activity.displayHelper.isTwoColumnLayout() ? 2 : 1) * ViewUtils.getTextWidth(activity,
                        A().getString(R.string.card_action_edit).toUpperCase(),
                        A().getDimensionPixelSize(R.dimen.card_action_textSize));
        enoughWidth += (activity.displayHelper.isTwoColumnLayout() ? 2 : 1) * ViewUtils.getTextWidth(activity,
                        A().getString(R.string.dialog_delete).toUpperCase(),
                        A().getDimensionPixelSize(R.dimen.card_action_textSize));
        // If the total is larger than the screen width in pixels, the alternate layout is used.
        // This is decided once here, so cards built later reuse the choice.
        altActionBar = enoughWidth > activity.displayHelper.getWidthPx();

        finishSetUp(0);
        return rootView;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Copy-all and cut-all only replace the clipboard; nothing moves until a paste.
            // Refreshing the menu and every action bar updates paste availability and the cut
            // marks.
            case R.id.menu_copy_all_drills:
                programHelper.clipBoard = new CustomProgramClipBoard(false, null, true);
                activity.invalidateOptionsMenu();
                cardsEditor.refreshActionBars(null);
                return true;
            case R.id.menu_cut_all_drills:
                programHelper.clipBoard = new CustomProgramClipBoard(true, null, true);
                activity.invalidateOptionsMenu();
                cardsEditor.refreshActionBars(null);
                return true;
            case R.id.menu_paste_all_drills:
                // A null anchor uid is passed because the menu is not tied to any card.
                pasteAllDrills(null);
                return true;
            case R.id.menu_paste_drill:
                pasteDrill(null);
                return true;
        }

        return super.onMenuItemSelected(item);
    }

    @Override
    public boolean isMenuItemEnabled(int itemId) {
        switch(itemId) {
            case R.id.menu_copy_all_drills:
            case R.id.menu_cut_all_drills:
                return true;
            case R.id.menu_paste_all_drills:
                // These conditions match the clipboard tests at the top of pasteAllDrills and
                // pasteDrill, so an enabled item reaches the paste branch of the matching method.
                return programHelper != null && isEditModeActive() &&
                        programHelper.clipBoard != null && (programHelper.clipBoard.isSingleChapter() || programHelper.clipBoard.isShared());
            case R.id.menu_paste_drill:
                return programHelper != null && isEditModeActive() &&
                       programHelper.clipBoard != null && (programHelper.clipBoard.isDrill() || programHelper.clipBoard.hasShareUid());
        }

        return super.isMenuItemEnabled(itemId);
    }

    /**
     * Rebuilds every card from the stored quick drill list, or switches to TypeSelectFragment when
     * the stored list string is empty. Does nothing unless F() returns true.
     */
    public final void reloadCards() {
        if(!F()) {
            return;
        }

        if(ViewUtils.getQuickDrillsString().equals("")) {
            activity.switchFragment(TypeSelectFragment.class, null, null);
        } else {
            if(listOfCardsLeft != null) {
                // Both columns are cleared and filling restarts from the left one.
                listOfCardsLeft.removeAllViews();
                listOfCardsRight.removeAllViews();
                listOfCards = listOfCardsLeft;
            } else {
                listOfCards.removeAllViews();
            }

            // We need to add a card for each drill in the list
            drillUids = ViewUtils.getQuickDrillUids();
            View card;
            for(int i = 0; i < drillUids.length; i++) {
                // Switch to the right column in two-column layouts
                if(listOfCardsRight != null && i == (drillUids.length + 1) / 2) {
                    // With 5 drills the switch happens at i = (5+1)/2 = 3, which puts three cards
                    // on the left and two on the right. With 4 drills it happens at i = 2.
                    listOfCards = listOfCardsRight;
                }

                card = createCard(drillUids[i]);

                if(card == null) {
                    // An IllegalArgumentException was thrown while building the card
                    // The bad uid is removed from the list, then the list of cards is rebuilt from scratch
                    ViewUtils.removeQuickDrill(drillUids[i]);
                    // The rebuild is posted to run after this call returns instead of recursing
                    // now. The early return stops the remaining cards from being added to this
                    // partial list.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadCards();
                        }
                    });
                    return;
                }
                listOfCards.addView(card);
                // Each card's action bar is updated right after the card is added; this relies on
                // drillUids already holding the list being built.
                onPageSelected(i);

            }
        }

        // The options menu is refreshed because its paste entries depend on the clipboard and on
        // edit mode.
        activity.invalidateOptionsMenu();
    }

    @Override
    public boolean isEditLocked() {
        return true;
    }

    @Override
    public void onPageSelected(int position) {
        CustomProgramClipBoard clipBoard = programHelper.clipBoard;
        // The third argument tells whether the clipboard holds anything pasteable. The fourth
        // marks this card as cut when edit mode is on and the clipboard is either a cut of this
        // drill or a shared cut.
        cardsEditor.updateActionBar(position, isEditModeActive(),
                clipBoard != null && (clipBoard.isDrill() || clipBoard.hasShareUid() || clipBoard.isSingleChapter() || clipBoard.isShared()),
                isEditModeActive() && clipBoard != null && clipBoard.cut && (clipBoard.matchesShareUid(drillUids[position]) || clipBoard.isShared()));
    }

    /**
     * Builds one card for drillUid, or returns null when reading the drill throws
     * IllegalArgumentException, which reloadCards treats as a bad uid. Every handler captures the
     * uid, so the handlers stay correct after the card moves.
     */
    public final View createCard(final String drillUid) {
        CustomDrill customDrill;
        try{
            customDrill = ViewUtils.getQuickDrill(drillUid);
        } catch(IllegalArgumentException e) {
            ViewUtils.log("IllegalArgumentException when getting a quick custom drill. Uid: "+drillUid+", customDrill string: "+ViewUtils.getQuickDrillString(drillUid)+", customDrills string: "+ViewUtils.getQuickDrillsString());
            ViewUtils.logException(e);
            return null;
        }

        // Drills whose "questions" property is non-zero get the layout that has a score field.
        boolean hasScore = ResourceNames.getIntProperty(0, customDrill, "questions") != 0;

        View card = layoutInflater.inflate(
            hasScore ? R.layout.card_quick_custom_drill_score : R.layout.card_quick_custom_drill_no_score,
            listOfCards, false
        );

        // The custom name is shown only when the "name" property reads 2 and a custom name exists.
        // Otherwise the generated name is shown.
        if(ResourceNames.getIntProperty(1, customDrill, "name") == 2 && customDrill.getCustomName() != null) {
            ((TextView) card.findViewById(R.id.card_title)).setText(ColorUtils.getInstance().format(customDrill.getCustomName()));
        } else {
            ((TextView) card.findViewById(R.id.card_title)).setText(customDrill.getName(activity));
        }

        // A value of 2 shows the custom description and 1 shows the generated description. Any
        // other value shows the summary, with its values colored by highlightColor; only the
        // summary passes true to formatHtml.
        int descriptionAs = ResourceNames.getIntProperty(0, customDrill, "description");
        if(descriptionAs == 2) {
            ((TextView) card.findViewById(R.id.card_text)).setText(ColorUtils.getInstance().formatHtml(customDrill.getCustomDescription(), false));
        } else if (descriptionAs == 1) {
            ((TextView) card.findViewById(R.id.card_text)).setText(ColorUtils.getInstance().formatHtml(customDrill.getDescription(app.settings.nameFormat, activity), false));
        } else {
            ((TextView) card.findViewById(R.id.card_text)).setText(ColorUtils.getInstance().formatHtml(
                customDrill.getSummary(app.settings.nameFormat, activity, "<font color=\""+highlightColor+"\">", "</font>"), true
            ));
        }

        ImageView drillImage = (ImageView) card.findViewById(R.id.card_image);
        drillImage.setImageResource(
                ViewUtils.isRecognitionDrill(customDrill.type) ? R.drawable.drill_recognition : R.drawable.drill_spelling
        );

        if(hasScore) {
            final TextView score = (TextView) card.findViewById(R.id.card_score);
            int bestScore = ResourceNames.getIntProperty(0, customDrill, "score");
            // A best score of zero or less shows the placeholder instead of a number.
            if(bestScore > 0) {
                score.setText(""+bestScore);
            } else {
                score.setText(R.string.no_score_placeholder);
            }
        }

        int drillImageColor = ViewUtils.getThemeColor(activity, R.attr.App_CardDrillImageTint);
        // A zero theme color means the image keeps its own colors and gets no tint.
        if(drillImageColor != 0) {
            drillImage.setColorFilter(drillImageColor, PorterDuff.Mode.SRC_IN);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playDrill(drillUid);
            }
        };
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the whole card takes the click.
            card.setOnClickListener(onClickListener);
        } else {
            // Pre 5.0, clicks go through the selector view
            ((FrameLayout) card.findViewById(R.id.card_selector)).setOnClickListener(onClickListener);
        }

        ViewStub actionBarStub = (ViewStub) card.findViewById(R.id.card_action_bar_stub);
        // altActionBar was fixed in onCreateView, so every card of this view uses the same action
        // bar layout.
        actionBarStub.setLayoutResource(altActionBar ?
                R.layout.editable_card_action_bar_alt :
                R.layout.editable_card_action_bar);

        View actionBar = actionBarStub.inflate();

        actionBar.findViewById(R.id.card_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drill is re-read at click time, so the editor gets the stored version rather
                // than the one the card was built from.
                CustomDrill customDrill = ViewUtils.getQuickDrill(drillUid);
                int drillType = customDrill.type;
                CustomDrill.setEditedType(drillType);
                Bundle bundle = new Bundle();
                bundle.putString("customDrillUID", drillUid);
                ViewUtils.prepareFragmentChange();
                // The type range picks the editor: up to 3 opens IntervalChooserFragment, 4–6
                // ChordChooserFragment, 7–9 ScaleChooserFragment, and 10 or 11 OptionsFragment.
                // For example, type 5 opens ChordChooserFragment. Any higher type switches
                // nowhere, although the edited type has already been set.
                if(drillType <= 3) {
                    activity.switchFragment(IntervalChooserFragment.class, bundle, null);
                } else if(drillType <= 6) {
                    activity.switchFragment(ChordChooserFragment.class, bundle, null);
                } else if(drillType <= 9) {
                    activity.switchFragment(ScaleChooserFragment.class, bundle, null);
                } else if(drillType == 10 || drillType == 11) {
                    activity.switchFragment(OptionsFragment.class, bundle, null);
                }
            }
        });

        actionBar.findViewById(R.id.card_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean clipBoardRemoval = false;
                // A clipboard entry that points at the deleted drill is dropped, and removeCard is
                // told so through clipBoardRemoval.
                if(programHelper.clipBoard != null && programHelper.clipBoard.matchesShareUid(drillUid)) {
                    programHelper.clipBoard = null;
                    clipBoardRemoval = true;
                }

                // The raw preference string is saved before removal, so undoDelete can write it
                // back unchanged.
                undoData = new String[]{ drillUid, App.getPreference("customDrill_" + drillUid, ""), null, null, null };
                undoIndex = ViewUtils.removeQuickDrill(drillUid);
                // Update list of drills
                drillUids = ViewUtils.getQuickDrillUids();

                activity.invalidateOptionsMenu();

                // Deleting the last drill leaves no cards, so the view switches to
                // TypeSelectFragment and shows the undo snackbar directly with a $2 listener.
                // Otherwise removeCard gets a $3 callback, whose d and e methods show the
                // snackbar.
                if(drillUids == null || drillUids.length == 0) {
                    ViewUtils.prepareFragmentChange();
                    activity.switchFragment(TypeSelectFragment.class, null, null);

                    ColorUtils.showSnackbar(
                            R.string.snack_message_drill_deleted,
                            R.string.snack_action_undo,
                            new QuickCustomDrillsFragment$2(QuickCustomDrillsFragment.this, drillUid)
                    );
                } else {
                    cardsEditor.removeCard(undoIndex, clipBoardRemoval,
                            new QuickCustomDrillsFragment$3(QuickCustomDrillsFragment.this, drillUid));
                }
            }
        });

        actionBar.findViewById(R.id.card_cut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping cut again on the drill that is already cut clears the clipboard.
                // Otherwise the clipboard becomes a cut of this drill and replaces any copy.
                if(programHelper.clipBoard != null && programHelper.clipBoard.cut && programHelper.clipBoard.matchesShareUid(drillUid)) {
                    programHelper.clipBoard = null;
                } else {
                    programHelper.clipBoard = new CustomProgramClipBoard(true, drillUid, false);
                }
                activity.invalidateOptionsMenu();
                cardsEditor.refreshActionBars(null);
            }
        });

        actionBar.findViewById(R.id.card_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping copy again on the drill that is already copied clears the clipboard.
                // Otherwise the clipboard becomes a copy of this drill and replaces any cut.
                if(programHelper.clipBoard != null && !programHelper.clipBoard.cut && programHelper.clipBoard.matchesShareUid(drillUid)) {
                    programHelper.clipBoard = null;
                } else {
                    programHelper.clipBoard = new CustomProgramClipBoard(false, drillUid, false);
                }
                activity.invalidateOptionsMenu();
                cardsEditor.refreshActionBars(null);
            }
        });

        actionBar.findViewById(R.id.card_paste).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pasteDrill(drillUid);
            }
        });

        actionBar.findViewById(R.id.card_move_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] drillUids;
                // The cached first uid decides a blocked move before storage is read.
                if(QuickCustomDrillsFragment.this.drillUids[0].equals(drillUid)) {
                    cardsEditor.onMoveBlocked(0);
                } else {
                    // drillIndex ends at the matching position, or at -1 when nothing matches. For
                    // [A,B,C], moving C finds 2, swaps to [A,C,B] and reports 1. When no swap
                    // happens, newDrillIndex stays -1.
                    int drillIndex = 0, newDrillIndex = -1;
                    drillUids = ViewUtils.getQuickDrillUids();
                    if(drillUids != null) {
                        for(int i = 0; i < drillUids.length; i++) {
                            if (drillUids[i].equals(drillUid)) {
                                drillIndex = i;
                                break;
                            }
                            drillIndex = -1;
                        }
                        if (drillIndex > 0) {
                            newDrillIndex = drillIndex - 1;
                            drillUids[drillIndex] = drillUids[newDrillIndex];
                            drillUids[newDrillIndex] = drillUid;
                            ViewUtils.setQuickDrillUids(drillUids);
                            ViewUtils.saveQuickDrills();
                        }
                    }
                    // The field is refreshed from storage whether or not a swap took place.
                    QuickCustomDrillsFragment.this.drillUids = ViewUtils.getQuickDrillUids();
                    cardsEditor.onMovedUp(newDrillIndex);
                }
            }
        });

        actionBar.findViewById(R.id.card_move_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] drillUids;
                // The move is blocked when the cached last uid is this drill.
                if(QuickCustomDrillsFragment.this.drillUids[QuickCustomDrillsFragment.this.drillUids.length - 1].equals(drillUid)) {
                    cardsEditor.onMoveBlocked(QuickCustomDrillsFragment.this.drillUids.length - 1);
                } else {
                    int drillIndex = -1, newDrillIndex = -1;
                    drillUids = ViewUtils.getQuickDrillUids();
                    if(drillUids != null) {
                        // Starting at the array length makes an unmatched uid fail the bounds test
                        // below, so nothing is swapped and -1 is reported.
                        drillIndex = drillUids.length;
                        for(int i = 0; i < drillUids.length; i++) {
                            if (drillUids[i].equals(drillUid)) {
                                drillIndex = i;
                                break;
                            }
                        }
                        if (drillIndex < drillUids.length - 1) {
                            newDrillIndex = drillIndex + 1;
                            drillUids[drillIndex] = drillUids[newDrillIndex];
                            drillUids[newDrillIndex] = drillUid;
                            ViewUtils.setQuickDrillUids(drillUids);
                            ViewUtils.saveQuickDrills();
                        }
                    }
                    QuickCustomDrillsFragment.this.drillUids = ViewUtils.getQuickDrillUids();
                    cardsEditor.onMovedDown(newDrillIndex);
                }
            }
        });

        return card;
    }

    /**
     * Restores the latest deleted drill: it writes the preference back, reinserts the uid into the
     * stored order and rebuilds the card.
     */
    public static void undoDelete(QuickCustomDrillsFragment fragment, String drillUid) {
        if(fragment.undoData == null || !drillUid.equals(fragment.undoData[0])) {
            // Only the most recent deletion can be undone
            return;
        }

        String[] oldDrillUids = fragment.undoData;
        String[] tempUids;

        int undoIndex = fragment.undoIndex;

        String drillUid2 = oldDrillUids[0];
        // The saved serialized drill is written back under the same key it was read from.
        App.setPreference("customDrill_" + drillUid2, oldDrillUids[1]);

        String[] drillUids = ViewUtils.getQuickDrillUids();
        List<String> drillUidsList = drillUids != null ? new ArrayList<>(Arrays.asList(drillUids)) : new ArrayList<String>();
        // The index is clamped to the current length. A saved index of 4 with only 2 drills left
        // inserts the uid at 2, the end.
        undoIndex = Math.min(undoIndex, drillUidsList.size());
        drillUidsList.add(undoIndex, drillUid2);
        tempUids = new String[drillUidsList.size()];
        tempUids = drillUidsList.toArray(tempUids);
        ViewUtils.setQuickDrillUids(tempUids);
        // The list is saved before being re-read, so the cached field matches storage.
        ViewUtils.saveQuickDrills();

        drillUids = ViewUtils.getQuickDrillUids();
        fragment.drillUids = drillUids;

        fragment.activity.invalidateOptionsMenu();

        // The card is rebuilt only when F() returns true; storage is restored either way.
        if(fragment.F()) {
            // Insert the restored card
            View card = fragment.createCard(fragment.drillUids[undoIndex]);
            fragment.cardsEditor.restoreCard(card, undoIndex);
        }

        // Clearing the snapshot makes any later undo taps for this drill return early.
        fragment.undoData = null;
        fragment.undoIndex = 0;
    }

    /**
     * Starts the drill when the app is unlocked. Otherwise it waits for an unlock check that is
     * running or newly started, or shows the locked-drill dialog when no check can run.
     */
    public final void playDrill(String drillUid) {
        if(app.unlocked) {
            CustomDrill customDrill = ViewUtils.getQuickDrill(drillUid);
            Bundle bundle = new Bundle();
            bundle.putBoolean("customDrill", true);
            // The serialized drill is stored in the "tempCustomDrill" preference, while the bundle
            // carries the uid and flags for the drill screen.
            App.setPreference("tempCustomDrill", customDrill.serialize());
            bundle.putString("customDrillUID", drillUid);
            bundle.putBoolean("comingDirectlyFromCustomDrillCard", true);
            ViewUtils.prepareFragmentChange();
            ColorUtils.startDrill(customDrill.type, false, bundle, activity);
        } else if(app.unlockChecker.checking) {
            // Only the most recently tapped uid is remembered.
            pendingDrillUid = drillUid;
            waitForUnlockCheck();
        } else if(app.unlockChecker.canCheck()) {
            app.unlockChecker.checkRequested = true;
            app.unlockChecker.startCheck();
            pendingDrillUid = drillUid;
            waitForUnlockCheck();
        } else {
            ColorUtils.showMessageDialog(
                    activity,
                    R.string.dialog_locked_drill_title,
                    R.string.dialog_locked_custom_drills
            );
        }
    }

    @Override
    public void onUnlockCheckFinished() {
        // Continue with the drill that was tapped while waiting
        if (app.unlocked || !app.unlockChecker.canCheck()) {
            // The replay runs only when unlocked or when canCheck() is false, so it never starts
            // another check from here.
            playDrill(pendingDrillUid);
        }
    }

    /**
     * Inserts every drill of a chapter clipboard or a shared clipboard one after another, starting
     * after afterDrillUid, then clears the clipboard. For a cut chapter it also empties the
     * source.
     */
    public final void pasteAllDrills(String afterDrillUid) {
        if(programHelper.clipBoard != null &&
                (programHelper.clipBoard.isSingleChapter() || programHelper.clipBoard.isShared())) {
            // A shared clipboard takes its drills from this same list, so pasting a shared cut
            // inserts nothing; the clipboard is still cleared below.
            if(!programHelper.clipBoard.cut || !programHelper.clipBoard.isShared()) {
                // Collect the serialized drills we are pasting
                List<String> drillsToPaste = new ArrayList<>();
                // The strings are all collected before any insertion, so the loop over drillUids
                // never sees the new copies.
                if(programHelper.clipBoard.isShared()) {
                    for(int i = 0; i < drillUids.length; i++) {
                        drillsToPaste.add(ViewUtils.getQuickDrillString(drillUids[i]));
                    }
                } else {
                    CustomProgram customProgram = programHelper.getPrograms().get(programHelper.clipBoard.uid);
                    // The source program or chapter was deleted meanwhile: just clear the clip board
                    if(customProgram == null || customProgram.isWithChapters() &&
                            customProgram.getChapter(programHelper.clipBoard.name) == null) {
                        programHelper.clipBoard = null;
                        activity.invalidateOptionsMenu();
                        cardsEditor.onPasteDone();
                        return;
                    }
                    List<CustomProgramDrill> drills = customProgram.isWithChapters() ?
                            customProgram.getChapter(programHelper.clipBoard.name).getDrills() : customProgram.getDrills();
                    CustomDrill customDrill;
                    for (int i = 0; i < drills.size(); i++) {
                        customDrill = drills.get(i).getCustomDrill();
                        // These four properties are stripped from each program drill before it is
                        // serialized into the quick list.
                        customDrill.properties.remove("maxWrongAnswers_4stars");
                        customDrill.properties.remove("maxWrongAnswers_3stars");
                        customDrill.properties.remove("maxWrongAnswers_2stars");
                        customDrill.properties.remove("forcedTimeLimit");
                        drillsToPaste.add(customDrill.serialize());
                    }
                }

                int dropPosition;
                // Each inserted drill becomes the anchor for the next one, which keeps the order.
                // Pasting X, Y, Z after A inserts X after A, then Y after X, then Z after Y.
                for (int i = 0; i < drillsToPaste.size(); i++) {
                    dropPosition = ViewUtils.addQuickDrill(drillsToPaste.get(i), afterDrillUid);

                    // drillUids is re-read on every pass because each insertion shifts the
                    // positions.
                    drillUids = ViewUtils.getQuickDrillUids();

                    View card = createCard(drillUids[dropPosition]);
                    cardsEditor.insertCard(card, dropPosition);

                    afterDrillUid = drillUids[dropPosition];
                }

                // A cut chapter is emptied in its program. The program is then given a new
                // version, cleared of outdated scores and scheduled for writing.
                if(programHelper.clipBoard.cut && programHelper.clipBoard.isSingleChapter()) {
                    CustomProgram customProgram = programHelper.getPrograms().get(programHelper.clipBoard.uid);
                    List<CustomProgramDrill> drills = customProgram.isWithChapters() ?
                            customProgram.getChapter(programHelper.clipBoard.name).getDrills() : customProgram.getDrills();
                    drills.clear();
                    customProgram.setVersion();
                    boolean removedAtLeastOne = programHelper.removeOutdatedScores(customProgram.getUID());
                    programHelper.scheduleWrite(customProgram.getUID(), false, false, removedAtLeastOne);
                }
            }
            programHelper.clipBoard = null;

            activity.invalidateOptionsMenu();
            cardsEditor.onPasteDone();
        }
    }

    /**
     * Chapter and shared clipboards are handed to pasteAllDrills. A cut of a quick drill moves
     * that drill within the list, and any other single-drill clipboard inserts a copy after
     * afterDrillUid.
     */
    public final void pasteDrill(String afterDrillUid) {
        if(programHelper.clipBoard != null && (programHelper.clipBoard.isSingleChapter() || programHelper.clipBoard.isShared())) {
            pasteAllDrills(afterDrillUid);
            return;
        }

        if(programHelper.clipBoard != null && (programHelper.clipBoard.isDrill() || programHelper.clipBoard.hasShareUid())) {
            if(programHelper.clipBoard.cut && programHelper.clipBoard.hasShareUid()) {
                int fromIndex = -1;
                // fromIndex comes from the cached field, which is the card's current position.
                for (int i = 0; i < drillUids.length; i++) {
                    if (drillUids[i].equals(programHelper.clipBoard.shareUid)) {
                        fromIndex = i;
                        break;
                    }
                }
                String drillUid = programHelper.clipBoard.shareUid;

                int toIndex;
                // This local list shadows the field, which is why the assignment below is
                // qualified.
                List<String> drillUids = new ArrayList<>(Arrays.asList(ViewUtils.getQuickDrillUids()));
                if(drillUid.equals(afterDrillUid)) {
                    // Pasting a drill after itself keeps its position
                    toIndex = drillUids.indexOf(drillUid);
                } else {
                    drillUids.remove(drillUid);
                    // A null anchor appends at the end. For [A,B,C] with A pasted after C, removal
                    // gives [B,C], toIndex is 1+1 = 2, the list becomes [B,C,A] and moveCard(0, 2)
                    // follows.
                    toIndex = afterDrillUid == null ? drillUids.size() : drillUids.indexOf(afterDrillUid) + 1;
                    drillUids.add(toIndex, drillUid);
                    String[] drillUidsArray = drillUids.toArray(new String[0]);
                    ViewUtils.setQuickDrillUids(drillUidsArray);
                    ViewUtils.saveQuickDrills();
                }

                QuickCustomDrillsFragment.this.drillUids = ViewUtils.getQuickDrillUids();

                cardsEditor.moveCard(fromIndex, toIndex);
            } else {
                String customDrillString;
                // A copy with a share uid duplicates the stored string of an existing quick drill.
                // A program drill is instead looked up by the clipboard's chapter name and alt
                // name.
                if(programHelper.clipBoard.hasShareUid()) {
                    customDrillString = ViewUtils.getQuickDrillString(programHelper.clipBoard.shareUid);
                } else {
                    CustomProgram customProgram = programHelper.getPrograms().get(programHelper.clipBoard.uid);
                    // The source program or chapter was deleted meanwhile: just clear the clip board
                    if(customProgram == null || customProgram.isWithChapters() &&
                            customProgram.getChapter(programHelper.clipBoard.name) == null) {
                        programHelper.clipBoard = null;
                        activity.invalidateOptionsMenu();
                        cardsEditor.onPasteDone();
                        return;
                    }
                    CustomDrill customDrill = customProgram.isWithChapters() ?
                            customProgram.getChapter(programHelper.clipBoard.name).getDrill(programHelper.clipBoard.altName).getCustomDrill()
                            : customProgram.getDrill(programHelper.clipBoard.altName).getCustomDrill();
                    customDrill.properties.remove("maxWrongAnswers_4stars");
                    customDrill.properties.remove("maxWrongAnswers_3stars");
                    customDrill.properties.remove("maxWrongAnswers_2stars");
                    customDrill.properties.remove("forcedTimeLimit");

                    customDrillString = customDrill.serialize();
                }
                // The return value of addQuickDrill is used as the new drill's position in the
                // re-read list.
                int insertedDrillIndex = ViewUtils.addQuickDrill(customDrillString, afterDrillUid);

                drillUids = ViewUtils.getQuickDrillUids();

                View card = createCard(drillUids[insertedDrillIndex]);
                cardsEditor.insertCard(card, insertedDrillIndex);

                // Cutting a drill from a program removes that one drill from its source and saves
                // the program the same way pasteAllDrills does.
                if(programHelper.clipBoard.cut && programHelper.clipBoard.isDrill()) {
                    CustomProgram customProgram = programHelper.getPrograms().get(programHelper.clipBoard.uid);
                    List<CustomProgramDrill> drills = customProgram.isWithChapters() ?
                            customProgram.getChapter(programHelper.clipBoard.name).getDrills() : customProgram.getDrills();
                    CustomProgramDrill customProgramDrill = customProgram.isWithChapters() ?
                            customProgram.getChapter(programHelper.clipBoard.name).getDrill(programHelper.clipBoard.altName) :
                            customProgram.getDrill(programHelper.clipBoard.altName);
                    drills.remove(customProgramDrill);
                    customProgram.setVersion();
                    boolean removedAtLeastOne = programHelper.removeOutdatedScores(customProgram.getUID());
                    programHelper.scheduleWrite(customProgram.getUID(), false, false, removedAtLeastOne);
                }
            }
            // The clipboard is cleared after every single-drill paste, whether it was a cut or a
            // copy.
            programHelper.clipBoard = null;

            activity.invalidateOptionsMenu();
            cardsEditor.onPasteDone();
        }
    }

    @Override
    public void refreshIfVisible() {
        // Only a visible fragment rebuilds its cards.
        if(visible) {
            reloadCards();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ViewUtils.prepareFragmentChange();
        // After the base handling, back always leads to CustomTrainingFragment.
        activity.switchFragment(CustomTrainingFragment.class, null, null);
    }

    @Override
    public void onFloatingActionButtonClick() {
        ViewUtils.prepareFragmentChange();
        // The floating button opens TypeSelectFragment, the same screen reloadCards shows when the
        // stored list is empty.
        activity.switchFragment(TypeSelectFragment.class, null, null);
    }
}
