package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Progress arc drawn around an achievement icon: starts at the top and runs clockwise over
 * sweepAngle degrees (0-360).
 */
public final class ArcView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final int strokeWidth;
    public final int sweepAngle;

    public ArcView(Context context, int strokeWidth, int color, int sweepAngle) {
        super(context);
        this.strokeWidth = strokeWidth;
        this.sweepAngle = sweepAngle;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // the stroke is centred on the oval, so inset by half of it to stay inside the view
        float half = strokeWidth / 2f;
        bounds.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawArc(bounds, -90f, sweepAngle, false, paint);
    }
}
