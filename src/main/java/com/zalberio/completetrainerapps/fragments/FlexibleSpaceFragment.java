/*
 * Shows a header image with a large title over scrolling content, held in either an
 * ObservableScrollView or a RecyclerView. Each scroll offset moves, clips, scales and fades the
 * image, overlay, title, subtitle and right text, and the action bar turns opaque once the header
 * has fully collapsed. initViews binds the views, sets up listeners and constants, then calls
 * updateLayout. updateLayout derives flexibleSpaceHeight, maxScroll and related sizes from insets
 * and orientation, and restoreScrollPosition2 uses those to set titleOffset and scrollRange.
 * onScrollChanged reads all of this shared state, so updateLayout must run before
 * restoreScrollPosition2, as onShowFinished does.
 */
package com.zalberio.completetrainerapps.fragments;

import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.utils.LinearLayoutManagerAccurateOffset;
import com.zalberio.utils.widget.ClippableBottomCropImageView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.util.HashMap;

import unnamed.AppHolder;
import unnamed.AppUtils;
import unnamed.FragmentLayoutListener;
import unnamed.FragmentRunnable;
import unnamed.ImageLoader;
import unnamed.OneShotLayoutListener;
import unnamed.SyncManager;

public class FlexibleSpaceFragment extends BaseFragment implements ObservableScrollViewCallbacks {

    /**
     * Declared as View, but loadImage casts it to ImageView and onScrollChanged to
     * ClippableBottomCropImageView, so the layout must supply a ClippableBottomCropImageView.
     */
    public View imageView;
    public View imageOverlay;
    public TextView titleView;
    public TextView subtitleView;
    public TextView rightTextView;
    public View titleSpaceView;

    /**
     * Selects which of scrollView or recyclerView gets bound; the other stays null, and
     * getScrollPosition and onDestroyView test for null to tell which is in use.
     */
    public boolean useRecyclerView;
    public ObservableScrollView scrollView;
    public RecyclerView recyclerView;

    public Insets systemInsets;
    public int actionBarHeight;
    public int flexibleSpaceHeight;
    /**
     * The scroll distance at which the header is fully hidden behind the action bar; kept as a
     * float so the ratios in onScrollChanged divide without truncation.
     */
    public float maxScroll;
    public int minTitleScrollOffset;
    /**
     * Zero until restoreScrollPosition2 sets it, and updateScrollRange does nothing while it is
     * zero.
     */
    public int titleOffset;
    public boolean titleInImage;
    public int contentTooShortMinHeight;
    public int contentTooShortMinHeightWithSubtitle;
    /**
     * True when scrollRange < titleOffset, i.e. the content cannot scroll far enough to carry the
     * title up to the action bar; onScrollChanged then stops the image partway.
     */
    public boolean contentTooShort;
    public int titlePaddingBottom;
    public int titlePaddingLeftDelta;
    public float titleScale;
    public int subtitlePaddingBottom;
    public int subtitlePaddingLeftDelta;
    public float subtitleScale;
    public View actionBarShadow;
    public View actionBarFakeShadow;
    public boolean rightTextSuppressed = false;

    /**
     * -1 means not yet measured; any measured range differs from it, so the first
     * updateScrollRange reports a change.
     */
    public int scrollRange = -1;

    /**
     * Registered either on the scroll view's first child or on the RecyclerView; it is removed
     * from the same observer on detach and in onDestroyView.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public void onDestroyView() {
        // Removal must target the observer the listener was added to in initViews, which differs
        // between the two modes.
        if (scrollView!=null) {
            scrollView.getChildAt(0).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else if (recyclerView!=null) {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = null;
        super.onDestroyView();
    }

    @Override
    public final void updateTitle() {
        // The title is shown in the flexible space by setTitleText()
    }

    @Override
    public final void restoreScrollPosition() {
        // The scroll position is restored by restoreScrollPosition2()
    }

    /**
     * Recomputes every size that depends on insets, orientation or screen width; called from
     * initViews and onShowFinished, before restoreScrollPosition2 reads the results.
     */
    public void updateLayout() {
        // Get the new system insets
        systemInsets = AppHolder.getInstance().getSystemInsets();

        // Get the new action bar height
        actionBarHeight = activity.setupHelper.getActionBarHeight();

        // Get the new flexible space height
        // In landscape the image height follows the configured aspect ratio of the screen width
        if (activity.setupHelper.isLandscape()) {
            int imageWidth = activity.setupHelper.getScreenWidth();
            // Multiplies before dividing so integer division loses less; e.g. a 9:16 ratio on a
            // 1600px wide screen gives 9*1600/16 = 900.
            flexibleSpaceHeight = getResources().getInteger(R.integer.flexibleSpace_ImageRatioH) * imageWidth / getResources().getInteger(R.integer.flexibleSpace_ImageRatioW);
        } else {
            // Adding the top inset lets the image extend under the status bar while keeping the
            // configured visible height.
            flexibleSpaceHeight = getResources().getDimensionPixelSize(R.dimen.flexibleSpace_height) + systemInsets.top;
        }

        // Update image and image overlay heights
        imageView.getLayoutParams().height = flexibleSpaceHeight;
        // Setting the same params object again is what requests a relayout after its height was
        // changed in place.
        imageView.setLayoutParams(imageView.getLayoutParams());
        imageOverlay.getLayoutParams().height = flexibleSpaceHeight;
        imageOverlay.setLayoutParams(imageOverlay.getLayoutParams());

        // Update the height of various views so that they match the heigh of the image
        View contentSpacerView = fragmentView.findViewById(R.id.flexible_space_content_spacer);
        contentSpacerView.getLayoutParams().height = flexibleSpaceHeight;
        contentSpacerView.setLayoutParams(contentSpacerView.getLayoutParams());
        View titleSpaceLayout = fragmentView.findViewById(R.id.flexible_space_title_space);
        titleSpaceLayout.getLayoutParams().height = flexibleSpaceHeight;
        titleSpaceLayout.setLayoutParams(titleSpaceLayout.getLayoutParams());

        // Update the maximum width of the title (how much space is avaiable for it)
        ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
        // Available width is the screen minus side insets, the subtitle's left padding in the
        // action bar and 36dp.
        int maxWidth = activity.setupHelper.getScreenWidth() - systemInsets.left - systemInsets.right
                - getResources().getDimensionPixelSize(R.dimen.flexibleSpace_subtitleInActionBar_paddingLeft)
                - activity.setupHelper.dpToPx(36f);
        // Reserves one 48dp slot per action icon, two when the edit-program item is visible.
        int maxElements = isMenuItemVisible(R.id.menu_edit_program) ? 2 : 1;
        maxWidth = maxWidth - activity.setupHelper.dpToPx(48f) * maxElements;
        if (activity.setupHelper.isLandscape()) {
            // Doubled because initViews doubles the text size and onScrollChanged scales the view
            // by at most 0.5 times the title scale; e.g. portrait width 1000 and maxWidth 700
            // gives min(700, 333) * 2 = 666.
            layoutParams.width = Math.min(maxWidth, activity.setupHelper.getScreenWidth() / 2) * 2;
        } else {
            layoutParams.width = Math.min(maxWidth, activity.setupHelper.getScreenWidth() / 3) * 2;
        }
        titleView.setLayoutParams(layoutParams);

        // Get the new max scroll offset and min title scroll offset (before the
        // resizing and the sliding of the title starts)
        maxScroll = (float) flexibleSpaceHeight - actionBarHeight - systemInsets.top;
        // The title starts sliding 1.5 action bar heights before maxScroll; with the numbers
        // above, 220 - 84 = 136, floored at 0.
        minTitleScrollOffset = (int) Math.max(0, maxScroll - (1.5f * actionBarHeight));

        // Get the new minimum height for the image if the content is too short
        contentTooShortMinHeight = getResources().getDimensionPixelSize(R.dimen.flexibleSpace_contentTooShort_minHeight) + systemInsets.top;
        contentTooShortMinHeightWithSubtitle = getResources().getDimensionPixelSize(R.dimen.flexibleSpaceWithSubtitle_contentTooShort_minHeight) + systemInsets.top;

        // Set the padding of the RecyclerView
        if (useRecyclerView) {
            // The top padding equals the header height, so the first list item starts below the
            // image.
            recyclerView.setPadding(
                    recyclerView.getPaddingLeft(),
                    flexibleSpaceHeight,
                    recyclerView.getPaddingRight(),
                    recyclerView.getPaddingBottom()
            );
        }

        // Update the end offset of the pull-down refresh spinner
        swipeRefreshLayout.setProgressViewEndTarget(false, activity.setupHelper.dpToPx(20f) + actionBarHeight + systemInsets.top);
    }

    /**
     * Drops the last eight characters of the simple class name and lowercases the rest, e.g.
     * "ScoresFragment" gives "scores"; a name shorter than eight characters throws.
     */
    public String getPageKey() {
        String viewFragmentName = getClass().getSimpleName();
        return viewFragmentName.substring(0, viewFragmentName.length() - "fragment".length()).toLowerCase();
    }

    /**
     * Convenience entry for the ScrollView mode.
     */
    public void initScrollView() {
        initViews(false);
    }

    /**
     * Init everything!
     */
    public final void initViews(boolean useRecyclerView) {
        // Requires fragmentView to be inflated; the RecyclerView mode needs no
        // ObservableScrollView in the layout, and the ScrollView mode needs no recycler_view.
        this.useRecyclerView = useRecyclerView;

        imageView = fragmentView.findViewById(R.id.flexible_space_image);
        imageOverlay = fragmentView.findViewById(R.id.flexible_space_image_overlay);
        titleView = (TextView) fragmentView.findViewById(R.id.flexible_space_title);
        rightTextView = (TextView) fragmentView.findViewById(R.id.flexible_space_right_text);
        actionBarShadow = fragmentView.findViewById(R.id.action_bar_shadow);
        actionBarFakeShadow = fragmentView.findViewById(R.id.action_bar_fake_shadow);

        // Apply the system insets to the flexible space items container
        AppHolder.applyInsets(fragmentView.findViewById(R.id.flexible_space_items_container), "FlexibleSpaceItemsContainer", true, false, true, false);

        loadImage();

        // Makes the action bar transparent and gives its color to the image overlay
        actionBarWrapper.setBackgroundColor(0x00000000);
        imageOverlay.setBackgroundColor(actionBarColor);

        // Doubles the text size so that the title can be scaled down while scrolling
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * 2);
        // Runs after the size is doubled, so the text is laid out at the doubled size.
        setTitleText(getTitle());

        // Hide the title (and subtitle, when there is one) in the action bar, and set the one in the flexible space area
        activity.setTitle(null);
        toolbar.setTitle(null);
        toolbar.setSubtitle(null);

        // The "paddingBottom" and "paddingLeft" values of the title (in their final position)
        // and its scale, used to move and scale the title when the content is scrolling
        titlePaddingBottom = getResources().getDimensionPixelSize(R.dimen.flexibleSpace_title_paddingBottom);
        titlePaddingLeftDelta = getResources().getDimensionPixelSize(R.dimen.flexibleSpace_titleInActionBar_paddingLeft)
                - getResources().getDimensionPixelSize(R.dimen.flexibleSpace_title_paddingLeft);
        TypedValue out = new TypedValue();
        // Read as a raw float value rather than a dimension.
        activity.getResources().getValue(R.dimen.flexibleSpace_title_scale, out, true);
        titleScale = out.getFloat();

        // Set subtitle if we have one
        String subtitle = getSubtitle();
        // The separate subtitle view is used only in landscape or at 600dp and wider; narrower
        // portrait screens get the subtitle prefixed to the title by setTitleText.
        if (subtitle != null && (activity.setupHelper.isLandscape() || activity.setupHelper.getScreenWidthDp() >= 600)) {
            if (subtitleView == null)
                subtitleView = (TextView) fragmentView.findViewById(R.id.flexible_space_subtitle);
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        }

        // The same values for the subtitle
        subtitlePaddingBottom = getResources().getDimensionPixelSize(R.dimen.flexibleSpace_subtitle_paddingBottom);
        subtitlePaddingLeftDelta = getResources().getDimensionPixelSize(R.dimen.flexibleSpace_subtitleInActionBar_paddingLeft)
                - getResources().getDimensionPixelSize(R.dimen.flexibleSpace_subtitle_paddingLeft);
        out = new TypedValue();
        activity.getResources().getValue(R.dimen.flexibleSpace_subtitle_scale, out, true);
        subtitleScale = out.getFloat();

        if (!useRecyclerView) {
            scrollView = (ObservableScrollView) fragmentView.findViewById(R.id.observableScrollView);
            scrollView.setScrollViewCallbacks(this);

            // A layout listener on the scroll view content layout
            layoutListener = new FragmentLayoutListener(this, 0);

            View v = scrollView.getChildAt(0);
            // Listening on the content child means changes in content height trigger the listener.
            v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public final void onViewAttachedToWindow(View v) {
                }

                @Override
                public final void onViewDetachedFromWindow(View v) {
                    // Stops layout callbacks into the fragment once the content leaves the window.
                    scrollView.getChildAt(0).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            });

            // After the first time the ScrollView is laid out, set the scroll to the initial position
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new OneShotLayoutListener(scrollView, new FragmentRunnable(this, 1)));
        } else {
            LinearLayoutManagerAccurateOffset layoutManager = new LinearLayoutManagerAccurateOffset(RecyclerView.VERTICAL);
            // The layout manager is given an empty map of item heights before it is attached.
            layoutManager.itemHeights = new HashMap<>();
            recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                // Persists across callbacks and is never reset: e.g. offsets giving scrollY -30
                // then -50 raise it to 50, and a later scrollY of 10 is reported as 60.
                private int overscroll = 0;

                @Override
                public final void onScrolled(RecyclerView view, int dx, int dy) {
                    // Adding the header height puts RecyclerView offsets on the same scale as
                    // getScrollPosition.
                    int scrollY = view.computeVerticalScrollOffset() + flexibleSpaceHeight;

                    // Keep track of the largest negative offset seen so far and add it to scrollY
                    if (scrollY < 0 && (overscroll < 0 || scrollY < -overscroll)) {
                        overscroll = -scrollY;
                    }
                    FlexibleSpaceFragment.this.onScrollChanged(scrollY + overscroll, false, false);
                }
            });
            // A layout listener on the RecyclerView
            layoutListener = new FragmentLayoutListener(this, 1);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public final void onViewAttachedToWindow(View v) {
                }

                @Override
                public final void onViewDetachedFromWindow(View v) {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            });

            // After the first time the RecyclerView is laid out, set the scroll to the initial position
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new OneShotLayoutListener(recyclerView, new FragmentRunnable(this, 1)));
        }

        // Runs last because it reads the views bound above and sets the RecyclerView padding.
        updateLayout();
    }

    /**
     * Sets titleOffset and scrollRange, then reapplies the saved scrollValue, where a negative
     * value means no saved position.
     */
    public final void restoreScrollPosition2() {
        // After the ScrollView is measured, set its scroll and call
        // onScrollChanged to set the various elements in the right positions
        if (titleInImage && (activity.setupHelper.isLandscape() || activity.setupHelper.getScreenWidthDp() >= 600))
            titleOffset = (int) maxScroll;
        else
            titleOffset = flexibleSpaceHeight - (titleView.getBaseline() / 2)
                    - titlePaddingBottom - (actionBarHeight / 4)
                    - systemInsets.top;

        updateScrollRange();

        if (scrollValue >= 0) {
            // Positions all elements directly, not relying on the scroll call below to produce a
            // callback.
            onScrollChanged(scrollValue, false, false);
            // A saved offset larger than the current range is capped to it.
            int toScroll = Math.min(scrollValue, scrollRange);
            if (scrollView != null) {
                scrollView.scrollTo(0, toScroll);
            } else if (recyclerView != null) {
                // Scrolls by the difference from the current position, since RecyclerView is moved
                // relatively here.
                recyclerView.scrollBy(0, toScroll - getScrollPosition());
            }
        } else {
            onScrollChanged(0, false, false);
        }
    }

    /**
     * Returns true only when the measured range differs from the previous one; also refreshes
     * contentTooShort.
     */
    public final boolean updateScrollRange() {
        // The scroll range is only updated once the title offset has been set (> 0)
        if (titleOffset > 0) {
            int oldScrollRange = scrollRange;

            if (!useRecyclerView) {
                // Content height minus viewport height, floored at 0 when the content fits.
                scrollRange = Math.max(0, scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
            } else {
                scrollRange = recyclerView.computeVerticalScrollRange();
            }

            contentTooShort = scrollRange < titleOffset;

            if (scrollRange != oldScrollRange)
                return true;
        }
        return false;
    }

    public final void loadImage() {
        CETActivity activity = this.activity;

        String pageKey = getPageKey();
        ImageView imageView = (ImageView) this.imageView;
        // A simple class name cannot contain ':', so this branch needs getPageKey to be
        // overridden.
        if (pageKey.startsWith("custom:")) {
            String customImageName = pageKey.replace("custom:", "");
            String customImagePath = SyncManager.getCustomImagePath(customImageName);
            ImageLoader.load("file://".concat(customImagePath), imageView);
            return;
        }
        // E.g. key "scores" gives "flexible_scores" plus the loader's suffix plus ".webp".
        String imageFileName = "flexible_" + pageKey + ImageLoader.getImageSuffix(activity) + ".webp";
        ImageLoader.load(imageFileName, imageView);
    }

    public final void setRightText(String text, FlexibleSpaceFragment onClickListener) {
        // Keeps the view hidden if scrolling has already faded it below the 0.05 alpha threshold
        // used in onScrollChanged, or if it is suppressed.
        if (rightTextView.getAlpha() >= 0.05f && !rightTextSuppressed) {
            rightTextView.setVisibility(View.VISIBLE);
        }
        rightTextView.setText(text);
        rightTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_score, 0, 0, 0);
        if (onClickListener != null) {
            rightTextView.setOnClickListener(onClickListener);
        } else {
            rightTextView.setClickable(false);
        }
        int tintColor = AppUtils.resolveThemeData(R.attr.App_FlexibleSpaceRightTextDrawableTint, activity);
        // A resolved value of 0 is treated as no tint, leaving the drawable unfiltered.
        if (tintColor != 0) {
            rightTextView.getCompoundDrawables()[0].setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public final void setTitleText(String text) {
        // On narrow portrait screens the subtitle is shown in front of the title
        titleView.setText(( (activity.setupHelper.isPortrait() && (activity.setupHelper.getScreenWidthDp() < 600)) &&  getSubtitle() != null ? getSubtitle() + " • " : "") + text);
    }

    /**
     * Moves, scales and fades the flexible space elements according to the scroll position.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Scroll callbacks can arrive after the fragment is detached, so nothing is touched then.
        if (isAdded() && activity!=null && activity.setupHelper !=null) {
            // Safety measures
            scrollY = Math.min(scrollRange, scrollY);

            // The pull-down refresh gesture is only enabled at the top (with a delay so that it
            // does not get in the way of the scroll gesture) and disabled when scrolled
            if (scrollY == 0 && isRefreshEnabled() && !swipeRefreshLayout.isEnabled()) {
                fragmentView.postDelayed(new FragmentRunnable(this, 0), 200);
            } else if (scrollY > 0 && swipeRefreshLayout.isEnabled() && !swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setEnabled(false);
            }

            boolean contentShort = false;
            int maxSlide = 0;
            if (contentTooShort) {
                // When the content is too short, the image stops sliding so that part of it stays on screen
                maxSlide = Math.max(flexibleSpaceHeight - (subtitleView!=null ? contentTooShortMinHeightWithSubtitle : contentTooShortMinHeight), 0);
                contentShort = scrollY > maxSlide;
            }

            // Move the image and image overlay
            if (contentShort) {
                ((ClippableBottomCropImageView)imageView).bottomClip = (maxSlide+1)/2;
            } else {
                ((ClippableBottomCropImageView)imageView).bottomClip = (scrollY+1)/2;
            }

            imageView.invalidate();
            if (contentShort) {
                imageOverlay.setTranslationY(-maxSlide);
                imageView.setTranslationY(-maxSlide * 0.5f);
            } else {
                // The overlay follows the content until -maxScroll, then stays behind the action
                // bar; the image moves at half speed under the same limit.
                int minTranslationY = (int) -maxScroll;
                imageOverlay.setTranslationY(MathUtils.clamp(-scrollY, minTranslationY, 0));
                imageView.setTranslationY(MathUtils.clamp(-scrollY * 0.5f, minTranslationY, 0));
            }

            // Move the fake action bar shadow
            if (!useRecyclerView) {
                if (contentShort) {
                    actionBarFakeShadow.setTranslationY(scrollY - maxSlide);
                } else if (actionBarFakeShadow.getTranslationY() != 0) {
                    actionBarFakeShadow.setTranslationY(0);
                }
            } else {
                actionBarFakeShadow.setTranslationY(-scrollY);
            }

            if (titleSpaceView!=null) {
                // Move the title space view
                if (contentTooShort) {
                    if (activity.setupHelper.isLandscape() || (activity.setupHelper.getScreenWidthDp() >= 600)) {
                        titleSpaceView.setTranslationY(
                                MathUtils.clamp(flexibleSpaceHeight - scrollY,
                                        subtitleView!=null ? contentTooShortMinHeightWithSubtitle : contentTooShortMinHeight,
                                        flexibleSpaceHeight));
                    }
                } else {
                    // Follows the bottom of the image but never rises above the bottom of the
                    // action bar.
                    titleSpaceView.setTranslationY(
                            MathUtils.clamp(flexibleSpaceHeight - scrollY,
                                    actionBarHeight + systemInsets.top,
                                    flexibleSpaceHeight));
                }
            }

            // Update image overlay alpha
            float imageOverlayAlpha = MathUtils.clamp(
                    (contentShort ? maxSlide : (float) scrollY) / maxScroll, 0, 1);
            imageOverlay.setAlpha(imageOverlayAlpha);

            // Update title position and scale
            float titleScale = 0.5f;
            float scaleBeforeHalving = MathUtils.clamp(
                    (maxScroll - (contentShort ? (float) maxSlide : (float) scrollY))
                            / maxScroll, 0, this.titleScale - 1) + 1;
            titleScale *= scaleBeforeHalving;
            titleView.setPivotX(0f);
            titleView.setPivotY(0f);
            titleView.setScaleX(titleScale);
            titleView.setScaleY(titleScale);
            // Starts shifted by -delta and reaches 0 between minTitleScrollOffset and maxScroll;
            // e.g. delta 40, range 136 to 220 and scrollY 178 give -40 + 42 * 40 / 84 = -20.
            int titlePaddingLeft = -titlePaddingLeftDelta;
            if (!contentTooShort && scrollY >= minTitleScrollOffset) {
                titlePaddingLeft += (int) ((scrollY - minTitleScrollOffset) * titlePaddingLeftDelta / (maxScroll - minTitleScrollOffset));
            }
            titleView.setTranslationX(Math.min(0, titlePaddingLeft));
            // The scaled baseline stands in for the title's height.
            int titleHeight = (int) (titleView.getBaseline() * titleScale);
            int titleBottomY = flexibleSpaceHeight - titleHeight - titlePaddingBottom - systemInsets.top
                    - (contentShort ? maxSlide : scrollY);
            // Keeps the title at least a quarter of the action bar height below the inset, which
            // is where it stops in the action bar.
            int titleYDelta = Math.max(actionBarHeight / 4, titleBottomY);
            titleView.setTranslationY(titleYDelta + systemInsets.top);

            // Update title alpha (fades the title out near the end of the scrolling)
            if ((activity.setupHelper.isLandscape() || (activity.setupHelper.getScreenWidthDp() >= 600)) && !contentTooShort && titleInImage) {
                // Fading starts at maxScroll / 1.1 and uses a denominator just above 0.1 *
                // maxScroll; e.g. with maxScroll 220, scrollY 210 gives (231 - 220) / 22 = 0.5,
                // times 1.5 is 0.75, so alpha 0.25.
                if (scrollY >= maxScroll / 1.1f) {
                    float titleAlpha = 1f - MathUtils.clamp(((1.1f * (float) scrollY) - maxScroll)
                            / (0.100000024f * maxScroll), 0, 1) * 1.5f;
                    titleView.setAlpha(Math.max(0, titleAlpha));
                } else if (titleView.getAlpha() != 1.0f) {
                    titleView.setAlpha(1.0f);
                }
            } else if (titleView.getAlpha() != 1.0f) {
                titleView.setAlpha(1.0f);
            }

            // Update right text position and alpha
            if (rightTextView.getVisibility() != View.GONE) {
                // Lines up the right text's baseline with the title's scaled bottom.
                int rightTextYDelta = (titleYDelta + titleHeight) - rightTextView.getBaseline();
                rightTextView.setTranslationY(rightTextYDelta + systemInsets.top);

                // Fading starts at maxScroll / 4 in portrait; e.g. scrollY 110 of 220 gives (440 -
                // 220) / 660 * 1.5 = 0.5, so alpha 0.5.
                int scaleDown = activity.setupHelper.isLandscape() ? 2 : 4;
                if (scrollY >= maxScroll / scaleDown
                        && ((!activity.setupHelper.isLandscape() && activity.setupHelper.getScreenWidthDp() < 600) || !contentTooShort)) {
                    float rightTextAlpha = 1f - MathUtils.clamp((scaleDown * (float) (contentShort ? maxSlide : scrollY) - maxScroll) / ((scaleDown - 1) * maxScroll), 0, 1) * 1.5f;
                    rightTextView.setAlpha(Math.max(0, rightTextAlpha));
                } else if (rightTextView.getAlpha() != 1.0f) {
                    rightTextView.setAlpha(1.0f);
                }
                // Immediately stop it from being clickable if it is not visible anymore
                if (rightTextView.getAlpha() < 0.05f) {
                    rightTextView.setVisibility(View.INVISIBLE);
                } else if(!rightTextSuppressed) {
                    rightTextView.setVisibility(View.VISIBLE);
                }
            }

            // Subtitle (normal, scrolling subtitle)
            if (subtitleView != null && (activity.setupHelper.isLandscape() ||
                    activity.setupHelper.getScreenWidthDp() >= 600)) {

                // A resource scale of 1 or more shrinks toward 1 as scrollY nears maxScroll; below
                // 1 it grows from that scale to 1; too-short content keeps the resource scale.
                float subtitleScale = this.subtitleScale;
                if (this.subtitleScale >= 1) {
                    if (!contentTooShort) {
                        subtitleScale = MathUtils.clamp((maxScroll - (float) scrollY) / maxScroll, 0, this.subtitleScale - 1) + 1;
                    }
                } else {
                    if (!contentTooShort) {
                        subtitleScale = MathUtils.clamp(((float) scrollY - maxScroll) / maxScroll, this.subtitleScale - 1, 0) + 1;
                    }
                }
                subtitleView.setPivotX(0f);
                subtitleView.setPivotY(0f);
                subtitleView.setScaleX(subtitleScale);
                subtitleView.setScaleY(subtitleScale);
                int subtitlePaddingLeft = -subtitlePaddingLeftDelta;
                if (!contentTooShort && scrollY >= minTitleScrollOffset) {
                    subtitlePaddingLeft += (int) ((scrollY - minTitleScrollOffset) * subtitlePaddingLeftDelta / (maxScroll - minTitleScrollOffset));
                }
                subtitleView.setTranslationX(Math.min(0, subtitlePaddingLeft));
                int subtitleHeight = (int) (subtitleView.getBaseline() * subtitleScale);
                int subtitleBottomY = flexibleSpaceHeight - subtitleHeight - subtitlePaddingBottom - systemInsets.top
                        - (contentShort ? maxSlide : scrollY);
                // Unlike the title, the subtitle is floored at 0, so it can reach the top of the
                // inset area.
                int subtitleYDelta = Math.max(0, subtitleBottomY);
                subtitleView.setTranslationY(subtitleYDelta + systemInsets.top);

                // Fades from maxScroll / 3; e.g. scrollY 110 of 330 gives 0 and alpha stays 1, and
                // scrollY 220 gives 330 / 660 * 1.5 = 0.75, so alpha 0.25.
                if (!contentTooShort && !titleInImage && scrollY >= maxScroll / 3) {
                    float subtitleAlpha = 1f - MathUtils.clamp(((3 * (float) scrollY) - maxScroll)
                            / (2 * maxScroll), 0, 1) * 1.5f;
                    subtitleView.setAlpha(Math.max(0, subtitleAlpha));
                } else if (subtitleView.getAlpha() != 1.0f) {
                    subtitleView.setAlpha(1.0f);
                }

            }

            // Update action bar background
            if (actionBarWrapper != null) {
                // Alpha is 255 once collapsed and 0 otherwise; the colour's RGB is kept either
                // way.
                if (!contentTooShort && scrollY >= maxScroll) {
                    actionBarWrapper.setBackgroundColor((Math.min(255,
                                    Math.max(0, 0xFF)) << 24)
                                    | (actionBarColor & 0xffffff)
                    );
                } else {
                    actionBarWrapper.setBackgroundColor((Math.min(255,
                                    Math.max(0, 0x00)) << 24)
                                    | (actionBarColor & 0xffffff)
                    );
                }
            }

            // Action bar shadow
            if (!contentTooShort && scrollY >= maxScroll) {
                if (actionBarShadow != null) actionBarShadow.setVisibility(View.VISIBLE);
                actionBarFakeShadow.setVisibility(View.INVISIBLE);
            } else {
                if (actionBarShadow!= null) actionBarShadow.setVisibility(View.GONE);
                actionBarFakeShadow.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    @Override
    public final int getScrollPosition() {
        // Both branches use the scale onScrollChanged receives, the RecyclerView one by adding the
        // header height.
        if (scrollView != null) {
            return scrollView.getCurrentScrollY();
        } else if (recyclerView != null) {
            return recyclerView.computeVerticalScrollOffset() + flexibleSpaceHeight;
        }
        return 0;
    }

    @Override
    public boolean isRefreshEnabled() {
        // Pull-to-refresh is allowed only at the very top.
        return super.isRefreshEnabled() && getScrollPosition() == 0;
    }

    @Override
    public final void onShowFinished() {
        // Layout values must be fresh before titleOffset and the scroll position are derived from
        // them.
        updateLayout();
        restoreScrollPosition2();
    }

}
