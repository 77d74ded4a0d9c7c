/*
 * Draws up to four series of Float values, either as lines with dots or as grouped vertical bars,
 * over evenly spaced horizontal grid lines with min and max labels and an optional colour legend
 * beneath. Setters and onSizeChanged only store state and set needsLayout. The next onDraw then
 * recomputes the plot rectangle, legend positions, grid heights, bar width and per-series pixel
 * points, caching them in fields that later draws reuse. Values map linearly from 0 at the plot
 * bottom to maximumValue at the top, and a negative value marks a missing point, stored with y -1
 * and skipped. In bar mode a filled seriesRanges replaces the values with pairs drawn as two
 * overlapping bars.
 */
package com.zalberio.completetrainerapps.widget;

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

import androidx.core.graphics.ColorUtils;

import com.zalberio.completeeartrainer.R;

import java.util.ArrayList;

public class LineGraphView extends View {

	public boolean bars = false;
	public boolean labelsHidden = false;
	/**
	 * Pixel sizes read from layout attributes; lineStrokeWidth is also the starting bar width that
	 * bar mode may shrink.
	 */
	public final int lineStrokeWidth;
	public final int pointRadius;
	public final int bottomMargin;
	public final int barThickness;
	public final int labelMargin;
	public final int legendRowHeight;
	public final int labelSpacing;
	public String minLabel = "0%";
	public float maximumValue = 100;
	public String maxLabel = "100%";
	public final Paint yAxisPaint;
	public final Paint linePaint;
	public final Paint pointPaint;
	public final Paint legendLinePaint;
	public final Paint legendLabelPaint;
	public final Paint axisLabelPaint;
	public int yAxisLineCount = 6;
	/**
	 * Indexed by series position in step with seriesValues; addSeries stops at four, the capacity
	 * of these arrays and of lineCoords.
	 */
	public final int[] seriesColors = new int[4];
	public final String[] seriesLabels = new String[4];
	public final ArrayList seriesValues = new ArrayList(4);
	/**
	 * Per series, a list of Float pairs; when non-empty in bar mode it is plotted instead of
	 * seriesValues, and its first list sets the bar count.
	 */
	public final ArrayList seriesRanges = new ArrayList(4);
	public int viewWidth = 0;
	public int viewHeight = 0;
	public float graphLeft;
	public float graphRight;
	public float graphTop;
	public float graphBottom;
	public float firstPointX;
	public float lastPointX;
	public float barWidth;
	/**
	 * Legend swatch endpoints, four floats (x1, y1, x2, y2) per series.
	 */
	public final float[] lineCoords = new float[16];
	/**
	 * Holds the grid's left and right x, then one y per grid line from the bottom line up to
	 * graphTop.
	 */
	public final ArrayList yAxisCoords = new ArrayList();
	/**
	 * Cached pixel Pair(x, y) lists, one per series, in the same order as seriesValues.
	 */
	public final ArrayList pointGroups = new ArrayList(4);
	public boolean needsLayout;
	public final Rect textBounds = new Rect();

	public LineGraphView(Context context, AttributeSet attrs) throws Exception {
		super(context, attrs);

		int defaultLineStrokeWidth = 8;
		int defaultPointRadius = 8;
		int defaultBottomMargin = 64;
		int defaultBarThickness = 32;
		int defaultSeparatorThickness = 8;
		int defaultSeparatorTextSize = 24;
		String defaultLabelColor = "#FFFFFF";
		int defaultLabelMargin = 16;
		int defaultLegendRowHeight = 40;
		int defaultAxisThickness = 1;
		String defaultAxisColor = "#444444";
		int defaultAxisTextSize = 20;
		String defaultAxisTextColor = "#777777";
		int defaultLabelSpacing = 10;
		int legendLineStrokeWidth;
		int labelTextSize;
		int labelColor;
		int yAxisStrokeWidth;
		int yAxisColor;
		int yAxisTextSize;
		int yAxisTextColor;
		// Sizes come back in pixels, and the literal defaults are used as raw pixels when an
		// attribute is absent.
		try (TypedArray a =
					 context.obtainStyledAttributes(attrs, R.styleable.LineGraphView)) {
			lineStrokeWidth = a.getDimensionPixelSize(
					R.styleable.LineGraphView_lineStrokeWidth, defaultLineStrokeWidth);
			pointRadius = a.getDimensionPixelSize(R.styleable.LineGraphView_pointRadius, defaultPointRadius);
			bottomMargin = a.getDimensionPixelSize(
					R.styleable.LineGraphView_bottomMargin, defaultBottomMargin);
			barThickness = a.getDimensionPixelSize(R.styleable.LineGraphView_barThickness, defaultBarThickness);
			legendLineStrokeWidth = a.getDimensionPixelSize(
					R.styleable.LineGraphView_legendLineStrokeWidth, defaultSeparatorThickness);
			labelTextSize = a.getDimensionPixelSize(
					R.styleable.LineGraphView_labelTextSize, defaultSeparatorTextSize);
			labelColor = a.getColor(
					R.styleable.LineGraphView_labelColor, Color.parseColor(defaultLabelColor));
			labelMargin = a.getDimensionPixelSize(R.styleable.LineGraphView_labelMargin, defaultLabelMargin);
			legendRowHeight = a.getDimensionPixelSize(
					R.styleable.LineGraphView_legendRowHeight, defaultLegendRowHeight);
			yAxisStrokeWidth = a.getDimensionPixelSize(
					R.styleable.LineGraphView_yAxisStrokeWidth, defaultAxisThickness);
			yAxisColor = a.getColor(
					R.styleable.LineGraphView_yAxisColor, Color.parseColor(defaultAxisColor));
			yAxisTextSize = a.getDimensionPixelSize(
					R.styleable.LineGraphView_yAxisTextSize, defaultAxisTextSize);
			yAxisTextColor = a.getColor(
					R.styleable.LineGraphView_yAxisTextColor, Color.parseColor(defaultAxisTextColor));
			labelSpacing = a.getDimensionPixelSize(R.styleable.LineGraphView_labelSpacing, defaultLabelSpacing);
		}

		yAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		yAxisPaint.setStyle(Paint.Style.STROKE);
		yAxisPaint.setStrokeWidth(yAxisStrokeWidth);
		yAxisPaint.setColor(yAxisColor);
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(lineStrokeWidth);
		pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointPaint.setStyle(Paint.Style.FILL);
		legendLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		legendLinePaint.setStyle(Paint.Style.STROKE);
		legendLinePaint.setStrokeWidth(legendLineStrokeWidth);
		legendLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		legendLabelPaint.setColor(labelColor);
		legendLabelPaint.setTextAlign(Paint.Align.LEFT);
		legendLabelPaint.setTypeface(
				Typeface.create("sans-serif", Typeface.NORMAL));
		legendLabelPaint.setTextSize(labelTextSize);
		axisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		axisLabelPaint.setColor(yAxisTextColor);
		axisLabelPaint.setTextAlign(Paint.Align.LEFT);
		axisLabelPaint.setTypeface(
				Typeface.create("sans-serif", Typeface.NORMAL));
		axisLabelPaint.setTextSize(yAxisTextSize);
		needsLayout = true;
	}

	public void setHideLabels(boolean hide) {
		labelsHidden = hide;
		needsLayout = true;
		invalidate();
	}

	/**
	 * Only stores the flag; bar width and point offsets follow at the next layout pass, which
	 * another setter or a size change requests.
	 */
	public void setIsBars(boolean isBars) {
		bars = isBars;
	}

	public void setNumberOfYAxisLines(int numberOfYAxisLines) {
		yAxisLineCount = numberOfYAxisLines;
		needsLayout = true;
		invalidate();
	}

	public final void addSeries(int color, String label, ArrayList values) {
		// A fifth series is silently ignored; colour and label go to the slot the new list will
		// occupy.
		if(seriesValues.size() >= 4) return;
		seriesColors[seriesValues.size()] = color;
		seriesLabels[seriesValues.size()] = label;
		// The list itself is stored, and its values are converted to points only at a layout pass.
		seriesValues.add(values);
		needsLayout = true;
		invalidate();
	}

	public final void clearSeries() {
		seriesValues.clear();
		seriesRanges.clear();
		needsLayout = true;
		invalidate();
	}

	public final void setMaximum(float maximum, String label) {
		maximumValue = maximum;
		maxLabel = label;
		needsLayout = true;
		invalidate();
	}

	public float getMaximumValue() {
		return maximumValue;
	}

	/**
	 * The plot always maps 0 to the bottom grid line, so this is fixed.
	 */
	public float getMinimumValue() {
		return 0f;
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until onSizeChanged has reported a non-zero size.
		if(viewWidth == 0 || viewHeight == 0) return;

		// Perform layout if values have changed
		if(needsLayout) {
			// Cleared first so the geometry computed below is reused until a setter or resize
			// marks it stale.
			needsLayout = false;

			// Calculate spacing and margins
			graphLeft = getPaddingLeft();
			graphRight = viewWidth - getPaddingRight();
			graphBottom = viewHeight - getPaddingBottom();
			graphTop = getPaddingTop();
			// Horizontal centre of the plot, used for the right legend column and for single-point
			// series.
			float halfWidth = (graphLeft + graphRight) / 2;

			// Legend rows below the graph, two columns when there are more than two series
			int rows = 0;
			// One legend row per series up to two series, otherwise two columns of (n + 1) / 2
			// rows, so three series give two rows.
			if(!labelsHidden) {
				rows = (seriesValues.size() <= 2) ?
						seriesValues.size() : (seriesValues.size() + 1) / 2;
			}
			int rh = legendRowHeight;
			if(rows > 0) {
				for(int i = 0; i < seriesValues.size(); i++) {
					// Here i % 2 picks the vertical slot and i / rows picks the horizontal half;
					// since rows never exceeds two, with four series indexes 0 and 1 fill the left
					// column top to bottom and 2 and 3 the right.
					int column = i % 2;
					int row = i / rows;
					lineCoords[4 * i] =
							graphLeft + ((row > 0) ? halfWidth - graphLeft : 0);
					// Each row is rh tall and the swatch sits at its middle, so two rows of 40 px
					// put the slots 60 and 20 px above the old bottom.
					lineCoords[4 * i + 1] =
							graphBottom - rows * rh + (column + 1) * rh - rh * 0.5f;
					lineCoords[4 * i + 2] = lineCoords[4 * i] + barThickness;
					lineCoords[4 * i + 3] = lineCoords[4 * i + 1];
				}
			}
			// The plot shrinks to leave room for the legend plus bottomMargin.
			graphBottom -= rows * rh + bottomMargin;

			// Calculate y axis lines
			yAxisCoords.clear();
			yAxisCoords.add(graphLeft); // x left
			yAxisCoords.add(graphRight); // x right
			// Lines are spaced evenly from graphBottom up to graphTop, so at least two are needed;
			// six lines over a 500 px span fall 100 px apart.
			for(int i = 0; i < yAxisLineCount; i++) {
				yAxisCoords.add(
						graphBottom - (graphBottom - graphTop) / (yAxisLineCount - 1) * i
				);
			}

			// Calculate stroke width
			barWidth = lineStrokeWidth;
			// Each point gets one slot per series plus one gap, and the width drops a pixel at a
			// time until all slots fit or it reaches 1: ten points, three series and a 600 px plot
			// bring a 20 px start down to 15 px.
			if(bars && !seriesValues.isEmpty()) {
				int maxPoints = 0;
				if(!seriesRanges.isEmpty()) {
					maxPoints = ((ArrayList)seriesRanges.get(0)).size();
				} else {
					maxPoints = ((ArrayList)seriesValues.get(0)).size();
				}
				maxPoints *= seriesValues.size() + 1;
				while(barWidth > 1 && maxPoints * barWidth > graphRight - graphLeft) {
					barWidth--;
				}
			}
			// Connecting lines share this width, which equals lineStrokeWidth outside bar mode.
			linePaint.setStrokeWidth(barWidth);

			// Calculate first and last point x
			float firstPointOffset = bars ?
					seriesValues.size() / 2f * barWidth : pointRadius;
			// Insets keep the end dots, or a centred group of bars, inside the plot; three bars of
			// 15 px inset by 22.5 px.
			firstPointX = graphLeft + firstPointOffset;
			lastPointX = graphRight - firstPointOffset;

			// Calculate points
			pointGroups.clear();
			for(int i = 0; i < seriesValues.size(); i++) {
				ArrayList points = new ArrayList();
				if(!bars || seriesRanges.isEmpty()) {
					ArrayList values = (ArrayList)seriesValues.get(i);
					for(int j = 0; j < values.size(); j++) {
						// Points are spread evenly from firstPointX to lastPointX, and a lone
						// point is centred.
						Float pointX = (values.size() == 1) ? halfWidth :
								firstPointX
										+ ((lastPointX - firstPointX) * j)
										/ (values.size() - 1);
						// Height is proportional to value over maximumValue, so with a 400 px span
						// and a maximum of 100 a value of 25 sits 100 px above the bottom;
						// negatives become the -1 marker.
						Float pointY = ((Float)values.get(j)) < 0 ? -1 :
								graphBottom
										- (graphBottom - graphTop)
										* ((Float)values.get(j) / maximumValue);
						points.add(Pair.create(pointX, pointY));
					}
				} else {
					// Each range adds two points at the same x, the pair's first value then its
					// second, so the list holds twice as many entries as there are ranges.
					ArrayList ranges = (ArrayList)seriesRanges.get(i);
					for(int j = 0; j < ranges.size(); j++) {
						Float minX = (ranges.size() == 1) ? halfWidth :
								firstPointX
										+ ((lastPointX - firstPointX) * j)
										/ (ranges.size() - 1);
						Float minY = ((Float)((Pair)ranges.get(j)).first) < 0 ? -1 :
								graphBottom
										- (graphBottom - graphTop)
										* ((Float)((Pair)ranges.get(j)).first / maximumValue);
						points.add(Pair.create(minX, minY));
						Float maxX = (ranges.size() == 1) ? halfWidth :
								firstPointX
										+ ((lastPointX - firstPointX) * j)
										/ (ranges.size() - 1);
						Float maxY = ((Float)((Pair)ranges.get(j)).second) < 0 ? -1 :
								graphBottom
										- (graphBottom - graphTop)
										* ((Float)((Pair)ranges.get(j)).second / maximumValue);
						points.add(Pair.create(maxX, maxY));
					}
				}
				pointGroups.add(points);
			}
		}

		// Draw y axis lines
		float xLeft = (float)yAxisCoords.get(0);
		// Reads the cached geometry, which is valid only after a layout pass has run with a
		// non-zero size.
		float xRight = (float)yAxisCoords.get(1);
		for(int i = 0; i < yAxisLineCount; i++) {
			canvas.drawLine(
					xLeft,
					(float)yAxisCoords.get(i + 2),
					xRight,
					(float)yAxisCoords.get(i + 2),
					yAxisPaint
			);
		}

		// Draw y axis labels
		int labelASC = labelSpacing;
		axisLabelPaint.getTextBounds(
				minLabel, 0, minLabel.length(), textBounds);
		// The minimum label hangs below the bottom line by labelSpacing plus its text height, and
		// the maximum label sits labelSpacing above the top line.
		canvas.drawText(minLabel, xLeft, (float)yAxisCoords.get(2) + labelASC +
						textBounds.height(),
				axisLabelPaint);
		canvas.drawText(maxLabel, xLeft, (float)yAxisCoords.get(yAxisLineCount + 1) - labelASC,
				axisLabelPaint);

		// Draw labels
		if(!labelsHidden) {
			for(int i = 0; i < seriesValues.size(); i++) {
				legendLinePaint.setColor(seriesColors[i]);
				canvas.drawLine(
						lineCoords[4 * i],
						lineCoords[4 * i + 1],
						lineCoords[4 * i + 2],
						lineCoords[4 * i + 3],
						legendLinePaint
				);
				String label = seriesLabels[i];
				// Text starts past the swatch and labelMargin, and subtracting exactCenterY
				// centres it vertically on the swatch.
				float x = lineCoords[4 * i] + barThickness + labelMargin;
				float y = lineCoords[4 * i + 1];
				legendLabelPaint.getTextBounds(
						label, 0, label.length(), textBounds);
				canvas.drawText(label, x, y - textBounds.exactCenterY(), legendLabelPaint);
			}
		}

		// Draw points
		for(int i = seriesValues.size() - 1; i >= 0; i--) {
			// Series are drawn in reverse so the first series ends up on top.
			pointPaint.setColor(seriesColors[i]);
			linePaint.setColor(seriesColors[i]);
			ArrayList points = (ArrayList)pointGroups.get(i);
			if(!bars) {
				for(int j = 0; j < points.size(); j++) {
					Pair point = (Pair)points.get(j);
					// Don't draw negative valued points
					if((float) point.second > -1) {
						// Draw lines between points
						if(j > 0) {
							// Walks back to the nearest earlier point that is not missing,
							// stopping at index 0 even when that one is missing too.
							int x = j - 1;
							boolean foundPreviousValidPoint = false;
							while(x > 0 && !foundPreviousValidPoint) {
								if((float) ((Pair)points.get(x)).second > -1) {
									foundPreviousValidPoint = true;
								} else {
									x--;
								}
							}
							Pair previousPoint = (Pair)points.get(x);
							// A run of missing points is bridged to the last valid point; with no
							// valid point before, a flat lead-in runs from graphLeft at this
							// point's height.
							canvas.drawLine(
									x == 0 && (float) previousPoint.second <= -1 ?
											graphLeft : (float) previousPoint.first,
									(float) previousPoint.second > -1 ?
											(float) previousPoint.second : (float) point.second,
									(float) point.first,
									(float) point.second,
									linePaint
							);
						} else if(points.size() == 1) {
							// A series with a single valid point is shown as a flat line across
							// the full width.
							canvas.drawLine(
									graphLeft,
									(float) point.second,
									graphRight,
									(float) point.second,
									linePaint
							);
						}
						// Draw the point
						canvas.drawCircle(
								(float) point.first,
								(float) point.second,
								pointRadius,
								pointPaint
						);
					} else if(points.size() > 1 && j == points.size() - 1) {
						// A missing last point extends the last valid point flat to graphRight.
						int x = j - 1;
						boolean foundPreviousValidPoint = false;
						while(x > 0 && !foundPreviousValidPoint) {
							if((float) ((Pair)points.get(x)).second > -1) {
								foundPreviousValidPoint = true;
							} else {
								x--;
							}
						}
						Pair previousPoint = (Pair)points.get(x);
						if((float) previousPoint.second > -1) {
							canvas.drawLine(
									(float) previousPoint.first,
									(float) previousPoint.second,
									graphRight,
									(float) previousPoint.second,
									linePaint
							);
						}
					}
				}
			} else {
				// Centres the group of bars on each x: with three series the offsets are
				// -barWidth, 0 and +barWidth.
				float offset = barWidth
						* (i - (seriesValues.size() - 1) / 2f);
				if(seriesRanges.isEmpty()) {
					for(int j = 0; j < points.size(); j++) {
						Pair point = (Pair)points.get(j);
						if((float) point.second > -1) {
							// Bars rise from graphBottom to the point's height with a stroke of
							// barWidth.
							canvas.drawLine(
									(float) point.first + offset,
									graphBottom,
									(float) point.first + offset,
									(float) point.second,
									linePaint
							);
						}
					}
				} else {
					for(int j = 0; j < points.size(); j += 2) {
						// The pair's second value is drawn first at alpha 100, then the first
						// value opaque over it; a missing second value skips the first as well.
						linePaint.setColor(ColorUtils.setAlphaComponent(seriesColors[i], 100));
						Pair min = (Pair)points.get(j + 1);
						if((float) min.second <= -1) continue;
						canvas.drawLine(
								(float) min.first + offset,
								graphBottom,
								(float) min.first + offset,
								(float) min.second,
								linePaint
						);
						linePaint.setColor(seriesColors[i]);
						Pair max = (Pair)points.get(j);
						if((float) max.second <= -1) continue;
						canvas.drawLine(
								(float) max.first + offset,
								graphBottom,
								(float) max.first + offset,
								(float) max.second,
								linePaint
						);
					}
				}
			}
		}
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Storing the size and marking layout stale lets the next onDraw recompute all geometry.
		viewWidth = w;
		viewHeight = h;
		needsLayout = true;
	}
}
