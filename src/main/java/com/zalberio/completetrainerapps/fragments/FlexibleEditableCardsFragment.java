/*
 * Adds an edit mode to a flexible-space card screen. While editing, the header's right text is
 * hidden and the floating action button is shown; outside edit mode the reverse holds. The flag
 * survives recreation under "isInEditMode" and is toggled from the edit menu item. A
 * QuickCustomDrillsFragment is always treated as editing and cannot leave edit mode.
 * onContentReady picks one or two card columns and gives them, with the scroll view, to a
 * CardListLayout, which setEditMode then asks to redraw the cards.
 */
package com.zalberio.completetrainerapps.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.fragments.customtraining.QuickCustomDrillsFragment;

import unnamed.CardListLayout;
import unnamed.CardListListener;

public class FlexibleEditableCardsFragment extends FlexibleSpaceWithFloatingActionButtonFragment implements CardListListener {

    /**
     * Raw stored flag; isInEditMode combines it with isEditable and the QuickCustomDrillsFragment
     * case.
     */
    public boolean editMode = false;

    public LinearLayout cardsContainer;
    public LinearLayout leftCardsContainer;
    public LinearLayout rightCardsContainer;

    public CardListLayout reorderHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState != null)
            editMode = savedInstanceState.getBoolean("isInEditMode");
        super.onCreateView(inflater, container, savedInstanceState);
        return null;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isInEditMode", editMode);
    }

    /**
     * Subclasses returning false can neither enter edit mode nor see the edit menu item.
     */
    public boolean isEditable() {
        return true;
    }

    public final boolean isInEditMode() {
        return this instanceof QuickCustomDrillsFragment || (isEditable() && editMode);
    }

    public final void setEditMode(boolean value, boolean fromUser, final boolean withSelfScroll) {
        // Refuses to enter edit mode when not editable, and refuses to leave it for
        // QuickCustomDrillsFragment.
        if(value && !isEditable())
            return;
        if(!value && this instanceof QuickCustomDrillsFragment)
            return;

        editMode = value;
        boolean isInEditMode = isInEditMode();
        if(isInEditMode) {
            rightTextSuppressed = true;
            rightTextView.setVisibility(View.INVISIBLE);
            fabSuppressed = false;
            showFloatingActionButton();
        } else {
            fabSuppressed = true;
            hideFloatingActionButton();
            rightTextSuppressed = false;
            // The pop-in animation runs only for user actions, and only when the text is not
            // almost fully faded (alpha at least 0.05).
            if(fromUser && rightTextView.getAlpha() >= 0.05f) {
                rightTextView.setVisibility(View.VISIBLE);
                rightTextView.animate().cancel();
                rightTextView.setScaleX(0f);
                rightTextView.setScaleY(0f);
                rightTextView.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
            }
        }
        // Rebuilding the menu lets prepareMenu swap the edit and close icons.
        activity.invalidateOptionsMenu();
        if(fromUser) {
            if(withSelfScroll) {
                // Remember the relative scroll position to restore it once the cards are updated
                final int position;
                // The scroll offset is stored as a whole percentage of the range. For example,
                // offset 200 of range 800 stores 25, which later scrolls back to 800 * 25 / 100 =
                // 200. A zero range stores 0 and avoids dividing by zero.
                if(scrollRange > 0) {
                    position = ((getScrollPosition()) * 100 / scrollRange);
                } else {
                    position = 0;
                }
                reorderHelper.clearCards(new TransitionListenerAdapter() {
                    @Override
                    public void onTransitionEnd(Transition transition) {
                        // The scroll is restored only if edit mode is still on when the transition
                        // ends.
                        if(editMode)
                            scrollView.smoothScrollTo(0, (scrollRange * position) / 100);
                    }
                });
            } else {
                reorderHelper.notifyAllCards();
            }
        }
    }

    public void toggleEditMode() {
        setEditMode(!isInEditMode(), true, true);
    }

    @Override
    public boolean isMenuItemVisible(int itemId) {
        if(itemId == R.id.menu_edit) {
            // The edit item is hidden for QuickCustomDrillsFragment, since that screen can never
            // leave edit mode.
            return isEditable() && !(this instanceof QuickCustomDrillsFragment);
        } else {
            return activity.isMenuItemVisible(itemId);
        }
    }

    @Override
    public final void prepareMenu(Menu menu) {
        super.prepareMenu(menu);
        if(editMode) {
            menu.findItem(R.id.menu_edit).setIcon(R.drawable.ic_close);
        } else {
            menu.findItem(R.id.menu_edit).setIcon(R.drawable.ic_edit);
        }
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit:
                toggleEditMode();
                return true;
        }
        return false;
    }

    @Override
    public void onContentReady() {
        View cardsView = fragmentView.findViewById(R.id.list_of_cards);
        if(cardsView != null) {
            cardsContainer = (LinearLayout) cardsView;
        } else {
            leftCardsContainer = fragmentView.findViewById(R.id.list_of_cards_left);
            rightCardsContainer = fragmentView.findViewById(R.id.list_of_cards_right);
            cardsContainer = leftCardsContainer;
        }
        // setEditMode uses reorderHelper when the change comes from the user, so a user toggle
        // must come after this call.
        reorderHelper = new CardListLayout(activity, this, scrollView, cardsContainer, leftCardsContainer, rightCardsContainer);
    }

    /**
     * No card actions are refreshed here; subclasses may override.
     */
    @Override
    public void refreshCardActions(int index) {

    }

    @Override
    public final void onEnterAnimationEnd() {
        // Shows the floating action button once the enter animation ends, if the screen is in edit
        // mode.
        if(isInEditMode()) {
            fabSuppressed = false;
            showFloatingActionButton();
        }
    }
}
