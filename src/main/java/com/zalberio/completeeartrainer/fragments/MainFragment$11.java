/*
 * Global-layout listener that waits until the given view has a nonzero height, then sets the
 * continue card's background image to that height and unregisters itself. MainFragment registers
 * it on the card content each time it shows the continue card.
 */
package com.zalberio.completeeartrainer.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zalberio.completeeartrainer.R;

public class MainFragment$11 implements ViewTreeObserver.OnGlobalLayoutListener { 
	public final MainFragment fragment;
	public final View view;

	public MainFragment$11(MainFragment fragment, View view) {
		this.fragment = fragment;
		this.view = view;
	}
	
	@Override
	public void onGlobalLayout() {
		// A layout pass where the view still has height 0 does nothing, and the listener stays
		// registered for the next pass.
		if(view.getHeight() != 0) {
			View continueCardBackground = fragment.continueCard.findViewById(R.id.continue_card_background);
			ViewGroup.LayoutParams layoutParams = continueCardBackground.getLayoutParams();
			layoutParams.height = view.getHeight();
			continueCardBackground.setLayoutParams(layoutParams);

			fragment.continueCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}
}
