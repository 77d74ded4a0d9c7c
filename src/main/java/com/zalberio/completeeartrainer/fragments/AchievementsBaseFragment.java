/*
 * Base for an achievements card screen: onCreateView inflates the flexible-space layout and finds
 * one card column or a left and right pair. It then reads the icon, arc and text resources, shows
 * a loading indicator and calls loadAchievements. Card state is held in structures keyed by card
 * index. On each scroll, visible cards get an image view, either pooled or newly inflated, and
 * cards that leave view return theirs to the pool.
 */
package com.zalberio.completeeartrainer.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalberio.completeeartrainer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import g.a.a.k.a;
import lib.common.util.Analytics;

import java.util.ArrayList;
import java.util.Hashtable;

public class AchievementsBaseFragment extends FlexibleSpaceFragment {
  /**
   * Each card's first child is the RelativeLayout that receives its image.
   */
  public ArrayList<LinearLayout> cardLayouts = new ArrayList<>();
  /**
   * Holds the image attached to each visible card, by the same index, and has no entry for cards
   * out of view.
   */
  public Hashtable<Integer, ImageView> cardImages = new Hashtable<Integer, ImageView>();

  /**
   * onScrollChanged reads a name and an unlocked flag for each card that comes into view, so each
   * card index needs both entries first.
   */
  public Hashtable<Integer, String> imageNames = new Hashtable<Integer, String>();
  public Hashtable<Integer, Boolean> imageUnlocked = new Hashtable<Integer, Boolean>();

  /**
   * Pool of detached image views, reused from the end.
   */
  public ArrayList<ImageView> recycledImages = new ArrayList<ImageView>();

  /**
   * While true, user-state changes skip reloading and the dialog callback skips going back.
   */
  public boolean isRefreshing = false;

  public LinearLayout listOfCards;
  public LinearLayout listOfCardsLeft;
  public LinearLayout listOfCardsRight;

  public int iconSize = 0;
  public int arcStrokeWidth = 0;
  public int arcColor;

  public String lockedText;
  public String unlockedDateFormat;
  public String updatedDateFormat;

  public int unlockedCount = 0;
  public int totalCount = 0;
  /**
   * Does nothing here. Creation and user-state changes pass false, and refresh actions pass true.
   */
  public void loadAchievements(boolean forceRefresh) {}

  @Override
  public String getShareText() {
    return String.format(
      getResources().getString(R.string.share_achievements),
      unlockedCount,
      totalCount
    );
  }

  @Override
  public String getShareSubtitle() {
    // Super's implementation should works good
    return super.getProgressionText();
  }

  @Override
  public String getProgressionText() {
    return String.format(
      getResources().getString(R.string.achievements_progression),
      0
    );
  }

  @Override
  public boolean onMenuItemId(int menuItemId) {
    switch (menuItemId) {
      case R.id.menu_refresh:
        return true;
      default:
        return activity.handleMenuItem(menuItemId);
    }
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState
  ) {
    super.onCreateView(inflater, container, savedInstanceState);

    rootView = inflateFlexibleLayout(
      R.layout.fragment_base_flexiblespace,
      R.layout.fragment_flexible_cards,
      container,
      a.w0(activity, R.attr.App_ActionBarAchievementsColor)
    );

    // Either a single list of cards or two columns
    View singleList = rootView.findViewById(R.id.list_of_cards);
    // If list_of_cards is found, the two column fields stay null; otherwise listOfCards stays
    // null.
    if (singleList != null) {
      listOfCards = (LinearLayout) singleList;
    } else {
      listOfCardsLeft = (LinearLayout) rootView.findViewById(
        R.id.list_of_cards_left
      );
      listOfCardsRight = (LinearLayout) rootView.findViewById(
        R.id.list_of_cards_right
      );
    }

    setupFlexibleSpaceLayout("achievements", false);

    titleFadeEnabled = true;
    // The title translation starts 2.5 action bar heights before the scroll threshold, floored at
    // 0. A 300 px threshold with a 56 px bar gives 160, and a 100 px threshold gives 0.
    if (activity.screen.isTablet() || activity.screen.getWidthDp() >= 600) {
      titleTranslateStart = (int) Math.max(
        0,
        scrollThreshold - actionBarSize * 2.5f
      );
    }

    activity.showProgress(true, R.string.achievements_loading, true);

    // These values are read before loadAchievements, so the loading code can use them.
    iconSize = getResources().getDimensionPixelSize(
      R.dimen.card_achievement_iconSize
    );

    arcStrokeWidth = getResources().getDimensionPixelSize(
      R.dimen.card_achievement_circle_arcStrokeWidth
    );

    arcColor = a.w0(activity, R.attr.App_CardAchievementArcColor);

    lockedText = getResources().getString(R.string.achievement_locked);
    unlockedDateFormat =
      getResources().getString(R.string.achievement_unlocked_date);
    updatedDateFormat =
      getResources().getString(R.string.achievement_updated_date);

    loadAchievements(false);

    return rootView;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    activity.switchFragment(MainFragment.class, null, null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_refresh:
        if (activity.currentUser != null) {
          loadAchievements(true);
        }
        activity.showProgress(true, R.string.achievements_loading, true);
        return true;
      default:
    }
    return false;
  }

  @Override
  public void onUserStateChanged() {
    // Skipped during a refresh, so a user change does not start a second load.
    if (!isRefreshing && activity.currentUser != null) {
      loadAchievements(false);
    }
  }

  @Override
  public void onRefresh() {
    loadAchievements(true);
  }

  @Override
  public void onScrollChanged(int scrollY, boolean firstScroll, boolean isDragging) {
    super.onScrollChanged(scrollY, firstScroll, isDragging);

    // Load/unload images depending on which cards are "above the break"
    Rect scrollBounds = new Rect();
    observableScrollView.getHitRect(scrollBounds);
    for (int i = 0; i < cardLayouts.size(); i++) {
      ImageView imageView = cardImages.get(i);

      // Only the returned flag matters: each call overwrites scrollBounds with that card's visible
      // part.
      if (cardLayouts.get(i).getLocalVisibleRect(scrollBounds)) {
        RelativeLayout cardLayout = (RelativeLayout) cardLayouts
        .get(i)
        .getChildAt(0);
        // Only cards without an image get one, so scrolling inside the visible area does not load
        // images again.
        if (imageView == null) {
          // Allocate a new image view and add it to the card
          if (recycledImages.size() > 0) {
            imageView = recycledImages.remove(recycledImages.size() - 1);
          } else {
            imageView = (ImageView) layoutInflater.inflate(
              R.layout.achievement_image,
              cardLayout,
              false
            );
          }
          cardImages.put(i, imageView);
          // Index 0 puts the image beneath the card's other children, and removeViewAt(0) below
          // relies on it staying there.
          cardLayout.addView(imageView, 0);

          // Load image
          String imageName = imageNames.get(i);
          ImageLoader imageLoader = ImageLoader.getInstance();
          String uri = "assets://drawable/" + imageName;
          DisplayImageOptions options = Analytics.getImageConfig().displayOptions;
          imageLoader.displayImage(uri, new ImageViewAware(imageView), options, null, null);

          // The image is darker for locked cards
          imageView.setImageAlpha(
            imageUnlocked.get(i) ? 255 : 50
          );
        }
      } else if (imageView != null) {
        // Remove image view from the card and recycle it
        RelativeLayout cardLayout = (RelativeLayout) cardLayouts
        .get(i)
        .getChildAt(0);
        // Clearing the drawable before pooling stops a reused view from showing the previous
        // card's image.
        cardLayout.removeViewAt(0);
        imageView.setImageResource(0);
        cardImages.remove(i);
        recycledImages.add(imageView);
      }
    }
  }
}
