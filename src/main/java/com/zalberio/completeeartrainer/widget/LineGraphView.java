/*
 * Plots up to four series as lines with round point markers, or as grouped vertical bars, over
 * horizontal grid lines, with a minimum and a maximum label and a color legend under the plot.
 * Setters store data or ranges, set dirty and call invalidate. While dirty, onDraw recomputes the
 * legend positions, grid coordinates, bar width and each series' screen points into plottedPoints.
 * Every later frame draws from those cached values. A value below minimumValue becomes a y of -1,
 * which drawing treats as a gap. Nothing is drawn until onSizeChanged has reported a nonzero width
 * and height.
 */
package com.zalberio.completeeartrainer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import f.h.d.a;

import java.util.ArrayList;

// This View class does not have the ability to draw labels on the x-axis
public class LineGraphView extends View {

  /**
   * Raw values, one list per series; addSeries keeps the list object it is given rather than a
   * copy.
   */
  public ArrayList<ArrayList<Float>> series;
  /**
   * Screen coordinates built from series (or pairSeries) in onDraw, one list per series in the
   * same order; a y of -1 marks a value below minimumValue.
   */
  public ArrayList<ArrayList<Pair<Float, Float>>> plottedPoints;

  /**
   * When non-empty in bar mode it replaces series as the data source, but series.size() still sets
   * how many groups are read, so it needs at least that many lists.
   */
  public ArrayList<ArrayList<Pair<Float, Float>>> pairSeries; // only for rendering as bars

  public boolean isBars = false;
  public boolean hideLabels = false;

  public int[] colors;
  public String[] labels;
  public float maximumValue;
  public float minimumValue;
  public String maximumLabel;
  public String minimumLabel;
  public int numberOfYAxisLines;

  public float graphLeft;
  public float graphRight;
  public float graphBottom;
  public float graphTop;

  public float plotLeft;
  public float plotRight;

  public float barWidth;

  public int width = 0;
  public int height = 0;

  /**
   * Four floats per series (x1, y1, x2, y2) for the short colored legend stroke, sized for the
   * four-series cap.
   */
  public float[] legendPoints;
  /**
   * Index 0 and 1 hold the left and right x of every grid line; index 2 onward hold each line's y,
   * from the bottom line (minimum) up to the top line (maximum).
   */
  public ArrayList<Float> gridCoordinates;

  public int lineWidth;
  public int pointRadius;
  public int bottomPadding;
  public int legendLineLength;
  public int legendStrokeWidth;
  public int legendTextSize;
  public int legendTextColor;
  public int legendTextMargin;
  public int legendRowHeight;
  public int gridLineWidth;
  public int gridColor;
  public int labelTextSize;
  public int labelColor;
  public int labelMargin;

  public Paint linePaint;
  public Paint pointPaint;
  public Paint legendPaint;
  public Paint legendTextPaint;
  public Paint gridPaint;
  public Paint labelPaint;

  public Rect textBounds;

  /**
   * Set by every change that affects layout; onDraw recomputes the cached geometry only while it
   * is true.
   */
  public boolean dirty;

  public LineGraphView(Context context, AttributeSet attrs) {
    super(context, attrs);

    colors = new int[4];
    labels = new String[4];
    maximumValue = 100; // 100%
    minimumValue = 0;
    maximumLabel = "100%";
    minimumLabel = "0%";
    numberOfYAxisLines = 6;

    series = new ArrayList<ArrayList<Float>>(4);
    pairSeries = new ArrayList<ArrayList<Pair<Float, Float>>>(4);

    legendPoints = new float[4 * 4];

    gridCoordinates = new ArrayList<Float>();

    plottedPoints = new ArrayList<ArrayList<Pair<Float, Float>>>(4);

    textBounds = new Rect();

    // The attributes are read by position within the LineGraph styleable, and the defaults are raw
    // pixel values.
    final TypedArray a =
        context.obtainStyledAttributes(attrs, com.zalberio.completeeartrainer.R.styleable.LineGraph);

    lineWidth = a.getDimensionPixelSize(0, 8);
    pointRadius = a.getDimensionPixelSize(1, 8);
    bottomPadding = a.getDimensionPixelSize(2, 64);

    legendLineLength = a.getDimensionPixelSize(5, 32);
    legendStrokeWidth = a.getDimensionPixelSize(4, 8);
    legendTextSize = a.getDimensionPixelSize(8, 24);
    legendTextColor = a.getColor(6, Color.parseColor("#FFFFFF"));
    legendTextMargin = a.getDimensionPixelSize(7, 16);
    legendRowHeight = a.getDimensionPixelSize(3, 40);

    gridLineWidth = a.getDimensionPixelSize(13, 1);
    gridColor = a.getColor(12, Color.parseColor("#444444"));
    labelTextSize = a.getDimensionPixelSize(10, 20);
    labelColor = a.getColor(9, Color.parseColor("#777777"));
    labelMargin = a.getDimensionPixelSize(11, 10);

    a.recycle();

    gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setStrokeWidth(gridLineWidth);
    gridPaint.setColor(gridColor);

    linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(lineWidth);

    pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    pointPaint.setStyle(Paint.Style.FILL);

    legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    legendPaint.setStyle(Paint.Style.STROKE);
    legendPaint.setStrokeWidth(legendStrokeWidth);

    legendTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    legendTextPaint.setColor(legendTextColor);
    legendTextPaint.setTextAlign(Paint.Align.LEFT);
    legendTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    legendTextPaint.setTextSize(legendTextSize);

    labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    labelPaint.setColor(labelColor);
    labelPaint.setTextAlign(Paint.Align.LEFT);
    labelPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    labelPaint.setTextSize(labelTextSize);

    dirty = true;
  }

  /**
   * A fifth series is ignored, because colors, labels and legendPoints have room for four; the new
   * series takes the next free slot index.
   */
  public void addSeries(int color, String label, ArrayList<Float> points) {
    if (series.size() >= 4) {
      return;
    }

    colors[series.size()] = color;
    labels[series.size()] = label;

    series.add(points);

    dirty = true;
    invalidate();
  }

  /**
   * colors and labels are left as they are, and the next addSeries overwrites them from slot 0.
   */
  public void clearData() {
    series.clear();
    pairSeries.clear();

    dirty = true;
    invalidate();
  }

  public void setMaximumValue(float maximumValue, String maximumLabel) {
    this.maximumValue = maximumValue;
    this.maximumLabel = maximumLabel;

    dirty = true;
    invalidate();
  }

  public void setMinimumValue(float minimumValue, String minimumLabel) {
    this.minimumValue = minimumValue;
    this.minimumLabel = minimumLabel;

    dirty = true;
    invalidate();
  }

  public float getMaximumValue() {
    return maximumValue;
  }

  public float getMinimumValue() {
    return minimumValue;
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Don't bother drawing if the view has not been resized yet
    if ((width == 0) || (height == 0)) {
      return;
    }

    if (dirty) { // If the view has been resized or if the data has changed
      dirty = false;

      graphLeft = getPaddingLeft();
      graphRight = width - getPaddingRight();
      graphBottom = height - getPaddingBottom();
      graphTop = getPaddingTop();

      float center = (graphLeft + graphRight) / 2;

      // With 1 or 2 series, each series gets its own row; with 3 or 4 series there are two rows
      // and two columns; hidden labels reserve no rows.
      int numberOfRows = hideLabels ? 0 : (series.size() <= 2 ? series.size() : (series.size() + 1) / 2);
      if (numberOfRows > 0) {
        // Keep the legend always within the horizontal padding bounds.
        for (int i = 0; i < series.size(); i++) {

          // 2 columns, up to 2 rows
          int x = i % 2;
          // This is the column: for 3 series (2 rows), i = 2 gives y = 1 and is drawn from the
          // center, while i = 0 and 1 stay at the left.
          int y = i / numberOfRows;

          legendPoints[i * 4] = (y > 0 ? center : graphLeft); // x
          // Centers the stroke in row x of the band reserved above graphBottom: with graphBottom
          // 1000, two rows and a row height of 40, row 0 sits at 940 and row 1 at 980.
          legendPoints[i * 4 + 1] =
              (graphBottom - (numberOfRows * legendRowHeight)) + (x + 1) * legendRowHeight
                  - (legendRowHeight / 2); // y
          legendPoints[i * 4 + 2] =
              legendPoints[i * 4] + legendLineLength; // x2
          legendPoints[i * 4 + 3] = legendPoints[i * 4 + 1]; // y2

        }
      }

      // The plot area ends above the legend band and bottomPadding, so every later y (grid,
      // points, bar bases) uses this reduced bottom.
      graphBottom = graphBottom - (numberOfRows * legendRowHeight + bottomPadding);

      gridCoordinates.clear();
      gridCoordinates.add(graphLeft);
      gridCoordinates.add(graphRight);

      for (int i = 0; i < numberOfYAxisLines; i++) {
        // Evenly spaced from bottom to top: with bottom 600, top 100 and 6 lines, the step is 100,
        // giving 600, 500, 400, 300, 200 and 100.
        gridCoordinates.add(graphBottom - (graphBottom - graphTop) / (numberOfYAxisLines - 1) * i);
      }

      barWidth = lineWidth;

      if (isBars && (series.size() > 0)) {
        int maxNumberOfBars = 0;
        if (pairSeries.size() > 0) {
          maxNumberOfBars = (series.size() + 1) * pairSeries.get(0).size();
        } else {
          maxNumberOfBars = (series.size() + 1) * series.get(0).size();
        }
        // Shrinks bars one pixel at a time until every bar, plus a one-bar gap per group, fits,
        // but never below 1: with lineWidth 8, 3 series of 10 values and a width of 200,
        // maxNumberOfBars is 40 and the width settles at 5.
        while ((barWidth > 1) && ((barWidth * maxNumberOfBars) > (graphRight - graphLeft))) {
          barWidth -= 1;
        }
      }

      linePaint.setStrokeWidth(barWidth);

      // If rendering mode is 'as line' the plot safe variables draw the left/right most x points
      // within points rendering area
      // If rendering mode is 'as bars' the plot safe variables draw a point at the beginning of the
      // column
      plotLeft = graphLeft + (isBars ? (series.size() / 2.0f) * barWidth : pointRadius);
      plotRight = graphRight - (isBars ? (series.size() / 2.0f) * barWidth : pointRadius);

      plottedPoints.clear();

      for (int i = 0; i < series.size(); i++) {

        ArrayList<Pair<Float, Float>> currentPlottedPoints = new ArrayList<Pair<Float, Float>>();

        if (isBars && (pairSeries.size() != 0)) {

          ArrayList<Pair<Float, Float>> currentSeries = pairSeries.get(i);
          for (int j = 0; j < currentSeries.size(); j++) {

            // Each pair adds two points at the same x, its first value at index 2j and its second
            // at 2j+1, which the bar drawing reads back in steps of two.
            Float x1 = (currentSeries.size() == 1) ? center : plotLeft +
                ((plotRight - plotLeft) * j / (currentSeries.size() - 1));
            Float y1 =
                (currentSeries.get(j).first < minimumValue) ? -1f
                    : (graphBottom - (graphBottom - graphTop)
                        * ((currentSeries.get(j).first - minimumValue) / (maximumValue - minimumValue)));
            currentPlottedPoints.add(new Pair<Float, Float>(x1, y1));

            Float x2 = (currentSeries.size() == 1) ? center : plotLeft +
                ((plotRight - plotLeft) * j / (currentSeries.size() - 1));
            Float y2 =
                (currentSeries.get(j).second < minimumValue) ? -1f
                    : (graphBottom - (graphBottom - graphTop)
                        * ((currentSeries.get(j).second - minimumValue) / (maximumValue - minimumValue)));
            currentPlottedPoints.add(new Pair<Float, Float>(x2, y2));
          }

        } else {

          ArrayList<Float> currentSeries = series.get(i);
          for (int j = 0; j < currentSeries.size(); j++) {

            // A single value is placed at the horizontal center; otherwise values are spread
            // evenly so the first lands on plotLeft and the last on plotRight.
            Float x = (currentSeries.size() == 1) ? center : plotLeft +
                ((plotRight - plotLeft) * j / (currentSeries.size() - 1));
            // Linear mapping from the value range to the plot height: with range 0 to 100, bottom
            // 600 and top 100, a value of 25 gives 600 − 500 × 0.25 = 475.
            Float y =
                (currentSeries.get(j) < minimumValue) ? -1f
                    : (graphBottom - (graphBottom - graphTop)
                        * ((currentSeries.get(j) - minimumValue) / (maximumValue - minimumValue)));
            currentPlottedPoints.add(new Pair<Float, Float>(x, y));
          }
        }

        plottedPoints.add(currentPlottedPoints);
      }
    }

    float leftX = gridCoordinates.get(0);
    float rightX = gridCoordinates.get(1);

    for (int i = 0; i < numberOfYAxisLines; i++) {
      canvas
          .drawLine(leftX, gridCoordinates.get(i + 2), rightX, gridCoordinates.get(i + 2), gridPaint);
    }

    String currentLabel;
    float currentLabelX;
    float currentLabelY;

    // Draw text for min value
    currentLabel = minimumLabel;
    currentLabelX = leftX;
    // The minimum label hangs below the bottom grid line; adding the text height moves its
    // baseline so the whole glyph sits under the margin.
    currentLabelY = gridCoordinates.get(2) + labelMargin;
    labelPaint.getTextBounds(currentLabel, 0, currentLabel.length(), textBounds);
    canvas.drawText(currentLabel, currentLabelX, currentLabelY + textBounds.height(), labelPaint);

    // Draw text for max value
    currentLabel = maximumLabel;
    currentLabelX = leftX;
    currentLabelY = gridCoordinates.get(numberOfYAxisLines + 1) - labelMargin;
    canvas.drawText(currentLabel, currentLabelX, currentLabelY, labelPaint);

    if (!hideLabels) {
      for (int i = 0; i < series.size(); i++) {

        // Draw legend
        legendPaint.setColor(colors[i]);
        canvas.drawLine(legendPoints[i * 4], legendPoints[i * 4 + 1], legendPoints[i * 4 + 2],
            legendPoints[i * 4 + 3], legendPaint);

        currentLabel = labels[i];
        currentLabelX = legendPoints[i * 4] + legendLineLength + legendTextMargin;
        currentLabelY = legendPoints[i * 4 + 1];
        legendTextPaint.getTextBounds(currentLabel, 0, currentLabel.length(), textBounds);
        // Subtracting exactCenterY centers the text vertically on the legend stroke's y instead of
        // placing its baseline there.
        canvas.drawText(currentLabel, currentLabelX, currentLabelY - textBounds.exactCenterY(),
            legendTextPaint);
      }
    }

    // Drawn in reverse, so series 0 is painted last and ends up on top where series overlap.
    for (int i = series.size() - 1; i >= 0; i--) {
      pointPaint.setColor(colors[i]);
      linePaint.setColor(colors[i]);

      ArrayList<Pair<Float, Float>> currentPlottedPoints = plottedPoints.get(i);

      if (!isBars) {
        for (int j = 0; j < currentPlottedPoints.size(); j++) {
          Float x = currentPlottedPoints.get(j).first;
          Float y = currentPlottedPoints.get(j).second;
          if (y > -1) {
            if (j > 0) {
              int previousEntryIndex = j - 1;
              boolean foundEntry = false;
              // Walks back to the nearest earlier visible point, but stops at index 0 without
              // testing it, so the check below decides what index 0 means.
              while ((previousEntryIndex > 0) && !foundEntry) {
                if (currentPlottedPoints.get(previousEntryIndex).second > -1) {
                  foundEntry = true;
                } else {
                  previousEntryIndex--;
                }
              }
              // If every earlier point is a gap, the segment starts at the left edge at the
              // current point's own height, which gives a flat lead-in.
              Float previousX =
                  ((previousEntryIndex == 0) && (currentPlottedPoints
                      .get(previousEntryIndex).second <= -1)) ? graphLeft
                      : currentPlottedPoints.get(previousEntryIndex).first;
              Float previousY =
                  (currentPlottedPoints.get(previousEntryIndex).second > -1) ? currentPlottedPoints
                      .get(previousEntryIndex).second : y;

              canvas.drawLine(previousX, previousY, x, y, linePaint);
            } else if (currentPlottedPoints.size() == 1) { // If there is one point we have to draw
              // a straight line for it
              canvas.drawLine(graphLeft, y, graphRight, y, linePaint);
            }
            canvas.drawCircle(x, y, pointRadius, pointPaint);
          } else {
            // A trailing gap extends the last visible point flat to the right edge; a gap anywhere
            // else draws nothing, and the next visible point bridges it.
            if (currentPlottedPoints.size() > 1) {
              if (j == currentPlottedPoints.size() - 1) {
                int previousEntryIndex = j - 1;
                boolean foundEntry = false;
                while ((previousEntryIndex > 0) && !foundEntry) {
                  if (currentPlottedPoints.get(previousEntryIndex).second > -1) {
                    foundEntry = true;
                  } else {
                    previousEntryIndex--;
                  }
                }
                Float previousX = currentPlottedPoints.get(previousEntryIndex).first;
                Float previousY = currentPlottedPoints.get(previousEntryIndex).second;
                if (previousY > -1) {
                  canvas.drawLine(previousX, previousY, graphRight, previousY, linePaint);
                }
              }
            }
          }
        }
      } else {
        // Spreads a group's bars symmetrically around each x: with 3 series and a width of 5, the
        // offsets are −5, 0 and +5.
        float offset = (i - ((series.size() - 1) / 2.0f)) * barWidth;

        if (pairSeries.size() == 0) {
          for (int j = 0; j < currentPlottedPoints.size(); j++) {
            Float x = currentPlottedPoints.get(j).first;
            Float y = currentPlottedPoints.get(j).second;
            if (y > -1) {
              canvas.drawLine(x + offset, graphBottom, x + offset, y, linePaint);
            }
          }
        } else {
          // For each pair, the bar for the second value is drawn first, in a color passed through
          // a.c, and the bar for the first value is then drawn over it in the series color.
          for (int j = 0; j < currentPlottedPoints.size(); j += 2) {

            linePaint.setColor(a.c(colors[i], 100));

            Pair<Float, Float> p = currentPlottedPoints.get(j + 1);

            // A missing second value skips the whole pair, so its first value is not drawn either.
            if (p.second <= -1) {
              continue;
            }

            Float x = p.first;
            Float y = p.second;
            canvas.drawLine(x + offset, graphBottom, x + offset, y, linePaint);

            linePaint.setColor(colors[i]);

            p = currentPlottedPoints.get(j);

            if (p.second <= -1) {
              continue;
            }

            x = p.first;
            y = p.second;
            canvas.drawLine(x + offset, graphBottom, x + offset, y, linePaint);
          }
        }
      }
    }
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    width = w;
    height = h;
    // Only records the size and marks the layout dirty; the system redraws after a size change,
    // and onDraw then recomputes.
    dirty = true;
  }

  public void setHideLabels(boolean hideLabels) {
    this.hideLabels = hideLabels;

    dirty = true;
    invalidate();
  }

  public void setIsBars(boolean isBars) {
    // Unlike the other setters, this neither marks the layout dirty nor invalidates, so the new
    // mode takes effect at the next resize or data change.
    this.isBars = isBars;
  }

  /**
   * At least 2 lines are needed, because the grid step divides by numberOfYAxisLines − 1, and the
   * max label reads the last grid y.
   */
  public void setNumberOfYAxisLines(int numberOfYAxisLines) {
    this.numberOfYAxisLines = numberOfYAxisLines;

    dirty = true;
    invalidate();
  }
}
