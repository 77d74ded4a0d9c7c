/*
 * Positions a floating action button over the bottom-right edge of the header image and moves it
 * up as the content scrolls. It shrinks the button away once it rises past an offset, and fades it
 * toward the status bar. setupFlexibleSpace must run before any scroll callback, because it looks
 * up the button and reads the offsets that onScrollChanged uses. hideFloatingActionButton and
 * showFloatingActionButton share the fabShown flag, so calling them on every scroll step starts an
 * animation only when the state changes; fabLocked and isVisible can block showing.
 */
package com.zalberio.completeeartrainer.fragments;

import android.os.Build;
import android.view.View;

import com.zalberio.completeeartrainer.R;
import com.melnykov.fab.FloatingActionButton;

import shared.ui.widget.util.ViewUtils;

/**
 * A base class that implements a flexible space layout with a floating action button.
 */
public class FlexibleSpaceWithFloatingActionButtonFragment extends FlexibleSpaceFragment {

    public FloatingActionButton floatingActionButton;
    public int fabDeltaX, fabDeltaY;
    public int fabOffset;
    /**
     * True once the grow animation has started; clicks are passed on only while this holds, so
     * tapping a shrinking button does nothing.
     */
    public boolean fabShown;
    /**
     * While set, showFloatingActionButton refuses to show the button; hiding is unaffected.
     */
    public boolean fabLocked;
    /**
     * Added to both positions; assigned only below API 21, otherwise it stays 0.
     */
    public int fabShadowOffset;
    /**
     * Vertical position below which the button fades; capped at fabOffset, so fading only happens
     * while the button is already hidden.
     */
    public int fabThreshold;

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        super.onScrollChanged(scrollY, firstScroll, dragging);

        // Unscrolled position: the bottom of the header image, shifted by fabDeltaY; the button
        // width is also used for its height here.
        final int maxTop = this.imageHeight - floatingActionButton.getWidth() + fabShadowOffset + fabDeltaY;
        final int maxLeft = imageOverlay.getWidth() - floatingActionButton.getWidth() + fabShadowOffset - fabDeltaX;
        // Follows the scroll upward, clamped to 0..maxTop; e.g. maxTop 500 and scrollY 120 give
        // 380, and scrollY 600 gives 0.
        final int upto = (int) ViewUtils.clamp(maxTop - scrollY, 0, maxTop);
        floatingActionButton.setTranslationX(maxLeft);
        floatingActionButton.setTranslationY(upto);

        if(upto < fabOffset) {
            hideFloatingActionButton();
            if(upto < fabThreshold) {
                // Linear fade from the threshold down to the status bar; with threshold 130 and
                // status bar 30, upto 80 gives (80-30)/(130-30) = 0.5, and anything below 30 is
                // clamped to 0.
                final float alpha = Math.max((float) (upto - statusBarHeight) / (float) (fabThreshold - statusBarHeight), 0);
                floatingActionButton.setAlpha(alpha);
            }
        } else {
            // Restores full opacity after an earlier scroll faded the button.
            if (floatingActionButton.getAlpha() != 1.0f) {
                floatingActionButton.setAlpha(1.0f);
            }
            showFloatingActionButton();
        }
    }

    @Override
    public void setupFlexibleSpace(String topImage) {
        setupFlexibleSpaceLayout(topImage, false);

        floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.floatingActionButton);
        floatingActionButton.setVisibility(View.VISIBLE);
        // Left unclickable until first shown; showFloatingActionButton treats "not clickable" as
        // "listener not attached yet".
        floatingActionButton.setClickable(false);
        floatingActionButton.setColorNormal(headerColor);
        floatingActionButton.setColorPressed(ViewUtils.scaleColor(headerColor, 0.8f));
        floatingActionButton.setColorRipple(ViewUtils.scaleColor(headerColor, 1.1f));

        fabOffset = getResources().getDimensionPixelSize(R.dimen.floatingActionButton_offset);
        fabDeltaX = getResources().getDimensionPixelSize(R.dimen.floatingActionButton_deltaX);
        fabDeltaY = getResources().getDimensionPixelSize(R.dimen.floatingActionButton_deltaY);
        // Fading starts at the action bar plus status bar height, but never above fabOffset.
        fabThreshold = Math.min(actionBarSize + statusBarHeight, fabOffset);
        if(Build.VERSION.SDK_INT < 21) {
            fabShadowOffset = 2 * getResources().getDimensionPixelSize(R.dimen.fab_shadow_size);
        }
        // Starts at zero scale, so the first show call animates it in.
        floatingActionButton.setScaleX(0);
        floatingActionButton.setScaleY(0);
    }

    public final void hideFloatingActionButton() {
        if(fabShown) {
            // Cancels a running grow animation so it can't override the shrink.
            floatingActionButton.animate().cancel();
            floatingActionButton.animate().scaleX(0).scaleY(0).setDuration(200).start();
            fabShown = false;
            floatingActionButton.setClickable(false);
        }
    }

    public final void showFloatingActionButton() {
        if(!fabShown && isVisible && !fabLocked) {
            // The listener is attached when the button is not clickable; hide clears clickability,
            // so the next show attaches it again.
            if(!floatingActionButton.isClickable()) {
                floatingActionButton.setClickable(true);
                floatingActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(fabShown) {
                            onFloatingActionButtonClick();
                        }
                    }
                });
            }
            floatingActionButton.animate().cancel();
            floatingActionButton.animate().scaleX(1).scaleY(1).setDuration(200).start();
            fabShown = true;
        }
    }

    /**
     * Called only while the button is shown; the default does nothing and subclasses override it.
     */
    public void onFloatingActionButtonClick() {

    }
}
