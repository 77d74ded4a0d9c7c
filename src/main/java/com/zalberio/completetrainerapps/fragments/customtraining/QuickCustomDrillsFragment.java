/*
 * Shows the user's quick custom drills as editable cards with a cut, copy and paste clipboard.
 * onCreateView measures whether a card's action buttons fit the screen width and picks the normal
 * or alternative action bar; onContentReady then calls reloadDrills, which builds one card per
 * stored drill id, split over two columns when a right container exists. The clipboard is
 * drillStore.selection, shared through the manager from app.getUserData: menu actions set it,
 * paste methods clone it and hand the work to a DrillPasteTask on BackgroundTasks, and
 * refreshCardActions and isMenuItemVisible read it to enable actions. Deleting a card offers undo
 * through a snackbar.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.FlexibleEditableCardsFragment;

import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.BackgroundTasks;
import unnamed.CardTransition;
import unnamed.CardTransitionListener;
import unnamed.ChainSolver;
import unnamed.CustomDrill;
import unnamed.DrillParser;
import unnamed.CustomProgramManager;
import unnamed.DrillCardClickListener;
import unnamed.DrillDeleteTask;
import unnamed.DrillPasteTask;
import unnamed.ClipboardState;
import unnamed.MessageLogger;
import unnamed.MiscUtils;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.ActivitySetupHelper;
import unnamed.Screen;

public class QuickCustomDrillsFragment extends FlexibleEditableCardsFragment {

  /**
   * Drill ids in display order from the last reload. refreshCardActions indexes this array by card
   * position, so it must be filled before that method runs.
   */
  public String[] drillUids;
  public String[] drillKeys;
  /**
   * Holds the shared clipboard selection. It is null until onCreateView runs, which is why
   * isMenuItemVisible checks it.
   */
  public CustomProgramManager drillStore;
  /**
   * True when the estimated action row in onCreateView is wider than the screen; createDrillCard
   * reads it to choose the action bar layout.
   */
  public boolean altActionBar = false;
  public int drillCount;

  @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    app.getSyncState();

    // Get the store to read/write data
    drillStore = app.getUserData(true);

    fragmentView = inflateFragment(R.layout.fragment_base_flexiblespace, R.layout.fragment_flexible_cards, container, AppUtils.resolveThemeData(R.attr.App_ActionBarCustomDrillsColor, activity));
    initScrollView();

    // Figure out if the card actions fit in one action bar or need the alternative one
    int paddingCount = activity.setupHelper.isLargeScreen() ? 3 : 2;

    // Large screens add a third list padding and double every per-card count below (10 icons
    // instead of 5, 8 text paddings instead of 4, each label counted twice), as if two cards'
    // action bars shared the row.
    int totalCardPadding = getResources().getDimensionPixelSize(R.dimen.listOfCards_padding) * paddingCount;
    int fixedActionWidth = getResources().getDimensionPixelSize(R.dimen.card_actionBar_paddingLeft) + getResources().getDimensionPixelSize(R.dimen.card_actionBar_paddingRight);
    fixedActionWidth *= activity.setupHelper.isLargeScreen() ? 2 : 1;
    fixedActionWidth += totalCardPadding;

    int actionImages = activity.setupHelper.isLargeScreen() ? 10 : 5;
    ActivitySetupHelper screenInfo = activity.setupHelper;
    // Icons are 16dp on screens narrower than 600dp and 18dp otherwise, converted to pixels.
    int iconSize = screenInfo.dpToPx(screenInfo.getScreenWidthDp() < 600 ? 16.0F : 18.0F);
    // Each icon adds its size plus left and right padding. For example, with a 4px padding and a
    // 32px icon, each icon takes 40px, so 5 icons add 200px to the fixed widths.
    int imageActionsWidth = actionImages * (getResources().getDimensionPixelSize(R.dimen.card_actionIcon_paddingLR) * 2 + iconSize);
    imageActionsWidth += fixedActionWidth;

    int actionText = activity.setupHelper.isLargeScreen() ? 8 : 4;
    int totalActionsWidth = imageActionsWidth;
    totalActionsWidth += (getResources().getDimensionPixelSize(R.dimen.card_action_padding) * actionText);

    // The EDIT and DELETE labels are measured in upper case at the card action text size.
    totalActionsWidth += (activity.setupHelper.isLargeScreen() ? 2 : 1) * AppUtils.measureTextWidth(getResources().getDimensionPixelSize(R.dimen.card_action_textSize), activity, getResources().getString(R.string.card_action_edit).toUpperCase());
    totalActionsWidth += (activity.setupHelper.isLargeScreen() ? 2 : 1) * AppUtils.measureTextWidth(getResources().getDimensionPixelSize(R.dimen.card_action_textSize), activity, getResources().getString(R.string.dialog_delete).toUpperCase());

    // The estimate is compared with the screen width in pixels; an exact fit still uses the normal
    // bar.
    altActionBar = totalActionsWidth > activity.setupHelper.getScreenWidthPx();

    showContent(0);

    return fragmentView;
  }

  /** The add button builds a new quick custom drill. */
  @Override public final void onFloatingActionButtonReady() {
    NavigationManager.getInstance().goToScreen2(Screen.TYPE_SELECT, uuid, null);
  }

  @Override public final String getPageKey() {
    return "customdrills";
  }

  @Override public final void navigateBack() {
    // Requests a cloud sync if needed before leaving to custom training, as handleBackPressed
    // does.
    DrillParser.requestCloudSyncIfNeeded();

    NavigationManager.getInstance().goToScreen2(Screen.CUSTOM_TRAINING, uuid, null);
  }

  /**
   * Returns null when the stored drill cannot be parsed, and reloadDrills takes that null as the
   * signal to delete the drill.
   */
  public final View createDrillCard(final String customDrillUid) {
    CustomDrill customDrill;
    try {
      customDrill = DrillParser.loadCustomDrill(customDrillUid);
    } catch (IllegalArgumentException e) {
      // The stored custom drills string can't be parsed: log the data and report the exception
      AppLogger.log("IllegalArgumentException when getting a quick custom drill. Uid: " + customDrillUid + ", customDrill string: " + DrillParser.getCustomDrillData(customDrillUid) + ", customDrills string: " + App.getStringPref("customDrills", ""));
      MiscUtils.recordException(e);
      return null;
    }

    // Check if this custom drill has a score or not
    boolean hasScore = customDrill.getInteger("questions", 0) != 0;

    // Does the drill have a score?
    View card;
    if (hasScore) {
      card = layoutInflater.inflate(R.layout.card_quick_custom_drill_score, cardsContainer, false);
    } else {
      card = layoutInflater.inflate(R.layout.card_quick_custom_drill_no_score, cardsContainer, false);
    }

    // Title of the drill
    String title = App.getEncryptedStringPref("customDrill_"+customDrillUid+"_title", null, false);
    // Title and description are cached in encrypted preferences. When the cache is missing, the
    // strings are rebuilt from the drill and read again, and the result can still be null.
    if (title == null) {
      DrillParser.updateCustomDrillStrings(customDrillUid, customDrill);
      title = App.getEncryptedStringPref("customDrill_"+customDrillUid+"_title", null, false);
    }
    ((TextView)card.findViewById(R.id.card_title)).setText(title);

    // Drill description
    String description = App.getEncryptedStringPref("customDrill_"+customDrillUid+"_desc", null, false);
    if (description == null) {
      DrillParser.updateCustomDrillStrings(customDrillUid, customDrill);
      description = App.getEncryptedStringPref("customDrill_"+customDrillUid+"_desc", null, false);
    }

    // englishTypeDrill is true when the drill's "description" integer is 0, which is also its
    // default when absent; the flag is passed to formatMarkup.
    boolean englishTypeDrill = customDrill.getInteger("description", 0) == 0;
    ((TextView)card.findViewById(R.id.card_text)).setText(MultiTypeHolder.getInstance().formatMarkup(description, englishTypeDrill));

    // Drill image
    ImageView image = card.findViewById(R.id.card_image);
    if (ChainSolver.isRecognitionType(customDrill.type)) {
      image.setImageResource(R.drawable.drill_recognition);
    } else {
      image.setImageResource(R.drawable.drill_spelling);
    }

    // Has a score?
    if (hasScore) {
      // Score
      TextView score = card.findViewById(R.id.card_score);
      int scoreInt = customDrill.getInteger("score", 0);
      // A score of 0 or below shows the placeholder instead of a number.
      if (scoreInt > 0) {
        score.setText(String.valueOf(scoreInt));
      } else {
        score.setText(R.string.no_score_placeholder);
      }
    }

    int tintColor = AppUtils.resolveThemeData(R.attr.App_CardDrillImageTint, activity);

    // The tint is applied only when the theme attribute resolves to a non-zero value.
    if (tintColor != 0) {
      AppUtils.tintImage(image, tintColor);
    }

    // Play the drill
    card.setOnClickListener(new DrillCardClickListener(this, customDrillUid, 6));

    // Init the action bar
    ViewStub actionBarStub = card.findViewById(R.id.card_action_bar_stub);
    // Uses the layout chosen in onCreateView, so every card in a view shares the same action bar
    // style.
    actionBarStub.setLayoutResource(altActionBar ? R.layout.editable_card_action_bar_alt : R.layout.editable_card_action_bar);
    View actionBar = actionBarStub.inflate();

    // Edit drill button
    actionBar.findViewById(R.id.card_edit).setOnClickListener(new DrillCardClickListener(this, customDrillUid, 7));
    // Delete drill button
    actionBar.findViewById(R.id.card_delete).setOnClickListener(new DrillCardClickListener(this, customDrillUid, 8));
    // Cut from list button
    actionBar.findViewById(R.id.card_cut).setOnClickListener(new DrillCardClickListener(this, customDrillUid, 0));
    // Copy to clipboard button
    actionBar.findViewById(R.id.card_copy).setOnClickListener(new DrillCardClickListener(this, customDrillUid, 1));
    // Paste from clipboard button
    actionBar.findViewById(R.id.card_paste).setOnClickListener(new DrillCardClickListener(this, customDrillUid, 2));
    // Move up button
    actionBar.findViewById(R.id.card_move_up).setOnClickListener(new DrillCardClickListener(this, customDrillUid, 3));
    // Move down button
    actionBar.findViewById(R.id.card_move_down).setOnClickListener(new DrillCardClickListener(this, customDrillUid, 4));

    return card;
  }

  /**
   * Works on a clone, so clearing drillStore.selection for a cut does not change the data the
   * background task reads. Selections of the all-drills kinds go to pasteAllDrills instead. A cut
   * quick custom drill uses task mode 1, while a copy or a cut program drill uses mode 2, and the
   * menu passes a null uid.
   */
  public final void pasteDrill(final String customDrillUid) {
    if (drillStore.selection == null) {
      return;
    }

    // Copy the current selection
    final ClipboardState mSelection = drillStore.selection.clone();
    if (!((mSelection.isProgramDrill() || mSelection.isCustomDrill()) || (mSelection.isAllProgramDrills() || mSelection.isAllCustomDrills()))) {
      return;
    }

    // Is this a paste all operation?
    if (mSelection.isAllProgramDrills() || mSelection.isAllCustomDrills()) {
      pasteAllDrills(customDrillUid);
      return;
    }

    // Clear what we pasted if we're cutting something
    if (mSelection.cut) {
      // Only a cut clears the clipboard, so a copied drill can be pasted again and again.
      drillStore.selection = null;
    }

    if (mSelection.cut && mSelection.isCustomDrill()) {
      BackgroundTasks.getInstance().post("QuickCustomDrillsFragment.pasteDrill", new DrillPasteTask(this, mSelection, customDrillUid, 1));
    } else {
      BackgroundTasks.getInstance().post("QuickCustomDrillsFragment.pasteDrill", new DrillPasteTask(this, mSelection, customDrillUid, 2));
    }
  }

  /**
   * Cutting all quick custom drills and pasting them into the same list returns early and leaves
   * the selection in place. Any other paste-all clears the selection, even for a copy, so it runs
   * once, in task mode 0.
   */
  public final void pasteAllDrills(final String customDrillUid) {
    if (drillStore.selection == null) {
      return;
    }

    // Copy the current selection
    final ClipboardState mSelection = drillStore.selection.clone();
    if (!(mSelection.isAllProgramDrills() || mSelection.isAllCustomDrills())) {
      return;
    }

    if (mSelection.cut && mSelection.isAllCustomDrills()) {
      // Cut all to paste all (no-op)
      return;
    }

    // Clear what we pasted
    drillStore.selection = null;

    // Execute all the stuff in the background
    BackgroundTasks.getInstance().post("QuickCustomDrillsFragment.pasteAllDrills", new DrillPasteTask(this, mSelection, customDrillUid, 0));
  }

  public final void reloadDrills() {
    if (!isAdded()) {
      // The fragment is not active
      return;
    }

    // An empty "customDrills" preference means no drills are left, so the user is sent back to
    // custom training instead of seeing an empty list.
    if (App.getStringPref("customDrills", "").isEmpty()) {
      // No quick custom drills left
      NavigationManager.getInstance().goToScreenWithEntries(Screen.CUSTOM_TRAINING, uuid, null, 1, null);
    } else {
      if (this.leftCardsContainer != null) {
        this.leftCardsContainer.removeAllViews();
        this.rightCardsContainer.removeAllViews();

        // Cards container is now the left one
        cardsContainer = leftCardsContainer;
      } else {
        cardsContainer.removeAllViews();
      }

      // Get the drill uids
      drillUids = DrillParser.getCustomDrillIds();
      if (drillUids != null) {
        for (int i = 0; i < drillUids.length; i++) {

          // Start filling the right container (if any) after half the list
          if (rightCardsContainer != null && i == (drillUids.length + 1) / 2) {
            cardsContainer = rightCardsContainer;
          }

          View drill = createDrillCard(drillUids[i]);
          // On a parse failure, a background deletion is posted and the loop stops. The remaining
          // cards are not added and invalidateOptionsMenu is skipped.
          if (drill == null) {
            // Parsing error (see above), delete this drill
            final String drillUidToDelete = drillUids[i];
            BackgroundTasks.getInstance().post("QuickCustomDrillsFragment.deleteDrill", new DrillDeleteTask(this, drillUidToDelete, 0));
            return;
          }

          // Add the new drill card
          cardsContainer.addView(drill);

          // Called after drillUids is set, because refreshCardActions reads drillUids at this
          // index.
          refreshCardActions(i);
        }
      }
    }

    activity.invalidateOptionsMenu();
  }

  /**
   * Paste is enabled when a selection of any of the four kinds exists. The last flag is true only
   * in edit mode, when the cut selection is this drill or all quick custom drills.
   */
  @Override public final void refreshCardActions(int drillPosition) {
    // Look for a selection
    ClipboardState mSelection = drillStore.selection;

    // Update the actions for the visible cards
    reorderHelper.updateCardActions(drillPosition, isInEditMode(), (mSelection != null && (mSelection.isProgramDrill() || mSelection.isCustomDrill())) || (mSelection != null && (mSelection.isAllProgramDrills() || mSelection.isAllCustomDrills())), isInEditMode() && (mSelection != null && mSelection.cut && (mSelection.matchesCustomDrill(drillUids[drillPosition]) || mSelection.isAllCustomDrills())));
  }

  @Override public final boolean handleBackPressed() {
    DrillParser.requestCloudSyncIfNeeded();
    return false;
  }

  /**
   * The paste items appear only in edit mode with a selection of the matching kind; copy all and
   * cut all are always visible.
   */
  @Override public final boolean isMenuItemVisible(int menuId) {
    if (menuId == R.id.menu_paste_drill) {
      if (drillStore == null || !isInEditMode()) {
        return false;
      }
      ClipboardState mSelection = drillStore.selection;
      return mSelection != null && (mSelection.isProgramDrill() || mSelection.isCustomDrill());
    }
    if (menuId == R.id.menu_paste_all_drills) {
      if (drillStore == null || !isInEditMode()) {
        return false;
      }
      ClipboardState mSelection = drillStore.selection;
      return mSelection != null && (mSelection.isAllProgramDrills() || mSelection.isAllCustomDrills());
    }
    if (menuId == R.id.menu_copy_all_drills) {
      return true;
    }
    if (menuId == R.id.menu_cut_all_drills) {
      return true;
    }
    return super.isMenuItemVisible(menuId);
  }

  @Override public final void onContentReady() {
    super.onContentReady();

    reloadDrills();
  }

  @Override public final boolean handleMenuItem(MenuItem item) {
    int itemId = item.getItemId();
    // Copy all and cut all replace any earlier selection. Every card is then refreshed so its
    // paste and cut marks follow the new clipboard.
    if (itemId == R.id.menu_copy_all_drills) {
      // Mark this as a copy
      drillStore.selection = new ClipboardState(null, false, true);

      // Refresh the menu to be able to use paste
      activity.invalidateOptionsMenu();

      // Refresh all the cards to mark their paste buttons enabled/disabled
      reorderHelper.notifyAllCards();

      return true;
    }
    if (itemId == R.id.menu_cut_all_drills) {
      // Mark this as a cut
      drillStore.selection = new ClipboardState(null, true, true);

      // Refresh the menu to be able to use paste
      activity.invalidateOptionsMenu();

      // Refresh all the cards
      reorderHelper.notifyAllCards();

      return true;
    }
    // Menu pastes pass a null uid because no card was chosen as the target.
    if (itemId == R.id.menu_paste_drill) {
      pasteDrill(null);
      return true;
    }
    if (itemId == R.id.menu_paste_all_drills) {
      pasteAllDrills(null);
      return true;
    }

    return super.handleMenuItem(item);
  }

  /** Listener of a deleted card's removal: shows the "drill deleted" snackbar with undo. */
  public final CardTransitionListener createDeletionListener(String uid) {
    return new DrillDeletionListener(this, uid);
  }

  /** Undo action of the "drill deleted" snackbar. */
  public final View.OnClickListener createUndoDeletionListener(String uid) {
    return new DeleteItemClickListener(new DrillDeletionListener(this, uid), uid, 4);
  }

  @Override public final void onStateChanged(int item) {
    // Reloads only after the first render, and only for state values 0, 3 and 1.
    if ((item == 0 || item == 3 || item == 1) && isAdded() && rendered) {
      // Force a reload of the drills
      reloadDrills();
    }
  }

  /**
   * onEnd and onCancel show the same undo snackbar, so undo is offered whether the card's removal
   * animation finishes or is cancelled. onEndWithDirection simply calls onEnd.
   */
  static class DrillDeletionListener implements CardTransitionListener {
    public final QuickCustomDrillsFragment fragment;
    public final String uid;

    public DrillDeletionListener(QuickCustomDrillsFragment fragment, String uid) {
      this.fragment = fragment;
      this.uid = uid;
    }

    @Override
    public final void onEndWithDirection(CardTransition transition) {
      onEnd(transition);
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onEnd(CardTransition transition) {
      MessageLogger.showSnackbar(R.string.snack_message_drill_deleted, R.string.snack_action_undo, new DeleteItemClickListener(this, uid, 4));
    }

    @Override
    public final void onStart(CardTransition transition) {
    }

    @Override
    public final void onCancel(CardTransition transition) {
      MessageLogger.showSnackbar(R.string.snack_message_drill_deleted, R.string.snack_action_undo, new DeleteItemClickListener(this, uid, 4));
    }

    @Override
    public final void onStartWithDirection(CardTransition transition) {
      throw null;
    }
  }
}
