// Plain stand-in for com.zalberio.utils.widget.ClippableBottomCropImageView of the app maker's private utility library, which cannot be had:
// a small working replacement with only the members the app calls.
package com.zalberio.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that scales its image to fill its width and height, keeping the bottom of the
 * image in view (cropping at the top), and that does not draw the lowest bottomClip pixels (the
 * flexible space header shrinks this way while the content scrolls over it).
 */
public class ClippableBottomCropImageView extends AppCompatImageView {
    public int bottomClip;

    public ClippableBottomCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ClippableBottomCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public ClippableBottomCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        updateMatrix();
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float scale = Math.max(viewWidth / (float) drawable.getIntrinsicWidth(),
                viewHeight / (float) drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Centred horizontally, bottom edges aligned
        matrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * scale) / 2f,
                viewHeight - drawable.getIntrinsicHeight() * scale);
        setImageMatrix(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bottomClip > 0) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), Math.max(0, getHeight() - bottomClip));
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
