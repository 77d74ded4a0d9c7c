/*
 * Shows the achievements as cards, either in one column or split over a left and right column,
 * with a percentage arc on cards that are still in progress. onCreateView reads the achievement
 * key array from AchievementManager, picks the column layout, loads sizes and strings, then calls
 * showContent. onContentReady builds the cards through populateCards, and scrollTo2 reruns it in
 * rebind mode for slots 0 and 3. Per-card state is kept in maps keyed by card index.
 * onScrollChanged attaches image views only to visible cards and recycles them from cards that
 * leave the view.
 */
package com.zalberio.completetrainerapps.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import unnamed.AchievementManager;
import unnamed.AppUtils;
import unnamed.ArcView;
import unnamed.ArrayUtils;
import unnamed.ImageLoader;
import unnamed.MultiTypeHolder;

public class AchievementsFragment extends FlexibleSpaceFragment {
    /**
     * Card containers in creation order, so list index i is card i.
     */
    public final ArrayList cardContainers = new ArrayList();
    /**
     * Maps card index to the image view currently attached. A card has no entry while it is off
     * screen.
     */
    public final Hashtable cardImageViews = new Hashtable();
    /**
     * Maps card index to its image file name, used when an image view is attached later.
     */
    public final Hashtable imageNames = new Hashtable();
    /**
     * Maps card index to its unlocked flag, so a lazily attached image gets the right alpha.
     */
    public final Hashtable unlockedStates = new Hashtable();
    /**
     * Pool of detached image views. The last one added is reused first.
     */
    public final ArrayList recycledImageViews = new ArrayList();
    public LinearLayout listOfCards;
    public LinearLayout listOfCardsLeft;
    public LinearLayout listOfCardsRight;
    public int iconSize = 0;
    public int arcColor;
    public int arcStrokeWidth = 0;
    public String lockedText;
    public String unlockedDateFormat;
    public String updatedDateFormat;
    /**
     * Recounted on every populateCards pass and shown by the title methods.
     */
    public int unlockedCount = 0;
    public int totalCount = 0;

    public AchievementsFragment() {
        super();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        fragmentView = inflateFragment(R.layout.fragment_base_flexiblespace,
                R.layout.fragment_flexible_cards, container, AppUtils.resolveThemeData
                (R.attr.App_ActionBarAchievementsColor, activity));

        AchievementManager am = AchievementManager.getInstance();
        String[] unlockables = (String[])am.payload;
        // Fixes the number of cards. populateCards loops up to this count, so it must run after
        // this line.
        totalCount = unlockables.length;

        View listOfCardsView = fragmentView.findViewById(R.id
                .list_of_cards);
        // A single list_of_cards view means one column. Otherwise the layout provides separate
        // left and right columns.
        if (listOfCardsView != null) {
            listOfCards = (LinearLayout) listOfCardsView;
        } else {
            listOfCardsLeft = (LinearLayout)fragmentView.findViewById(R.id
                    .list_of_cards_left);
            listOfCardsRight = (LinearLayout)fragmentView.findViewById(R.id
                    .list_of_cards_right);
        }

        initViews(false);

        titleInImage = true;
        if (activity.setupHelper.isTablet() || activity.setupHelper.getScreenWidthDp() >= 600) {
            // For example, maxScroll 500 and actionBarHeight 112 give 500 - 280 = 220. The result
            // is floored at 0.
            minTitleScrollOffset = (int) Math.max(0, maxScroll - (actionBarHeight
                    * 2.5f));
        }

        iconSize = getResources().getDimensionPixelSize(R.dimen
                .card_achievement_iconSize);

        arcStrokeWidth = getResources().getDimensionPixelSize(R.dimen
                .card_achievement_circle_arcStrokeWidth);
        arcColor = AppUtils.resolveThemeData(R.attr.App_CardAchievementArcColor, activity);

        lockedText = getResources().getString(R.string.achievement_locked);
        unlockedDateFormat = getResources().getString(R.string.achievement_unlocked_date);
        updatedDateFormat = getResources().getString(R.string.achievement_updated_date);

        showContent(0);

        return fragmentView;
    }

    @Override
    public final String getExtraTitle() {
        return String.format(getResources().getString(R.string.share_achievements),
                unlockedCount, totalCount);
    }

    @Override
    public final String getTitle() {
        return String.format(getResources().getString(R.string.achievements_progression),
                unlockedCount);
    }

    @Override
    public final String getSubtitle() {
        return super.getTitle();
    }

    @Override
    public final void onContentReady() {
        if (!isAdded())
            return;

        populateCards(false);
    }

    @Override
    public final void scrollTo2(int slotNumber) {
        // Only slots 0 and 3 rebind the cards in place. Other slots change nothing here.
        if (slotNumber == 0 || slotNumber == 3) {
            populateCards(true);
        }
    }

    public final void populateCards(boolean reuse) {
        // Restarts at the left column on every pass, because the loop below switches listOfCards
        // to the right column halfway through.
        if (listOfCardsLeft != null) {
            listOfCards = listOfCardsLeft;
        }

        // Build the unlockables grid
        AchievementManager am = AchievementManager.getInstance();
        String[] unlockables = (String[])am.payload;
        int[] goals = (int[])am.holder;
        // keys is the same array as unlockables, so si equals i unless an earlier entry holds the
        // same key.
        String[] keys = (String[])am.payload;
        unlockedCount = 0;
        for ( int i = 0; i < totalCount; ++i ) {
            final String KEY = unlockables[i];
            int si = ArrayUtils.indexOf(keys, KEY);
            final String IMAGE_NAME =
                    (si == -1) ? "" : ((String[])am.extra)[si];

            // Splits the cards at (totalCount + 1) / 2. For example, with 7 cards, cards 0 to 3 go
            // left and 4 to 6 go right.
            if (listOfCardsRight != null && i == (totalCount + 1) / 2) {
                listOfCards = listOfCardsRight;
            }

            int status = App.getEncryptedIntPref(AchievementManager.
                    statusKey(KEY), 0);

            // When isUnlocked(KEY) is true, the card counts as unlocked only once status reaches
            // the goal. Otherwise any status above 0 counts. For example, goal 10 with status 7 is
            // not unlocked.
            boolean unlocked = am.isUnlocked(KEY)
                    ? (status >= (si == -1 ? 0 : goals[si]))
                    : (status

                    > 0);

            int progress = -1;
            if (unlocked) {
                ++unlockedCount;
            } else {
                if (am.isUnlocked(KEY)) {
                    // Integer percentage of the goal, so 7 of 10 gives 70 and 1 of 3 gives 33. It
                    // stays -1 when isUnlocked is false, and then no arc is drawn.
                    progress = (am.isUnlocked(KEY) ? App.getEncryptedIntPref
                            (AchievementManager.
                                    statusKey(KEY)
                                    , 0) : 0) * 100 / (si == -1 ? 0 : goals[si]);
                }
            }

            if (reuse) {
                // In the right column the child index is offset by the left column's size. For
                // example, with 4 cards on the left, card 5 is right child 1.
                int index =
                        (listOfCards == listOfCardsRight) ? i -
                                listOfCardsLeft.getChildCount() : i;
                View card = listOfCards.getChildAt(index);
                bindCard(card, i, AchievementManager.getTitleResId(IMAGE_NAME),
                        MultiTypeHolder.getResourceIdByName(IMAGE_NAME +
                                        "_desc",
                                "string"), unlocked, progress,
                        AchievementManager.getLastUpdated(KEY)
                );
            } else {
                int titleResId =
                        AchievementManager.getTitleResId(IMAGE_NAME);
                int descriptionResId =
                        MultiTypeHolder.getResourceIdByName(IMAGE_NAME +
                                        "_desc",
                                "string");
                String imagePath = IMAGE_NAME + ".png";
                long lastUpdated = AchievementManager.getLastUpdated(KEY);

                // New cards are added with their container and image name stored under index i, so
                // onScrollChanged can find them later by that index.
                View converView1 =
                        layoutInflater.inflate(R.layout.card_achievement,
                                listOfCards, false);
                LinearLayout achievementCard = (LinearLayout)converView1
                        .findViewById(R.id.card_achievement_container);
                cardContainers.add(achievementCard);
                imageNames.put(i, imagePath);
                bindCard(converView1, i, titleResId, descriptionResId, unlocked,
                        progress, lastUpdated);
                listOfCards.addView(converView1);
            }
        }
        // Set after the loop so the title shows the final unlocked count.
        setTitleText(String.format(getResources().getString(R.string
                .achievements_progression), unlockedCount));
    }

    public final void bindCard(View card, int slotNumber,
        int titleResId, int descriptionResId, boolean unlocked, int progress,
        long lastUpdated) {
        // Get Views
        TextView tv = (TextView)card.findViewById(R.id.card_title);

        // Set Text
        tv.setText(titleResId);

        tv = (TextView)card.findViewById(R.id.card_text);
        tv.setText(descriptionResId);

        // Stored before any image exists, so onScrollChanged can apply the matching alpha when it
        // attaches one.
        unlockedStates.put(slotNumber, unlocked);

        String dateText = lockedText;
        // lastUpdated is treated as seconds and multiplied by 1000 for Date. A value of 0 or less
        // keeps the locked text.
        if (lastUpdated > 0) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, app.locale);
            String date = df.format(new Date(lastUpdated * 1000));
            dateText = unlocked ? String.format(unlockedDateFormat, date) :
                    String.format(updatedDateFormat, date);
        }

        tv = (TextView)card.findViewById(R.id.card_achievement_date);
        tv.setText(dateText);

        // Show/hide circle
        RelativeLayout layout = (RelativeLayout)card.findViewById(R.id
                .card_circle_layout);

        // Removes an arc left by an earlier bind, so rebinding does not stack arcs on top of each
        // other.
        if (layout.getChildAt(layout.getChildCount() -
                1) instanceof ArcView) {
            // Remove the old progress arc
            layout.removeViewAt(layout.getChildCount() - 1);
        }

        TextView circleText = (TextView)card.findViewById(R.id.card_circle_text);
        if (!unlocked && progress >= 0) {
            circleText.setVisibility(View.VISIBLE);
            circleText.setText(progress + "%");

            // The division is integer before the float conversion. For example, 33% gives 11880 /
            // 100 = 118 degrees.
            float sweepAngle = (360 * progress) / 100;
            ArcView arcView = new ArcView(activity,
                    arcStrokeWidth, arcColor, (int)sweepAngle);
            RelativeLayout.LayoutParams rp =
                    new RelativeLayout.LayoutParams(iconSize, iconSize);
            rp.addRule(RelativeLayout.CENTER_IN_PARENT);
            arcView.setLayoutParams(rp);
            layout.addView(arcView);
        } else {
            circleText.setVisibility(View.GONE);
        }

        ImageView iv = (ImageView)cardImageViews.get(slotNumber);

        if (iv != null) {
            // Only cards that currently have an image get the alpha here. Others get it when
            // onScrollChanged attaches their image.
            iv.setImageAlpha(unlocked ? 255 : 50);
        }
    }

    @Override
    public final void onScrollChanged(int scrollY, boolean enableSticky,
                                boolean backgroundOnly) {
        super.onScrollChanged(scrollY, enableSticky, backgroundOnly);

        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);

        for (int i = 0; i < cardContainers.size(); ++i) {
            ImageView iv = (ImageView)cardImageViews.get(Integer.valueOf(i));

            // getLocalVisibleRect returns whether any part of the container is currently visible,
            // and that decides whether the card gets an image.
            if (((LinearLayout)cardContainers.get(i))
                    .getLocalVisibleRect(scrollBounds)) {
                RelativeLayout layout = (RelativeLayout)
                        (((LinearLayout)cardContainers.get(i)).getChildAt(0));

                if (iv == null) {
                    ImageView view;
                    if (!recycledImageViews.isEmpty()) {
                        // Reuse imageView
                        view = (ImageView)recycledImageViews.remove
                                (recycledImageViews.size() - 1);
                    } else {
                        // Inflate it
                        view = (ImageView)layoutInflater.inflate(R.layout.achievement_image
                                ,layout, false
                        );
                    }

                    cardImageViews.put(i, view);

                    // Inserted at index 0 so it sits beneath the circle text and arc, and so the
                    // removal below can find it at index 0.
                    layout.addView(view, 0);

                    ImageLoader.load((String)imageNames.get(i), view);

                    Boolean unlocked = (Boolean)unlockedStates.get((Integer
                            .valueOf(i)));
                    // A card not yet bound has no stored flag and is shown at the locked alpha of
                    // 50.
                    view.setImageAlpha((unlocked != null && unlocked) ?
                            255 : 50);
                }
            } else {
                if (iv != null) {
                    // Remove imageview
                    RelativeLayout layout = (RelativeLayout)(((LinearLayout)cardContainers
                            .get(i)).getChildAt(0));
                    layout.removeViewAt(0);
                    // Clears the drawable before the view goes back into the pool for reuse on
                    // another card.
                    iv.setImageResource(0);

                    cardImageViews.remove(i);
                    recycledImageViews.add(iv);
                }
            }
        }
    }
}
