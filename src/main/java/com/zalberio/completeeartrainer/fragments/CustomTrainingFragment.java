/*
 * Shows the user's custom programs as cards in one column or split over two, and lets the user
 * open, reorder, edit, delete or leave them. onCreateView picks the layout, restores edit mode and
 * starts initContent. loadContent rebuilds every card from programHelper's active uids, with uid
 * "0" as a fixed quick drills card. Edit mode is shared state: the menu or a long press toggles
 * it, syncing first when needed, and it also sets programHelper.dirty and each card's edit
 * controls through updateCard. Reorders and deletions set syncManager.editing around the change,
 * set syncManager.changed and schedule a helper write, and syncs are scheduled when edit mode ends
 * or the user leaves.
 */
package com.zalberio.completeeartrainer.fragments;

import android.os.Build;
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

import com.zalberio.completeeartrainer.CustomProgram;
import com.zalberio.completeeartrainer.CustomProgramHelper;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completeeartrainer.fragments.customdrills.TypeSelectFragment;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;

import f.s.k_2;

import g.a.a.b;
import g.a.a.g_2;
import g.a.a.k.a;

import app.core.util.Analytics;
import app.core.util.CardsLayout;
import app.core.util.ColorUtils;
import app.core.util.ProgressStore;

import java.util.Collections;
import java.util.List;

public class CustomTrainingFragment extends BaseFragment implements CardsLayout.Listener {

  /**
   * Index passed to initContent when the view is created.
   */
  public static final int DEFAULT_INDEX = 0;

  /**
   * cardContainer is the layout that receives new cards; in the two-column layout it starts as
   * leftColumn and switches to rightColumn partway through loadContent, and in the one-column
   * layout both column fields stay null.
   */
  public LinearLayout cardContainer, leftColumn, rightColumn;

  /**
   * Saved under "isInEditMode" in g0 and restored in onCreateView; while true, navigation is
   * disabled and program cards get edit mode through updateCard.
   */
  public boolean inEditMode = false;

  public CustomProgramHelper programHelper;
  public ProgressStore syncManager;
  public CardsLayout cardsLayout;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {

    // Read before setEditMode below, so a recreated fragment comes back in edit mode.
    if(savedInstanceState != null) {
      inEditMode = savedInstanceState.getBoolean("isInEditMode");
    }

    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflateLayout(R.layout.fragment_base, R.layout.fragment_custom_training, container,
        a.w0(activity, R.attr.App_ActionBarCustomDrillsColor));

    // A layout without list_of_cards is treated as the two-column layout.
    LinearLayout listOfCards = (LinearLayout)rootView.findViewById(R.id.list_of_cards);
    if(listOfCards != null) {
      cardContainer = listOfCards;
    }
    else {
      leftColumn = (LinearLayout)rootView.findViewById(R.id.list_of_cards_left);
      rightColumn = (LinearLayout)rootView.findViewById(R.id.list_of_cards_right);
      cardContainer = leftColumn;
    }

    syncManager = app.getProgressStore();
    programHelper = app.getCustomProgramHelper();

    // Edit mode also reopens when the helper is still dirty from an unfinished edit; no animation
    // is requested here.
    setEditMode((inEditMode || programHelper.dirty), false, false);

    // Created after setEditMode, which with animate false never reads cardsLayout, so the
    // still-null field is not touched there.
    cardsLayout = new CardsLayout(activity, CustomTrainingFragment.this,
        (ScrollView)rootView.findViewById(R.id.scrollView), cardContainer, leftColumn, rightColumn);

    FloatingActionButton floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.bottomFloatingActionButton);
    floatingActionButton.setColorNormal(themeColor);
    floatingActionButton.setColorPressed(a.i(themeColor, 0.8f));
    floatingActionButton.setColorRipple(a.i(themeColor, 1.1f));

    ObservableScrollView scrollView = (ObservableScrollView) rootView.findViewById(R.id.scrollView);
    FloatingActionButton.c mScrollListener = floatingActionButton.new c(null);
    mScrollListener.c = null;
    mScrollListener.d = null;
    mScrollListener.b = floatingActionButton.j;
    ((ObservableScrollView) scrollView).setOnScrollChangedListener(mScrollListener);


    // The floating button opens the wizard for a new program.
    floatingActionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.showFragment(CustomTrainingWizardFragment.class, null, null);
      }
    });

    if(a.n0() != null) {
      Analytics.logEvent(activity, "customdrills");
    }

    initContent(DEFAULT_INDEX);

    return rootView;
  }

  @Override
  public void loadContent() {

    // Returns without touching any view unless F() returns true.
    if(!F()) {
      return;
    }

    // Both columns are emptied and filling restarts from the left one, since the previous run left
    // cardContainer pointing at rightColumn.
    if(leftColumn != null) {
      leftColumn.removeAllViews();
      rightColumn.removeAllViews();
      cardContainer = leftColumn;
    }
    else {
      cardContainer.removeAllViews();
    }

    // Held true while the cards are built and cleared after the loop.
    syncManager.editing = true;

    List<String> activeProgramUids = programHelper.getActiveProgramUids();
    int i = 0, imageResource;
    View card;
    for (final String programUid : activeProgramUids) {

      // The right column takes over at index (n + 1) / 2, so the left one gets the extra card:
      // with 5 programs the switch is at i = 3, giving 3 left and 2 right; with 4 it is at i = 2.
      if(rightColumn != null && i == (activeProgramUids.size() + 1) / 2) {
        cardContainer = rightColumn;
      }

      // Inflated without attaching; the card is added to cardContainer only after all its
      // listeners are set.
      card = layoutInflater.inflate(R.layout.card_custom_training, cardContainer, false);

      RelativeLayout actionBar = (RelativeLayout) card.findViewById(R.id.card_action_bar);

      View.OnClickListener clickListener;
      // Uid "0" is the built-in quick drills card: fixed texts and image, no action bar, and
      // updateCard keeps it out of edit mode.
      if(programUid.equals("0")) {
        ((TextView)card.findViewById(R.id.card_title)).setText(R.string.quick_custom_drills_title);
        ((TextView)card.findViewById(R.id.card_text)).setText(R.string.quick_custom_drills_text);
        ((ImageView)card.findViewById(R.id.card_image)).setImageResource(R.drawable.custom_drills);
        clickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The target screen depends on whether a.n0() is non-null, the same check that gates
            // the analytics event in onCreateView.
            if(a.n0() != null) {
              activity.showFragment(QuickCustomDrillsFragment.class, null, null);
            }
            else {
              activity.showFragment(TypeSelectFragment.class, null, null);
            }
          }
        };
        actionBar.setVisibility(View.GONE);
      }
      else {
        // The result is used without a null check, so each active uid other than "0" must be a key
        // in getPrograms().
        final CustomProgram program = programHelper.getPrograms().get(programUid);

        ((TextView)card.findViewById(R.id.card_title))
            .setText(program.getDisplayName(syncManager.user.getUID()));
        ((TextView)card.findViewById(R.id.card_text))
            .setText(program.getDisplayDescription(syncManager.user.getUID()));

        ImageView cardImageView = (ImageView)card.findViewById(R.id.card_image);
        // Maps the stored image key to a drawable; an unknown key is handed to a.b1 as a
        // RuntimeException and the card falls back to the level1 image, so the list still renders.
        switch (program.getImage()) {
          case "completeeartrainer":
            imageResource = R.drawable.classic_mode;
            break;
          case "achievements":
            imageResource = R.drawable.achievements;
            break;
          case "arcade":
            imageResource = R.drawable.arcade_mode;
            break;
          case "level1":
            imageResource = R.drawable.level1;
            break;
          case "level2":
            imageResource = R.drawable.level2;
            break;
          case "level3":
            imageResource = R.drawable.level3;
            break;
          case "level4":
            imageResource = R.drawable.level4;
            break;
          case "easy":
            imageResource = R.drawable.easy_mode;
            break;
          case "customdrills":
            imageResource = R.drawable.custom_drills;
            break;
          default:
            a.b1(
                new RuntimeException("Invalid custom program image: " + program.getImage()));
            imageResource = R.drawable.level1;
            break;
        }
        cardImageView.setImageResource(imageResource);
        clickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Read at click time, so the program's current state picks the chapters or drills
            // screen; the image key is passed to showFragment as well.
            boolean isWithChapters = program.isWithChapters();
            String image = program.getImage();
            Bundle args = new Bundle();
            args.putString("customProgramUID", programUid);
            if(isWithChapters) {
              activity.showFragment(CustomProgramChaptersFragment.class, args, image);
            }
            else {
              activity.showFragment(CustomProgramDrillsFragment.class, args, image);
            }
          }
        };


        // The creator sees edit and delete; anyone else sees only leave. Both delete and leave end
        // in deleteProgram after the user confirms.
        if (program.getCreator() == syncManager.user.getUID()) {
          actionBar.findViewById(R.id.card_edit).setVisibility(View.VISIBLE);
          actionBar.findViewById(R.id.card_delete).setVisibility(View.VISIBLE);
          actionBar.findViewById(R.id.card_leave).setVisibility(View.GONE);
          actionBar.findViewById(R.id.card_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Bundle args = new Bundle();
              args.putString("customProgramUID", programUid);
              activity.showFragment(CustomProgramFragment.class, args, null);
            }
          });
          actionBar.findViewById(R.id.card_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The confirm callback runs deleteProgram for this card's uid.
              ColorUtils.showDialog(activity, R.string.custom_program_delete_warning_title, R.string.custom_program_delete_warning_text, R.string.dialog_delete, R.string.dialog_cancel, 0, new g_2.g_3() {
                @Override
                public void a(g_2 dialog, b action) {
                  deleteProgram(CustomTrainingFragment.this, programUid);
                }
              }, null);
            }
          });
        }
        else {
          actionBar.findViewById(R.id.card_edit).setVisibility(View.GONE);
          actionBar.findViewById(R.id.card_delete).setVisibility(View.GONE);
          actionBar.findViewById(R.id.card_leave).setVisibility(View.VISIBLE);

          actionBar.findViewById(R.id.card_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ColorUtils.showDialog(activity, R.string.custom_program_leave_warning_title, R.string.custom_program_leave_warning_text, R.string.dialog_leave, R.string.dialog_cancel, 0, new g_2.g_3() {
                @Override
                public void a(g_2 dialog, b action) {
                  deleteProgram(CustomTrainingFragment.this, programUid);
                }
              }, null);
            }
          });
        }
      }
      // A long press on any card, quick drills included, toggles edit mode with animation and
      // scroll restore; returning true consumes the press.
      View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          toggleEditMode(true, true);
          return true;
        }
      };
      // From Lollipop on the whole card takes the clicks; on older versions the card_selector
      // child gets them.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        card.setOnClickListener(clickListener);
        card.setOnLongClickListener(longClickListener);
      }
      else {
        card.findViewById(R.id.card_selector).setOnClickListener(clickListener);
        card.findViewById(R.id.card_selector).setOnLongClickListener(longClickListener);
      }

      // Positions are looked up again on each click because earlier moves change them. activeIndex
      // picks the neighbour and the edge case, while the swap uses both uids' positions in
      // getProgramUids. Example: active [A, B, C], up on B gives activeIndex 1, swaps B with A and
      // calls cardMovedUp(0); up on A only calls showCardAtEdge(0).
      actionBar.findViewById(R.id.card_move_up).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          syncManager.editing = true;
          int index = programHelper.getProgramUids().indexOf(programUid);
          List<String> activeUids = programHelper.getActiveProgramUids();
          int activeIndex = activeUids.indexOf(programUid);
          if(activeIndex == 0) {
            cardsLayout.showCardAtEdge(0);
            syncManager.editing = false;
          }
          else {
            String secondProgramUid = activeUids.get(activeIndex - 1);
            int secondIndex = programHelper.getProgramUids().indexOf(secondProgramUid);
            Collections.swap(programHelper.getProgramUids(), index, secondIndex);
            syncManager.editing = false;
            cardsLayout.cardMovedUp(activeIndex - 1);
            programHelper.scheduleWrite(null, false, true, false);
            syncManager.changed = true;
          }
        }
      });
      // Mirror of move up: down on B in [A, B, C] swaps it with C and calls cardMovedDown(2); the
      // last card only calls showCardAtEdge(2).
      actionBar.findViewById(R.id.card_move_down).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          syncManager.editing = true;
          int index = programHelper.getProgramUids().indexOf(programUid);
          List<String> activeUids = programHelper.getActiveProgramUids();
          int activeIndex = activeUids.indexOf(programUid);
          if(activeIndex >= activeUids.size() - 1) {
            cardsLayout.showCardAtEdge(activeUids.size() - 1);
            syncManager.editing = false;
          }
          else {
            String secondProgramUid = activeUids.get(activeIndex + 1);
            int secondIndex = programHelper.getProgramUids().indexOf(secondProgramUid);
            Collections.swap(programHelper.getProgramUids(), index, secondIndex);
            syncManager.editing = false;
            cardsLayout.cardMovedDown(activeIndex + 1);
            programHelper.scheduleWrite(null, false, true, false);
            syncManager.changed = true;
          }
        }
      });


      // updateCard(i) runs after the card is added, with i counting cards across both columns.
      cardContainer.addView(card);

      updateCard(i);

      i++;
    }


    syncManager.editing = false;
  }

  @Override
  public void goBack() {
    // Pending edits are synced only when leaving from edit mode; dirty is cleared either way so
    // the next onCreateView does not reopen edit mode.
    super.goBack();
    if(inEditMode) {
      syncManager.scheduleSync(activity, 0);
    }
    programHelper.dirty = false;
    activity.showFragment(MainFragment.class, null, null);
  }

  @Override
  public boolean isMenuItemVisible(int resId) {
    if(resId == R.id.menu_edit) {
      // Edit needs at least two uids in getProgramUids; refresh needs a signed-in user.
      return programHelper != null && programHelper.getProgramUids().size() >= 2;
    }
    else if(resId == R.id.menu_refresh) {
      return syncManager != null && syncManager.user != null;
    }
    else {
      return activity.isMenuItemShown(resId);
    }
  }

  @Override
  public boolean isNavigationEnabled() {
    return super.isNavigationEnabled() && !inEditMode;
  }

  @Override
  public void onFragmentPause() {
    // While editing, the sync waits until edit mode ends in toggleEditMode or the user goes back.
    if(!inEditMode) {
      syncManager.scheduleSync(activity, 0);
    }
  }

  @Override
  public boolean onMenuItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_edit) {
      boolean animate = true;
      toggleEditMode(animate, true);
      return true;
    }
    else if (item.getItemId() == R.id.menu_refresh) {
      // Success needs no action; a failure shows the retry message only when F() returns true.
      syncManager.syncNow(activity, new ProgressStore.Callback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(int errorCode) {
          if(F()) {
            showRetryError();
          }
        }
      });
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public boolean hasMenuItem(int resId) {
    if(resId == R.id.menu_refresh) {
      return true;
    }
    else {
      return activity.isMenuItemAvailable(resId);
    }
  }

  @Override
  public void onContentChanged() {
    // Reloads only after the first load has happened.
    if(contentLoaded) {
      loadContent();
    }
  }

  /**
   * Syncs first when a sync is needed, otherwise loads, then reloads the content.
   */
  @Override
  public void reloadAfterSync() {
    // Both outcomes reload the content; an error also shows the retry message.
    ProgressStore.Callback callback = new ProgressStore.Callback() {
      @Override
      public void onSuccess() {
        if (F()) {
          reload();
        }
      }

      @Override
      public void onError(int errorCode) {
        if (F()) {
          reload();
          showRetryError();
        }
      }
    };
    if (syncManager.syncNeeded) {
      syncManager.sync(callback);
    }
    else {
      syncManager.load(callback, 0);
    }
  }

  public void showRetryError() {
    // Each failed retry shows the message again, so the user can keep retrying.
    ColorUtils.showMessage(R.string.error_api_general_short, R.string.dialog_retry, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          syncManager.syncNow(activity, new ProgressStore.Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int errorCode) {
              if (F()) {
                showRetryError();
              }
            }
          });
      }
    });
  }

  public void toggleEditMode(final boolean animate, final boolean restoreScroll) {
    // Entering edit mode while a sync is pending syncs first and then calls this method again,
    // which rechecks syncNeeded. If the sync fails, edit mode is forced on and dirty is set, so
    // the edits stay pending. Leaving edit mode never syncs first.
    if(!inEditMode && syncManager.syncNeeded) {
      syncManager.syncNow(activity, new ProgressStore.Callback() {
        @Override
        public void onSuccess() {
          if(F()) {
            toggleEditMode(animate, restoreScroll);
          }
        }

        @Override
        public void onError(int errorCode) {
          if (F()) {
            showRetryError();
            setEditMode(true, animate, restoreScroll);
            programHelper.dirty = true;
          }
        }
      });
    }
    else {
      // Flips the mode; dirty mirrors the new state, and leaving edit mode schedules a sync with
      // 1000 as the delay argument.
      setEditMode(!inEditMode, animate, restoreScroll);
      programHelper.dirty = inEditMode;
      if(!programHelper.dirty) {
        syncManager.scheduleSync(activity, 1000);
      }
    }
  }

  /**
   * invalidateOptionsMenu lets onPrepareMenu swap the edit icon and recheck menu visibility.
   * Without animate only the state and menu change; card controls follow when updateCard next
   * runs.
   */
  public void setEditMode(boolean inEditMode, boolean animate, final boolean restoreScroll) {
    this.inEditMode = inEditMode;
    activity.invalidateOptionsMenu();
    if(animate) {
      if(restoreScroll) {
        // Keeps the relative scroll position across the transition
        final ObservableScrollView scrollView = (ObservableScrollView) rootView.findViewById(R.id.scrollView);
        // The scroll is stored as a percentage of the scrollable range: content 3000 tall in a
        // 1000 view at scrollY 500 gives bottom 2000 and scroll 25; if the new range is 2800 the
        // view later scrolls to 700. A zero range gives 0, avoiding division by zero.
        final int bottom = Math.max(0, scrollView.getChildAt(0).getHeight() - scrollView.getHeight()),
            scroll = bottom > 0 ? scrollView.getScrollY() * 100 / bottom : 0;
        cardsLayout.animateEditModeWithListener(new k_2.d() {
          @Override
          public void e(k_2 transition) {
            // In callback e, the scroll is restored only when edit mode is on, using the range
            // measured at that moment.
            if(CustomTrainingFragment.this.inEditMode) {
              ObservableScrollView scrollView = (ObservableScrollView) rootView.findViewById(R.id.scrollView);
              int bottom = Math.max(0, scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
              scrollView.smoothScrollTo(0, bottom * scroll / 100);
            }
          }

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
          }
        });
      }
      else {
        cardsLayout.animateEditMode();
      }
    }
  }

  @Override
  public void g0(Bundle outState) {
    super.g0(outState);
    // Read back in onCreateView when the fragment is recreated.
    outState.putBoolean("isInEditMode", inEditMode);
  }

  @Override
  public void updateCard(int i) {
    // The quick drills card never enters edit mode; when uid "0" is absent, indexOf gives -1,
    // which matches no card.
    if(i == programHelper.getActiveProgramUids().indexOf("0")) {
      cardsLayout.setCardEditMode(i, false, false, false);
    }
    else {
      cardsLayout.setCardEditMode(i, inEditMode, false, false);
    }
  }

  /**
   * Static, so the fragment is passed in explicitly. Unknown uids and programs already marked for
   * deletion are ignored, so a second confirm does nothing. The card index is read before
   * markForDeletion, and the write is scheduled for this uid only.
   */
  public static void deleteProgram(CustomTrainingFragment fragment, String programUid) {
    fragment.syncManager.editing = true;
    CustomProgram customProgram = fragment.programHelper.getPrograms().get(programUid);
    if (customProgram != null && !customProgram.isMarkedForDeletion()) {
      int index = fragment.programHelper.getActiveProgramUids().indexOf(programUid);
      customProgram.markForDeletion();
      fragment.cardsLayout.removeCard(index, false, null);
      fragment.programHelper.scheduleWrite(programUid, false, false, false);
      fragment.syncManager.changed = true;
    }
    fragment.syncManager.editing = false;
  }

  @Override
  public void onPrepareMenu(Menu menu) {
    super.onPrepareMenu(menu);

    // The edit item shows a close icon while editing and an edit icon otherwise.
    if(inEditMode) {
      menu.findItem(R.id.menu_edit).setIcon(R.drawable.ic_close);
    }
    else {
      menu.findItem(R.id.menu_edit).setIcon(R.drawable.ic_edit);
    }
  }

}
