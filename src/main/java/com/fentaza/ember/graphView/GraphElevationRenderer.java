/*
 * Draws an elevation chart for a React Native view group onto an Android canvas, using a virtual
 * space 850 units wide and 1000 units high whose plot rows run from 870 at the bottom to 100 at
 * the top. Zoom and pan arrive as a scaler rect in [-1, 1], which is mapped to normalized
 * positions in [0, 1] along the model's time axis; toAxisValue turns those positions into
 * milliseconds. On each frame renderViewport first refreshes the axis range from the GraphModel,
 * then draws the axis labels, and inside a viewport clip draws grid lines, a half-speed scrolling
 * background, per-bar date labels and a bar with a pin for each visible data point. mBarWidth must
 * be set by reset or a scale callback before the graph body draws, and dataChanged and
 * setProperties feed the model.
 */
package com.fentaza.ember.graphView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.fentaza.ember.R;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.views.view.ReactViewGroup;

import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Uses parent(), parser(), mMeasurements and drawCenteredString from GraphRenderer without
 * declaring them here.
 */
class GraphElevationRenderer extends GraphRenderer {
  // Labels on horizontal Axis
  private static int H_AXIS_LABELS = 4;

  private Paint           mLabelTextPaint;
  private Paint           mGridPaint;
  private Paint           mDotPaint;
  private Paint           mBarPaint;
  private Paint           mPinFillPaint;
  private Paint           mInnerPinFillPaint;
  private Paint           mLegendPaint;
  private Paint           mParamValueLargePaint;
  private Paint           mParamValueSmallPaint;

	private double          mHorizontalAxisStart;
	private double          mHorizontalAxisEnd;
  /**
   * Horizontal scale from the previous frame, used to tell a pure pan (scale unchanged) from a
   * zoom. A value of 0 means no frame has been drawn yet.
   */
  private double          mPreviousHScaleFactor = 0.0;
  /**
   * Pixel offset of the background tile pair. It changes only on pan frames, so the background
   * holds still while zooming.
   */
  private double          mBackgroundHorizontalOffset = 0.0;

  private int             mLabelSeparation      = 5;
  private float           mLabelTextSize        = 24;
  private int             mLabelTextColor       = Color.rgb(0x00, 0x00, 0x00);

  private float           mGridThickness        = 2.0f;
  private int             mGridColor            = Color.rgb(0xaa, 0xaa, 0xaa);

  private int             mDotColor             = Color.argb(255, 194, 0, 0);
  private int             mBarColor             = Color.argb(255, 194, 0, 0);
  /**
   * Integer arithmetic gives an alpha of 510 / 10 = 51, about 20% opacity.
   */
  private int             mPinFillColor         = Color.argb(255*2/10, 194, 0, 0);
  private int             mInnerPinFillColor    = Color.argb(255*2/10, 194, 0, 0);
  private int             mLegendColor          = Color.argb(150, 112, 87, 193);
  private int             mBackgroundColor      = Color.rgb(0xe0, 0xe0, 0xe0);
  private int             mParamValueColor      = Color.rgb(0xff, 0xff, 0xff);
  /**
   * Fractions of the pixels-per-visible-week value, not pixel sizes; drawGraphUnclipped multiplies
   * them to get text sizes on each frame.
   */
  private float           mParamValueLargeSize  = 0.2f;
  private float           mParamValueSmallSize  = 0.15f;

  /**
   * Width of one date bar in normalized axis units [0, 1]. It stays 0 until updateBarWidth runs,
   * and drawGraphUnclipped stops early while it is 0.
   */
  private double          mBarWidth;

  private ArrayList<Drawable>	painImages;
  private ArrayList<Drawable>	emotionImages;
  private Drawable              mBackgroundImage;
  private double                mDensity;

  /**
   * Pixel width of twelve zeros at the label text size, measured once; axisWidth reserves this
   * much room for labels.
   */
  private int mMaxLabelWidth;

  private GraphModel        mModel;
  private SimpleDateFormat  mDayFormat;
  private SimpleDateFormat  mMonthFormat;
  private SimpleDateFormat  mMonthYearFormat;
  private SimpleDateFormat  mYearFormat;
  private SimpleDateFormat  mDateFormat;


  /**
   * API 21 and later use the theme-aware overload with the context's theme. Older releases use the
   * overload without a theme. In both cases the resources come from the parent view.
   */
  private Drawable getDrawableCompat(int id, Context context) {
    if (Build.VERSION.SDK_INT >= 21){
      return parent().getResources().getDrawable(id, context.getTheme());
    }else{
      return parent().getResources().getDrawable(id);
    }
  }

  /**
   * Paints, date formats and icons are built before loadData creates mModel, so nothing in this
   * constructor may touch the model before its last line. The six pain and six emotion icons are
   * indexed by vertical step number in drawVerticalAxis.
   */
  GraphElevationRenderer(ReactViewGroup parent, GraphParser parser, Context context) {
    super(parent, parser);


    Paint p = new Paint();
    p.setAntiAlias(true);
    p.setTextSize(mLabelTextSize);
    String dummy = "000000000000"; // big string should work with most fonts.
    // Measured with a separate paint because mLabelTextPaint is not created until initPaints runs.
    mMaxLabelWidth = (int) p.measureText(dummy);

    initPaints();

    // The patterns use the default locale. barStringFromStartDate passes millisecond values as
    // doubles, which DateFormat.format(Object) accepts as a Number.
    mDayFormat = new SimpleDateFormat("d");
    mMonthFormat = new SimpleDateFormat("MMM");
    mMonthYearFormat = new SimpleDateFormat("MMMM yyyy");
    mYearFormat = new SimpleDateFormat("yyyy");
    mDateFormat = new SimpleDateFormat("MM/dd");

    painImages = new ArrayList<Drawable>();
    painImages.add(getDrawableCompat(R.drawable.filter_activity_icon_pain_active_1, context));
    painImages.add(getDrawableCompat(R.drawable.filter_activity_icon_pain_active_2, context));
    painImages.add(getDrawableCompat(R.drawable.filter_activity_icon_pain_active_3, context));
    painImages.add(getDrawableCompat(R.drawable.filter_activity_icon_pain_active_4, context));
    painImages.add(getDrawableCompat(R.drawable.filter_activity_icon_pain_active_5, context));
    painImages.add(getDrawableCompat(R.drawable.filter_activity_icon_pain_active_6, context));

    emotionImages = new ArrayList<Drawable>();
    emotionImages.add(getDrawableCompat(R.drawable.filter_activity_icon_emo_active_1, context));
    emotionImages.add(getDrawableCompat(R.drawable.filter_activity_icon_emo_active_2, context));
    emotionImages.add(getDrawableCompat(R.drawable.filter_activity_icon_emo_active_3, context));
    emotionImages.add(getDrawableCompat(R.drawable.filter_activity_icon_emo_active_4, context));
    emotionImages.add(getDrawableCompat(R.drawable.filter_activity_icon_emo_active_5, context));
    emotionImages.add(getDrawableCompat(R.drawable.filter_activity_icon_emo_active_6, context));

    mBackgroundImage = getDrawableCompat(R.drawable.elevation_background, context);

    // Pixels per density-independent pixel; the model uses it when computing axis metrics.
    mDensity = context.getResources().getDisplayMetrics().density;

    // Replaces the model with a fresh one built from default filter properties and a default
    // biomarker, then caches its axis range.
    loadData();
  }

  private void initPaints() {
	  mLabelTextPaint = new Paint();
	  mLabelTextPaint.setAntiAlias(true);
	  mLabelTextPaint.setTextSize(mLabelTextSize);
	  mLabelTextPaint.setColor(mLabelTextColor);

	  mGridPaint = new Paint();
	  mGridPaint.setStrokeWidth(mGridThickness);
	  mGridPaint.setColor(mGridColor);
	  mGridPaint.setStyle(Paint.Style.STROKE);

    mDotPaint = new Paint();
    mDotPaint.setColor(mDotColor);
    mDotPaint.setStyle(Paint.Style.FILL);
    mDotPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

    mBarPaint = new Paint();
    mBarPaint.setColor(mBarColor);
    mBarPaint.setStyle(Paint.Style.FILL);
    mBarPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

    mPinFillPaint = new Paint();
    mPinFillPaint.setColor(mPinFillColor);
    mPinFillPaint.setStyle(Paint.Style.FILL);
    mPinFillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

    mInnerPinFillPaint = new Paint();
    mInnerPinFillPaint.setColor(mInnerPinFillColor);
    mInnerPinFillPaint.setStyle(Paint.Style.FILL);
    mInnerPinFillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

    mLegendPaint = new Paint();
    mLegendPaint.setAntiAlias(true);
    mLegendPaint.setTextSize(mLabelTextSize);
    mLegendPaint.setColor(mLegendColor);
    mLegendPaint.setStyle(Paint.Style.FILL);
    mLegendPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

    // No text size is set here; drawGraphUnclipped sets it on every frame from the visible time
    // span.
    mParamValueLargePaint = new Paint();
    mParamValueLargePaint.setAntiAlias(true);
    mParamValueLargePaint.setColor(mParamValueColor);
    mParamValueLargePaint.setTextAlign(Paint.Align.LEFT);

    mParamValueSmallPaint = new Paint();
    mParamValueSmallPaint.setAntiAlias(true);
    mParamValueSmallPaint.setColor(mParamValueColor);
    mParamValueSmallPaint.setTextAlign(Paint.Align.LEFT);

    // Resets the relative value sizes to the same fractions as the field initializers.
    mParamValueLargeSize = 0.2f;
    mParamValueSmallSize = 0.15f;
  }

  /**
   * Reports no fixed width and a fixed height of one label line: the absolute value of the font's
   * top metric, which is negative above the baseline.
   */
  public Point onMeasure() {
    Paint p = new Paint();
    p.setAntiAlias(true);
    p.setTextSize(mLabelTextSize);
    int pixelsPerLabelChar = (int) Math.abs(p.getFontMetrics().top);

    int fixedWidth = 0;
    int fixedHeight = pixelsPerLabelChar;

    return new Point(fixedWidth, fixedHeight);
  }

  // Return distance between start of label and edge of horizontal axis.
  public int axisWidth() {
    return mMaxLabelWidth + mLabelSeparation;
  }

  /**
   * Maps scaler edges from [-1, 1] to [0, 1] and splits the visible part into H_AXIS_LABELS bars.
   * For example, a full view (-1..1 becomes 0..1) gives 0.25; a view of -0.5..0.5 becomes
   * 0.25..0.75 and gives 0.125.
   */
  private void updateBarWidth(RectF scaler) {
	  double start = (scaler.left + 1.0f) / 2.0f;
	  double end = (scaler.right + 1.0f) / 2.0f;

	  mBarWidth = (end - start) / H_AXIS_LABELS;
  }

  /**
   * One of the calls that makes mBarWidth positive. Without it, or a scale callback,
   * drawGraphUnclipped draws nothing.
   */
  public void reset(RectF scaler) {
    updateBarWidth(scaler);
  }
  
	@Override
	public void onScaleBegin(RectF scaler) {
		updateBarWidth(scaler);
	}

  @Override
  public void onScaleEnd(RectF scaler) {
    updateBarWidth(scaler);
  }

  /**
   * Refreshes the axis range with an empty scaler rect. It then returns how much of the full time
   * axis sixteen days cover; for an axis spanning 160 days this gives 0.1.
   */
  @Override
  public double onSizeChanged(Rect viewport) {
	  RectF scaler = new RectF();

	  recomputeMetrics(viewport, scaler);

	  // sixteen days in ms
	  return 16.0 * 24 * 60 * 60 * 1000 / (mHorizontalAxisEnd - mHorizontalAxisStart);
  }

	/**
	 * Reads the axis range straight from the model without recomputing it, and returns the
	 * fraction of the axis that nine weeks cover; for an axis spanning 630 days this gives 0.1.
	 */
	@Override
	public double initialZoom() {
		mHorizontalAxisStart = mModel.getHorizontalAxisStart();
		mHorizontalAxisEnd = mModel.getHorizontalAxisEnd();

		// nine weeks in ms
		return 63.0 * 24 * 60 * 60 * 1000 / (mHorizontalAxisEnd - mHorizontalAxisStart);
	}

	/**
	 * Must run before toAxisValue or any point placement, because both read the cached axis start
	 * and end set here.
	 */
	private void recomputeMetrics(Rect viewport, RectF scaler) {
		mModel.computeElevationAxisMetrics(viewport, scaler, mDensity);
		mHorizontalAxisStart = mModel.getHorizontalAxisStart();
        mHorizontalAxisEnd = mModel.getHorizontalAxisEnd();
    }

  /**
   * The axis labels are drawn before the clip so text outside the viewport still shows, for
   * example the vertical axis at half the left margin. The grid, graph and centered label are then
   * clipped to the viewport, and restoreToCount removes that clip.
   */
  @Override
  public void renderViewport(Canvas c, Rect viewport, RectF scaler,
                             Rect labelArea, String label) {
    recomputeMetrics(viewport, scaler);

    // Fill the background with our background color.
    c.drawColor(mBackgroundColor);

    drawHorizontalAxisLowerLabel(c, viewport, scaler);
    drawVerticalAxis(c, viewport, false);

    int saveCount = c.save();
    c.clipRect(viewport);

    drawBackingLinesUnclipped(c, viewport, scaler);
    drawGraphUnclipped(c, viewport, scaler);

    if (labelArea != null && label != null) {
      drawCenteredString(c, labelArea, label);
    }

    c.restoreToCount(saveCount);
  }
  
  /**
   * Draws a translucent circle of diameter piW with a thin border. Inside it sits one small dot
   * per value returned for this index, placed in a row; each dot's height shows its elevation
   * relative to the others. mBarPaint is switched to STROKE while drawing and set back to FILL at
   * the end, because the bars drawn later with it need FILL.
   */
  private void drawInnerPinUnclipped(Canvas c, float cx, float cy, float piW, int day) {
    float r = piW / 2;
    // The outer border is 5% of the radius and the dot borders are 2.5%.
    float borderSize = (1f - 0.95f) * r;
    float dotBorderSize = (1f - 0.975f) * r;

    c.drawCircle(cx, cy, r, mPinFillPaint);
    mBarPaint.setStyle(Paint.Style.STROKE);
    mBarPaint.setStrokeWidth(borderSize);
    c.drawCircle(cx, cy, r, mBarPaint);
    mBarPaint.setStrokeWidth(dotBorderSize);

    List<ElevationPoint> ep = mModel.getElevationDayValues(day);
    int numPoints = ep.size();
    // Call this ratio g. Center-to-center spacing is (1 - g) dot diameters, so with several dots
    // neighbours overlap by g diameters.
    float r_dotsPercentJustOne = numPoints == 1 ? 1f / 2 : 1f / 5;    // gap between dots, in dot diameters
    float r_dotDeltaFactor = 0.975f;
    // This equals piW / ((1 - g)·n + 3g). One point gives g = 0.5 and d = piW / 2. Three points
    // give g = 0.2 and d = piW / 3. The denominator stays positive for any count.
    float d_dots = piW / (2 * r_dotsPercentJustOne + (1f - numPoints) * r_dotsPercentJustOne + numPoints);    // display diameter
    float r_dots = d_dots / 2;
    float view_dotsDeltaX = (1f - r_dotsPercentJustOne) * d_dots;
    // The dots spread vertically over a quarter of the pin's diameter, centered on cy.
    double dotsEstimatedDeltaY = piW * 0.25;

    // Puts the row symmetric about cx. One point lands at cx; three points land at cx ± 0.267·piW
    // with one at cx.
    float x = cx - r + (r_dotsPercentJustOne + 0.5f) * d_dots;
    float minDataH = 0f, maxDataH = 0f;
    // The first element seeds the minimum and maximum. An empty list leaves both at 0 and the
    // drawing loop does nothing.
    for (ElevationPoint elevationPoint : ep) {
      if (elevationPoint == ep.get(0)) {
        minDataH = elevationPoint.e;
        maxDataH = elevationPoint.e;
      } else {
        if (elevationPoint.e < minDataH) minDataH = elevationPoint.e;
        if (elevationPoint.e > maxDataH) maxDataH = elevationPoint.e;
      }
    }
    for (ElevationPoint elevationPoint : ep) {
      double dY = 0;
      // When all elevations are equal every dot stays at cy, which also avoids dividing by zero.
      // Otherwise the lowest value gets +D/2 (drawn lower on screen) and the highest gets -D/2.
      if (maxDataH != minDataH)
        dY = dotsEstimatedDeltaY / 2 - ((elevationPoint.e - minDataH) * dotsEstimatedDeltaY) / (maxDataH - minDataH);
      float y = (float) (cy + dY);
      c.drawCircle(x, y, r_dotDeltaFactor * r_dots, mInnerPinFillPaint);
      c.drawCircle(x, y, r_dots, mBarPaint);
      // The text is scaled by dot diameter over pin diameter, so it shrinks along with the dots.
      drawPinText(c, elevationPoint.v, x, y, d_dots / piW);
      x += view_dotsDeltaX;
    }
    mBarPaint.setStyle(Paint.Style.FILL);
  }

  /**
   * Formats the value to one decimal and splits it just after the locale's decimal separator. The
   * integer part and separator use the large paint and the digit after it uses the small one; for
   * example 12.3 becomes "12." large and "3" small. Both sizes are multiplied by factor for this
   * call only and then restored. The text is centered on x, and the baseline is moved so the large
   * font's glyphs sit centered on y.
   */
  private void drawPinText(Canvas c, float text, float x, float y, float factor) {
    String scaleString = String.format("%.1f", text);
    String firstHalf = scaleString;
    String secondHalf = "";

    int indexDot = scaleString.indexOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
    // With no separator in the text, the whole string is drawn in the large size.
    if (indexDot != -1) {
      indexDot += 1;
      firstHalf = scaleString.substring(0, indexDot);
      secondHalf = scaleString.substring(indexDot, scaleString.length());
    }

    float sizePreviousLarge = mParamValueLargePaint.getTextSize();
    float sizePreviousSmall = mParamValueSmallPaint.getTextSize();

    mParamValueLargePaint.setTextSize(sizePreviousLarge * factor);
    mParamValueSmallPaint.setTextSize(sizePreviousSmall * factor);

    Paint.FontMetrics fm = mParamValueLargePaint.getFontMetrics();
    float leftOff = mParamValueSmallPaint.measureText(secondHalf);
    float firstLineLength = mParamValueLargePaint.measureText(firstHalf);
    float totalLength = firstLineLength + leftOff;
    x -= totalLength / 2;
    y += -(fm.ascent + fm.descent) / 2;

    c.drawText(firstHalf, x, y, mParamValueLargePaint);
    c.drawText(secondHalf, x + firstLineLength, y, mParamValueSmallPaint);

    mParamValueLargePaint.setTextSize(sizePreviousLarge);
    mParamValueSmallPaint.setTextSize(sizePreviousSmall);
  }

  /**
   * Maps the visible normalized range [sLeft, sRight] onto virtual x 0..850 and converts to
   * pixels. It then draws two background tiles, the bar date labels and, for each point from the
   * start index to the end index, a bar topped by either one large dot or an inner pin.
   */
  private void drawGraphUnclipped(Canvas c, Rect viewport, RectF scaler) {
    double sLeft   = (scaler.left + 1.0f) / 2.0f;
    double sRight  = (scaler.right + 1.0f) / 2.0f;
    double hStart  = toAxisValue(sLeft);
    double hEnd    = toAxisValue(sRight);
    int hStartPtI = mModel.getStartIndex();
    int hEndPtI = mModel.getEndIndex();
    double clipHLeft        = 0;
    double clipVTop         = 100;
    double clipHRight       = 850;
    double clipVBottom      = 870;
    // Example: sLeft 0.25 and sRight 0.75 give a scale of 1700 and an offset of -425, so
    // normalized 0.5 lands at virtual x 425, the center.
    double hScaleFactor = (clipHRight - clipHLeft) / (sRight - sLeft);
    double hOffset = clipHLeft - hScaleFactor * sLeft;
    double sizeHPixPerHUnit = viewport.width() / 850.0;
    double sizeVPixPerVUnit = viewport.height() / 1000.0;
    double hScale = hEnd - hStart;
    // pixels for one week of visible time
    double scaleFactor = clipHRight * sizeHPixPerHUnit * (7 * 24 * 60 * 60 * 1000.0) / hScale;
    mParamValueLargePaint.setTextSize((float)(mParamValueLargeSize * scaleFactor));
    mParamValueSmallPaint.setTextSize((float)(mParamValueSmallSize * scaleFactor));

    // Text sizes are set before these checks, so they are updated even on frames that draw nothing
    // else.
    if (hEnd <= hStart) {
      Log.w("[INFO]", "Bad drawBars args, hEnd <= hStart, aborting.");
      return;
    }
    if (mBarWidth <= 0.0) {
      Log.w("[INFO]", "Bad drawBars args, barWidth <= 0, aborting.");
      return;
    }

    // width of one background tile, from the image aspect ratio
    double aspectRatio = (double) mBackgroundImage.getIntrinsicWidth() / mBackgroundImage.getIntrinsicHeight();
    // The tile width comes from the image's aspect ratio scaled to the full viewport height.
    double displayedBarWidth = aspectRatio * viewport.height();
    double dX = 0.0;
    // the background scrolls at half the speed of the graph
    double parallaxOffset = hOffset * sizeHPixPerHUnit * 0.5;

    // Adds whole tile widths until the combined offset is no further left than one tile width. For
    // example, a parallax of -2.5 tile widths gives dX = 2 tiles and a sum of -0.5 tiles.
    while (dX + parallaxOffset < -displayedBarWidth) {
      dX += displayedBarWidth;
    }
    // The offset is taken only when the scale differs by less than 1e-5 relative to the last
    // frame, i.e. during a pan. On the first frame and while zooming the old offset is kept.
    if (mPreviousHScaleFactor != 0) {
      double diffRatio = Math.abs((mPreviousHScaleFactor - hScaleFactor) / mPreviousHScaleFactor);
      if (0.00001 > diffRatio) {
        mBackgroundHorizontalOffset = (int) parallaxOffset + (int) dX;
      }
    }
    mPreviousHScaleFactor = hScaleFactor;

    // Two adjacent tiles fill the plot rows from 100 to 870 virtual units, starting at the stored
    // offset.
    mBackgroundImage.setBounds((int)mBackgroundHorizontalOffset + viewport.left, viewport.top+(int)(100*sizeVPixPerVUnit), (int)mBackgroundHorizontalOffset + viewport.left + (int)displayedBarWidth, viewport.top+(int)(870*sizeVPixPerVUnit));
    mBackgroundImage.draw(c);
    mBackgroundImage.setBounds((int)mBackgroundHorizontalOffset + viewport.left + (int)displayedBarWidth, viewport.top+(int)(100*sizeVPixPerVUnit), (int)mBackgroundHorizontalOffset + viewport.left + (int)(displayedBarWidth * 2), viewport.top+(int)(870*sizeVPixPerVUnit));
    mBackgroundImage.draw(c);

    // With no elevation values, only the background is drawn.
    if (mModel.getElevationValues().size() == 0)
      return;

    // Starts one bar left of 0 and keeps going while the bar one width earlier is still within the
    // visible end. drawBarDateWithFormatter clamps each bar to [0, 1] and skips bars that are too
    // narrow.
    double barStart = -mBarWidth;
    while (toAxisValue(barStart - mBarWidth) <= hEnd) {
      double barEnd = barStart + mBarWidth;
      drawBarDateWithFormatter(c, viewport, barStart, barEnd, hScaleFactor, hOffset);
      barStart = barEnd;
    }

    double vStart = mModel.getVerticalAxisStart();
    double vEnd = mModel.getVerticalAxisEnd();
    // The scale is negative, so vStart maps to 870 and vEnd to 100. For example, a range of
    // 0..1000 gives -0.77 per unit, and an elevation of 500 lands at 485.
    double scaleFactorVertical = (clipVTop - clipVBottom) / (vEnd - vStart);
    double vOffset = clipVBottom - vStart * scaleFactorVertical;

    // Both sizes follow the pixels-per-week value. At 212.5 px per week the radius is about 15.9
    // px, the pin diameter about 106 px, and the large dot radius (radius · 10 / 3) equals half
    // the pin diameter.
    float radius = (float) (3.0 * scaleFactor / 40.0);
    float pinDiameter = radius * 2 * 10 / 3;
    // from two weeks of visible time on, each point gets a single large pin
    boolean largeStep = hScale >= 14 * 24 * 60 * 60 * 1000.0;

    int saveCount = c.save();
    // Clips data drawing at the 870 baseline so bars and pins do not cover the date label rows
    // below.
    Rect dataViewport = new Rect(viewport);
    dataViewport.bottom = viewport.top + (int)(sizeVPixPerVUnit * 870);
    c.clipRect(dataViewport);
    // data with index < hStartPtI or index > hEndPtI exceed scaling region and can be ignored
    for (int i = hStartPtI; i <= hEndPtI; i++) {
      ElevationPoint elevationPoint = mModel.getElevationValues().get(i);
      double pointTime = elevationPoint.t;
      double pointHeight = mModel.elevationToLocalUnits(elevationPoint.e);
      // The position is normalized over the whole time axis and then goes through the same visible
      // mapping used for the bar labels.
      double normalizedX = (pointTime - mHorizontalAxisStart) / (mHorizontalAxisEnd - mHorizontalAxisStart);
      float xPix = viewport.left + (float) ((normalizedX * hScaleFactor + hOffset) * sizeHPixPerHUnit);
      float yPix = viewport.top + (float) ((pointHeight * scaleFactorVertical + vOffset) * sizeVPixPerVUnit);
      // For large dots the bar ends at the dot center, hidden under it. For inner pins it ends
      // 0.975 of the pin radius below the center, just inside the pin's lower edge.
      float barHeight = yPix + (float) (1.0 - (largeStep ? 1.0 : 0.025)) * pinDiameter / 2;


      // The bar is 2 · radius wide and runs from the 870-unit baseline to the computed top.
      c.drawRect(xPix - radius, (float) (870 * sizeVPixPerVUnit), xPix + radius, barHeight, mBarPaint);
      if (largeStep) {
        // large dot
        c.drawCircle(xPix, yPix, radius * 10 / 3, mDotPaint);
        // label in dot
        drawPinText(c, elevationPoint.v, xPix, yPix, 1f);
      } else {
        drawInnerPinUnclipped(c, xPix, yPix, pinDiameter, i);
      }
    }
    c.restoreToCount(saveCount);
  }

  /**
   * Rounds down to a multiple of mBarWidth; for example, with a width of 0.25, 0.6 becomes 0.5.
   */
  private double barFloor(double n) {
		return Math.floor(n / mBarWidth) * mBarWidth;
	}

	/**
	 * For finite inputs and a positive mBarWidth, one of the two comparisons always holds, so this
	 * returns 0.
	 */
	private double barDelta(double n) {
		double x = barFloor(n) + mBarWidth;
		return x > n || n >= x ? 0 : n - x;
	}

	/**
	 * With barDelta returning 0 this gives n / 1, so a normalized position passes through
	 * unchanged, e.g. 0.6 stays 0.6.
	 */
	private double normalize(double n) {
		return (n - barDelta(n)) / (1 - barDelta(1));
	}

	/**
	 * Maps a normalized position linearly to axis time in milliseconds; 0.25 on a 100-day axis is
	 * 25 days after the start.
	 */
	private double toAxisValue(double normalizedPosition) {
    return mHorizontalAxisStart + normalize(normalizedPosition) * (mHorizontalAxisEnd - mHorizontalAxisStart);
  }

  private void loadData() {
    mModel = new GraphModel(new GraphFilterProperties(), new GraphBiomarker());
	  mHorizontalAxisStart = mModel.getHorizontalAxisStart();
	  mHorizontalAxisEnd = mModel.getHorizontalAxisEnd();
  }

  /**
   * Builds the date-range label for the visible span and centers it at virtual x 425, half of 850,
   * and virtual y 958.
   */
  private void drawHorizontalAxisLowerLabel(Canvas c, Rect viewport, RectF scaler) {
    double sizeHPixPerHUnit = viewport.width() / 850.0;
    double sizeVPixPerVUnit = viewport.height() / 1000.0;
    double sLeft   = (scaler.left + 1.0f) / 2.0f;
    double sRight  = (scaler.right + 1.0f) / 2.0f;

    // Date range label centred below the graph
    drawString(c, viewport, barStringFromStartDate(toAxisValue(sLeft), toAxisValue(sRight)), 425 * sizeHPixPerHUnit, sizeVPixPerVUnit * 958);
  }

  private void drawString(Canvas c, Rect clip, String str, double x, double y) {
    drawString(c, clip, str, x, y, mLabelTextPaint);
  }

  /**
   * Switches the shared label paint to CENTER alignment, and it stays that way for later
   * drawString calls. Since ascent + descent is negative, "Sea" is drawn above y and "Level" below
   * it, straddling the grid line.
   */
  private void drawSeaLevelString(Canvas c, Rect clip, double x, double y) {
    Paint p = mLabelTextPaint;
    Paint.FontMetrics fm = p.getFontMetrics();
    p.setTextAlign(Paint.Align.CENTER);

    double m_h = fm.ascent + fm.descent;

    c.drawText("Sea", clip.left + (float)x, (float)(y + m_h), p);
    c.drawText("Level", clip.left + (float)x, (float)(y - m_h), p);
  }

  /**
   * Picks the label detail from the span length. Over 75 days it shows a year or a year range;
   * over 25 days it shows a month-year or a month range. Otherwise it shows day ranges in the
   * shape "MMM d - d, yyyy", adding months and years only where the start and end differ.
   */
  private String barStringFromStartDate(double dStart, double dEnd) {
    double range = dEnd - dStart;
    // The midpoint of the span, used when a single year or month-year label covers it.
    Date d = new Date((long) (range / 2 + dStart));
    String dayFromStartDate   = mDayFormat.format(dStart);
    String monthFromStartDate = mMonthFormat.format(dStart);
    String yearFromStartDate  = mYearFormat.format(dStart);
    String dayFromEndDate     = mDayFormat.format(dEnd);
    String monthFromEndDate   = mMonthFormat.format(dEnd);
    String yearFromEndDate    = mYearFormat.format(dEnd);

    String label;
    if (range > 75 * 24 * 60 * 60 * 1000.0) {
      if (yearFromEndDate.equals(yearFromStartDate)) {
        label = mYearFormat.format(d);
      } else {
        label = yearFromStartDate + " - " + yearFromEndDate;
      }
    } else if (range > 25 * 24 * 60 * 60 * 1000.0) {
      if (monthFromEndDate.equals(monthFromStartDate)) {
        label = mMonthYearFormat.format(d);
      } else {
        if (yearFromEndDate.equals(yearFromStartDate)) {
          label = monthFromStartDate + " - " + monthFromEndDate + ", " + yearFromEndDate;
      } else {
          label = monthFromStartDate + ", " + yearFromStartDate + " - " + monthFromEndDate + ", " + yearFromEndDate;
        }
      }
    } else {
      if (yearFromEndDate.equals(yearFromStartDate)) {
        if (monthFromEndDate.equals(monthFromStartDate)) {
          label = monthFromEndDate + " " + dayFromStartDate + " - " + dayFromEndDate + ", " + yearFromEndDate;
        } else {
          label = monthFromStartDate + " " + dayFromStartDate + " - " + monthFromEndDate + " " + dayFromEndDate + ", " + yearFromEndDate;
        }
      } else {
        label = monthFromStartDate + " " + dayFromStartDate + ", " + yearFromStartDate + " - " + monthFromEndDate + " " + dayFromEndDate + ", " + yearFromEndDate;
      }
    }
    return label;
  }
  /**
   * Clamps the bar to the axis [0, 1], formats the date at its time midpoint as MM/dd, and centers
   * it at virtual y 921. The label is drawn only if the visible bar is wider than half of viewport
   * width / H_AXIS_LABELS; for an 800-pixel viewport that threshold is 100 px. Bars past either
   * end clamp to zero or negative width and get no label.
   */
  private void drawBarDateWithFormatter(Canvas c, Rect viewport, double barStart, double barEnd, double hScaleFactor, double hOffset) {

	  double sizeHPixPerHUnit = viewport.width() / 850.0;
    double sizeVPixPerVUnit = viewport.height() / 1000.0;
    double dataStart = Math.max(0, barStart);
    double dataEnd = Math.min(1, barEnd);

	  double hUStart = toAxisValue(dataStart);
	  double hUEnd = toAxisValue(dataEnd);
    double hUSize = hUEnd - hUStart;

    Date d = new Date((long) (hUStart + hUSize / 2));
    double hPixStart = (dataStart * hScaleFactor + hOffset) * sizeHPixPerHUnit;
    double hPixEnd = (dataEnd * hScaleFactor + hOffset) * sizeHPixPerHUnit;
    double hPixMiddle = (hPixStart + hPixEnd) * 0.5f;

    double hLabelOffset = viewport.width() * (1.0f / H_AXIS_LABELS);
    if ((dataEnd - dataStart) * hScaleFactor * sizeHPixPerHUnit > (hLabelOffset * 0.5f)) {
      String sbar = mDateFormat.format(d);
      drawString(c, viewport, sbar, hPixMiddle, sizeVPixPerVUnit * 921);
    }
  }


  /**
   * Draws vAxisSteps + 1 evenly spaced horizontal lines from 870 up to 100, spanning the pixels
   * from normalized 0 to normalized 1, with the right end capped at the viewport's right edge.
   * With four steps the lines sit at 870, 677.5, 485, 292.5 and 100.
   */
  private void drawBackingLinesUnclipped(Canvas c, Rect viewport, RectF scaler) {
	  double sLeft = (scaler.left + 1.0f) / 2.0f;
	  double sRight = (scaler.right + 1.0f) / 2.0f;
	  double sizeHPixPerHUnit = viewport.width() / 850.0;
    double sizeVPixPerVUnit = viewport.height() / 1000.0;
    int vAxisSteps = (int) (mModel.getVerticalAxisSteps() * mModel.getVerticalAxisSubSteps());

    // Zero steps would make the spacing a division by zero, so no lines are drawn.
    if (vAxisSteps == 0) {
      return;
    }
    double clipLeft = 0;
    double clipRight = 850;
    double scale = (clipRight - clipLeft) / (sRight - sLeft);
    double offset = clipLeft - scale * sLeft;

    float hFrom = viewport.left + (float) (offset * sizeHPixPerHUnit);
    float hTo = Math.min(viewport.left + (float) ((scale + offset) * sizeHPixPerHUnit), viewport.right);

    for (int stepIndex = 0; stepIndex <= vAxisSteps; stepIndex++) {
      // steps map to [870..100]
      double backingLinesHeight = 870 + (100 - 870) / (double) vAxisSteps * stepIndex;
      // Only stepIndex 0 matches here, since vAxisSteps is not 0 at this point.
      if (vAxisSteps * stepIndex == 0) {
        backingLinesHeight = 870; //Origin of steps, limit of bar root Path(clipping)
      }

      float hPix = (float) (backingLinesHeight * sizeVPixPerVUnit);
      c.drawLine(hFrom, hPix, hTo, hPix, mGridPaint);
    }
  }

  /**
   * Places the axis at half the left margin, or mirrored from the right edge when right is set. It
   * draws the length unit and the parameter's unit legend at virtual y 39. At each step line, at
   * the same heights as the grid, it draws an icon with a name for pain or emotion parameters, or
   * a numeric label otherwise.
   */
  private void drawVerticalAxis(Canvas c, Rect viewport, boolean right) {
    double axisX = viewport.left / 2.0f;
    double sizeVPixPerVUnit = viewport.height() / 1000.0;
    // Uses 1/1000 of the width, unlike the 850 used elsewhere; it only sets the icon scale through
    // the smaller of the two unit sizes.
    double sizeHPixPerHUnit = viewport.width() / 1000.0;
    double vMin  = mModel.getVerticalAxisStart();
    double vMax  = mModel.getVerticalAxisEnd();
    int vStepsCoef = (int) mModel.getVerticalAxisSteps();
    int vStepsSubStep = (int) mModel.getVerticalAxisSubSteps();
    int vSteps = vStepsCoef * vStepsSubStep;

	  double axisLeft = viewport.left;

    StringBuilder name = new StringBuilder();
    StringBuilder units = new StringBuilder();

    if (right) {
      axisX = viewport.right - axisX;
    }

    mModel.getParameter().legendStringsWithUnits(name, units);
    String legend = units.toString();
    float legendWidth = mLegendPaint.measureText(legend);
    String unitsString = mModel.getGlobalImperialUnits() ? "Feet" : "Meters";
    drawString(c, viewport, unitsString, -viewport.left + axisX, sizeVPixPerVUnit * 39, mLegendPaint);
    drawString(c, viewport, legend, viewport.right - viewport.left - 2 * legendWidth, sizeVPixPerVUnit * 39, mLegendPaint);
    // Vertical scale: steps map to [870..100]
    int z = 0;
	  while (z <= vSteps){
	    double vPixOfLine = sizeVPixPerVUnit * (870 + (100 - 870) / (double) vSteps * (double) z);
      if (z * vSteps == 0) vPixOfLine = sizeVPixPerVUnit * 870; //Origin of steps, limit of bar root Path(clipping)
      if (mModel.getParameter().isSubjectiveEmotional() || mModel.getParameter().isSubjectivePain()) {    // INFO: Draw icon Emo and Pain
        // The icon box's half-size is a third of the left margin times the smaller unit size. For
        // example, a 90-pixel margin with unit sizes 0.8 and 0.6 gives an 18-pixel half-size, and
        // the name goes 27 pixels below the line.
        double iconOffset = axisLeft / 3;
        double iconScaleFactor = Math.min(sizeHPixPerHUnit, sizeVPixPerVUnit);
        Drawable image = null;
        String imageLabel = "";
        if (mModel.getParameter().isSubjectiveEmotional()){
          // Only steps that have an icon get one; with six images, steps beyond 5 stay blank.
          if (z >= 0 && z < emotionImages.size()) {
            image = emotionImages.get(z);
            imageLabel = GraphBiomarker.emotionNames().get(z);
          }
        } else {
          if (z >= 0 && z < painImages.size()) {
            image = painImages.get(z);
            imageLabel = GraphBiomarker.painNames().get(z);
          }
        }

        if (image != null) {
          image.setBounds((int) (axisX - iconOffset * iconScaleFactor), (int) (vPixOfLine - iconOffset * iconScaleFactor), (int) (axisX + iconOffset * iconScaleFactor), (int) (vPixOfLine + iconOffset * iconScaleFactor));
          image.draw(c);
          drawString(c, viewport, imageLabel, -viewport.left + axisX, vPixOfLine + iconScaleFactor * iconOffset * 1.5);
        }
      } else {
        double vPos = vMin + (vMax - vMin) / (double) vSteps * (double) z;
        String vString = "";

        // A step at exactly 0 gets the two-line Sea Level label, and negative steps get no label.
        // With a single major step split into substeps, every positive line shows two decimals.
        // Otherwise only lines on major steps show a whole number.
        if (vPos == 0) {    // "Sea level" label for bar at 0
          drawSeaLevelString(c, viewport, -viewport.left + axisX, vPixOfLine);
        } else if (vPos > 0) {
		      if (vStepsCoef == 1 && vStepsSubStep >1) {
            vString = String.format("%.2f", vPos);
          } else if (z % vStepsSubStep == 0) {
            vString = String.format("%.0f", vPos);
          }

          if (!vString.isEmpty()) {
            drawString(c, viewport, vString, -viewport.left + axisX, vPixOfLine);
          }
        }
      }
      z++;
    }
  }

  /**
   * Clears the parser's error first so dataError reflects only this parse. It then parses
   * mMeasurements for the current parameter into a new list, which replaces the model's values.
   */
  public void dataChanged() {
    ArrayList values = new ArrayList();
    parser().clearDataError();
    parser().parseMeasurements(mModel.getParameter(), null, mMeasurements, values, null);
    mModel.setValues(values);
  }

  /**
   * A null biomarker list returns with nothing changed. The first biomarker becomes the parameter
   * before the graph type is read, so a missing graph type still keeps the new parameter but skips
   * the multi-biomarker flag and the unit setting.
   */
  public void setProperties(ReadableMap properties) {
    ArrayList<GraphBiomarker> biomarkers = parser().parseProperties(properties);
    if (biomarkers == null) {
      return;
    }
    if (biomarkers.size() > 0) {
      mModel.setParameter(biomarkers.get(0));
    }

    String graphType = parser().parseGraphType(properties);
    if (graphType == null) {
      return;
    }
    setMultiBiomarker(graphType.equals("Multi-parameter Graph"));

    mModel.setGlobalImperialUnits(parser().parseGlobalUnitImperial(properties));
  }

  /**
   * True when no measurements have been set or the model holds no elevation points.
   */
  public boolean noData() {
    return mMeasurements == null || mModel.getElevationValues().size() < 1;
  }

	/**
	 * True when no measurements have been set or the last parse reported an error.
	 */
	@Override
	public boolean dataError() {
		return mMeasurements == null || parser().dataError();
	}
}
