/*
 * Tints every compound drawable of a text view with the colour a colour state list gives for the
 * current drawable state, reapplied whenever that state changes.
 */
package com.zalberio.completetrainerapps.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.zalberio.completeeartrainer.R;
import androidx.appcompat.widget.AppCompatTextView;

public class TintableTextView extends AppCompatTextView {

	public final ColorStateList tintList;

	public TintableTextView(Context context, AttributeSet attrs) throws Exception {
		super(context, attrs);

		try (TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.TintableTextView, 0, 0)) {
			// Null when the attribute is absent, which leaves tinting off for the view's lifetime
			// since the field is final.
			tintList = a.getColorStateList(0);
		}

		// Applies the tint once for the initial state.
		drawableStateChanged();
	}

	@Override
	public final void drawableStateChanged() {
		super.drawableStateChanged();

		if(tintList != null) {
			Drawable[] drawables = getCompoundDrawables();
			for(Drawable drawable : drawables) {
				if(drawable != null) {
					// SRC_ATOP recolours only the drawable's opaque pixels, keeping its shape; an
					// unmatched state yields colour 0.
					drawable.setColorFilter(tintList.getColorForState(
							getDrawableState(), 0), PorterDuff.Mode.SRC_ATOP
					);
				}
			}
		}
	}
}
