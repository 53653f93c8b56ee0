/*
 * Abstract base for graph renderers. It holds the host view, the shared parser, the raw
 * measurements and a multi-biomarker flag, and leaves setProperties, dataChanged and
 * renderViewport to subclasses. render chooses between an error message, a no-data message and
 * normal drawing. The viewport, scale and sizing hooks default to no-ops or zeros for subclasses
 * to override.
 */
package com.fentaza.ember.graphView;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.views.view.ReactViewGroup;

public abstract class GraphRenderer {
  private ReactViewGroup mParent;
  /**
   * Package-private so subclasses can read the raw map. setMeasurements stores it without calling
   * dataChanged.
   */
  ReadableMap mMeasurements;
  private GraphParser mParser;

  private boolean mIsMultiBio;

  private float mLabelTextSize = 96f;
  private int mLabelTextColor = Color.rgb(0, 0, 0);
  private Paint mLabelTextPaint;

  GraphRenderer(ReactViewGroup parent, GraphParser parser) {
    mParent = parent;
    mParser = parser;

    mLabelTextPaint = new Paint();
    mLabelTextPaint.setAntiAlias(true);
    mLabelTextPaint.setTextSize(mLabelTextSize);
    mLabelTextPaint.setColor(mLabelTextColor);
  }

  public GraphParser parser() {
    return mParser;
  }

  public void reset(RectF currentViewport) {

  }

  public void onScaleBegin(RectF currentViewport) {

  }

  public void onScaleEnd(RectF currentViewport) {

  }

  public abstract void setProperties(ReadableMap properties);

  public abstract void dataChanged();

  public Point onMeasure() {
    return new Point(0, 0);
  }

  public double onSizeChanged(Rect contentRect) {
    return 0;
  }

  /**
   * Calls dataChanged so the subclass rebuilds for the new mode.
   */
  public void setMultiBiomarker(boolean isMultiBiomarker) {
    mIsMultiBio = isMultiBiomarker;

    dataChanged();
  }

  public boolean isMultiBiomarker() {
    return mIsMultiBio;
  }

  public double initialZoom() {
    return 1f;
  }

  public ReactViewGroup parent() {
    return mParent;
  }

  public boolean noData() {
    return mMeasurements == null;
  }

  public boolean dataError() {
    return mMeasurements == null;
  }

  public abstract void renderViewport(Canvas canvas, Rect contentRect, RectF currentViewport, Rect labelArea, String message);

  public int axisWidth() {
    return 0;
  }

  public void drawString(Canvas canvas, Rect contentRect, String string, double x, double y, Paint labelTextPaint) {
    Paint.FontMetrics fontMetrics = labelTextPaint.getFontMetrics();

    labelTextPaint.setTextAlign(Paint.Align.CENTER);

    // Align.CENTER centers the text on x, and y is shifted so the text's vertical middle lands on
    // y: with ascent -90 and descent 22, the baseline goes to y + 34. x is relative to
    // contentRect.left, while y is absolute.
    canvas.drawText(string, contentRect.left + (float) x, (float) (y - (fontMetrics.ascent + fontMetrics.descent) / 2), labelTextPaint);
  }

  public void drawCenteredString(Canvas canvas, Rect contentRect, String string) {
    // Subtracts left because drawString adds it back.
    drawString(canvas, contentRect, string, contentRect.centerX() - contentRect.left, contentRect.centerY(), mLabelTextPaint);
  }

  public void render(Canvas canvas, Rect contentRect, RectF currentViewport, Rect labelArea) {
    if (dataError()) {
      renderViewport(canvas, contentRect, currentViewport, labelArea, "Data Error");
    } else if (noData()) {
      renderViewport(canvas, contentRect, currentViewport, labelArea, "No Data");
    } else {
      // Normal drawing passes null for labelArea and message, so renderViewport must accept nulls.
      renderViewport(canvas, contentRect, currentViewport, null, null);
    }
  }

  public void setMeasurements(ReadableMap measurements) {
    mMeasurements = measurements;
  }
}
