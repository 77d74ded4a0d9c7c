/*
 * Keeps card views in one column or split across two panels, all addressed by a single global
 * index in which the first panel's cards come before the second's. Adding, moving and removing a
 * card works the same way each time: turn the global index into a panel and a local index, detach
 * any leftover view animation from the affected cards, and start a delayed transition so the
 * change animates. rebalancePanels then keeps the two panel sizes within one of each other. Card
 * action bars are refreshed either by posting a task for one card (notifyCardChanged) or by
 * calling the fragment once per index (notifyAllCards). The no-argument constructor fills the same
 * fields with drawable id groups, which getTintList reads instead.
 */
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

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.graphics.ColorUtils;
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

    public static CardListLayout instance;

    /**
     * Every field is typed Object because it holds either a view or an int[] id group, depending
     * on the constructor. Each method casts to the form it expects, so using a layout built one
     * way with the other way's methods throws ClassCastException.
     */
    public final Object activity;

    public final Object fragment;

    public final Object scrollView;

    public final Object container;

    public final Object firstPanel;

    public final Object secondPanel;

    // Groups of drawable ids that share the same tint
    public CardListLayout() {
        activity = new int[]{
                R.drawable.abc_textfield_search_default_mtrl_alpha,
                R.drawable.abc_textfield_default_mtrl_alpha,
                R.drawable.abc_ab_share_pack_mtrl_alpha
        };
        // getTintList tints the drawables in this group with the theme's colorControlNormal list.
        fragment = new int[]{
                R.drawable.abc_ic_commit_search_api_mtrl_alpha,
                R.drawable.abc_seekbar_tick_mark_material,
                R.drawable.abc_ic_menu_share_mtrl_alpha,
                R.drawable.abc_ic_menu_copy_mtrl_am_alpha,
                R.drawable.abc_ic_menu_cut_mtrl_alpha,
                R.drawable.abc_ic_menu_selectall_mtrl_alpha,
                R.drawable.abc_ic_menu_paste_mtrl_am_alpha
        };
        scrollView = new int[]{
                R.drawable.abc_textfield_activated_mtrl_alpha,
                R.drawable.abc_textfield_search_activated_mtrl_alpha,
                R.drawable.abc_cab_background_top_mtrl_alpha,
                R.drawable.abc_text_cursor_material,
                R.drawable.abc_text_select_handle_left_mtrl,
                R.drawable.abc_text_select_handle_middle_mtrl,
                R.drawable.abc_text_select_handle_right_mtrl
        };
        container = new int[]{
                R.drawable.abc_popup_background_mtrl_mult,
                R.drawable.abc_cab_background_internal_bg,
                R.drawable.abc_menu_hardkey_panel_mtrl_mult
        };
        // getTintList tints this group with abc_tint_default.
        firstPanel = new int[]{
                R.drawable.abc_tab_indicator_material,
                R.drawable.abc_textfield_search_material
        };
        // getTintList tints this group with abc_tint_btn_checkable.
        secondPanel = new int[]{
                R.drawable.abc_btn_check_material,
                R.drawable.abc_btn_radio_material,
                R.drawable.abc_btn_check_material_anim,
                R.drawable.abc_btn_radio_material_anim
        };
    }

    /**
     * View form: activity is cast to CETActivity, fragment to BaseFragment implementing
     * CardListListener, scrollView to ScrollView and the others to LinearLayout. A null firstPanel
     * selects single-column mode using container; otherwise secondPanel is required as well.
     */
    public CardListLayout(Object activity, Object fragment, Object scrollView, Object container, Object firstPanel, Object secondPanel) {
        this.activity = activity;
        this.fragment = fragment;
        this.scrollView = scrollView;
        this.container = container;
        this.firstPanel = firstPanel;
        this.secondPanel = secondPanel;
    }

    /**
     * Example with panels of 3 and 2: position 3 appends to the first panel, making 4 and 2, and
     * rebalancePanels then moves the new card to the second panel's front, so it still sits at
     * global index 3. Position 4 goes into the second panel at local index 1.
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

        // Detaches any animation, such as the shake from shakeCard, still attached to the card
        // being pushed along before the layout change is animated.
        View temp = container.getChildAt(position);
        if (temp != null && temp.getAnimation() != null) {
            temp.setAnimation(null);
        }

        // In two-panel mode the transition runs on the chosen panel's parent, so it also covers a
        // card that rebalancePanels then moves into the other panel.
        TransitionManager.beginDelayedTransition(firstPanel == null ? container : (ViewGroup) container.getParent(), null);

        container.addView(cardView, position);
        // Must come after addView because it compares the updated counts; the card refresh is
        // posted, so it runs after these changes.
        rebalancePanels();
        notifyCardChanged(cardView);
    }

    // Keeps both panels the same size, the first one holding at most one card more
    public void rebalancePanels() {
        ViewGroup secondPanel = (LinearLayout) this.secondPanel;
        ViewGroup firstPanel = (LinearLayout) this.firstPanel;

        if (firstPanel == null) {
            return;
        }

        // One card moves per call, which restores the rule after a single add or remove. Global
        // order is kept by moving only the second panel's first card or the first panel's last
        // card. Example: 2 and 3 becomes 3 and 2.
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
     * Same placement, animation and refresh steps as addCard.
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

    public void moveCard(int oldPosition, int newPosition) {
        ScrollView scrollView = (ScrollView) this.scrollView;

        ViewGroup container = (LinearLayout) this.container;
        ViewGroup secondPanel = (LinearLayout) this.secondPanel;
        ViewGroup firstPanel = (LinearLayout) this.firstPanel;

        if (firstPanel == null) {
            // Moving to the last slot: detach any animation from the card that currently holds it.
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

            // Single column: removing and then inserting at newPosition leaves the card exactly at
            // that index.
            TransitionManager.beginDelayedTransition(scrollView, null);
            container.removeView(v);
            container.addView(v, newPosition);
            return;
        }

        int firstPanelChildCount = firstPanel.getChildCount();

        // newPosition equal to the total count minus one targets the last card of the second
        // panel.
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
            // The count here has already dropped by one from the removal. Example with [A,B,C] and
            // [D,E], moving 0 to 3: the first panel becomes [B,C], 3 > 2 puts A at second index 1
            // giving [D,A,E], and the rebalance moves D back, giving B,C,D,A,E.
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
            // The first panel's count is unchanged here. Example with [A,B,C] and [D,E], moving 4
            // to 0: E is added first, giving [E,A,B,C] and [D], and the rebalance shifts C over,
            // giving E,A,B,C,D. A newPosition equal to the count lands at the second panel's
            // front.
            if (newPosition < firstPanel.getChildCount()) {
                firstPanel.addView(temp, newPosition);
            } else {
                secondPanel.addView(temp, newPosition - firstPanel.getChildCount());
            }
        }
        rebalancePanels();
    }

    public void removeCard(int position, boolean notifyCards, Transition.TransitionListener transitionListener) {
        ViewGroup container = (LinearLayout) this.container;
        ViewGroup secondPanel = (LinearLayout) this.secondPanel;
        ScrollView scrollView = (ScrollView) this.scrollView;
        ViewGroup firstPanel = (LinearLayout) this.firstPanel;

        // A fresh AutoTransition is made per call so the optional listener only hears this
        // removal's transition.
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

            // Example with panels of 3 and 2: removing index 0 leaves 2 and 2, so the rebalance
            // changes nothing.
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
            // Example with panels of 3 and 2: removing from the second panel leaves 3 and 1, so
            // the rebalance moves the first panel's last card across, giving 2 and 2.
            rebalancePanels();
        }

        if (notifyCards) {
            // After a removal every later card's index shifts by one, so the whole list is
            // refreshed rather than a single card.
            notifyAllCards();
        }
    }

    /**
     * Maps a global index to its card. An index outside a panel's range gets null from getChildAt.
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
        // Example: a card with top 120 in a panel with top 16, inside the scroll view's child with
        // top 0, gives 136. The scroll view's own top is not added because the loop stops there.
        while (view != null && view != scrollView) {
            top += view.getTop();
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        scrollView.smoothScrollTo(0, top);
    }

    /**
     * Returns the tint for a drawable resource, or null when the id matches none of the cases. The
     * group checks cast the id-array fields, so only a layout built with the no-argument
     * constructor can reach them.
     */
    public ColorStateList getTintList(int drawableResId, Context context) {
        if (drawableResId == R.drawable.abc_edit_text_material) {
            return AppCompatResources.getColorStateList(context, R.color.abc_tint_edittext);

        } else if (drawableResId == R.drawable.abc_switch_track_mtrl_alpha) {
            return AppCompatResources.getColorStateList(context, R.color.abc_tint_switch_track);

        } else if (drawableResId == R.drawable.abc_switch_thumb_material) {
            // ColorStateList uses the first spec that matches, so the disabled entry must stay
            // ahead of the checked one, which must stay ahead of the enabled one.
            int[][] states = new int[3][];
            int[] colors = new int[3];

            ColorStateList thumbColors = ThemeAttrs.getThemeColorStateList(R.attr.colorSwitchThumbNormal, context);

            // A stateful theme list supplies both the disabled color and the enabled default
            // color. Otherwise plain theme colors are used.
            if (thumbColors != null && thumbColors.isStateful()) {
                states[0] = ThemeAttrs.STATE_DISABLED;
                colors[0] = thumbColors.getColorForState(states[0], 0);

                states[1] = ThemeAttrs.STATE_CHECKED;
                colors[1] = ThemeAttrs.getThemeColorAttr(R.attr.colorControlActivated, context);

                states[2] = ThemeAttrs.STATE_ENABLED;
                colors[2] = thumbColors.getDefaultColor();
            } else {
                states[0] = ThemeAttrs.STATE_DISABLED;
                colors[0] = ThemeAttrs.getThemeColor(R.attr.colorSwitchThumbNormal, context);

                states[1] = ThemeAttrs.STATE_CHECKED;
                colors[1] = ThemeAttrs.getThemeColorAttr(R.attr.colorControlActivated, context);

                states[2] = ThemeAttrs.STATE_ENABLED;
                colors[2] = ThemeAttrs.getThemeColorAttr(R.attr.colorSwitchThumbNormal, context);
            }

            return new ColorStateList(states, colors);

        } else if (drawableResId == R.drawable.abc_btn_default_mtrl_shape) {
            int colorControlNormal = ThemeAttrs.getThemeColorAttr(R.attr.colorButtonNormal, context);
            return createButtonTint(colorControlNormal, context);

        } else if (drawableResId == R.drawable.abc_btn_borderless_material) {
            // A base of 0 is fully transparent, so the pressed and focused colors become the
            // highlight color alone, because compositing over a transparent base leaves the
            // foreground unchanged.
            return createButtonTint(0, context);

        } else if (drawableResId == R.drawable.abc_btn_colored_material) {
            int colorAccent = ThemeAttrs.getThemeColorAttr(R.attr.colorAccent, context);
            return createButtonTint(colorAccent, context);

        } else if (drawableResId == R.drawable.abc_spinner_mtrl_am_alpha ||
                drawableResId == R.drawable.abc_spinner_textfield_background_material) {
            return AppCompatResources.getColorStateList(context, R.color.abc_tint_spinner);

        } else if (containsId((int[]) fragment, drawableResId)) {
            return ThemeAttrs.getThemeColorStateList(R.attr.colorControlNormal, context);

        } else if (containsId((int[]) firstPanel, drawableResId)) {
            return AppCompatResources.getColorStateList(context, R.color.abc_tint_default);

        } else if (containsId((int[]) secondPanel, drawableResId)) {
            return AppCompatResources.getColorStateList(context, R.color.abc_tint_btn_checkable);

        } else if (drawableResId == R.drawable.abc_seekbar_thumb_material) {
            return AppCompatResources.getColorStateList(context, R.color.abc_tint_seek_thumb);
        }

        return null;
    }

    /**
     * Linear scan. An empty array gives false; a null array throws NullPointerException in the
     * for-each loop.
     */
    public static boolean containsId(int[] buffer, int id) {
        for (int val : buffer) {
            if (val == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * The disabled color is always colorButtonNormal, whatever the base. Pressed and focused share
     * the highlight laid over the base, and enabled uses the base itself. The order of the states
     * must match the colors index by index.
     */
    public static ColorStateList createButtonTint(int colorControlNormal, Context context) {
        final int[] colors = new int[4];

        final int highlightColor = ThemeAttrs.getThemeColorAttr(R.attr.colorControlHighlight, context);

        colors[0] = ThemeAttrs.getThemeColor(R.attr.colorButtonNormal, context);
        colors[1] = ColorUtils.compositeColors(highlightColor, colorControlNormal);
        colors[2] = ColorUtils.compositeColors(highlightColor, colorControlNormal);
        colors[3] = colorControlNormal;

        final int[][] states = {ThemeAttrs.STATE_DISABLED, ThemeAttrs.STATE_PRESSED, ThemeAttrs.STATE_FOCUSED,
                ThemeAttrs.STATE_ENABLED};

        return new ColorStateList(states, colors);
    }

    /**
     * Builds a rating-bar drawable. The empty star is the background layer, the half star is
     * secondary progress and the repeating filled star is progress, all at the pixel size of the
     * sizeRes dimension.
     */
    public static LayerDrawable createStarDrawable(ResourceManagerInternal drawableResolver, Context context, int sizeRes) {
        int size = context.getResources().getDimensionPixelSize(sizeRes);
        Drawable starBlackDrawable = drawableResolver.getDrawable(context, R.drawable.abc_star_black_48dp);
        Drawable halfStarDrawable = drawableResolver.getDrawable(context, R.drawable.abc_star_half_black_48dp);

        Drawable starEmptyDrawable;
        Drawable starFilledDrawable;

        // A star that is not a BitmapDrawable of exactly size by size is redrawn into a new bitmap
        // of that size.
        if (!(starBlackDrawable instanceof BitmapDrawable)
                || starBlackDrawable.getIntrinsicWidth() != size
                || starBlackDrawable.getIntrinsicHeight() != size) {

            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            starBlackDrawable.setBounds(0, 0, size, size);
            starBlackDrawable.draw(canvas);
            starEmptyDrawable = new BitmapDrawable(bitmap);
            starFilledDrawable = new BitmapDrawable(bitmap);
        } else {
            // The filled layer gets its own BitmapDrawable over the same bitmap, so the horizontal
            // REPEAT tile mode set next does not also change the empty layer.
            starEmptyDrawable = starBlackDrawable;
            starFilledDrawable = new BitmapDrawable(((BitmapDrawable) starBlackDrawable).getBitmap());
        }
        ((BitmapDrawable) starFilledDrawable).setTileModeX(Shader.TileMode.REPEAT);

        if (!(halfStarDrawable instanceof BitmapDrawable)
                || halfStarDrawable.getIntrinsicWidth() != size
                || halfStarDrawable.getIntrinsicHeight() != size) {

            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            halfStarDrawable.setBounds(0, 0, size, size);
            halfStarDrawable.draw(canvas);
            halfStarDrawable = new BitmapDrawable(bitmap);
        }

        LayerDrawable stars = new LayerDrawable(new Drawable[]{starEmptyDrawable, halfStarDrawable, starFilledDrawable});
        stars.setId(0, android.R.id.background);
        stars.setId(1, android.R.id.secondaryProgress);
        stars.setId(2, android.R.id.progress);

        return stars;
    }

    public static void tintDrawable(Drawable drawable, int tint, PorterDuff.Mode mode) {
        // mutate keeps the filter off other drawables loaded from the same resource, which would
        // otherwise share its state. A null mode falls back to SRC_IN, AppCompat's default tint mode.
        drawable = drawable.mutate();
        ColorFilter colorFilter = ResourceManagerInternal.getPorterDuffColorFilter(tint, mode == null ? PorterDuff.Mode.SRC_IN : mode);
        drawable.setColorFilter(colorFilter);
    }

    /**
     * Swaps the card at a global position with the one above it; position 0 and negative positions
     * do nothing.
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
                if (position == panel.getChildCount() - 1) {
                    View last = panel.getChildAt(panel.getChildCount() - 1);
                    if (last.getAnimation() != null) {
                        last.setAnimation(null);
                    }
                }
                // Removing the previous card shifts the moving card down one place, so inserting
                // at position puts the previous card just after it. Example: [A,B,C] at position 2
                // becomes [A,C,B].
                View previous = panel.getChildAt(position - 1);
                if (previous.getAnimation() != null) {
                    previous.setAnimation(null);
                }
                TransitionManager.beginDelayedTransition(scrollView, null);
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
            firstPanel.removeViewAt(firstPanel.getChildCount() - 1);
            secondPanel.addView(lastOfFirst, 1);
            View moved = secondPanel.getChildAt(0);
            secondPanel.removeViewAt(0);
            firstPanel.addView(moved);
        }
    }

    /**
     * Swaps the card at a global position with the one below it.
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
                // Removing the next card and inserting it at position puts it just ahead of the
                // moving card. Example: [A,B,C] at position 0 becomes [B,A,C].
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
            firstPanel.addView(firstOfSecond, position);
            int movedIndex = position + 1;
            View moved = firstPanel.getChildAt(movedIndex);
            firstPanel.removeViewAt(movedIndex);
            secondPanel.addView(moved, 0);
        }
    }

    /**
     * The shake stays attached to the card view afterwards; the add, move and remove methods
     * detach such leftover animations before changing the layout.
     */
    public void shakeCard(int position) {
        Animation animation = AnimationUtils.loadAnimation((CETActivity) activity, R.anim.shake);
        getCardView(position).startAnimation(animation);
    }

    public void notifyCardChanged(View cardView) {
        // Posting defers the refresh to a later turn of the view's message queue, after the
        // caller's current view changes have been made.
        TaskRunnable task = new TaskRunnable(22, this, cardView);

        View firstPanel = (LinearLayout) this.firstPanel;
        if (firstPanel == null) {
            ((LinearLayout) container).post(task);
            return;
        }
        ((ViewGroup) firstPanel.getParent()).post(task);
    }

    /**
     * Each card layout must contain card_action_bar and card_separator; card_paste is optional.
     * Visibility is set only when it differs from the current value.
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
                // The separator goes INVISIBLE, so it keeps its space, while the action bar goes
                // GONE and collapses.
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
            // A card with no content is dimmed; the alpha is restored only when it is below 1.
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

        // Holds the first panel; null selects single-column mode.
        ViewGroup container = (LinearLayout) firstPanel;

        if (container == null) {
            for (int i = 0; i < ((LinearLayout) this.container).getChildCount(); i++) {
                ((CardListListener) listener).refreshCardActions(i);
            }
        } else {
            // The index carries on across both panels, so the second panel's cards get the global
            // indexes that follow the first panel's.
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

    public void clearCards(Transition.TransitionListener transitionListener) {
        AutoTransition transition = new AutoTransition();
        if (transitionListener != null) {
            transition.addListener(transitionListener);
        }

        // beginDelayedTransition animates layout changes made under the scroll view before the
        // next frame. This method removes no views itself, then refreshes every current index.
        TransitionManager.beginDelayedTransition((ScrollView) scrollView, transition);

        notifyAllCards();
    }
}
