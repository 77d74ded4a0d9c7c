/*
 * Manages a card screen that switches between viewing and editing cards. The edit menu item calls
 * toggleEditMode, which passes the opposite of isEditModeActive to applyEditMode. That method
 * stores the flag, shows or hides the floating button and the right-hand text, asks for the menu
 * to be rebuilt, and has cardsEditor lay out the cards. isEditLocked forces editing on and
 * isEditSupported false forces it off. setUpCardLists must run before an animated applyEditMode,
 * since it creates cardsEditor.
 */
package com.zalberio.completeeartrainer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalberio.completeeartrainer.R;

import f.s.k_2;

import app.cards.editor.CardsEditor;

public class FlexibleEditableCardsFragment extends FlexibleSpaceWithFloatingActionButtonFragment
implements CardsEditor.Listener {
  public LinearLayout listOfCards, listOfCardsLeft, listOfCardsRight;

  public CardsEditor cardsEditor;
  /**
   * hasBeenInEditMode only ever turns true in this class, apart from restoring it from the saved
   * bundle.
   */
  public boolean inEditMode = false, hasBeenInEditMode = false;

  @Override
  public void onPageSelected(int page) {
    // Do nothing
  }

  public boolean isEditSupported() {
    return true;
  }

  public boolean isEditLocked() {
    return false;
  }

  public void toggleEditMode(final boolean withAnimations,
    final boolean withScrollAnimations) {
    applyEditMode(!isEditModeActive(), withAnimations, withScrollAnimations);
  }

  @Override
  public boolean isMenuItemEnabled(int itemId) {
    // The edit item is enabled only when editing is supported and not locked; every other item is
    // left to the activity.
    if(itemId == R.id.menu_edit)
      return this.isEditSupported() && this.isEditLocked() == false;

    return activity.isMenuItemEnabled(itemId);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    if(savedInstanceState!=null) {
      // The flags are restored before super.onCreateView runs, so they already hold the saved
      // values by then.
      inEditMode = savedInstanceState.getBoolean("isInEditMode");
      hasBeenInEditMode = savedInstanceState.getBoolean("hasBeenInEditMode");
    }

    super.onCreateView(inflater, container, savedInstanceState);

    return null;
  }

  @Override
  public void setUpCardLists() {
    // The layout holds either a single list of cards or two columns (left and right).
    // With two columns, the left one is used as the main list.

    View singleListOfCards = rootView
      .findViewById(R.id.list_of_cards);

    // If there is no single list, the two-column ids are looked up instead; in the single-list
    // layout the left and right fields stay null.
    if(singleListOfCards!=null)
      this.listOfCards = (LinearLayout)singleListOfCards;
    else {
      this.listOfCardsLeft = (LinearLayout)rootView
        .findViewById(R.id.list_of_cards_left);

      this.listOfCardsRight = (LinearLayout)rootView
        .findViewById(R.id.list_of_cards_right);

      this.listOfCards = this.listOfCardsLeft;
    }

    cardsEditor = new CardsEditor(activity,this,
      observableScrollView,this.listOfCards,listOfCardsLeft,listOfCardsRight);
  }

  @Override
  public void refreshEditState() {
    // When edit mode is off, this does nothing; it does not hide the button.
    if(this.isEditModeActive()) {
      this.fabLocked = false;
      this.showFloatingActionButton();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch(menuItem.getItemId()) {
    case R.id.menu_edit:
      this.toggleEditMode(true,true);
      return true;
    }

    return false;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // This reads the raw inEditMode flag rather than isEditModeActive.
    if(this.inEditMode==true)
      menu.findItem(R.id.menu_edit).setIcon(R.drawable.ic_close);
    else
      menu.findItem(R.id.menu_edit).setIcon(R.drawable.ic_edit);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    savedInstanceState.putBoolean("isInEditMode", inEditMode);
    savedInstanceState.putBoolean("hasBeenInEditMode", hasBeenInEditMode);
  }

  //
  // Internal logic for Edit/View mode
  //

  public boolean isEditModeActive() {
    // Lock wins over support, so a locked fragment reports edit mode even if isEditSupported is
    // false.
    if(this.isEditLocked())
      return true;
    else if(this.isEditSupported()==false)
      return false; // We don't support cards editing

    return this.inEditMode;
  }

  public void applyEditMode(boolean showEdit, boolean withAnimations,
    final boolean withScrollAnimations) {
    // Requests that policy forbids are ignored: turning editing on when it is unsupported, or off
    // when it is locked.
    if((showEdit==true && this.isEditSupported()==false) ||
      (showEdit==false && this.isEditLocked()==true))
      return;

    this.inEditMode = showEdit;

    if(this.inEditMode==true)
      this.hasBeenInEditMode = true;

    if(this.isEditModeActive()==true) {
      rightTextSuppressed = true;
      rightTextView.setVisibility(View.INVISIBLE);

      this.fabLocked = false;
      this.showFloatingActionButton();
    } else {
      this.fabLocked = true;
      this.hideFloatingActionButton();

      rightTextSuppressed = false;
      // The pop-in runs only when the text's alpha is at least 0.05; otherwise its visibility is
      // not changed here.
      if (withAnimations && rightTextView.getAlpha()>=0.05f) {
        rightTextView.setVisibility(View.VISIBLE);
        // Cancelling first stops a running animation from overriding the scale reset to 0.
        rightTextView.animate().cancel();
        rightTextView.setScaleX(0);
        rightTextView.setScaleY(0);
        rightTextView.animate().scaleX(1).scaleY(1).setDuration(200).start();
      }
    }

    // The menu is rebuilt so the edit icon, chosen from inEditMode, can switch between close and
    // edit.
    activity.invalidateOptionsMenu();

    // Without animations, neither applyChanges call is made here.
    if(withAnimations==true) {
      if(withScrollAnimations==true) {
        // Save the scroll position before playing the layout transition, to know
        // where we must scroll to once the transition has ended
        final int scrollPercent;
        // Multiplying by 100 before dividing keeps integer precision. For example, an offset of
        // 100 with maxScrollY 400 gives 25. The zero check avoids dividing by zero.
        if(maxScrollY>0)
          scrollPercent = (subtitleLeftOffset()*100)/maxScrollY;
        else
          scrollPercent = 0;

        // Play the appear/disappear animations and scroll to the right
        // position once the transition has ended
        cardsEditor.applyChangesWithTransition(new k_2.d() {
          public void d(k_2 transition) {}
          public void c(k_2 transition) {}
          public void b(k_2 transition) {}
          public void a(k_2 transition) {}
          public void e(k_2 transition) {
            // The scroll happens only if edit mode is still on when e runs, and it uses maxScrollY
            // as read at that time. With 25 and maxScrollY 800, it scrolls to 200.
            if(inEditMode)
              observableScrollView.smoothScrollTo(0,
                maxScrollY*scrollPercent/100);
          }
        });
      } else
        cardsEditor.applyChanges();
    }
  }
}
