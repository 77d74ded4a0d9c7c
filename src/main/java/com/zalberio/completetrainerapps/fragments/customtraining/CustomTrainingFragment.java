/*
 * Shows the user's visible custom programs as cards, in one list or split across two columns, and
 * lets the user switch an edit mode that reveals per-card actions. onCreateView restores edit
 * mode, binds the containers, sync state and program data, sets up the floating button and its
 * insets, then calls showContent(0). onContentReady rebuilds every card from getVisibleProgramIds.
 * editMode is the shared state: it drives the menu icons and visibility, the card actions through
 * refreshCardActions, and when sync checks run. syncManager.busy is held true while cards are
 * rebuilt or a program is deleted.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;

import java.util.ArrayList;
import java.util.WeakHashMap;

import unnamed.SyncListener;
import unnamed.AppUtils;
import unnamed.CardListLayout;
import unnamed.CardListListener;
import unnamed.CardTransition;
import unnamed.CardTransitionListener;
import unnamed.ClickActionHandler;
import unnamed.DrillParser;
import unnamed.CustomProgramClickListener;
import unnamed.CustomProgramManager;
import unnamed.CustomTrainingClickListener;
import unnamed.DebugLog;
import unnamed.FragmentLongClickListener;
import unnamed.ImageLoader;
import unnamed.InsetsApplier;
import unnamed.Margins;
import unnamed.MessageLogger;
import unnamed.StringUtils;
import unnamed.SyncManager;
import unnamed.WindowInsetsListener;

public class CustomTrainingFragment extends BaseFragment implements CardListListener {

  /**
   * Saved under "isInEditMode" and restored in onCreateView; it is also forced on there when the
   * program data is marked dirty.
   */
  public boolean editMode = false;

  public CustomProgramManager programManager;

  public SyncManager syncManager;

  /**
   * With two columns, cardContainer points at whichever column is being filled; with a single
   * list, both side containers stay null.
   */
  public LinearLayout leftCardContainer, rightCardContainer, cardContainer;

  public CardListLayout cardController;

  @Override
  public final void refresh() {
    // Code 9 is the same sync code used by every other sync call here. Both outcomes stop the
    // refresh indicator, and a failure also shows an error with a retry action. The isAdded checks
    // skip UI work when the callback arrives after the fragment has left its activity.
    syncManager.requestSync(9, new SyncListener() {
      @Override
      public final void onSuccess() {
        if (isAdded()) {
          stopRefreshing();
        }
      }

      @Override
      public final void onFailure() {
        if (isAdded()) {
          stopRefreshing();
          MessageLogger.showError(com.zalberio.completeeartrainer.R.string.error_api_general_short, com.zalberio.completeeartrainer.R.string.dialog_retry, new ProgramActionClickListener(CustomTrainingFragment.this, 3));
        }
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent,
      Bundle savedInstanceState) {
    // Restore any saved state.
    if (savedInstanceState != null) {
      // Restored before setEditMode runs below, so a recreated screen comes back in the same mode.
      editMode = savedInstanceState.getBoolean("isInEditMode");
    }

    super.onCreateView(layoutInflater, parent, savedInstanceState);

    // We are using the base fragment layout.
    fragmentView = inflateFragment(
        com.zalberio.completeeartrainer.R.layout.fragment_base,
        com.zalberio.completeeartrainer.R.layout.fragment_custom_training,
        parent, AppUtils.resolveThemeData(
            com.zalberio.completeeartrainer.R.attr.App_ActionBarCustomDrillsColor,
            activity));

    // Layout with a single card container.
    cardContainer =
        (LinearLayout) fragmentView.findViewById(R.id.list_of_cards);
    // The single-list id is absent in the two-column layout, so a null here selects that layout.
    if (cardContainer == null) {

      // Layout with two card containers.
      leftCardContainer = (LinearLayout) fragmentView
          .findViewById(R.id.list_of_cards_left);
      rightCardContainer = (LinearLayout) fragmentView
          .findViewById(R.id.list_of_cards_right);
      // Filling always starts in the left column; onContentReady switches to the right one halfway
      // through.
      cardContainer = leftCardContainer;
    }

    syncManager = app.getSyncState();
    programManager = app.getUserData(true);
    // cardController is still null at this point, so both animation flags must stay false here.
    // Pending dirty edits reopen the screen in edit mode.
    setEditMode(editMode || programManager.dirty, false, false);
    cardController =
        new CardListLayout(activity, this, (ScrollView) fragmentView
            .findViewById(com.zalberio.completeeartrainer.R.id.scrollView),
            cardContainer, leftCardContainer, rightCardContainer);

    final FloatingActionButton fab =
        (FloatingActionButton) fragmentView
            .findViewById(com.zalberio.completeeartrainer.R.id.bottomFloatingActionButton);
    // The pressed and ripple shades are derived from the screen's action bar colour.
    fab.setColorNormal(actionBarColor);
    fab.setColorPressed(AppUtils.darken(actionBarColor, 0.8f));
    fab.setColorRipple(AppUtils.darken(actionBarColor, 1.1f));

    ObservableScrollView scrollView =
        (ObservableScrollView) fragmentView
            .findViewById(com.zalberio.completeeartrainer.R.id.scrollView);

    // The library's scroll detector hides the button on scroll down and shows it on scroll up.
    fab.attachToScrollView(scrollView);
    fab.setOnClickListener(new CustomTrainingClickListener(this, 1));

    // Apply the system window insets to the button's margins.
    int insetsMode = InsetsApplier.defaultMode;
    ViewGroup.LayoutParams layoutParams = fab.getLayoutParams();
    // Insets are applied only when the layout params carry margins; otherwise a warning is logged
    // and the button keeps its layout margins.
    if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
      DebugLog.warn(
          "applySystemWindowInsetsAsMargin() called on a view that doesn't support margins");
    } else {
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
      // The margins from the layout are captured once and passed both to the immediate zero-inset
      // application and to the listener.
      Margins initialMargins = Margins.of(params.leftMargin, params.topMargin,
          params.rightMargin, params.bottomMargin);
      String tag = StringUtils.TAG;
      // Applies the base margins with no insets, so the button is placed correctly before any
      // insets are dispatched.
      InsetsApplier.applyMargins(fab, initialMargins, Insets.NONE);
      WindowInsetsListener insetsListener =
          new WindowInsetsListener(4, fab, initialMargins);
      ViewCompat.setOnApplyWindowInsetsListener(fab, insetsListener);
      // A view that is not yet attached receives insets when it attaches, so the request is needed
      // only when it is already attached.
      if (fab.isAttachedToWindow()) {
        fab.requestApplyInsets();
      }
    }

    // Images are preloaded only when custom drill ids are available.
    if (DrillParser.getCustomDrillIds() != null) {
      ImageLoader.preload(activity, "customdrills");
    }

    // Display contents.
    showContent(0);

    return fragmentView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("isInEditMode", editMode);
  }

  /**
   * Stores the flag and invalidates the options menu so that prepareMenu and the visibility checks
   * run again. With animation on, the cards are cleared through cardController. With
   * auto-scrolling, the relative scroll position is kept across the transition. Example: content
   * 3000 tall in a 1000 viewport gives maxScroll 2000, and scrollY 500 gives 25%. If the new
   * maxScroll is 2400, the view scrolls to 600.
   */
  public void setEditMode(final boolean on,
      final boolean animateCardsTransition, final boolean useAutoScrolling) {
    editMode = on;
    activity
        .invalidateOptionsMenu(); // Update the options menu items according to editMode

    if (animateCardsTransition) {
      if (useAutoScrolling) {
        final ObservableScrollView scrollView =
            (ObservableScrollView) fragmentView
                .findViewById(com.zalberio.completeeartrainer.R.id.scrollView);
        // Clamped at 0 so content shorter than the viewport yields 0% rather than dividing by
        // zero; integer division truncates the percentage.
        final int maxScroll =
            Math.max(0, scrollView.getChildAt(0).getHeight()
                - scrollView.getHeight());
        final int scrollPercentage =
            (maxScroll > 0) ? scrollView.getScrollY() * 100 / maxScroll : 0;
        cardController.clearCards(new CardTransitionListener() {
          @Override
          public void onEndWithDirection(CardTransition animation) {
            onEnd(animation);
          }

          @Override
          public void onStartWithDirection(CardTransition animation) {
            throw null;
          }

          @Override
          public void onPause() {}

          @Override
          public void onEnd(CardTransition animation) {
            // The scroll position is restored only when the transition ends in edit mode.
            if (editMode) {
              ObservableScrollView scrollView =
                  (ObservableScrollView) fragmentView
                      .findViewById(com.zalberio.completeeartrainer.R.id.scrollView);
              int maxScroll =
                  Math.max(0, scrollView.getChildAt(0).getHeight()
                      - scrollView.getHeight());
              // Recomputed because the content height changes once the cards switch mode.
              scrollView.smoothScrollTo(0, maxScroll * scrollPercentage / 100);
            }
          }

          @Override
          public void onResume() {}

          @Override
          public void onCancel(CardTransition animation) {}

          @Override
          public void onStart(CardTransition animation) {}
        });
      } else {
        cardController.clearCards(null);
      }
    }
  }

  /**
   * Unknown ids and programs already marked for deletion change nothing beyond toggling busy.
   */
  public void deleteProgram(String id) {
    syncManager.busy = true;
    CustomProgram deletableProgram = programManager.getPrograms().get(id);
    if (deletableProgram != null && !deletableProgram.isMarkedForDeletion()) {
      // The index is read before the program is marked, so it matches the card position built from
      // the visible list.
      int discardedIndex =
          programManager.getVisibleProgramIds(syncManager.user).indexOf(id);
      deletableProgram.markForDeletion();
      // The card is removed at once, while runInBackground and markSyncNeeded carry the deletion
      // on to the data and the server.
      cardController.removeCard(discardedIndex, false, null);
      programManager.runInBackground(id, false, false);
      syncManager.markSyncNeeded();
    }
    syncManager.busy = false;
  }

  public void toggleEditMode() {
    // Entering edit mode during a sync waits for syncAndShow and then calls toggleEditMode again.
    // A failure shows the retry error and still toggles. The return stops the toggle from also
    // happening now.
    if (!editMode && syncManager.syncing) {
      syncManager.syncAndShow(activity, new SyncListener() {
        @Override
        public void onSuccess() {
          if (isAdded()) {
            toggleEditMode();
          }
        }

        @Override
        public void onFailure() {
          if (isAdded()) {
            MessageLogger.showError(com.zalberio.completeeartrainer.R.string.error_api_general_short, com.zalberio.completeeartrainer.R.string.dialog_retry, new ProgramActionClickListener(CustomTrainingFragment.this, 3));
            toggleEditMode();
          }
        }
      });
      return;
    }
    setEditMode(!editMode, true, true);
    // dirty mirrors edit mode, so a screen rebuilt while editing reopens in edit mode. Leaving
    // edit mode triggers a stale check with 1000 as its last argument.
    programManager.dirty = editMode;
    if (!programManager.dirty) {
      syncManager.syncIfStale(9, activity, 1000);
    }
  }

  @Override
  public boolean isMenuItemVisible(int itemId) {
    if (itemId == R.id.menu_edit) {
      // Reordering needs at least two visible programs, so the edit item is hidden below that
      // count.
      return programManager != null
          && programManager.getVisibleProgramIds(syncManager.user).size() >= 2;
    } else if (itemId == R.id.menu_refresh) {
      // Refresh is shown only for a signed-in user who is not editing.
      return syncManager != null && syncManager.user != null && !editMode;
    } else {
      return activity.isMenuItemVisible(itemId);
    }
  }

  @Override
  public boolean isMenuItemEnabled(int itemId) {
    if (itemId == R.id.menu_refresh) {
      // Refresh is always enabled; whether it can be seen is decided in isMenuItemVisible.
      return true;
    } else {
      return activity.isMenuItemEnabled(itemId);
    }
  }

  @Override
  public void onContentReady() {
    // Nothing is rebuilt unless isAdded() holds.
    if (!isAdded()) {
      return;
    }
    // The previous build ended with cardContainer on the right column, so it is reset to the left
    // column before refilling.
    if (leftCardContainer != null) {
      leftCardContainer.removeAllViews();
      rightCardContainer.removeAllViews();
      cardContainer = leftCardContainer;
    } else {
      cardContainer.removeAllViews();
    }

    syncManager.busy = true;

    ArrayList<String> programs =
        programManager.getVisibleProgramIds(syncManager.user);
    for (int i = 0; i < programs.size(); i++) {
      final View view;
      final String id = programs.get(i);

      // Switches column at index (size + 1) / 2. Five programs switch at 3, giving three cards on
      // the left and two on the right. Four programs switch at 2, giving two each. A single
      // program never switches.
      if (rightCardContainer != null && i == (programs.size() + 1) / 2) {
        cardContainer = rightCardContainer;
      }

      // Inflated without attaching; the card is added at the end, once its listeners are set.
      view =
          layoutInflater.inflate(
              com.zalberio.completeeartrainer.R.layout.card_custom_training,
              cardContainer, false);
      RelativeLayout actionBar =
          (RelativeLayout) view
              .findViewById(com.zalberio.completeeartrainer.R.id.card_action_bar);
      View.OnClickListener onClick;
      // Id "0" is the quick custom drills card. It has fixed text and image, and no action bar.
      if (id.equals("0")) {
        ((TextView) view
            .findViewById(com.zalberio.completeeartrainer.R.id.card_title))
            .setText(com.zalberio.completeeartrainer.R.string.quick_custom_drills_title);
        ((TextView) view
            .findViewById(com.zalberio.completeeartrainer.R.id.card_text))
            .setText(com.zalberio.completeeartrainer.R.string.quick_custom_drills_text);
        ((ImageView) view
            .findViewById(com.zalberio.completeeartrainer.R.id.card_image))
            .setImageResource(R.drawable.custom_drills);
        onClick = new CustomTrainingClickListener(this, 0);
        actionBar.setVisibility(View.GONE);
      } else {
        final CustomProgram program = programManager.getPrograms().get(id);
        ((TextView) view
            .findViewById(com.zalberio.completeeartrainer.R.id.card_title))
            .setText(program.getDisplayName(syncManager.user.getUID()));
        ((TextView) view
            .findViewById(com.zalberio.completeeartrainer.R.id.card_text))
            .setText(program.getDisplayDescription(syncManager.user.getUID()));
        CustomProgramManager.loadProgramImage(program,
            (ImageView) view
                .findViewById(com.zalberio.completeeartrainer.R.id.card_image),
            activity);
        onClick = new ClickActionHandler(2, this, program);
        // Creators get edit and delete actions; other users get leave instead. The code passed to
        // each listener pairs with its button: 0 edit, 1 delete, 2 leave, 3 move up, 4 move down.
        if (program.getCreator() == syncManager.user.getUID()) {
          actionBar
              .findViewById(com.zalberio.completeeartrainer.R.id.card_edit)
              .setVisibility(View.VISIBLE);
          actionBar
              .findViewById(com.zalberio.completeeartrainer.R.id.card_delete)
              .setVisibility(View.VISIBLE);
          actionBar
              .findViewById(com.zalberio.completeeartrainer.R.id.card_leave)
              .setVisibility(View.GONE);
          actionBar
              .findViewById(com.zalberio.completeeartrainer.R.id.card_edit)
              .setOnClickListener(
                  new CustomProgramClickListener(this, id, 0));
          actionBar
              .findViewById(com.zalberio.completeeartrainer.R.id.card_delete)
              .setOnClickListener(
                  new CustomProgramClickListener(this, id, 1));
        } else {
          actionBar
              .findViewById(com.zalberio.completeeartrainer.R.id.card_edit)
              .setVisibility(View.GONE);
          actionBar
              .findViewById(com.zalberio.completeeartrainer.R.id.card_delete)
              .setVisibility(View.GONE);
          actionBar
              .findViewById(com.zalberio.completeeartrainer.R.id.card_leave)
              .setVisibility(View.VISIBLE);
          actionBar
              .findViewById(com.zalberio.completeeartrainer.R.id.card_leave)
              .setOnClickListener(
                  new CustomProgramClickListener(this, id, 2));
        }
      }
      FragmentLongClickListener onLongClick =
          new FragmentLongClickListener(this, 2);

      view.setOnClickListener(onClick);
      view.setOnLongClickListener(onLongClick);

      // Move listeners are bound on every card, including "0", whose action bar is hidden.
      actionBar.findViewById(com.zalberio.completeeartrainer.R.id.card_move_up)
          .setOnClickListener(new CustomProgramClickListener(this, id, 3));

      actionBar.findViewById(com.zalberio.completeeartrainer.R.id.card_move_down)
          .setOnClickListener(new CustomProgramClickListener(this, id, 4));

      cardContainer.addView(view);

      // Runs after addView so the card at index i exists when its actions are set from editMode.
      refreshCardActions(i);
    }

    syncManager.busy = false;
  }

  @Override
  public void refreshCardActions(int index) {
    // The quick drills card never gets edit actions. When "0" is absent, indexOf returns -1 and no
    // index matches.
    if (index == programManager.getVisibleProgramIds(syncManager.user)
        .indexOf("0")) {
      cardController.updateCardActions(index, false, false, false);
    } else {
      cardController.updateCardActions(index, editMode, false, false);
    }
  }

  @Override
  public boolean isFullScreen() {
    // Despite its name, this has side effects. It runs a stale check when editing, always clears
    // dirty, and always returns false.
    if (editMode) {
      syncManager.syncIfStale(9, activity, 0);
    }
    programManager.dirty = false;
    return false;
  }

  @Override
  public void onPreShow() {
    // Outside edit mode, showing the screen checks whether the data is stale and syncs with no
    // delay.
    if (!editMode) {
      syncManager.syncIfStale(9, activity, 0);
    }
  }

  @Override
  public void scrollTo2(int newShownScreen) {
    // Screens 0 and 7 rebuild the cards, but only when the fragment is added and has already
    // rendered.
    if ((newShownScreen == 0)
        || (newShownScreen == 7)) {
      if (isAdded() && rendered) {
        onContentReady();
      }
    }
  }

  @Override
  public void prepareMenu(Menu menu) {
    super.prepareMenu(menu);
    if (editMode) {
      menu.findItem(R.id.menu_edit).setIcon(R.drawable.ic_close);
    } else {
      menu.findItem(R.id.menu_edit).setIcon(R.drawable.ic_edit);
    }
  }

  @Override
  public boolean isRefreshEnabled() {
    // Pull-to-refresh is disabled while editing, matching the hidden refresh item.
    return super.isRefreshEnabled() && !editMode;
  }

  @Override
  public boolean handleMenuItem(MenuItem item) {
    if (item.getItemId() == R.id.menu_edit) {
      toggleEditMode();
    } else if (item.getItemId() == R.id.menu_refresh) {
      // Success needs no handling here; a failure shows the retry error while the screen is still
      // added.
      syncManager.sync(9, activity, new SyncListener() {
        @Override
        public void onSuccess() {}

        @Override
        public void onFailure() {
          if (isAdded()) {
            MessageLogger.showError(com.zalberio.completeeartrainer.R.string.error_api_general_short,
                com.zalberio.completeeartrainer.R.string.dialog_retry, new ProgramActionClickListener(
                    CustomTrainingFragment.this, 3));
          }
        }
      }, false, null, true);
    } else {
      return false;
    }
    // True marks the edit and refresh items as handled; other items fall through as unhandled.
    return true;
  }

  /**
   * End of a sync retried from the custom training screen's error snack: a failure shows the retry
   * snack again, unless the screen is gone.
   */
  static class RetrySyncListener implements SyncListener {
    public final CustomTrainingFragment fragment;

    public RetrySyncListener(CustomTrainingFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFailure() {
      if (fragment.isAdded()) {
        MessageLogger.showError(R.string.error_api_general_short, R.string.dialog_retry,
            new ProgramActionClickListener(fragment, 3));
      }
    }
  }

}
