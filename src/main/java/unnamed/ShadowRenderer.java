/*
 * Holds the paints, path and gradient stop arrays used to draw shadows. It uses black at three
 * alpha levels, a dithered fill paint for corners and an edge paint copied from it.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowRenderer {
  /**
   * Alpha values 68, 20 and 0 out of 255 make the shadow fade from darker to fully transparent.
   */
  public final int COLOR_START_SHADOW = ColorUtils.setAlphaComponent(Color.BLACK, 68);
  public final int COLOR_MID_SHADOW = ColorUtils.setAlphaComponent(Color.BLACK, 20);
  public final int COLOR_END_SHADOW = ColorUtils.setAlphaComponent(Color.BLACK, 0);
  /**
   * These arrays are static and so shared by every instance; the color arrays start at all zeros,
   * and only the position arrays get values below.
   */
  public static final int[] edgeColors = new int[4];
  public static final float[] edgePositions = new float[4];
  public static final int[] cornerColors = new int[3];
  public static final float[] cornerPositions = new float[3];
  public final Paint cornerPaint;
  public final Paint edgePaint;
  public final Path path = new Path();
  public final Paint clearPaint = new Paint();
  public final Paint startShadowPaint = new Paint();
  
  public ShadowRenderer() {
    this.startShadowPaint.setColor(COLOR_START_SHADOW);
    this.clearPaint.setColor(0);
    // The edge paint below copies these settings.
    this.cornerPaint = new Paint(Paint.DITHER_FLAG);
    this.cornerPaint.setStyle(Paint.Style.FILL);
    this.edgePaint = new Paint(this.cornerPaint);
  }
  
  static {
    cornerPositions[0] = 0.0F;
    cornerPositions[1] = 0.5F;
    cornerPositions[2] = 1.0F;
    // edgePositions[1] is left at 0.0, so the first two edge stops share position 0.
    edgePositions[0] = 0.0F;
    edgePositions[2] = 0.5F;
    edgePositions[3] = 1.0F;
  }
}
