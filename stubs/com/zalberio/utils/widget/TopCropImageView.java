// Plain stand-in for the missing vendor widget com.zalberio.utils.widget.TopCropImageView
// (a private library of the app's maker that cannot be had): an ImageView that scales its
// image to the view's width and keeps the top edge, cropping the bottom.
package com.zalberio.utils.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {

    public TopCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0) {
            // Scale to the full width; the matrix has no translation, so the top stays in place.
            float scale = (float) (r - l) / drawable.getIntrinsicWidth();
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }
}
