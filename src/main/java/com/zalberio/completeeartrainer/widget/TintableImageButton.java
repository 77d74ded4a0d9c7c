package com.zalberio.completeeartrainer.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button whose color filter follows the state list read from index 0 of its styleable.
 */
public class TintableImageButton extends ImageButton {
  public ColorStateList tintColors;

  public TintableImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context
        .obtainStyledAttributes(attrs, com.zalberio.completeeartrainer.R.styleable.TintableImageButton, 0, 0);
    tintColors = a.getColorStateList(0);
    a.recycle();

    drawableStateChanged(); // This is needed to set the initial drawable color
  }

  @Override
  public void drawableStateChanged() {
    super.drawableStateChanged();

    // A missing list leaves the filter as is. 0 is used when no state matches.
    if (tintColors != null) {
      setColorFilter(tintColors.getColorForState(getDrawableState(), 0));
    }
  }

  /**
   * Stores the list and applies it at once, stateful or not. The list must be non-null.
   */
  public void setColorFilter(ColorStateList tintColors) {
    this.tintColors = tintColors;
    super.setColorFilter(tintColors.getColorForState(getDrawableState(), 0));
  }
}
