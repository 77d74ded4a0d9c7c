/*
 * Places a floating action button on the lower edge of the flexible space and moves it as the
 * content scrolls. initScrollView sets the button up scaled to zero and unclickable, and reads its
 * offsets from resources. updateLayout derives the fade threshold from those offsets.
 * onScrollChanged repositions the button on each scroll. If the button has risen above fabOffset
 * it is hidden and faded; otherwise it is restored and shown. The fabShown flag stops show and
 * hide from restarting the same animation, and showing also waits for animationFinished and a
 * cleared fabSuppressed.
 */
package com.zalberio.completetrainerapps.fragments;

import android.view.View;

import com.zalberio.completeeartrainer.R;
import com.melnykov.fab.FloatingActionButton;

import unnamed.AppUtils;
import unnamed.ClickDispatcher;
import androidx.core.math.MathUtils;

public class FlexibleSpaceWithFloatingActionButtonFragment extends FlexibleSpaceFragment {

	public int fabOffset;
	public int fadeStartY;
	public FloatingActionButton floatingActionButton;
	public boolean fabShown;
	public boolean fabSuppressed;
	public int fabDeltaX, fabDeltaY;

	@Override
	public final void updateLayout() {
		super.updateLayout();
		// Taking the smaller of the action bar's bottom (top inset plus bar height) and fabOffset
		// means fading never starts below the point where the button is hidden.
		fadeStartY = Math.min(systemInsets.top + actionBarHeight, fabOffset);
	}

	@Override
	public final void initScrollView() {
		initViews(false);

		floatingActionButton = (FloatingActionButton) fragmentView.findViewById(R.id.floating_action_button);
		floatingActionButton.setVisibility(View.VISIBLE);
		floatingActionButton.setClickable(false);
		floatingActionButton.setColorNormal(actionBarColor);
		floatingActionButton.setColorPressed(AppUtils.darken(actionBarColor, 0.8f));
		floatingActionButton.setColorRipple(AppUtils.darken(actionBarColor, 1.1f));
		fabOffset = getResources().getDimensionPixelSize(R.dimen.floatingActionButton_offset);
		fabDeltaX = getResources().getDimensionPixelSize(R.dimen.floatingActionButton_deltaX);
		fabDeltaY = getResources().getDimensionPixelSize(R.dimen.floatingActionButton_deltaY);
		// Zero scale makes the first showFloatingActionButton grow the button in from nothing
		// rather than pop it in.
		floatingActionButton.setScaleX(0);
		floatingActionButton.setScaleY(0);
	}

	public void onFloatingActionButtonReady() {
	}

	public final void hideFloatingActionButton() {
		if (fabShown) {
			// Cancelling first lets a hide interrupt a show that is still running, so the shrink
			// starts from the current scale.
			floatingActionButton.animate().cancel();
			floatingActionButton.animate().scaleX(0).scaleY(0).setDuration(200).start();
			fabShown = false;
			floatingActionButton.setClickable(false);
		}
	}

	public final void showFloatingActionButton() {
		if (!fabShown && animationFinished && !fabSuppressed) {
			// hideFloatingActionButton clears clickable, so each show after a hide attaches a
			// fresh ClickDispatcher tagged 7.
			if (!floatingActionButton.isClickable()) {
				floatingActionButton.setClickable(true);
				floatingActionButton.setOnClickListener(new ClickDispatcher(7, this));
			}
			floatingActionButton.animate().cancel();
			floatingActionButton.animate().scaleX(1).scaleY(1).setDuration(200).start();
			fabShown = true;
		}
	}

	@Override
	public final void onScrollChanged(int scrollY, boolean isDrag, boolean dragging) {
		super.onScrollChanged(scrollY, isDrag, dragging);

		// Example: a flexibleSpaceHeight of 600, a width of 112 and a fabDeltaY of 56 give a
		// maximum of 544. A scrollY of 0 gives Y 544, a scrollY of 300 gives 244, and a scrollY of
		// 700 clamps to 0.
		int fabTranslationYMax = flexibleSpaceHeight - floatingActionButton.getWidth() + fabDeltaY;
		// The button's right edge is held fabDeltaX in from the overlay's right edge, less the
		// right system inset.
		int fabTranslationX = imageOverlay.getWidth() - systemInsets.right - floatingActionButton.getWidth() - fabDeltaX;
		int fabTranslationY = MathUtils.clamp(fabTranslationYMax - scrollY, 0, fabTranslationYMax);
		floatingActionButton.setTranslationX(fabTranslationX);
		floatingActionButton.setTranslationY(fabTranslationY);

		if(fabTranslationY < fabOffset) {
			hideFloatingActionButton();
			// Fade the button out as it moves up towards the top inset
			if(fabTranslationY < fadeStartY) {
				// Alpha is 1 at fadeStartY and 0 at the top inset, floored at 0. For example, a
				// top inset of 48, a fadeStartY of 160 and a Y of 104 give 56/112 = 0.5.
				float t = (fabTranslationY - systemInsets.top) / (float)(fadeStartY - systemInsets.top);
				t = Math.max(t, 0.0f);
				floatingActionButton.setAlpha(t);
			}
		}
		else {
			// Fading only ever lowers alpha, so it is restored here once the button is back below
			// fabOffset.
			if(floatingActionButton.getAlpha() != 1) {
				floatingActionButton.setAlpha(1);
			}
			showFloatingActionButton();
		}
	}
}
