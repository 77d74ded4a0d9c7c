package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.fragments.BaseFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The editable card list of a screen: one column (container) or two panels (firstPanel,
 * secondPanel) inside a scroll view; adds, moves, removes and animates cards and tells the
 * fragment (a CardListListener) to refresh each card's actions.
 */
public final class CardListLayout {

    public final Object activity;

    public final Object fragment;

    public final Object scrollView;

    public final Object container;

    public final Object firstPanel;

    public final Object secondPanel;

    public CardListLayout(Object activity, Object fragment, Object scrollView, Object container, Object firstPanel, Object secondPanel) {
        this.activity = activity;
        this.fragment = fragment;
        this.scrollView = scrollView;
        this.container = container;
        this.firstPanel = firstPanel;
        this.secondPanel = secondPanel;
    }

    /**
     * Positions are global: the first panel holds indexes 0 to n-1 and the second panel continues
     * from n. A position equal to n still lands in the first panel, and rebalancePanels then moves
     * the overflow. Example: with panels of 3 and 2 cards, position 4 becomes index 1 of the
     * second panel.
     */
    public void addCard(View cardView, int position) {
        LinearLayout firstPanel = (LinearLayout) this.firstPanel;
        LinearLayout container;

        if (firstPanel == null) {
            container = (LinearLayout) this.container;
        } else if (position <= firstPanel.getChildCount()) {
            container = firstPanel;
        } else {
            container = (LinearLayout) secondPanel;
            position -= firstPanel.getChildCount();
        }

        // Clears any animation on the card about to be shifted down, before the transition
        // captures the old layout. getChildAt gives null when inserting at the end.
        View temp = container.getChildAt(position);
        if (temp != null && temp.getAnimation() != null) {
            temp.setAnimation(null);
        }

        // With two panels the transition runs on their common parent, because rebalancing may move
        // a card from one panel to the other.
        TransitionManager.beginDelayedTransition(firstPanel == null ? container : (ViewGroup) container.getParent(), null);

        container.addView(cardView, position);
        rebalancePanels();
        // The change task is posted, so it runs after this method has finished rearranging the
        // panels.
        notifyCardChanged(cardView);
    }

    // Keeps both panels the same size, the first one holding at most one card more
    public void rebalancePanels() {
        ViewGroup secondPanel = (LinearLayout) this.secondPanel;
        ViewGroup firstPanel = (LinearLayout) this.firstPanel;

        // A single-column list has nothing to balance.
        if (firstPanel == null) {
            return;
        }

        // Moves at most one card per call, always at the boundary, so card order is kept; this
        // restores balance after a single add or remove. Example: 3 and 4 cards become 4 and 3; 5
        // and 3 become 4 and 4.
        if (secondPanel.getChildCount() > firstPanel.getChildCount()) {
            View temp = secondPanel.getChildAt(0);
            secondPanel.removeView(temp);
            firstPanel.addView(temp);
        } else if (firstPanel.getChildCount() - secondPanel.getChildCount() > 1) {
            View temp = firstPanel.getChildAt(firstPanel.getChildCount() - 1);
            firstPanel.removeView(temp);
            secondPanel.addView(temp, 0);
        }
    }

    /**
     * Same placement rules as addCard: the position is global, and a position equal to the first
     * panel's count stays in the first panel.
     */
    public void insertCard(View cardView, int position) {
        LinearLayout firstPanel = (LinearLayout) this.firstPanel;
        LinearLayout container;

        if (firstPanel == null) {
            container = (LinearLayout) this.container;
        } else if (position <= firstPanel.getChildCount()) {
            container = firstPanel;
        } else {
            container = (LinearLayout) secondPanel;
            position -= firstPanel.getChildCount();
        }

        View temp = container.getChildAt(position);
        if (temp != null && temp.getAnimation() != null) {
            temp.setAnimation(null);
        }

        TransitionManager.beginDelayedTransition(firstPanel == null ? container : (ViewGroup) container.getParent(), null);

        container.addView(cardView, position);
        rebalancePanels();
        notifyCardChanged(cardView);
    }

    /**
     * Both positions are global. The card is removed first, so newPosition is resolved against the
     * counts after removal. Example: with panels of 3 and 3, moving 1 to 4 drops the first panel
     * to 2 cards and puts the card at index 2 of the second panel; rebalancing then leaves it at
     * global 4.
     */
    public void moveCard(int oldPosition, int newPosition) {
        ScrollView scrollView = (ScrollView) this.scrollView;

        ViewGroup container = (LinearLayout) this.container;
        ViewGroup secondPanel = (LinearLayout) this.secondPanel;
        ViewGroup firstPanel = (LinearLayout) this.firstPanel;

        if (firstPanel == null) {
            // When moving to the last slot, also clears the animation on the current last card,
            // which the move displaces.
            if (newPosition == container.getChildCount() - 1) {
                View temp = container.getChildAt(container.getChildCount() - 1);
                if (temp.getAnimation() != null) {
                    temp.setAnimation(null);
                }
            }

            View v = container.getChildAt(oldPosition);
            if (v.getAnimation() != null) {
                v.setAnimation(null);
            }

            TransitionManager.beginDelayedTransition(scrollView, null);
            container.removeView(v);
            container.addView(v, newPosition);
            return;
        }

        int firstPanelChildCount = firstPanel.getChildCount();

        // The target is the last global index; the null check covers an empty second panel.
        if (newPosition == secondPanel.getChildCount() + firstPanelChildCount - 1) {
            View temp = secondPanel.getChildAt(secondPanel.getChildCount() - 1);
            if (temp != null && temp.getAnimation() != null) {
                temp.setAnimation(null);
            }
        }

        if (oldPosition < firstPanel.getChildCount()) {
            View temp = firstPanel.getChildAt(oldPosition);
            if (temp.getAnimation() != null) {
                temp.setAnimation(null);
            }

            TransitionManager.beginDelayedTransition(scrollView, null);

            firstPanel.removeView(temp);
            if (newPosition <= firstPanel.getChildCount()) {
                firstPanel.addView(temp, newPosition);
            } else {
                secondPanel.addView(temp, newPosition - firstPanel.getChildCount());
            }
        } else {
            View temp = secondPanel.getChildAt(oldPosition - firstPanel.getChildCount());
            if (temp.getAnimation() != null) {
                temp.setAnimation(null);
            }

            TransitionManager.beginDelayedTransition(scrollView, null);
            secondPanel.removeView(temp);
            // Removing from the second panel leaves the first panel's count unchanged, so a
            // newPosition equal to that count means index 0 of the second panel.
            if (newPosition < firstPanel.getChildCount()) {
                firstPanel.addView(temp, newPosition);
            } else {
                secondPanel.addView(temp, newPosition - firstPanel.getChildCount());
            }
        }
        // The card may have changed panels, so the counts are evened out again.
        rebalancePanels();
    }

    /**
     * Removes the card at a global position and animates the change through a new TransitionHelper
     * that carries the optional listener. Pass notifyCards to re-announce every remaining index,
     * since the cards after the removed one shift down by one.
     */
    public void removeCard(int position, boolean notifyCards, Transition.TransitionListener transitionListener) {
        ViewGroup container = (LinearLayout) this.container;
        ViewGroup secondPanel = (LinearLayout) this.secondPanel;
        ScrollView scrollView = (ScrollView) this.scrollView;
        ViewGroup firstPanel = (LinearLayout) this.firstPanel;

        AutoTransition transition = new AutoTransition();
        if (transitionListener != null) {
            transition.addListener(transitionListener);
        }

        if (firstPanel == null) {
            View child = container.getChildAt(position);
            if (child.getAnimation() != null) {
                child.setAnimation(null);
            }

            TransitionManager.beginDelayedTransition(scrollView, transition);
            container.removeView(child);
        } else if (position < firstPanel.getChildCount()) {
            View child = firstPanel.getChildAt(position);
            if (child.getAnimation() != null) {
                child.setAnimation(null);
            }

            TransitionManager.beginDelayedTransition(scrollView, transition);

            firstPanel.removeView(child);
            rebalancePanels();
        } else {
            View child = secondPanel.getChildAt(position - firstPanel.getChildCount());
            if (child.getAnimation() != null) {
                child.setAnimation(null);
            }

            // End any transition still running on the second panel
            TransitionManager.endTransitions(secondPanel);

            TransitionManager.beginDelayedTransition(scrollView, transition);
            secondPanel.removeView(child);
            rebalancePanels();
        }

        if (notifyCards) {
            notifyAllCards();
        }
    }

    /**
     * Maps a global index to a card in the single column or in the panels. An out-of-range index,
     * negative included, gives null from getChildAt rather than throwing.
     */
    public View getCardView(int i) {
        ViewGroup firstPanel = (LinearLayout) this.firstPanel;

        if (firstPanel == null) {
            return ((LinearLayout) container).getChildAt(i);
        }

        if (i < firstPanel.getChildCount()) {
            return firstPanel.getChildAt(i);
        }
        return ((LinearLayout) secondPanel).getChildAt(i - firstPanel.getChildCount());
    }

    /**
     * Smoothly scrolls the scroll view so the card at a global position is at the top (as far as
     * the content allows). A missing card leaves the scroll position unchanged.
     */
    public void scrollToPosition(int position) {
        ScrollView scrollView = (ScrollView) this.scrollView;
        View cardView = getCardView(position);
        if (scrollView == null || cardView == null) {
            return;
        }
        // The card's top in the scroll view's content: its offsets up to the scroll view.
        int top = 0;
        View view = cardView;
        while (view != null && view != scrollView) {
            top += view.getTop();
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        scrollView.smoothScrollTo(0, top);
    }

    /**
     * Swaps the card at a global position with the one above it; position 0 does nothing. A
     * position equal to the first panel's count is the first card of the second panel and crosses
     * panels. Example: with panels of 3 and 3, position 3 crosses, while position 5 swaps indexes
     * 1 and 2 of the second panel.
     */
    public void moveCardUp(int position) {
        ScrollView scrollView = (ScrollView) this.scrollView;
        ViewGroup secondPanel = (LinearLayout) this.secondPanel;
        ViewGroup firstPanel = (LinearLayout) this.firstPanel;

        if (position > 0) {
            ViewGroup panel;
            boolean samePanel;
            if (firstPanel == null) {
                panel = (LinearLayout) container;
                samePanel = true;
            } else if (position < firstPanel.getChildCount()) {
                panel = firstPanel;
                samePanel = true;
            } else if (position <= firstPanel.getChildCount()) {
                panel = null;
                samePanel = false;
            } else {
                position -= firstPanel.getChildCount();
                panel = secondPanel;
                samePanel = true;
            }

            if (samePanel) {
                if (position == panel.getChildCount()) {
                    View last = panel.getChildAt(panel.getChildCount() - 1);
                    if (last.getAnimation() != null) {
                        last.setAnimation(null);
                    }
                }
                View previous = panel.getChildAt(position - 1);
                if (previous.getAnimation() != null) {
                    previous.setAnimation(null);
                }
                TransitionManager.beginDelayedTransition(scrollView, null);
                // Posted, so it runs after the swap below.
                notifyCardChanged(panel.getChildAt(position));
                panel.removeView(previous);
                panel.addView(previous, position);
                return;
            }

            // First card of the second panel: swap it with the last card of the first panel
            View lastOfFirst = firstPanel.getChildAt(firstPanel.getChildCount() - 1);
            if (lastOfFirst.getAnimation() != null) {
                lastOfFirst.setAnimation(null);
            }
            TransitionManager.beginDelayedTransition(scrollView, null);
            notifyCardChanged(secondPanel.getChildAt(0));
            // Example: with [A,B,C] and [D,E], moving D up puts C at index 1 of the second panel
            // behind D. D then moves to the end of the first panel, giving [A,B,D] and [C,E]. The
            // counts are unchanged, so no rebalance is needed.
            firstPanel.removeViewAt(firstPanel.getChildCount() - 1);
            secondPanel.addView(lastOfFirst, 1);
            View moved = secondPanel.getChildAt(0);
            secondPanel.removeViewAt(0);
            firstPanel.addView(moved);
        }
    }

    /**
     * Swaps the card at a global position with the one below it. The last card of the first panel
     * crosses panels, and negative positions do nothing.
     */
    public void moveCardDown(int position) {
        ScrollView scrollView = (ScrollView) this.scrollView;
        ViewGroup secondPanel = (LinearLayout) this.secondPanel;
        ViewGroup firstPanel = (LinearLayout) this.firstPanel;

        if (position >= 0) {
            ViewGroup panel;
            boolean samePanel;
            if (firstPanel == null) {
                panel = (LinearLayout) container;
                samePanel = true;
            } else if (position < firstPanel.getChildCount() - 1) {
                panel = firstPanel;
                samePanel = true;
            } else if (position < firstPanel.getChildCount()) {
                panel = null;
                samePanel = false;
            } else {
                position -= firstPanel.getChildCount();
                panel = secondPanel;
                samePanel = true;
            }

            if (samePanel) {
                if (position == 0) {
                    View first = panel.getChildAt(0);
                    if (first.getAnimation() != null) {
                        first.setAnimation(null);
                    }
                }
                View next = panel.getChildAt(position + 1);
                if (next.getAnimation() != null) {
                    next.setAnimation(null);
                }
                TransitionManager.beginDelayedTransition(scrollView, null);
                notifyCardChanged(panel.getChildAt(position));
                panel.removeView(next);
                panel.addView(next, position);
                return;
            }

            // Last card of the first panel: swap it with the first card of the second panel
            View firstOfSecond = secondPanel.getChildAt(0);
            if (firstOfSecond.getAnimation() != null) {
                firstOfSecond.setAnimation(null);
            }
            TransitionManager.beginDelayedTransition(scrollView, null);
            notifyCardChanged(firstPanel.getChildAt(position));
            secondPanel.removeViewAt(0);
            // Example: with [A,B,C] and [D,E] at position 2, D is inserted before C. C, now at
            // index 3, moves to the front of the second panel, giving [A,B,D] and [C,E].
            firstPanel.addView(firstOfSecond, position);
            int movedIndex = position + 1;
            View moved = firstPanel.getChildAt(movedIndex);
            firstPanel.removeViewAt(movedIndex);
            secondPanel.addView(moved, 0);
        }
    }

    public void shakeCard(int position) {
        Animation animation = AnimationUtils.loadAnimation((CETActivity) activity, R.anim.shake);
        getCardView(position).startAnimation(animation);
    }

    /**
     * Posts the change task to the single column or to the panels' parent, so it runs on the UI
     * thread after the current change.
     */
    public void notifyCardChanged(View cardView) {
        TaskRunnable task = new TaskRunnable(22, this, cardView);

        View firstPanel = (LinearLayout) this.firstPanel;
        if (firstPanel == null) {
            ((LinearLayout) container).post(task);
            return;
        }
        ((ViewGroup) firstPanel.getParent()).post(task);
    }

    /**
     * Every card needs card_action_bar and card_separator; card_paste is optional. The separator
     * turns INVISIBLE rather than GONE, so it keeps its space, and it is updated only when the
     * action bar's visibility changes. Cards without content are dimmed to 55% opacity.
     */
    public void updateCardActions(int position, boolean isSelected, boolean isFirst, boolean noContent) {
        View cardView = getCardView(position);

        View actionBar = cardView.findViewById(R.id.card_action_bar);
        View separator = cardView.findViewById(R.id.card_separator);
        View pasteButton = cardView.findViewById(R.id.card_paste);

        if (isSelected) {
            if (actionBar.getVisibility() != View.VISIBLE) {
                separator.setVisibility(View.VISIBLE);
                actionBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (actionBar.getVisibility() != View.GONE) {
                separator.setVisibility(View.INVISIBLE);
                actionBar.setVisibility(View.GONE);
            }
        }

        if (pasteButton != null) {
            if (isFirst) {
                if (pasteButton.getVisibility() != View.VISIBLE) {
                    pasteButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (pasteButton.getVisibility() != View.GONE) {
                    pasteButton.setVisibility(View.GONE);
                }
            }
        }

        if (noContent) {
            cardView.setAlpha(0.55f);
        } else if (cardView.getAlpha() < 1f) {
            cardView.setAlpha(1f);
        }
    }

    /**
     * Announces every global index in order to the fragment, which must implement
     * CardListListener. Example: panels of 3 and 2 give indexes 0 to 4.
     */
    public void notifyAllCards() {
        BaseFragment listener = (BaseFragment) fragment;

        ViewGroup container = (LinearLayout) firstPanel;

        if (container == null) {
            for (int i = 0; i < ((LinearLayout) this.container).getChildCount(); i++) {
                ((CardListListener) listener).refreshCardActions(i);
            }
        } else {
            int index = 0;

            for (int i = 0; i < container.getChildCount(); i++) {
                ((CardListListener) listener).refreshCardActions(index);
                index += 1;
            }

            for (int i = 0; i < ((LinearLayout) secondPanel).getChildCount(); i++) {
                ((CardListListener) listener).refreshCardActions(index);
                index += 1;
            }
        }
    }

    /**
     * Starts a transition on the scroll view and re-announces every card; it removes no views
     * itself.
     */
    public void clearCards(Transition.TransitionListener transitionListener) {
        AutoTransition transition = new AutoTransition();
        if (transitionListener != null) {
            transition.addListener(transitionListener);
        }

        TransitionManager.beginDelayedTransition((ScrollView) scrollView, transition);

        notifyAllCards();
    }
}
