/*
 * Tints every compound drawable of a text view with the color that the styled ColorStateList gives
 * for the current drawable state, and reapplies the tint each time that state changes. The
 * constructor calls it once so the first frame already shows the tint.
 */
package com.zalberio.completeeartrainer.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class TintableTextView extends TextView {
  public ColorStateList tintColors;

  public TintableTextView(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context
        .obtainStyledAttributes(attrs, com.zalberio.completeeartrainer.R.styleable.TintableTextView, 0, 0);
    tintColors = a.getColorStateList(0);
    a.recycle();

    drawableStateChanged(); // This is needed to set the initial drawable color
  }

  @Override
  public void drawableStateChanged() {
    super.drawableStateChanged();

    if (tintColors != null) {
      Drawable[] compoundDrawables = getCompoundDrawables();
      for (int i = 0; i < compoundDrawables.length; i++) {
        if (compoundDrawables[i] != null) {
          // SRC_ATOP keeps each drawable's alpha shape and replaces its color; if no state
          // matches, 0 is used.
          compoundDrawables[i].setColorFilter(
              tintColors.getColorForState(getDrawableState(), 0),
              PorterDuff.Mode.SRC_ATOP);
        }
      }
    }
  }

}
