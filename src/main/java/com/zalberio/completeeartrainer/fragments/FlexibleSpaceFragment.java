/*
 * Builds a collapsing header: a parallax image, a colour overlay, a scaled title, an optional
 * subtitle and a right-hand text that sit above scrolling content, which is either an
 * ObservableScrollView or a RecyclerView. setupFlexibleSpaceLayout measures the header from device
 * info and resources, sizes the views, wires scroll and global-layout listeners and registers a
 * Runnable that calls restoreScrollPosition. restoreScrollPosition sets contentTooShortThreshold,
 * which updateMaxScroll needs before it will compute maxScrollY, then applies either the saved or
 * a stored scroll. Scroll and layout changes are passed to onScrollChanged, which derives every
 * translation, scale, alpha, shadow, toolbar colour and swipe-refresh state from one scrollY. The
 * scroll value survives recreation through the "scrollValue" bundle entry and pendingScrollY.
 */
package com.zalberio.completeeartrainer.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.completeeartrainer.Analytics;
import com.zalberio.completeeartrainer.R;
import com.zalberio.utils.LinearLayoutManagerAccurateOffset;
import com.zalberio.widget.parallax.ParallaxImageView;
import com.common.utils.ui.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;

public class FlexibleSpaceFragment extends BaseFragment implements ObservableScrollViewCallbacks {

  public static final int DEFAULT_SCROLL_Y = 0;

  public int actionBarHeight;
  public int statusBarHeight;
  public int flexibleSpaceHeight;
  /**
   * Scroll distance at which the header has shrunk to toolbar plus status bar height; divisor for
   * every fade and scale ratio in onScrollChanged.
   */
  public float maxParallaxScroll;
  /**
   * Set only in restoreScrollPosition; while it is 0, updateMaxScroll returns early and leaves
   * maxScrollY unchanged.
   */
  public int contentTooShortThreshold;
  public int titlePaddingBottom;
  public int titleOffsetX;
  public float titleScaleLimit;
  public int subtitlePaddingBottom;
  public int subtitleOffsetX;
  public float subtitleScaleLimit;
  /**
   * Never assigned here; when true on wide screens the title fades near the end of the parallax
   * section and the subtitle stays opaque instead.
   */
  public boolean fadeTitleInsteadOfSubtitle;
  public int titleTransitionStart;
  /**
   * True when maxScrollY is below contentTooShortThreshold, so the content cannot scroll far
   * enough for the full header transition.
   */
  public boolean isContentShort;
  public int contentTooShortMinHeight;
  public int contentTooShortWithSubtitleMinHeight;

  public ObservableScrollView scrollView;
  public RecyclerView recyclerView;
  public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

  public View parallaxImage;
  public View imageOverlay;
  public View actionBarShadow;
  public View actionBarFakeShadow;
  public TextView titleView;
  public TextView subtitleView;
  public TextView rightTextView;
  public View fixedBackground;
  public ImageView statusBarSpacer;

  /**
   * Stays -1 until updateMaxScroll computes it; onScrollChanged clamps every scrollY to this
   * value.
   */
  public int maxScrollY = -1;
  /**
   * When true, neither setRightText nor onScrollChanged makes rightTextView visible again.
   */
  public boolean rightTextHidden = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // pendingScrollY is only set here; restoreScrollPosition applies it when it is >= 0 and then
    // resets it to -1.
    if (savedInstanceState != null) {
      // If we're restoring the fragment, with this value we will restore the
      // correct scroll position after the layout is ready
      pendingScrollY = savedInstanceState.getInt("scrollValue");
    }
    super.onCreateView(inflater, container, savedInstanceState);
    return null;
  }

  @Override
  public void U() {
    // The layout listener was registered on the scroll view's first child or on the RecyclerView,
    // so it is removed from the same view it was added to before the reference is cleared.
    if (scrollView != null)
      scrollView.getChildAt(0).getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    else if (recyclerView != null)
      recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    globalLayoutListener = null;
    super.U();
  }

  @Override
  public void g0(Bundle outState) {
    // See onCreateView above
    outState.putInt("scrollValue", getScrollOffset());
    // The key matches the one read in onCreateView, so the offset from getScrollOffset comes back
    // as pendingScrollY.
    super.g0(outState);
  }

  public void setupFixedFlexibleSpace(String imageKey) {
    setupFlexibleSpace(imageKey);

    // Show the (fixed) background
    fixedBackground = rootView.findViewById(R.id.fixed_background);
    // A non-null fixedBackground makes onScrollChanged translate it; clearing backgroundView's
    // background lets it show through.
    fixedBackground.setVisibility(View.VISIBLE);
    backgroundView.setBackground(null);
  }

  public void setupFlexibleSpace(String imageKey) {
    setupFlexibleSpaceLayout(imageKey, false);
  }

  public void setupFlexibleSpaceLayout(String imageKey, boolean useRecyclerView) {
    parallaxImage = rootView.findViewById(R.id.flexible_space_image);
    imageOverlay = rootView.findViewById(R.id.flexible_space_image_overlay);
    titleView = (TextView) rootView.findViewById(R.id.flexible_space_title);
    rightTextView = (TextView) rootView.findViewById(R.id.flexible_space_right_text);
    actionBarShadow = rootView.findViewById(R.id.action_bar_shadow);
    actionBarFakeShadow = rootView.findViewById(R.id.action_bar_fake_shadow);
    statusBarSpacer = (ImageView) rootView.findViewById(R.id.transparent_status_bar_spacer);

    // Adjust the status bar spacer
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      // We can only use this kind of transparent status bar from Lollipop
      // onwards
      ((ViewGroup) statusBarSpacer.getParent()).removeView(statusBarSpacer);
      statusBarSpacer = null;
    } else {
      statusBarHeight = activity.deviceInfo.getStatusBarHeight();
    }

    // Load the image
    String resourceName = new StringBuilder().append("flexible_").append(imageKey)
        .append(Analytics.getScreenSuffix(activity))
        .append(".webp").toString();
    Analytics.loadImage(resourceName, (ImageView) parallaxImage);

    // Set some internal sizes used to calculate transitions and parallax
    // scroll
    actionBarHeight = activity.deviceInfo.getActionBarHeight();

    // Use the width of the device instead of the width of the parent view
    // here
    if (activity.deviceInfo.isLandscape()) {
      // Multiplying before dividing keeps integer precision: with ratio integers 1 and 3, a 1200
      // px wide screen gives 400 px.
      flexibleSpaceHeight = activity.deviceInfo.getScreenWidth()
          * getResources().getInteger(R.integer.flexibleSpace_ImageRatioH) /
          getResources().getInteger(R.integer.flexibleSpace_ImageRatioW);
    } else {
      flexibleSpaceHeight = getResources().getDimensionPixelSize(R.dimen.flexibleSpace_height) + statusBarHeight;
    }
    // The toolbar starts transparent and flat; onScrollChanged later colours it and shows
    // actionBarShadow only once the header has collapsed.
    toolbar.setBackgroundColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      toolbar.setElevation(0);

    // Use these sizes to set image and content spaces
    parallaxImage.getLayoutParams().height = flexibleSpaceHeight;
    parallaxImage.setLayoutParams(parallaxImage.getLayoutParams());

    // Set the overlay size
    imageOverlay.getLayoutParams().height = flexibleSpaceHeight;
    imageOverlay.setLayoutParams(imageOverlay.getLayoutParams());
    imageOverlay.setBackgroundColor(primaryColor);

    // Set the white spaces th make space for the image. They are the same
    // size
    final View spaceView = rootView.findViewById(R.id.flexible_space_content_spacer);
    spaceView.getLayoutParams().height = flexibleSpaceHeight;
    spaceView.setLayoutParams(spaceView.getLayoutParams());
    final View titleSpaceView = rootView.findViewById(R.id.flexible_space_title_space);
    titleSpaceView.getLayoutParams().height = flexibleSpaceHeight;
    titleSpaceView.setLayoutParams(titleSpaceView.getLayoutParams());

    // Set the title the first time
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * 2);
    ViewGroup.LayoutParams titleLayoutParams = titleView.getLayoutParams();
    if (activity.deviceInfo.isLandscape()) {
      titleLayoutParams.width = activity.deviceInfo.getScreenWidth() / 2 * 2;
    } else {
      titleLayoutParams.width = activity.deviceInfo.getScreenWidth() / 3 * 2;
    }
    titleView.setLayoutParams(titleLayoutParams);
    // setTitleText may prefix the subtitle on narrow portrait screens, where the subtitle view
    // itself is never shown.
    setTitleText(getTitleText());

    // Set no title/subtitle on the base toolbar/activity
    activity.setTitle(null);
    toolbar.setTitle(null);
    toolbar.setSubtitle(null);

    // Calculate some sizes needed for the parallax transitions
    titlePaddingBottom = getResources().getDimensionPixelSize(R.dimen.flexibleSpace_title_paddingBottom);
    titleOffsetX = getResources().getDimensionPixelSize(R.dimen.flexibleSpace_titleInActionBar_paddingLeft)
        - getResources().getDimensionPixelSize(R.dimen.flexibleSpace_title_paddingLeft);
    titleScaleLimit = ViewUtils.getFloatDimension(activity, R.dimen.flexibleSpace_title_scale);

    // Set the subtitle
    String subtitle = getSubtitleText();
    // The subtitle view is shown only in landscape or at a smallest width of 600 dp or more, the
    // same test onScrollChanged uses before it animates subtitleView.
    if (subtitle != null && (activity.deviceInfo.isLandscape() || activity.deviceInfo.getSmallestWidthDp() >= 600)) {
      if (subtitleView == null)
        subtitleView = (TextView) rootView.findViewById(R.id.flexible_space_subtitle);
      subtitleView.setVisibility(View.VISIBLE);
      subtitleView.setText(subtitle);
    }

    // Calculate some sizes needed for the parallax transitions
    subtitlePaddingBottom = getResources().getDimensionPixelSize(R.dimen.flexibleSpace_subtitle_paddingBottom);
    subtitleOffsetX = getResources().getDimensionPixelSize(R.dimen.flexibleSpace_subtitleInActionBar_paddingLeft)
        - getResources().getDimensionPixelSize(R.dimen.flexibleSpace_subtitle_paddingLeft);
    subtitleScaleLimit = ViewUtils.getFloatDimension(activity, R.dimen.flexibleSpace_subtitle_scale);

    // maxParallaxScroll is the min height, expressed as a scroll value
    maxParallaxScroll = flexibleSpaceHeight - actionBarHeight - statusBarHeight;

    // titleTransitionStart is the scroll value at which the title transitions
    // start
    titleTransitionStart = (int) Math.max(0, maxParallaxScroll - actionBarHeight * 1.5f);

    // Set the sizes used to position the content place holder when the
    // content is small
    contentTooShortMinHeight = getResources().getDimensionPixelSize(R.dimen.flexibleSpace_contentTooShort_minHeight) + statusBarHeight;
    contentTooShortWithSubtitleMinHeight = getResources().getDimensionPixelSize(R.dimen.flexibleSpaceWithSubtitle_contentTooShort_minHeight) + statusBarHeight;

    if (!useRecyclerView) {
      // Set the listener
      scrollView = (ObservableScrollView) rootView.findViewById(R.id.observableScrollView);
      scrollView.setScrollViewCallbacks(this);

      // On redraw, update the max scroll and call onScrollChanged if it
      // changed
      globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
          // Returns false if the max scroll did not change
          if (updateMaxScroll()) {
            // Only a change in maxScrollY triggers a redraw, so layout passes that keep the same
            // height do not recompute the header.
            onScrollChanged(scrollView.getScrollY(), false, false);
          }
        }
      };
      scrollView.getChildAt(0).getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
      scrollView.getChildAt(0).addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onViewDetachedFromWindow(View v) {
          // Detaching removes the layout listener so it does not keep firing for a view that is
          // off screen.
          scrollView.getChildAt(0).getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }
      });
      // The Runnable given here restores the scroll once maxScrollY and the title baseline can be
      // measured.
      scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new g.d.a.a.a.c(scrollView,
          new Runnable() {
            @Override
            public void run() {
              restoreScrollPosition(FlexibleSpaceFragment.this);
            }
          }
      ));
    } else {
      // Set the RecyclerView
      final LinearLayoutManagerAccurateOffset layoutManager = new LinearLayoutManagerAccurateOffset(
          activity,
          LinearLayoutManager.VERTICAL,
          false
      );
      recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
      recyclerView.setLayoutManager(layoutManager);

      // Leave space for the flexible space above the content
      recyclerView.setPadding(
          recyclerView.getPaddingLeft(),
          flexibleSpaceHeight,
          recyclerView.getPaddingRight(),
          recyclerView.getPaddingBottom()
      );

      recyclerView.i(new RecyclerView.OnScrollListener() {
        private int overscrollOffset = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          // Adding flexibleSpaceHeight puts this value on the same scale as getScrollOffset.
          int scroll = recyclerView.computeVerticalScrollOffset() + flexibleSpaceHeight;

          // Keep track of the largest overscroll above the top
          if (scroll < 0 && (overscrollOffset < 0 || scroll < -overscrollOffset))
            overscrollOffset = -scroll;
          onScrollChanged(scroll + overscrollOffset, false, false);
        }
      });

      // On redraw, update the max scroll and call onScrollChanged
      globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
          // Unlike the scroll view case, onScrollChanged runs on every layout pass whether or not
          // maxScrollY changed.
          updateMaxScroll();
          onScrollChanged(recyclerView.computeVerticalScrollOffset() + flexibleSpaceHeight, false, false);
        }
      };

      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
      recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onViewDetachedFromWindow(View v) {
          recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }
      });

      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new g.d.a.a.a.c(recyclerView,
          new Runnable() {
            @Override
            public void run() {
              restoreScrollPosition(FlexibleSpaceFragment.this);
            }
          }
        ));
    }

    // Let's setup swipeRefreshLayout so it doesn't obstruct the title
    swipeRefreshLayout.A = actionBarHeight + statusBarHeight + activity.deviceInfo.dpToPx(20f);
    swipeRefreshLayout.t = false;
    // Invalidate swipeRefreshLayout so it is correctly displayed
    swipeRefreshLayout.v.invalidate();
  }

  /**
   * Static and given the fragment explicitly so it can be called from the Runnable posted in
   * setup. It must run after layout, since the threshold reads titleView.getBaseline() and
   * updateMaxScroll needs the threshold to be positive.
   */
  public static void restoreScrollPosition(FlexibleSpaceFragment fragment) {
    // On wide screens with a fading title, content counts as short if it cannot scroll through the
    // whole parallax section; otherwise the limit is roughly where the title would reach the
    // toolbar.
    if (fragment.fadeTitleInsteadOfSubtitle && (fragment.activity.deviceInfo.isLandscape()
        || fragment.activity.deviceInfo.getSmallestWidthDp() >= 600)) {
      fragment.contentTooShortThreshold = (int) fragment.maxParallaxScroll;
    } else {
      fragment.contentTooShortThreshold = fragment.flexibleSpaceHeight - fragment.titleView.getBaseline() / 2
          - fragment.titlePaddingBottom - fragment.actionBarHeight / 4 - fragment.statusBarHeight;
    }
    fragment.updateMaxScroll();
    if (fragment.pendingScrollY >= 0) {
      // When the fragment is recreated, we must immediately compute the
      // correct scroll then adjust the scrolling view
      fragment.onScrollChanged(fragment.pendingScrollY, false, false);
      int scrollValue = fragment.pendingScrollY > fragment.maxScrollY ? fragment.maxScrollY : fragment.pendingScrollY;
      if (fragment.scrollView != null) {
        fragment.scrollView.scrollTo(0, scrollValue);
      } else if (fragment.recyclerView != null) {
        // RecyclerView only scrolls relatively, so the restored value becomes a delta from the
        // current offset.
        fragment.recyclerView.scrollBy(0, scrollValue - fragment.getScrollOffset());
      }
      fragment.pendingScrollY = -1;
    } else {
      // Without a saved state, the position comes from what scrollPositions returns for this
      // fragment's class, clamped to maxScrollY.
      int delta = fragment.scrollPositions.getScrollPosition(fragment.getClass());
      if (delta > fragment.maxScrollY)
        delta = fragment.maxScrollY;
      if (delta > 0) {
        if (fragment.scrollView != null) {
          fragment.scrollView.scrollTo(0, delta);
        } else if (fragment.recyclerView != null) {
          fragment.recyclerView.scrollBy(0, delta - fragment.getScrollOffset());
        }
      } else {
        // With no scroll to restore, the header is still laid out once in its fully expanded
        // state.
        fragment.onScrollChanged(0, false, false);
      }
    }
  }

  /**
   * Returns true only when maxScrollY changed, which the scroll view's layout listener uses to
   * skip redundant updates. For a scroll view the value is child height minus viewport height,
   * floored at 0; for RecyclerView it is the whole scroll range.
   */
  public final boolean updateMaxScroll() {
    if (contentTooShortThreshold <= 0) // This must be > 0
      return false;

    int old = maxScrollY;
    if (scrollView != null)
      maxScrollY = Math.max(0, scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
    else
      maxScrollY = recyclerView.computeVerticalScrollRange();
    isContentShort = maxScrollY < contentTooShortThreshold;
    return maxScrollY != old;
  }

  @Override
  public boolean canSwipeRefresh() {
    return super.canSwipeRefresh() && getScrollOffset() == 0;
  }

  public void setRightText(CharSequence text, int resId, View.OnClickListener listener) {
    // Visibility is restored only if the text has not been faded out by scrolling and is not
    // hidden, so setting new text mid-scroll does not make it reappear.
    if (rightTextView.getAlpha() >= 0.05f && !rightTextHidden)
      rightTextView.setVisibility(View.VISIBLE);
    rightTextView.setText(text);
    rightTextView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    if (listener != null) {
      rightTextView.setOnClickListener(listener);
    } else {
      // Without a listener the view is made non-clickable, though a listener set by an earlier
      // call stays attached.
      rightTextView.setClickable(false);
    }
    int color = ViewUtils.getThemeColorAttr(activity, R.attr.App_FlexibleSpaceRightTextDrawableTint);
    // A theme colour of 0 means no tint is applied and the drawable keeps its own colours.
    if (color != 0) {
      rightTextView.getCompoundDrawables()[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  public void setTitleText(String text) {
    // On portrait screens under 600 dp the subtitle view stays hidden, so the subtitle is joined
    // to the title with a bullet, for example "Intervals • Level 1".
    titleView.setText(
        (activity.deviceInfo.isPortrait() && activity.deviceInfo.getSmallestWidthDp() < 600 && getSubtitleText() != null ?
            getSubtitleText() + " \u2022 " : "") + text
    );
  }

  @Override
  public int getScrollOffset() {
    // Both branches report the same scale as onScrollChanged receives; with neither view set up,
    // the offset is 0.
    if (scrollView != null)
      return scrollView.getCurrentScrollY();
    else if (recyclerView != null)
      return recyclerView.computeVerticalScrollOffset() + flexibleSpaceHeight;
    return 0;
  }

  @Override
  public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    if (!F() || activity == null || activity.deviceInfo == null)
      return;

    // Clamping to maxScrollY keeps overscroll from pushing the header beyond its end state.
    scrollY = scrollY > maxScrollY ? maxScrollY : scrollY;

    if (scrollY == 0 && canSwipeRefresh()) {
      if (!swipeRefreshLayout.isEnabled()) {
        // Prevent circle to peek if we swipe right after the view has stopped
        // scrolling
        rootView.postDelayed(new Runnable() {
          @Override
          public void run() {
            swipeRefreshLayout.setEnabled(true);
          }
        }, 200);
      }
    } else {
      // When this layout is scrolled, the swipe refresh layout must remain
      // disabled
      if (scrollY > 0 && swipeRefreshLayout.isEnabled() &&
          !swipeRefreshLayout.d) {
        swipeRefreshLayout.setEnabled(false);
      }
    }

    int minScrollY = 0;
    boolean contentTooShort = false;
    if (isContentShort) {
      // minScrollY is where effects freeze for short content: a 600 px header with a 300 px
      // minimum height gives 300, and any scrollY above it is treated as 300.
      minScrollY = Math.max(flexibleSpaceHeight - (subtitleView != null ? contentTooShortWithSubtitleMinHeight : contentTooShortMinHeight), 0);
      contentTooShort = scrollY > minScrollY;
    }

    if (contentTooShort) {
      ((ParallaxImageView) parallaxImage).offset = (minScrollY + 1) / 2;
      parallaxImage.invalidate();
    } else {
      ((ParallaxImageView) parallaxImage).offset = (scrollY + 1) / 2;
      parallaxImage.invalidate();
    }

    if (contentTooShort) {
      imageOverlay.setTranslationY(-minScrollY);
      // Let's scroll the image with the other views when the content is not
      // scrolling
      parallaxImage.setTranslationY(-minScrollY / 2);
    } else {
      // Let's scroll the overlay and the image only up to the min height
      final int minOffset = -(int) maxParallaxScroll;
      imageOverlay.setTranslationY(ViewUtils.clamp(-scrollY, minOffset, 0));
      parallaxImage.setTranslationY(ViewUtils.clamp(-scrollY / 2, minOffset, 0));
    }

    // Move the shadow and the fake shadow with the content
    if (scrollView != null) {
      // With a scroll view the fake shadow moves only once content is short and past minScrollY;
      // with RecyclerView it always follows the content.
      if (contentTooShort)
        actionBarFakeShadow.setTranslationY(scrollY - minScrollY);
      else if (actionBarFakeShadow.getTranslationY() != 0)
        actionBarFakeShadow.setTranslationY(0);
    } else {
      actionBarFakeShadow.setTranslationY(-scrollY);
    }

    if (fixedBackground != null) {
      if (isContentShort) {
        if (activity.deviceInfo.isLandscape() || activity.deviceInfo.getSmallestWidthDp() >= 600) {
          // For short content on wide screens the background stops at the short-content minimum
          // height instead of the toolbar height.
          fixedBackground.setTranslationY(ViewUtils.clamp(
              flexibleSpaceHeight - scrollY,
              subtitleView != null ? contentTooShortWithSubtitleMinHeight : contentTooShortMinHeight,
              flexibleSpaceHeight
          ));
        }
      } else
        fixedBackground.setTranslationY(
            ViewUtils.clamp(flexibleSpaceHeight - scrollY, actionBarHeight + statusBarHeight, flexibleSpaceHeight)
        );
    }

    // Fade in the overlay over the parallax image
    imageOverlay.setAlpha(ViewUtils.clamp(
        (contentTooShort ? minScrollY : scrollY) / maxParallaxScroll, 0, 1
    ));
    if (statusBarSpacer != null)
      statusBarSpacer.setAlpha(ViewUtils.clamp(
          (contentTooShort ? minScrollY : scrollY) / maxParallaxScroll, 0, 1
      ));

    // Scale the title so that it increases with pull to refresh or scales
    // down with scrolling
    float scale = 0.5f *
        (ViewUtils.clamp((maxParallaxScroll - (contentTooShort ? minScrollY : scrollY)) / maxParallaxScroll, 0, titleScaleLimit - 1) + 1);

    titleView.setPivotX(0);
    titleView.setPivotY(0);
    titleView.setScaleX(scale);
    titleView.setScaleY(scale);

    // Move the title from left below the artwork to far left in the toolbar
    int titleTranslationX = -titleOffsetX;
    if (!isContentShort && scrollY >= titleTransitionStart) {
      // Transition
      titleTranslationX += (scrollY - titleTransitionStart) * titleOffsetX / (maxParallaxScroll - titleTransitionStart);
    }
    titleTranslationX = Math.min(0, titleTranslationX);
    titleView.setTranslationX(titleTranslationX);
    int scaledTitleBaseline = (int) (titleView.getBaseline() * scale);
    int titleTranslationY = flexibleSpaceHeight - scaledTitleBaseline - titlePaddingBottom - statusBarHeight - (contentTooShort ? minScrollY : scrollY);
    // The title never rises above a quarter of the action bar height from the top.
    titleTranslationY = Math.max(actionBarHeight / 4, titleTranslationY);
    titleView.setTranslationY(titleTranslationY + statusBarHeight);

    // Fade out the title near the end of the parallax section
    if ((activity.deviceInfo.isLandscape() || activity.deviceInfo.getSmallestWidthDp() >= 600) &&
        !isContentShort && fadeTitleInsteadOfSubtitle) {
      if (scrollY >= maxParallaxScroll / 1.1f) {
        // Fading starts at maxParallaxScroll / 1.1 and reaches 0 at two thirds of the remaining
        // range; with max 360 it runs from about 327 to about 349.
        titleView.setAlpha(Math.max(0, 1 - (1.5f * ViewUtils.clamp((scrollY * 1.1f - maxParallaxScroll)
            / (maxParallaxScroll * (1.1f - 1)), 0, 1))));
      } else {
        titleView.setAlpha(1);
      }
    } else {
      titleView.setAlpha(1);
    }

    if (rightTextView.getVisibility() != View.GONE) {
      // Right Text
      int rightTextOffsetY =
          titleTranslationY + scaledTitleBaseline - rightTextView.getBaseline() +
              statusBarHeight;
      rightTextView.setTranslationY(rightTextOffsetY);

      // Make the right text disappear after a fraction of the scroll
      final int startDisappearingScroll =
          (activity.deviceInfo.isLandscape() ? 2 : 4);
      // The right text fades from maxParallaxScroll / 4 in portrait or / 2 in landscape: in
      // portrait with max 360, scrollY 180 gives 1 - 1.5 * (720 - 360) / 1080 = 0.5.
      if (scrollY >= maxParallaxScroll / startDisappearingScroll &&
          (!activity.deviceInfo.isLandscape() && activity.deviceInfo.getSmallestWidthDp() < 600 || !isContentShort)) {
        rightTextView.setAlpha(Math.max(0, 1 -
            (1.5f * ViewUtils.clamp(((contentTooShort ? minScrollY : scrollY) * startDisappearingScroll - maxParallaxScroll) / (maxParallaxScroll * (startDisappearingScroll - 1)), 0, 1))));
      } else {
        rightTextView.setAlpha(1);
      }

      // Below 0.05 alpha it becomes INVISIBLE rather than GONE, so this block keeps running and
      // can show it again on the way back.
      if (rightTextView.getAlpha() < 0.05f)
        rightTextView.setVisibility(View.INVISIBLE);
      else if (!rightTextHidden)
        rightTextView.setVisibility(View.VISIBLE);
    }

    if (subtitleView != null &&
        (activity.deviceInfo.isLandscape() || activity.deviceInfo.getSmallestWidthDp() >= 600)) {
      // Set a scale value when the content is not yet scrollable and
      // there's plenty of space
      float subtitleScale = subtitleScaleLimit;
      // A limit of 1 or more enlarges the subtitle near the top and returns it to 1 at
      // maxParallaxScroll; a limit below 1 starts it at that limit and grows it to 1. For short
      // content it stays at subtitleScaleLimit.
      if (subtitleScaleLimit >= 1) {
        if (!isContentShort) {
          subtitleScale = 1f +
              ViewUtils.clamp((maxParallaxScroll - scrollY) / maxParallaxScroll, 0, subtitleScaleLimit - 1);
        }
      } else {
        if (!isContentShort) {
          subtitleScale =
              1f + ViewUtils.clamp((scrollY - maxParallaxScroll) / maxParallaxScroll, subtitleScaleLimit - 1, 0);
        }
      }

      subtitleView.setPivotX(0);
      subtitleView.setPivotY(0);
      subtitleView.setScaleX(subtitleScale);
      subtitleView.setScaleY(subtitleScale);

      // Move the subtitle from left below the artwork to far left of the
      // toolbar; it should only happen on large screens
      int subtitleTranslationX = -subtitleOffsetX;
      if (!isContentShort && scrollY >= titleTransitionStart) {
        // Transition
        subtitleTranslationX += (scrollY - titleTransitionStart) * subtitleOffsetX / (maxParallaxScroll - titleTransitionStart);
      }
      subtitleTranslationX = Math.min(0, subtitleTranslationX);
      subtitleView.setTranslationX(subtitleTranslationX);

      final int scaledSubtitleBaseline = (int) (subtitleView.getBaseline() * subtitleScale);
      int subtitleTranslationY = Math.max(0, flexibleSpaceHeight - scaledSubtitleBaseline - subtitlePaddingBottom
          - statusBarHeight - (contentTooShort ? minScrollY : scrollY));
      subtitleView.setTranslationY(subtitleTranslationY + statusBarHeight);

      // Fade out the subtitle before it intersects with the title in the
      // toolbar
      if (isContentShort || fadeTitleInsteadOfSubtitle) {
        subtitleView.setAlpha(1);
      } else {
        // Fading starts at a third of maxParallaxScroll: with max 360, scrollY 200 gives 1 - 1.5 *
        // (600 - 360) / 720 = 0.5.
        if (scrollY >= maxParallaxScroll / 3) {
          subtitleView.setAlpha(Math.max(0, 1 -
              (1.5f * ViewUtils.clamp((scrollY * 3 - maxParallaxScroll) / (maxParallaxScroll * 2), 0, 1))));
        } else {
          subtitleView.setAlpha(1);
        }
      }
    }

    // Apply primary color to the toolbar
    if (toolbar != null) {
      // The toolbar takes primaryColor through withAlpha with 1 only after the header has fully
      // collapsed, otherwise with 0, so the colour switches in one step rather than fading.
      if (!isContentShort && scrollY >= maxParallaxScroll) {
        toolbar.setBackgroundColor(ViewUtils.withAlpha(1, primaryColor));
      } else {
        toolbar.setBackgroundColor(ViewUtils.withAlpha(0, primaryColor));
      }
    }

    // Show the shadow only after the end of the parallax section
    if (!isContentShort && scrollY >= maxParallaxScroll) {
      if (actionBarShadow != null) {
        actionBarShadow.setVisibility(View.VISIBLE);
      }
      actionBarFakeShadow.setVisibility(View.INVISIBLE);
    } else {
      if (actionBarShadow != null) {
        actionBarShadow.setVisibility(View.GONE);
      }
      actionBarFakeShadow.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onDownMotionEvent() {
  }

  @Override
  public void onUpOrCancelMotionEvent() {
  }

}
