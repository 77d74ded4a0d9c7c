/*
 * Tints an image button with the colour that a colour state list from its layout attributes gives
 * for the current drawable state, reapplied as a colour filter on each state change.
 */
package com.zalberio.completetrainerapps.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zalberio.completeeartrainer.R;
import androidx.appcompat.widget.AppCompatImageButton;

public class TintableImageButton extends AppCompatImageButton {

	public ColorStateList tintList;

	public TintableImageButton(Context context, AttributeSet attrs) throws Exception {
		super(context, attrs);

		try (TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.TintableImageButton, 0, 0)) {
			// Null when the attribute is absent, which leaves the button untinted.
			tintList = a.getColorStateList(0);
		}

		drawableStateChanged();
	}

	@Override
	public final void drawableStateChanged() {
		super.drawableStateChanged();

		// The list is applied for the current drawable state.
		if(tintList != null) {
			// States with no matching entry fall back to colour 0.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0));
		}
	}

	/**
	 * Replaces the list and applies it at once for the current state.
	 */
	public void setColorFilter(ColorStateList tintList) {
		this.tintList = tintList;
		super.setColorFilter(tintList.getColorForState(getDrawableState(), 0));
	}
}
