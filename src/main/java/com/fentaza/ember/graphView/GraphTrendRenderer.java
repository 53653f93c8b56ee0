/*
 * Draws a trend graph on an Android canvas. Time is split into equal bars with gaps between them,
 * and each bar is filled with a shape whose top follows a moving average of the left series or, in
 * multi-biomarker mode, of both series, with raw values drawn as dots when zoomed in far enough.
 * Viewport x values become [0, 1] fractions; toAxis maps a fraction to a millisecond time while
 * skipping the gaps, and interpolate maps a time back into a bar. setProperties and dataChanged
 * load the models and time range, and onSizeChanged gives the fill paints their gradients. reset
 * or the scale callbacks size the bars, and renderViewport then draws each frame. fadedOutArea
 * marks stretches where values are too far apart for fainter paints, and
 * computeVerticalStepsAndSubsteps gives both axes one tick count so their grid lines coincide.
 */
package com.fentaza.ember.graphView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.fentaza.ember.R;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.views.view.ReactViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// The viewport x-axis is normalised to [-1, 1] and is mapped to [0, 1] before use
class GraphTrendRenderer extends GraphRenderer {
    /**
     * Number of bars one viewport holds; updateBarWidth divides the visible fraction range into
     * this many bar-plus-gap cells.
     */
    private static int TREND_GRAPH_BARS = 4;
    /**
     * Gap after each bar as a multiple of the bar width, so one cell is 1.1 bar widths.
     */
    private static double GAP_WIDTH = 0.1f;
    /**
     * Dots for raw values are drawn only while the visible time span is below this value times
     * TREND_GRAPH_BARS, in the same units as the data x values.
     */
    private static double SHOW_DATA_POINTS_THRESHOLD = 3.024e8;
    /**
     * Bar width for a full viewport: 1 / (4 × 1.1) ≈ 0.227, so four cells span exactly [0, 1]; it
     * is also the starting mBarWidth and the basis of the label width test in
     * drawBarDateWithFormatter.
     */
    private static double BAR_WIDTH_FRACTION = 1 / (TREND_GRAPH_BARS * (1 + GAP_WIDTH));
    /**
     * The visible time span is split into this many steps when the moving-average outline is
     * traced.
     */
    private static int MOVING_AVERAGE_POINTS = 100;

    /**
     * Left-axis series; drawGraphUnclipped always draws it.
     */
    private GraphModel mModel;
    /**
     * Right-axis series; drawn, given an axis and used for the time range only in multi-biomarker
     * mode.
     */
    private GraphModel mModelRight;

    /* Rendering members */
    private int mLabelSeparation = 5;
    /**
     * Shared by the measuring paints in the constructor and onMeasure, so margin width and label
     * height follow this one size.
     */
    private float mLabelTextSize = 24;
    private Paint mLabelTextPaint;
    private int mLabelTextColor = Color.rgb(0, 0, 0);
    /**
     * Legend text is 1.5 times the label size, 36 with the default 24.
     */
    private float mLegendTextSize = mLabelTextSize * 1.5f;
    private Paint mLegendTextPaint;
    private int mLegendTextColor = Color.rgb(255, 255, 255);

    private float mGridThickness = 2;
    private Paint mGridPaint;
    private int mGridColor = Color.rgb(170, 170, 170);

    private Paint mDebugPaint;
    private int mDebugColor = Color.rgb(0, 255, 0);

    private Paint mDotPaint;
    private int mDotColor = Color.argb(230, 80, 62, 137);

    private Paint mDotPaint2;
    private int mDotColor2 = Color.argb(230, 0, 103, 206);

    private Paint mLegendPaint;
    private int mLegendColor = Color.argb(150, 112, 87, 193);

    private Paint mLegendPaint2;
    private int mLegendColor2 = Color.argb(255, 94, 200, 249);

    /**
     * Also painted over the gaps between bars so each bar reads as a separate block.
     */
    private Paint mBackgroundPaint;
    private int mBackgroundColor = Color.rgb(224, 224, 224);

    /**
     * The six gradient paints get their shaders in onSizeChanged, because the gradients span the
     * bounds' height; before that they carry no shader.
     */
    private Paint mGradientPaintSingle;
    private Paint mGradientFadedPaintSingle;

    private Paint mGradientPaint;
    private Paint mGradientFadedPaint;

    private Paint mGradientPaint2;
    private Paint mGradientFadedPaint2;

    /**
     * Reused for every fill and reset after each drawPath, so one path never holds two bars.
     */
    private Path mGradientPath = new Path();
    /**
     * Reused clip for the narrower plot area in multi-biomarker mode.
     */
    private Rect mClipRect = new Rect();

    /**
     * Width of a twelve-digit label at label size, measured once in the constructor.
     */
    private int mMaxLabelWidth;

    /* Data members */
    private double mHorizontalAxisStart;
    /**
     * With mHorizontalAxisStart, the millisecond range that fractions 0 to 1 cover; the start is
     * moved back to its midnight and the end to the midnight after it.
     */
    private double mHorizontalAxisEnd;
    /**
     * Cursor into the faded outline built by fadedOutArea; drawGraphUnclipped resets it to 0 per
     * model and pointIsInFadedArea only moves it forward.
     */
    private int mFadedIndex;

    /* Cached trend members */
    private double mBarWidth;

    /**
     * Formats built with only a pattern follow the default locale and time zone: day number, short
     * month, full month with year, year, and month/day.
     */
    private SimpleDateFormat mDayFormat;
    private SimpleDateFormat mMonthFormat;
    private SimpleDateFormat mMonthYearFormat;
    private SimpleDateFormat mYearFormat;
    private SimpleDateFormat mDateFormat;

    /**
     * Six tick icons per list, picked by tick index in drawVerticalAxis; ticks past the sixth get
     * no icon.
     */
    private ArrayList<Drawable> painImages;
    private ArrayList<Drawable> emotionImages;

    /**
     * Measures a twelve-digit label for the axis margin, builds the paints, date formats and
     * twelve tick icons, then creates placeholder models. Icons take the theme from context but
     * the resources from the parent view.
     */
    GraphTrendRenderer(ReactViewGroup parent, GraphParser parser, Context context) {
        super(parent, parser);
        /* Create measurement paint */
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(mLabelTextSize);
        mMaxLabelWidth = (int) paint.measureText("000000000000");
        initPaints();

        mDayFormat = new SimpleDateFormat("d");
        mMonthFormat = new SimpleDateFormat("MMM");
        mMonthYearFormat = new SimpleDateFormat("MMMM yyyy");
        mYearFormat = new SimpleDateFormat("yyyy");
        mDateFormat = new SimpleDateFormat("MM/dd");

        painImages = new ArrayList<>();
        painImages.add(getDrawableCompat(R.drawable.filter_activity_icon_pain_active_1, context));
        painImages.add(getDrawableCompat(R.drawable.filter_activity_icon_pain_active_2, context));
        painImages.add(getDrawableCompat(R.drawable.filter_activity_icon_pain_active_3, context));
        painImages.add(getDrawableCompat(R.drawable.filter_activity_icon_pain_active_4, context));
        painImages.add(getDrawableCompat(R.drawable.filter_activity_icon_pain_active_5, context));
        painImages.add(getDrawableCompat(R.drawable.filter_activity_icon_pain_active_6, context));

        emotionImages = new ArrayList<>();
        emotionImages.add(getDrawableCompat(R.drawable.filter_activity_icon_emo_active_1, context));
        emotionImages.add(getDrawableCompat(R.drawable.filter_activity_icon_emo_active_2, context));
        emotionImages.add(getDrawableCompat(R.drawable.filter_activity_icon_emo_active_3, context));
        emotionImages.add(getDrawableCompat(R.drawable.filter_activity_icon_emo_active_4, context));
        emotionImages.add(getDrawableCompat(R.drawable.filter_activity_icon_emo_active_5, context));
        emotionImages.add(getDrawableCompat(R.drawable.filter_activity_icon_emo_active_6, context));

        // Runs last so both models and a time range exist before any callback; every drawing and
        // data method dereferences mModel and mModelRight.
        loadData();
    }

    @SuppressWarnings("ConstantConditions")
    private Drawable getDrawableCompat(int id, Context context)  {
        // API 21 and later use the getDrawable overload that takes the context's theme; earlier
        // versions use the one without a theme.
        if (Build.VERSION.SDK_INT >= 21) {
            return parent().getResources().getDrawable(id, context.getTheme());
        } else {
            return parent().getResources().getDrawable(id);
        }
    }

    /**
     * The gradient paints are created here without a shader; onSizeChanged adds one once bounds
     * are known.
     */
    private void initPaints() {
        mLabelTextPaint = new Paint();
        mLabelTextPaint.setAntiAlias(true);
        mLabelTextPaint.setTextSize(mLabelTextSize);
        mLabelTextPaint.setColor(mLabelTextColor);

        mLegendTextPaint = new Paint();
        mLegendTextPaint.setAntiAlias(true);
        mLegendTextPaint.setTextSize(mLegendTextSize);
        mLegendTextPaint.setColor(mLegendTextColor);

        mGridPaint = new Paint();
        mGridPaint.setStrokeWidth(mGridThickness);
        mGridPaint.setColor(mGridColor);
        mGridPaint.setStyle(Paint.Style.STROKE);

        mDebugPaint = new Paint();
        mDebugPaint.setColor(mDebugColor);
        mDebugPaint.setStyle(Paint.Style.FILL);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(mBackgroundColor);

        /* Set colour */
        mDotPaint = new Paint();
        mDotPaint.setColor(mDotColor);
        mDotPaint.setStyle(Paint.Style.FILL);
        mDotPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        /* Set colour */
        mDotPaint2 = new Paint();
        mDotPaint2.setColor(mDotColor2);
        mDotPaint2.setStyle(Paint.Style.FILL);

        /* Set colour */
        mLegendPaint = new Paint();
        mLegendPaint.setAntiAlias(true);
        mLegendPaint.setTextSize(mLabelTextSize);
        mLegendPaint.setColor(mLegendColor);
        mLegendPaint.setStyle(Paint.Style.FILL);
        mLegendPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        /* Set colour */
        mLegendPaint2 = new Paint();
        mLegendPaint2.setAntiAlias(true);
        mLegendPaint2.setTextSize(mLabelTextSize);
        mLegendPaint2.setColor(mLegendColor2);
        mLegendPaint2.setStyle(Paint.Style.FILL);

        mGradientPaintSingle = new Paint();
        mGradientFadedPaintSingle = new Paint();

        mGradientPaint = new Paint();
        mGradientFadedPaint = new Paint();

        mGradientPaint2 = new Paint();
        mGradientFadedPaint2 = new Paint();
    }

    /**
     * Reports zero width and the label font's ascent (the magnitude of the metrics' top) as
     * height, the room one label line needs above its baseline.
     */
    public Point onMeasure() {
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(mLabelTextSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int height = (int) Math.abs(fm.top);
        return new Point(0, height);
    }

    /**
     * Width of the side margin for vertical axis labels: the widest measured label plus the
     * separation.
     */
    public int axisWidth() { return mMaxLabelWidth + mLabelSeparation; }

    /**
     * Maps the viewport edges from [-1, 1] to [0, 1] and sizes one bar so four cells fill the
     * visible range. Example: viewport -1..0 gives 0..0.5, so mBarWidth = 0.5 / 4.4 ≈ 0.114. Cells
     * stay anchored at fraction 0, so zooming changes which times each cell covers.
     */
    private void updateBarWidth(RectF viewport) {
        double left = ( 1 + viewport.left) / 2;
        double right = ( 1 + viewport.right) / 2;
        mBarWidth = (right - left) / (TREND_GRAPH_BARS * (1 + GAP_WIDTH));
    }

    /**
     * Reset and both scale callbacks only resize the bars; data, models and time range are left as
     * they are.
     */
    public void reset(RectF viewport) {
        updateBarWidth(viewport);
    }

    public void onScaleBegin(RectF viewport) {
        updateBarWidth(viewport);
    }

    public void onScaleEnd(RectF viewport) {
        updateBarWidth(viewport);
    }

    /**
     * Rebuilds every gradient along the vertical centre line of the new bounds and returns 4 × 2 ×
     * the milliseconds in a day divided by the axis time span; an axis spanning 80 days gives 8 /
     * 80 = 0.1.
     */
    public double onSizeChanged(Rect bounds) {
        float axisCentre = (bounds.left + bounds.right) / 2;
        int c1 = Color.argb((int)(0.9f * 255), 0x48, 00, 0x96);
        int c2 = Color.argb((int)(0.1f * 255), 0x7F, 00, 0x7F);
        int c3 = Color.argb((int)(0.318f * 255), 0x48, 00, 0x96);
        int c4 = Color.argb(7, 0x7F, 00, 0x7F);
        int c5 = Color.argb((int)(0.4f * 255), 79, 61, 136);
        int c6 = Color.argb((int)(0.318f * 255), 79, 61, 136);
        int c7 = Color.argb((int)(0.4f * 255), 0, 166, 205);
        int c8 = Color.argb(32, 0, 166, 205);
        // Single-biomarker fills fade from c1 at the top to the much fainter c2 at the bottom; the
        // faded variant runs from the weaker c3 to c4.
        mGradientPaintSingle.setShader(new LinearGradient(axisCentre, bounds.top, axisCentre, bounds.bottom, c1, c2, Shader.TileMode.CLAMP));
        mGradientFadedPaintSingle.setShader(new LinearGradient(axisCentre, bounds.top, axisCentre, bounds.bottom, c3, c4, Shader.TileMode.CLAMP));
        // Multi-biomarker gradients use one colour at both ends, so each series fills with a flat
        // translucent colour and its faded variant differs only in alpha.
        mGradientPaint.setShader(new LinearGradient(axisCentre, bounds.top, axisCentre, bounds.bottom, c5, c5, Shader.TileMode.CLAMP));
        mGradientFadedPaint.setShader(new LinearGradient(axisCentre, bounds.top, axisCentre, bounds.bottom, c6, c6, Shader.TileMode.CLAMP));
        mGradientPaint2.setShader(new LinearGradient(axisCentre, bounds.top, axisCentre, bounds.bottom, c7, c7, Shader.TileMode.CLAMP));
        mGradientFadedPaint2.setShader(new LinearGradient(axisCentre, bounds.top, axisCentre, bounds.bottom, c8, c8, Shader.TileMode.CLAMP));

        double millisPerDay = 24 * 60 * 60 * 1000;
        return TREND_GRAPH_BARS * 2 * millisPerDay / (mHorizontalAxisEnd - mHorizontalAxisStart);
    }

    // Get current paint
    private Paint currentPaint(boolean flat, boolean biomarker2) {
        Paint paint;
        if (isMultiBiomarker()) {
            if (!biomarker2) {
                paint = flat ? mGradientFadedPaint : mGradientPaint;
            } else {
                paint = flat ? mGradientFadedPaint2 : mGradientPaint2;
            }
        } else {
            paint = flat ?  mGradientFadedPaintSingle : mGradientPaintSingle;
        }
        return paint;
    }

    /**
     * Draws one frame. The background, the range label and the vertical axes go in the margins
     * without a clip; the grid, fills, dots and optional centred label go under a clip that is
     * removed again at the end.
     */
    public void renderViewport(Canvas canvas, Rect bounds, RectF viewport, Rect labelArea, final String label) {
        /* Erase with the background colour */
        canvas.drawColor(mBackgroundColor);

        /* Draw unclipped: Horizontal axis, vertical axis */
        // Draw lower label (dates that bars in between)
        drawHorizontalAxisLowerLabel(canvas, bounds, viewport);

        // Draw vertical axis
        drawVerticalAxis(canvas, bounds, false);

        // The second axis is drawn only when a second series is shown.
        if (isMultiBiomarker()) {
            drawVerticalAxis(canvas, bounds, true);
        }

        // The save count lets restoreToCount drop the clip so later drawing is not confined to the
        // plot.
        int restoreCount = canvas.save();

        if (isMultiBiomarker()) {
            // In multi-biomarker mode the plot stops at 850/1000 of bounds.right to leave the
            // right strip for the second axis; clipRight in drawGraphUnclipped uses the same
            // 850-unit limit.
            mClipRect.set(bounds.left, bounds.top, (int) (bounds.right * 850.0 / 1000.0), bounds.bottom);
            canvas.clipRect(mClipRect);
        } else {
            canvas.clipRect(bounds);
        }

        // Grid lines go first so the fills are painted over them.
        drawBackingLinesUnclipped(canvas, bounds, viewport);
        drawGraphUnclipped(canvas, bounds, viewport);

        if (labelArea != null && label != null) {
            drawCenteredString(canvas, labelArea, label);
        }

        canvas.restoreToCount(restoreCount);
    }

    /**
     * Works in an 850 by 1000 unit space scaled to pixels by wFraction and hFraction, with values
     * between y 870 (vertical axis start) and y 100 (vertical axis end). For each model it steps
     * through the visible time span, closing one path per bar or per faded stretch, and each
     * path's top follows the moving average. Dots for raw values follow when zoomed in.
     */
    private void drawGraphUnclipped(Canvas canvas, Rect bounds, RectF viewport) {
        double horizontalAxisStart;
        double horizontalAxisEnd;

        horizontalAxisStart = ( 1 + viewport.left) / 2;
        horizontalAxisEnd = ( 1 + viewport.right) / 2;

        double valuesExtentX = 850;
        double horizontalAxisBottom = 870;
        double valuesInnerHeight = 770;
        // Maps a fraction to units so the visible range spans 850 units. Example: visible
        // fractions 0.25..0.75 give multiplier 1700 and offset -425, so fraction 0.5 lands at 425.
        double horizontalMultiplier = valuesExtentX / (horizontalAxisEnd - horizontalAxisStart);
        double horizontalOffset = horizontalMultiplier * -horizontalAxisStart;
        double unitsWidth;
        // In multi-biomarker mode the canvas width stands for 1000 units, so the 850-unit plot
        // covers 85% of it.
        if (isMultiBiomarker())
            unitsWidth = 1000;
        else
            unitsWidth = 850;
        double wFraction = bounds.width() / unitsWidth;
        double hFraction = bounds.height() / 1000.0;

        // Times at the visible edges, through the gap-skipping toAxis.
        double hStart = toAxis(horizontalAxisStart);
        double hEnd = toAxis(horizontalAxisEnd);

        // Both guards stop drawing when the visible time span or the bar width is not positive;
        // the cell arithmetic divides by the bar width and the outline step comes from the span.
        if (hEnd <= hStart) {
            Log.w("[INFO]", "Bad drawBars args, hEnd <= hStart, aborting.");
            return;
        }
        if (mBarWidth <= 0) {
            Log.w("[INFO]", "Bad drawBars args, barWidth <= 0, aborting.");
            return;
        }
        /* Draw bars */
        ArrayList<GraphModel> models = new ArrayList<>();
        models.add(mModel);
        if (isMultiBiomarker()) {
            models.add(mModelRight);
        }

        for (int i = 0; i < models.size(); ++i) {
            GraphModel model = models.get(i);
            double modelVerticalAxisStart = model.getVerticalAxisStart();
            // Negative so larger values sit higher: the vertical start lands on y 870 and the
            // vertical end on 870 - 770 = 100.
            double verticalMultiplier = -valuesInnerHeight / (model.getVerticalAxisEnd() - modelVerticalAxisStart);
            double verticalOffset = (horizontalAxisBottom - modelVerticalAxisStart * verticalMultiplier);
            if (model.getValues().size() == 0)
                continue;
            // The clipping start index. May include one point before but we'll clip that later
            int hStartIndex = 0;
            // Stops at the first value past hStart; stepping back one keeps the last value at or
            // before the left edge, so the outline enters from off screen.
            while (hStartIndex < model.getValues().size() && model.getValues().get(hStartIndex).x <= hStart) {
                ++hStartIndex;
            }
            hStartIndex = Math.max(0, hStartIndex - 1);
            int hEndIndex = hStartIndex;
            // The search runs 10% of the visible span past hEnd, since (hEnd - hStart) × 2 × 0.05
            // is a tenth of it, so the faded outline also covers values just off the right edge.
            while (hEndIndex < model.getValues().size() && model.getValues().get(hEndIndex).x <= hEnd + (hEnd - hStart) * 2 * 0.05) {
                ++hEndIndex;
            }
            hEndIndex = Math.min(model.getValues().size() - 1, hEndIndex);
            // Despite its name, this is the time covered by one bar-plus-gap cell; fadedOutArea
            // derives its connection period and shape widths from it.
            double fadeWidthPixels = (toAxis(1 * (1 + GAP_WIDTH) * mBarWidth) - toAxis(0));
            ArrayList<PointF> fadedAreaPoints_AxisSpace = fadedOutArea(model.getValues(), hStartIndex, hEndIndex, fadeWidthPixels, modelVerticalAxisStart);
            // The outline is new for this model, so the cursor has to start over.
            mFadedIndex = 0;
            // Cells are laid out from one cell left of fraction 0 in steps of dateWidth = 1.1 ×
            // mBarWidth.
            double dateX = 0 - mBarWidth * (1 + GAP_WIDTH);
            double dateWidth = mBarWidth * (1 + GAP_WIDTH);
            // Moving-average window: half the visible time span (axis span × visible fraction ×
            // 0.5). Example: a 1000-unit axis shown in full gives a 500-unit window.
            double secondsPerBar = (mHorizontalAxisEnd - mHorizontalAxisStart) * 0.5 * (horizontalAxisEnd - horizontalAxisStart);
            double movingAverageFrames = MOVING_AVERAGE_POINTS;
            // Averaging starts at the left edge, but no earlier than 3600 after the first value or
            // 60 after the axis start.
            double previousAverageStart = Math.max(Math.max(model.getValues().get(0).x + 3600, hStart), mHorizontalAxisStart + 60);
            // Value at the bottom of the graph, used when there is no earlier average
            double baseValue = (horizontalAxisBottom - verticalOffset) / verticalMultiplier;
            // Past the last value calculateMovingAverageWithArray returns the fallback passed in;
            // baseValue works out to the vertical axis start, so such heights sit on the baseline.
            double previousAverageValue = calculateMovingAverageWithArray(model.getValues(), previousAverageStart, secondsPerBar, baseValue);
            // Labels every cell whose start time is not past hEnd, beginning one cell left of 0;
            // drawBarDateWithFormatter clamps each cell to [0, 1] and skips those left too narrow.
            while (toAxis(dateX - dateWidth) <= hEnd) {
                drawBarDateWithFormatter(canvas, bounds, dateX, dateX + dateWidth, horizontalMultiplier, horizontalOffset);
                dateX += dateWidth;
            }
            dateX = 0 - mBarWidth * (1 + GAP_WIDTH);
            // Calculate our starting bar
            double lastAverageEnd = 0;
            // Moves dateX to the first cell start whose time is not before previousAverageStart,
            // so the current bar becomes [dateX - dateWidth, dateX - gap]; lastAverageEnd is the
            // fraction at which that start time falls inside it, or 0 if the loop never runs.
            while (previousAverageStart > toAxis(dateX)) {
                lastAverageEnd = interpolate(previousAverageStart, dateX, dateX + mBarWidth);
                dateX += dateWidth;
            }

            // When data begins left of the visible edge, the first fill is snapped to the nearer
            // of the current bar's start and the start before it, so it does not begin mid-bar.
            if (previousAverageStart == hStart) {
                if (Math.abs(lastAverageEnd - (dateX - dateWidth)) < Math.abs(lastAverageEnd - (dateX - 2 * dateWidth)))
                    lastAverageEnd = dateX - dateWidth;
                else
                    lastAverageEnd = dateX - 2 * dateWidth;
            }
            mGradientPath.reset();
            double clipRight = 850 * wFraction;
            float baseY = (float) (horizontalAxisBottom * hFraction);
            // Left edge of the first fill, clamped to the plot's 0 to 850 units in pixels.
            double lastAverageEndF = Math.max(Math.min(clipRight, (horizontalOffset + lastAverageEnd * horizontalMultiplier) * wFraction), 0.0 * wFraction);
            mGradientPath.moveTo((float) bounds.left + (float)lastAverageEndF, (float) bounds.top + baseY);
            mGradientPath.lineTo((float) bounds.left + (float)lastAverageEndF, (float) bounds.top + (float) ((previousAverageValue * verticalMultiplier + verticalOffset) * hFraction));
            // True means this time lies in a gap of the faded outline and selects the faded paint.
            Boolean opaque = pointIsInFadedArea(previousAverageStart, fadedAreaPoints_AxisSpace, modelVerticalAxisStart);
            // Samples every hundredth of the visible span; the 1/100 added to hEnd lets a sample
            // that lands on hEnd despite rounding still run.
            double step = (hEnd - hStart) / movingAverageFrames;
            double j;
            for (j = previousAverageStart + step; j < hEnd + 1 / movingAverageFrames; j += step) {
                Boolean newOpaque = pointIsInFadedArea(j, fadedAreaPoints_AxisSpace, modelVerticalAxisStart);
                Boolean previousNudged = false;
                // Time at the end of the current bar; every point in the following gap maps to
                // this same time.
                double axis = toAxis(dateX - mBarWidth * GAP_WIDTH);
                // If the fade state changes at an outline point before the bar end, that change is
                // handled first and the bar closes on a later step.
                if (newOpaque != opaque && mFadedIndex < fadedAreaPoints_AxisSpace.size()) {
                    if (fadedAreaPoints_AxisSpace.get(mFadedIndex).x < axis)
                        previousNudged = true;
                }
                if (j >= axis && !previousNudged) {
                    // End of the current bar: close its fill and start the next bar
                    double barEndAverage = calculateMovingAverageWithArray(model.getValues(), toAxis(dateX), secondsPerBar, baseValue);
                    // Clamped between the pixel of fraction 0 and clipRight, so a bar ending off
                    // either side still closes inside the plot.
                    double barEnd = Math.max(Math.min(clipRight, (horizontalOffset + (dateX - GAP_WIDTH * mBarWidth) * horizontalMultiplier) * wFraction), horizontalOffset * wFraction);
                    float barEndY = (float) ((barEndAverage * verticalMultiplier + verticalOffset) * hFraction);
                    mGradientPath.lineTo((float) bounds.left + (float)barEnd, (float) bounds.top + barEndY);
                    mGradientPath.lineTo((float) bounds.left + (float)barEnd, (float) bounds.top + baseY);
                    mGradientPath.close();
                    canvas.drawPath(mGradientPath, currentPaint(opaque, model == mModelRight));
                    mGradientPath.reset();
                    // Skipped when the bar-end average is exactly 0; otherwise the rectangle
                    // covers the gap from that height down to the baseline.
                    if (barEndAverage != 0) {
                        // Blank out the gap between the bars
                        float barStartPx = (float) ((horizontalOffset + dateX * horizontalMultiplier) * wFraction);
                        canvas.drawRect((float) bounds.left + barStartPx + (float) (-mBarWidth * GAP_WIDTH * horizontalMultiplier * wFraction), (float) bounds.top + barEndY,
                                (float) bounds.left + barStartPx, (float) bounds.top + baseY, mBackgroundPaint);
                    }
                    // The next bar starts at the next cell start at barEndY, then runs to the
                    // average at j, with barEndAverage as fallback so the line stays level past
                    // the data.
                    double barStart = Math.min(clipRight, (horizontalOffset + dateX * horizontalMultiplier) * wFraction);
                    mGradientPath.moveTo((float) bounds.left + (float)barStart, (float) bounds.top + baseY);
                    mGradientPath.lineTo((float) bounds.left + (float)barStart, (float) bounds.top + barEndY);
                    double entryAverage = calculateMovingAverageWithArray(model.getValues(), j, secondsPerBar, barEndAverage);
                    double avgEndPx = Math.min(clipRight, (horizontalOffset + interpolate(j, dateX, dateX + mBarWidth) * horizontalMultiplier) * wFraction);
                    mGradientPath.lineTo((float) bounds.left + (float)avgEndPx, (float) bounds.top + (float)((entryAverage * verticalMultiplier + verticalOffset) * hFraction));
                    // The new cell becomes the current bar for later samples.
                    dateX += dateWidth;
                } else if (newOpaque != opaque) {
                    // Pinpoint point where the fading changes and close the current fill there
                    double entryNewPoint = Math.max(Math.max(Math.min(j, fadedAreaPoints_AxisSpace.get(mFadedIndex).x), previousAverageStart), hStart);
                    double entryAverage = calculateMovingAverageWithArray(model.getValues(), entryNewPoint, secondsPerBar, baseValue);
                    // x comes from j placed inside the current bar, while the height comes from
                    // the average at the split time.
                    double newBar = Math.max(Math.min(clipRight, (horizontalOffset + interpolate(j, dateX - (1 + GAP_WIDTH) * mBarWidth, dateX - GAP_WIDTH * mBarWidth) * horizontalMultiplier) * wFraction),  horizontalOffset * wFraction);
                    float entryY = (float) ((entryAverage * verticalMultiplier + verticalOffset) * hFraction);
                    mGradientPath.lineTo((float) bounds.left + (float)newBar, (float) bounds.top + entryY);
                    mGradientPath.lineTo((float) bounds.left + (float)newBar, (float) bounds.top + baseY);
                    mGradientPath.close();
                    canvas.drawPath(mGradientPath, currentPaint(opaque, model == mModelRight));
                    mGradientPath.reset();
                    // The next fill starts from the same x, so the faded and unfaded parts share
                    // an edge.
                    mGradientPath.moveTo((float) bounds.left + (float)newBar, (float) bounds.top + baseY);
                    mGradientPath.lineTo((float) bounds.left + (float)newBar, (float) bounds.top + entryY);
                } else {
                    // No boundary crossed: the outline just gains a point at the average for j.
                    double entryAverage = calculateMovingAverageWithArray(model.getValues(), j, secondsPerBar, baseValue);
                    // For safety we still clip.
                    double newBar = Math.max(Math.min(clipRight, (horizontalOffset + interpolate(j, dateX - (1 + GAP_WIDTH) * mBarWidth, dateX - GAP_WIDTH * mBarWidth) * horizontalMultiplier) * wFraction),  horizontalOffset * wFraction);
                    mGradientPath.lineTo((float) bounds.left + (float)newBar, (float) bounds.top + (float)((entryAverage * verticalMultiplier + verticalOffset) * hFraction));
                }
                opaque = newOpaque;
            }
            // Closes the last open fill using the average at hEnd; its x is capped at the end of
            // the current bar.
            double averageEnd = calculateMovingAverageWithArray(model.getValues(), hEnd, secondsPerBar, baseValue);
            double averageX = interpolate(j, dateX, dateX + mBarWidth);
            // Final interpolation *can't* go beyond border between bars
            double finalWhiskerEnd = Math.min(Math.max(Math.min(clipRight, (horizontalOffset + (dateX + mBarWidth * averageX) * horizontalMultiplier) * wFraction),  horizontalOffset * wFraction), (horizontalOffset + (dateX - GAP_WIDTH * mBarWidth) * horizontalMultiplier) * wFraction);
            // drawTrend final segments, after the end of data
            mGradientPath.lineTo((float) bounds.left + (float)finalWhiskerEnd, (float) bounds.top + (float)((averageEnd * verticalMultiplier + verticalOffset) * hFraction));
            mGradientPath.lineTo((float) bounds.left + (float)finalWhiskerEnd,  (float) bounds.top + baseY);
            mGradientPath.close();
            canvas.drawPath(mGradientPath, currentPaint(opaque, model == mModelRight));
            mGradientPath.reset();
        }
        // Dots are skipped unless the visible span is below SHOW_DATA_POINTS_THRESHOLD × 4.
        if (hEnd - hStart >= SHOW_DATA_POINTS_THRESHOLD * TREND_GRAPH_BARS)
            return;

        /* Draw individual values when zoomed in far enough */
        for (int i = 0; i < models.size(); ++i) {
            GraphModel model = models.get(i);
            double modelVerticalAxisStart = model.getVerticalAxisStart();
            double verticalMultiplier = -valuesInnerHeight / (model.getVerticalAxisEnd() - modelVerticalAxisStart);
            double verticalOffset = (horizontalAxisBottom - modelVerticalAxisStart * verticalMultiplier);

            double dateX = 0 - mBarWidth * (1 + GAP_WIDTH);
            double dateWidth = mBarWidth * (1 + GAP_WIDTH);
            int hStartIndex = 0;
            // Same index search as the fills but without the 10% margin; clamping still keeps one
            // value past each edge when one exists.
            while (hStartIndex < model.getValues().size() && model.getValues().get(hStartIndex).x <= hStart) {
                ++hStartIndex;
            }
            hStartIndex = Math.max(0, hStartIndex - 1);
            int hEndIndex = hStartIndex;
            while (hEndIndex < model.getValues().size() && model.getValues().get(hEndIndex).x <= hEnd) {
                ++hEndIndex;
            }
            hEndIndex = Math.min(model.getValues().size() - 1, hEndIndex);
            for (int index = hStartIndex; index <= hEndIndex; ++index) {
                PointF axisPoint = model.getValues().get(index);
                double axisPointX = axisPoint.x;
                double axisPointY = axisPoint.y;
                // Moves dateX to the first cell start later than the value's time; dateX is not
                // reset between values of one model.
                while (axisPointX >= toAxis(dateX)) {
                    dateX += dateWidth;
                }
                // interpolate clamps to the current bar's range, so a dot is never placed in a
                // gap.
                double relativeDateX = interpolate(axisPointX, dateX - (1 + GAP_WIDTH) * mBarWidth, dateX - GAP_WIDTH * mBarWidth);
                Paint dotPaint = mDotPaint;
                if (model == mModelRight) {
                    dotPaint = mDotPaint2;
                }
                // Fixed 13-pixel radius; right-model dots use the second dot colour.
                canvas.drawCircle((float)bounds.left + (float) ((horizontalOffset + relativeDateX * horizontalMultiplier) * wFraction), (float) bounds.top + (float) ((axisPointY * verticalMultiplier + verticalOffset) * hFraction), 13.0f, dotPaint);
            }
        }
    }

    /**
     * Start fraction of the bar-plus-gap cell holding point. Example with mBarWidth = 1/4.4 (cell
     * 0.25): 0.3 gives 0.25.
     */
    private double cellStart(double point) {
        return Math.floor(point / ((1 + GAP_WIDTH) * mBarWidth)) * ((1 + GAP_WIDTH) * mBarWidth);
    }

    /**
     * How far point lies into the gap after its bar, or 0 on the bar itself. Example: cell 0..0.25
     * with the bar ending at 0.2273, so 0.24 gives 0.0127 and 0.1 gives 0.
     */
    private double delta(double point) {
        double barWidth = mBarWidth;
        double lowerBound = cellStart(point);
        double upperBound = lowerBound + barWidth;
        double cellEdge = lowerBound + (1 + GAP_WIDTH) * mBarWidth;
        if (upperBound <= point && point < cellEdge) {
            return point - upperBound;
        } else {
            return 0;
        }
    }

    /**
     * Subtracts cellStart × GAP_WIDTH plus the gap depth, then divides by the same quantity for
     * 1.0 so fraction 1 stays 1. Example with mBarWidth = 1/4.4: 0.3 gives (0.3 - 0.025) / (1 -
     * 0.1) ≈ 0.306. Inside a gap the result stays at the bar-end value.
     */
    private double toFraction(double point) {
        return (point - (cellStart(point) * GAP_WIDTH + delta(point))) / (1.0f - (cellStart(1.0f) * GAP_WIDTH + delta(1.0f)));
    }

    /**
     * Turns a viewport fraction into a time between the axis start and end through toFraction, so
     * a whole gap shares one time.
     */
    private double toAxis(double fraction) {
        double left = mHorizontalAxisStart;
        double right = mHorizontalAxisEnd;
        return left + toFraction(fraction) * (right - left);
    }
    /**
     * Inverse of toAxis over one span: point is a time, the bounds are fractions, and the result
     * is where point falls on a straight line between the bounds' times, clamped to [lowerBound,
     * upperBound]. Example: bounds whose times are 100 and 200 place time 150 halfway between
     * them.
     */
    private double interpolate(double point, double lowerBound, double upperBound) {
        double lowerFraction = toAxis(lowerBound);
        double upperFraction = toAxis(upperBound);
        return Math.max(lowerBound, Math.min(upperBound, lowerBound + (point - lowerFraction) * (upperBound - lowerBound) / (upperFraction - lowerFraction)));
    }

    /**
     * Height at x on the line through a and b; when both share an x the mean of their heights is
     * used, avoiding a zero division. Example: (0,0) and (10,10) at x 4 give 4.
     */
    private static double intersection(PointF a, PointF b, double x) {
        double y = 0;
        if (a.x == b.x) {
            y = 0.5f * (a.y + b.y);
        } else {
            double grad = (b.y - a.y) / (b.x - a.x);
            y = a.y + grad * (x - a.x);
        }
        return y;
    }

    /**
     * Trapezoid area under a straight segment; example: 0.5 × (8 - 4) × (4 + 8) = 24.
     */
    private static double area(double prevX, double prevY, double nextX, double nextY) {
        return 0.5 * (nextX - prevX) * (prevY + nextY);
    }

    /* Points passed in are in axis space. */
    private static double calculateMovingAverageWithArray(List<PointF> events, double timeIndex,
                                                   double interval, double prevAverage) {
        // Averages the piecewise-linear series over [timeIndex - interval, timeIndex] by adding
        // the trapezoid of each segment's overlap and dividing by the window. An empty list gives
        // 0, a time at or before the first value gives that value's y, and a time at or after the
        // last value gives prevAverage. Example: values (0,0) and (10,10) with timeIndex 8 and
        // interval 4 give 24 / 4 = 6.
        int count = events.size();
        if (count == 0) {
            return 0;
        }
        double area = 0.0f;
        // We can take time point earlier than first point, in which case we shorten the interval that we average over
        interval = Math.min(interval, timeIndex - events.get(0).x);
        if (interval <= 0) {
            return events.get(0).y;
        }
        if (timeIndex >= events.get(events.size() - 1).x) {
            return prevAverage;
        }
        timeIndex = Math.min(timeIndex, events.get(events.size() - 1).x);
        double start = timeIndex - interval;
        Iterator<PointF> it = events.iterator();
        if (!it.hasNext())
            return prevAverage;
        PointF current = it.next();
        while (it.hasNext()) {
            PointF next = it.next();
            // Next timeIndex falls between the two, and prev is before start, so we add a partial window
            if (current.x <= start && timeIndex <= next.x) {
                area += area(start, intersection(current, next, start), timeIndex, intersection(current, next, timeIndex));
            } else if (start < current.x && current.x < timeIndex && timeIndex < next.x) {
                area += area(current.x, current.y, timeIndex, intersection(current, next, timeIndex));
            } else if (current.x <= start && start <= next.x && next.x <= timeIndex) {
                area += area(start, intersection(current, next, start), next.x, next.y);
            } else if (start <= current.x && next.x <= timeIndex) {
                area += area(current.x, current.y, next.x, next.y);
            }
            current = next;
        }
        // Divides by the possibly shortened interval, so the result is a mean over the time
        // actually covered.
        return area / interval;
    }

    /**
     * Moves the shared cursor forward past outline points earlier than timeIndex, then reports
     * whether the outline segment there lies on verticalStart at both ends, which marks a gap
     * between disconnected stretches. At or past the last outline point only that point is
     * checked. The cursor never moves back, so times must not decrease between resets.
     */
    private Boolean pointIsInFadedArea(double timeIndex, ArrayList<PointF> unconnectedPairs, double verticalStart) {
        while (mFadedIndex + 1 < unconnectedPairs.size()) {
            if (timeIndex > unconnectedPairs.get(mFadedIndex + 1).x)
                mFadedIndex += 1;
            else
                break;
        }
        if (mFadedIndex + 1 < unconnectedPairs.size() && timeIndex < unconnectedPairs.get(unconnectedPairs.size() - 1).x) {
            return unconnectedPairs.get(mFadedIndex).y == verticalStart && unconnectedPairs.get(mFadedIndex + 1).y == verticalStart;
        } else {
            return unconnectedPairs.get(unconnectedPairs.size() - 1).y == verticalStart;
        }
    }

    /**
     * True when the gap between two times is within a limit that widens in four tiers as
     * nominalPeriod grows: 6000, 14000, 28000 or 56000 times 86400 units.
     */
    private static Boolean connected(double startTime, double endTime, double nominalPeriod) {
        // The allowed gap between connected points grows with the nominal period
        if (nominalPeriod < 60 * 60 * 24 * 7)
            return endTime - startTime <= 6000.0 * 86400;
        else if (nominalPeriod < 7889227.200000001)
            return endTime - startTime <= 14000.0 * 86400;
        else if (nominalPeriod < 15778454.400000002)
            return endTime - startTime <= 28000.0 * 86400;
        else
            return endTime - startTime <= 56000.0 * 86400;
    }

    /**
     * Builds the outline that separates connected stretches from faded ones. A value with
     * connected neighbours on both sides is kept as is; at each break the outline drops to
     * verticalStart a tiny deltaY away, and a value with no connected neighbour becomes a plateau
     * 100 × deltaT wide. pointIsInFadedArea reads two outline points in a row on verticalStart as
     * a gap.
     */
    private static ArrayList<PointF> fadedOutArea(List<PointF> points, int firstIndex, int lastIndex, double buffer, double verticalStart) {
        // deltaT is a thousandth of the buffer and serves as the connection period; deltaY is a
        // millionth of that, a horizontal nudge so drop points do not share an x with their
        // neighbours.
        double deltaT = buffer / 1000;
        double deltaY = deltaT / (1000 * 1000);
        // Copies only the requested index range, clamped to the list.
        List<PointF> unconnectedPairs = new ArrayList<>(points.subList(Math.max(0, firstIndex), Math.min(lastIndex, points.size() - 1) + 1));
        // One point is added at each end so that every copied value has an i - 1 and an i + 1 in
        // the loop.
        if (unconnectedPairs.size() > 0) {
            PointF prev = new PointF();
            prev.set(unconnectedPairs.get(0));
            prev.x -= (float) deltaY;
            unconnectedPairs.add(0, prev);
            prev = new PointF();
            prev.set(unconnectedPairs.get(0));
            prev.x += (float) deltaY;
            unconnectedPairs.add(prev);
        }
        List<PointF> results = new LinkedList<>();
        for (int i = 1; i < unconnectedPairs.size() - 1; ++i) {
            double t = unconnectedPairs.get(i - 1).x;
            double t1 = unconnectedPairs.get(i).x;
            double y = unconnectedPairs.get(i).y;
            double t2 = unconnectedPairs.get(i + 1).x;
            // t is the left neighbour's time and t2 the right one's; both are tested against the
            // same deltaT tier.
            if (!connected(t, t1, deltaT)) {
                // FADED: No left neighbour. This point is t1
                if (!connected(t1, t2, deltaT)) {
                    // FADED: No right neighbour (*i.e* they're all disconnected)
                    // Draw a little shape with 4 points across
                    double width = 50 * deltaT;
                    results.add(new PointF((float)(t1 - width - deltaY), (float)verticalStart));
                    results.add(new PointF((float)(t1 - width), (float)y));
                    results.add(new PointF((float)(t1 + width), (float)y));
                    results.add(new PointF((float)(t1 + width + deltaY), (float)verticalStart));
                } else {
                    // FADED: Right neighbour, end of line
                    results.add(new PointF((float)(t1 - deltaY), (float)verticalStart));
                    results.add(new PointF((float)t1, (float)y));
                }
            } else if (connected(t1, t2, deltaT)) {
                // Left and right neighbours: keep the point itself
                results.add(new PointF((float)t1, (float)y));
            } else
            {
                // FADED: Left neighbour but not right
                results.add(new PointF((float) (t1 + 50 * deltaT), (float)y));
                results.add(new PointF((float) (t1 + 50 * deltaT + deltaY), (float)verticalStart));
            }
        }
        return new ArrayList<>(results);
    }


    /**
     * Truncates a millisecond time to the midnight starting its day in the default time zone;
     * AM_PM and HOUR are both set because HOUR is the 12-hour field. Example: mid-afternoon
     * becomes 00:00 of the same day.
     */
    private double normalizeDate(double tStamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis((long) tStamp);
        // Truncate it to the start of the day so averages are all calculated from the same date
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Creates placeholder left and right models, restores the default bar width and axis steps,
     * and takes the time range from the left model.
     */
    private void loadData() {
        mModel = new GraphModel(0, new GraphFilterProperties(), new GraphBiomarker());
        mModelRight = new GraphModel(1, new GraphFilterProperties(), new GraphBiomarker());
        mBarWidth = BAR_WIDTH_FRACTION;

        computeVerticalStepsAndSubsteps(false);

        mHorizontalAxisStart = mModel.getHorizontalAxisStart();
        mHorizontalAxisEnd = mModel.getHorizontalAxisEnd();
        mHorizontalAxisStart = normalizeDate(mHorizontalAxisStart);
        // Adding a whole day before truncating moves the end to the midnight after its day, so the
        // last day stays inside the range; an end at mid-afternoon becomes the midnight that
        // starts the next day.
        mHorizontalAxisEnd = normalizeDate(mHorizontalAxisEnd + 60 * 60 * 24 * 1000);
    }

    // The strings shown under bars
    private void drawHorizontalAxisLowerLabel(Canvas canvas, Rect bounds, RectF viewport) {
        // One range string for the whole visible span, placed at x 425 (the middle of the 850-unit
        // plot) and y 958, below the per-bar dates at y 921.
        int hAxisLowerLabelY = 958;
        double hAxisLowerLabelX = 425;
        double widthExtent;
        if (isMultiBiomarker())
            widthExtent = 1000;
        else
            widthExtent = 850;
        double wFraction = bounds.width() / widthExtent;
        double hFraction = bounds.height() / 1000.0;

        double left = ( 1 + viewport.left) / 2;
        double right = ( 1 + viewport.right) / 2;
        // The visible edges become times through toAxis before formatting.
        drawString(canvas,bounds,barStringFromStartDate(toAxis(left), toAxis(right)), wFraction * hAxisLowerLabelX, hFraction * hAxisLowerLabelY);
    }

    /**
     * Shorthand that draws with the axis label paint.
     */
    private void drawString(Canvas canvas, Rect bounds, String string, double x, double y) {
        drawString(canvas, bounds, string, x, y, mLabelTextPaint);
   }

    /**
     * Picks label granularity from the span in milliseconds: above 6.48e9 it shows years, above
     * 2.16e9 months, otherwise day ranges. Parts the start and end share are shown once: one year
     * shows just that year taken from the midpoint, one month shows the full month and year, and a
     * day range within one month names the month once.
     */
    private String barStringFromStartDate(double startDate, double endDate) {
        double deltaDate = endDate - startDate;
        double midDate = (startDate + deltaDate / 2);
        Date midNSDate = new Date();
        midNSDate.setTime((long) midDate);
        java.util.Date startNSDate = new Date();
        startNSDate.setTime((long) (startDate));
        String startDay = mDayFormat.format(startNSDate);
        String startMonth = mMonthFormat.format(startNSDate);
        String startYear = mYearFormat.format(startNSDate);
        java.util.Date endNSDate = new Date();
        endNSDate.setTime((long) (endDate));
        String endDay = mDayFormat.format(endNSDate);
        String endMonth = mMonthFormat.format(endNSDate);
        String endYear = mYearFormat.format(endNSDate);
        String barString;
        if (deltaDate > 6.48e9) {
            if (endYear.equals(startYear)) {
                barString = mYearFormat.format(midNSDate);
            } else {
                barString = startYear + " - " + endYear;
            }
        } else if (deltaDate > 2.16e9) {
            if (endMonth.equals(startMonth)) {
                barString = mMonthYearFormat.format(midNSDate);
            } else if (endYear.equals(startYear)) {
                barString = startMonth + " - " + endMonth + ", " + endYear;
            } else {
                barString = startMonth + ", " + startYear + " - " + endMonth + ", " + endYear;
            }
        } else {
            if (endYear.equals(startYear)) {
                if (endMonth.equals(startMonth)) {
                    barString = endMonth + " " + startDay + " - " + endDay + ", " + endYear;
                } else {
                    barString = startMonth + " " + startDay + " - " + endMonth + " " + endDay + ", " + endYear;
                }
            } else {
                barString = startMonth + " " + startDay + ", " + startYear + " - " + endMonth + " " + endDay + ", " + endYear;
            }
        }
        return barString;
    }

    /**
     * Labels one cell with the month/day of the time at its middle, centred on the cell's pixel
     * midpoint at y 921. Fractions are clamped to [0, 1] first, so an edge cell is judged only by
     * its in-range part. In single-biomarker mode a full cell at the default zoom is 0.25 × width
     * against a threshold of 0.114 × width.
     */
    private void drawBarDateWithFormatter(Canvas canvas, Rect bounds, double fractionStartDate, double fractionEndDate, double horizontalMultiplier, double horizontalOffset) {
        double widthExtent;
        if (isMultiBiomarker())
            widthExtent = 1000;
        else
            widthExtent = 850;
        double wFraction = bounds.width() / widthExtent;
        double hFraction = bounds.height() / 1000.0;
        int hAxisLowerLabelY = 921;
        // The label is the date in the middle of the bar, so compute the bar's axis space start and end
        fractionStartDate = Math.max(0, fractionStartDate);
        fractionEndDate = Math.min(1, fractionEndDate);
        double axisStart = toAxis(fractionStartDate);
        double axisEnd   = toAxis(fractionEndDate);
        double axisDelta = axisEnd - axisStart;
        double axisMid = axisStart + axisDelta / 2;
        Date mid = new Date();
        mid.setTime((long) axisMid);
        double fractionMid = 0.5 * ((fractionStartDate * horizontalMultiplier + horizontalOffset) * wFraction + (fractionEndDate * horizontalMultiplier + horizontalOffset) * wFraction);
        // Only label bars that are wide enough
        if ((fractionEndDate - fractionStartDate) * horizontalMultiplier * wFraction > bounds.width() * BAR_WIDTH_FRACTION * 0.5) {
            String string = mDateFormat.format(mid);
            drawString(canvas, bounds, string, fractionMid, hFraction * hAxisLowerLabelY);
        }
    }

    /**
     * Draws one horizontal grid line per tick of the left model (steps × substeps, plus the
     * baseline), from y 870 up to y 100; nothing when that product is 0. Lines run from the pixel
     * of fraction 0 to that of fraction 1, cut at the bounds' right edge, less bounds.left in
     * multi-biomarker mode. computeVerticalStepsAndSubsteps gives both models the same product, so
     * after it runs these lines serve both axes.
     */
    private void drawBackingLinesUnclipped(Canvas canvas, Rect bounds, RectF viewport) {
        float left, right, currentY;
        int axisSteps;

        double horizontalAxisStart = ( 1 + viewport.left) / 2;
        double horizontalAxisEnd = ( 1 + viewport.right) / 2;
        double widthExtent;
        if (isMultiBiomarker()) {
            widthExtent = 1000;
        } else {
            widthExtent = 850;
        }

        double wFraction = bounds.width() / widthExtent;
        double hFraction = bounds.height() / 1000.0;

        axisSteps = (int) (mModel.getVerticalAxisSteps() * mModel.getVerticalAxisSubSteps());
        if (axisSteps == 0) {
            return;
        }
        double horizontalMultiplier = 850 / (horizontalAxisEnd - horizontalAxisStart);
        double horizontalOffset = horizontalMultiplier * -horizontalAxisStart;
        left = (float) bounds.left + (float) (horizontalOffset * wFraction);
        right = (float) bounds.left + (float) ((horizontalMultiplier + horizontalOffset) * wFraction);
        right = Math.min(right, bounds.right - (isMultiBiomarker() ? bounds.left : 0.0f));

        for (int i = 0; i <= axisSteps; ++i) {
            // Example: 5 ticks put lines at y 870, 716, 562, 408, 254 and 100.
            double y = axisSteps * i != 0 ? -770.0 / axisSteps * i + 870 : 870;
            currentY = (float) (y * hFraction);
            canvas.drawLine(left, currentY, right, currentY, mGridPaint);
        }
    }

    /**
     * Draws one vertical axis in a side margin, with x at b.left / 2, mirrored from b.right for
     * the right axis. The header is the label on a coloured strip plus units in multi-biomarker
     * mode, or units alone otherwise. Each of steps × substeps + 1 ticks from y 870 to y 100 gets
     * an icon and name for subjective biomarkers, or a number otherwise.
     */
    private void drawVerticalAxis(Canvas canvas, Rect b, Boolean right) {
        double offset;
        String valueString;
        String unitString = "";
        String labelString = "";
        double axisValue;
        double x;
        double y;
        double lineHeight;

        x = b.left / 2.0f;
        GraphModel model = right ? mModelRight : mModel;

        double hFraction = b.height() / 1000.0;
        double wFraction = b.width() / 1000.0;
        double modelVerticalAxisStart = model.getVerticalAxisStart();
        double modelVerticalAxisEnd = model.getVerticalAxisEnd();
        int modelAxisSteps = (int)model.getVerticalAxisSteps();
        int modelAxisSubSteps = (int)model.getVerticalAxisSubSteps();
        int steps = modelAxisSteps * modelAxisSubSteps;

        offset = b.left;
        StringBuilder units = new StringBuilder();
        StringBuilder labels = new StringBuilder();
        if (right) {
            x = b.right - x;
        }
        model.getParameter().legendStringsWithUnits(labels, units);
        unitString = units.toString();
        labelString = labels.toString();

        if (isMultiBiomarker()) {
            float legendHeight;

            lineHeight = 22 * hFraction;
            legendHeight = (float) (2 * lineHeight);
            // The strip covers 0 to b.left for the left axis, or b.width() to b.width() + b.left
            // for the right one.
            float left = right ? b.width() : 0;
            float legendWidth = right ? b.width() + b.left : b.left;
            Paint legendPaint = right ? mLegendPaint2 : mLegendPaint;
            canvas.drawRect(left, b.top, legendWidth, b.top + legendHeight, legendPaint);
            drawString(canvas, b, labelString, -offset + x, lineHeight, mLegendTextPaint);
            drawString(canvas, b, unitString, -offset + x, hFraction * 56, legendPaint);
        } else {
            drawString(canvas, b, unitString, -offset + x, hFraction * 39, mLegendPaint);
        }

        /* Draw axis steps */
        for (int i = 0; i <= steps; i++) {
            axisValue = modelVerticalAxisStart + (modelVerticalAxisEnd - modelVerticalAxisStart) / (double)steps * (double)i;
            y = steps * i != 0 ? 870 + -770.0 / steps * i : 870;
            // Subjective axes show one icon per tick index, so tick i uses icon i and ticks past
            // the sixth stay blank.
            if (model.getParameter().isSubjectiveEmotional() || model.getParameter().isSubjectivePain()) {
                // Icon half-size: a third of the left margin, scaled by the smaller of the width
                // and height fractions.
                double markerSize = offset / 3.0;
                y *= hFraction;
                /* An image. */
                double maxSize = Math.min(wFraction, hFraction);
                Drawable image = null;
                if (model.getParameter().isSubjectiveEmotional()) {
                    if (i >= 0 && i < emotionImages.size()) {
                        image = emotionImages.get(i);
                        valueString = GraphBiomarker.emotionNames().get(i);
                    } else {
                        valueString = "";
                    }
                } else {
                    if (i >= 0 && i < painImages.size()) {
                        image = painImages.get(i);
                        valueString = GraphBiomarker.painNames().get(i);
                    } else {
                        valueString = "";
                    }
                }
                if (image != null) {
                    markerSize *= maxSize;
                    image.setBounds((int) (x - markerSize), (int)(y - markerSize), (int)(x + markerSize), (int)(y + markerSize));
                    image.draw(canvas);
                    drawString(canvas, b, valueString, -offset + x, y + 1.5 * markerSize);
                }
            } else  {
                y *= hFraction;
                /* A string */
                valueString = "";
                // With one major step split into substeps every tick gets two decimals; otherwise
                // only ticks on a major step get a whole number. Example: 4 steps × 2 substeps
                // label ticks 0, 2, 4, 6 and 8.
                if ((modelAxisSteps == 1 && modelAxisSubSteps > 1)) {
                        /* Display 2 decimal places */
                    valueString = String.format("%.2f", axisValue);
                } else if (((i % (modelAxisSubSteps))== 0)) {
                    valueString = String.format("%.0f", axisValue);
                }

                if (!valueString.isEmpty()) {
                    drawString(canvas, b, valueString, -offset + x, y);
                }
            }
        }
    }

    /**
     * Euclid's algorithm; once one argument is 0 the other is the answer, which a + b returns.
     * Example: (4,6) → (6,4) → (4,2) → (2,0), so gcd is 2.
     */
    private static int gcd(int a, int b)
    {
        while (a!=0 && b!=0)
        {
            int c = b;
            b = a%b;
            a = c;
        }
        return a+b;
    }

    /**
     * Example: lcm(4, 6) = 24 / 2 = 12.
     */
    private static int lcm(int a, int b)
    {
        return a*b/gcd(a, b);
    }

    /**
     * Moves factors 2 to 6 from substeps into steps while the whole-number range divides evenly
     * into the larger step count and the substeps contain that factor. steps × substeps stays the
     * same, so tick alignment between axes is kept. Example: range 100 with 2 steps × 4 substeps
     * becomes 4 × 2, then stops because 100 is not divisible by 8.
     */
    private void fixupStepsAndSubstepsWithModel(GraphModel model) {
        int steps = (int) model.getVerticalAxisSteps();
        int subSteps = (int) model.getVerticalAxisSubSteps();
        double start = model.getVerticalAxisStart();
        double end = model.getVerticalAxisEnd();
        for (int i = 2; i < 7; ++i) {
            while ((((int)(end - start)) % (steps * i) == 0) &&
                    ((((int)(end - start)) / steps) % (i) == 0) && (subSteps % i == 0)) {
                subSteps /= i;
                steps *= i;
                model.setVerticalAxisSteps(steps);
                model.setVerticalAxisSubSteps(subSteps);
            }
        }
    }

    /* Computed value describes range between axisStart and ceiling of axisEnd, as cAxisEnd */
    private void computeVerticalStepsAndSubsteps(Boolean grow) {
        // Searches small increases (i, j) to the left and right step counts, breadth first, until
        // lcm(left + i, right + j) is at most 20; pairs enter the lists at the front and leave
        // from the back, so they work as a queue. Each model then gets substeps = lcm / steps,
        // giving both the same tick count, and its axis end is stretched by new steps / old steps
        // to keep each step's size.
        ArrayList<Integer> iStack = new ArrayList<>();
        ArrayList<Integer> jStack = new ArrayList<>();
        int leftAxisSteps = (int)mModel.getVerticalAxisSteps();
        int rightAxisSteps = (int)mModelRight.getVerticalAxisSteps();

        iStack.add(0, 0);
        jStack.add(0, 0);
        while (iStack.size() > 0) {
            int i = iStack.get(iStack.size() - 1);
            int j = jStack.get(jStack.size() - 1);
            iStack.remove(iStack.size() - 1);
            jStack.remove(jStack.size() - 1);
            int oldLeftAxisSteps = leftAxisSteps;
            int oldRightAxisSteps = rightAxisSteps;
            int leftAxisSteps1 = leftAxisSteps + i;
            int rightAxisSteps1 = rightAxisSteps + j;

            // Example: 3 and 4 steps give lcm 12, so left substeps are 4, right substeps 3, and
            // both ends stay put.
            int lcm = lcm(leftAxisSteps1, rightAxisSteps1);
            if (lcm > 20) {
                // Attempt to simplify the values
                for (int f = 2; f < 10; ++f) {
                    if (leftAxisSteps1 % f == 0 && rightAxisSteps1 % f == 0) {
                        int leftAxisSteps2 = leftAxisSteps1 / f;
                        int rightAxisSteps2 = rightAxisSteps1 / f;
                        int lcm2 = lcm(leftAxisSteps2, rightAxisSteps2);
                        if (lcm2 <= 20) {
                            double leftAxisToStart = mModel.getVerticalAxisStart();
                            double leftAxisToEnd = mModel.getVerticalAxisEnd() - leftAxisToStart;
                            mModel.setVerticalAxisEnd(leftAxisToStart + leftAxisToEnd * leftAxisSteps1 / oldLeftAxisSteps);
                            double rightAxisToStart = mModelRight.getVerticalAxisStart();
                            double rightAxisToEnd = mModelRight.getVerticalAxisEnd() - rightAxisToStart;
                            mModelRight.setVerticalAxisEnd(rightAxisToStart + rightAxisToEnd * rightAxisSteps1 / oldRightAxisSteps);
                            mModel.setVerticalAxisSteps(leftAxisSteps2);
                            mModel.setVerticalAxisSubSteps(lcm2 / leftAxisSteps2);
                            mModelRight.setVerticalAxisSteps(rightAxisSteps2);
                            mModelRight.setVerticalAxisSubSteps(lcm2 / rightAxisSteps2);
                            fixupStepsAndSubstepsWithModel(mModel);
                            fixupStepsAndSubstepsWithModel(mModelRight);
                            return;
                        }
                    }
                }
                // Otherwise both single increments are queued, and the order depends on whether
                // the left count has grown relatively more than the right and on grow. Example: 7
                // and 4 (lcm 28, no common factor) with grow false next tries 8 and 4, lcm 8,
                // giving left 8 × 1 and right 4 × 2 before fixup, with the left end stretched by
                // 8/7.
                if (leftAxisSteps1 * oldRightAxisSteps > rightAxisSteps1 * oldLeftAxisSteps) {
                    if (grow) {
                        iStack.add(0, i + 1);
                        jStack.add(0, j);
                        iStack.add(0, i);
                        jStack.add(0, j + 1);
                    } else {
                        iStack.add(0, i);
                        jStack.add(0, j + 1);
                        iStack.add(0, i + 1);
                        jStack.add(0, j);
                    }
                } else {
                    if (grow) {
                        iStack.add(0, i);
                        jStack.add(0, j + 1);
                        iStack.add(0, i + 1);
                        jStack.add(0, j);
                    } else {
                        iStack.add(0, i + 1);
                        jStack.add(0, j);
                        iStack.add(0, i);
                        jStack.add(0, j + 1);
                    }
                }
                continue;
            }
            double leftAxisToStart = mModel.getVerticalAxisStart();
            double leftAxisToEnd = mModel.getVerticalAxisEnd() - leftAxisToStart;
            mModel.setVerticalAxisSteps(leftAxisSteps1);
            mModel.setVerticalAxisSubSteps(lcm / leftAxisSteps1);
            mModel.setVerticalAxisEnd(leftAxisToStart + leftAxisToEnd * leftAxisSteps1 / oldLeftAxisSteps);
            double rightAxisToStart = mModelRight.getVerticalAxisStart();
            double rightAxisToEnd = mModelRight.getVerticalAxisEnd() - rightAxisToStart;
            mModelRight.setVerticalAxisSteps(rightAxisSteps1);
            mModelRight.setVerticalAxisSubSteps(lcm / rightAxisSteps1);
            mModelRight.setVerticalAxisEnd(rightAxisToStart + rightAxisToEnd * rightAxisSteps1 / oldRightAxisSteps);
            // Fixup runs after the ends are scaled, on the final range of each model.
            fixupStepsAndSubstepsWithModel(mModel);
            fixupStepsAndSubstepsWithModel(mModelRight);
            break;
        }
    }

    /* This only tests computeVerticalStepsAndSubsteps to see that it generates sane ranges */
    private void testStepLogic() {
        // Runs the step search for every pair of 1 to 20 steps starting from the saved axis ends
        // and logs each result. It then restores the saved steps, substeps and ends and runs the
        // search once more, so the final state comes from the saved values.
        double leftSteps = mModel.getVerticalAxisSteps();
        double rightSteps = mModelRight.getVerticalAxisSteps();
        double leftSubSteps = mModel.getVerticalAxisSubSteps();
        double rightSubSteps = mModelRight.getVerticalAxisSubSteps();
        double oldLeftAxisEnd = mModel.getVerticalAxisEnd();
        double oldRightAxisEnd = mModelRight.getVerticalAxisEnd();
        for (int i = 1; i <= 20; ++i) {
            for (int j = 1; j <= 20; ++j) {
                mModel.setVerticalAxisSteps(i);
                mModelRight.setVerticalAxisSteps(j);
                mModel.setVerticalAxisSubSteps(1.0);
                mModelRight.setVerticalAxisSubSteps(1.0);
                mModel.setVerticalAxisEnd(oldLeftAxisEnd);
                mModelRight.setVerticalAxisEnd(oldRightAxisEnd);
                computeVerticalStepsAndSubsteps(false);
                Log.d("EMBER]", "i " + i +" j " + j +" leftSteps + " +
                        mModel.getVerticalAxisSteps() + " rightSteps " + mModelRight.getVerticalAxisSteps() +
                        " leftSubSteps " + mModel.getVerticalAxisSubSteps() + " rightSubSteps " + mModelRight.getVerticalAxisSubSteps());
            }
        }
        Log.d("EMBER", "Finished");
        mModel.setVerticalAxisSteps(leftSteps);
        mModelRight.setVerticalAxisSteps(rightSteps);
        mModel.setVerticalAxisSubSteps(leftSubSteps);
        mModelRight.setVerticalAxisSubSteps(rightSubSteps);
        mModel.setVerticalAxisEnd(oldLeftAxisEnd);
        mModelRight.setVerticalAxisEnd(oldRightAxisEnd);
        computeVerticalStepsAndSubsteps(false);
    }

    /**
     * Re-parses the measurements into fresh value lists, one per model in multi-biomarker mode,
     * re-fits the axis steps, and recomputes the day-aligned time range, which toAxis uses for
     * every later mapping.
     */
    public void dataChanged() {
        ArrayList<PointF> leftValues = new ArrayList<>();
        ArrayList<PointF> rightValues = new ArrayList<>();

        // Cleared first so that dataError reports only on this parse.
        parser().clearDataError();
        if (isMultiBiomarker()) {
            parser().parseMeasurements(mModel.getParameter(), mModelRight.getParameter(), mMeasurements, leftValues, rightValues);
            mModel.setValues(leftValues);
            mModelRight.setValues(rightValues);
        } else {
            parser().parseMeasurements(mModel.getParameter(), null, mMeasurements, leftValues, rightValues);
            mModel.setValues(leftValues);
        }

        Boolean leftSubjective = mModel.getParameter().isSubjectiveEmotional() || mModel.getParameter().isSubjectivePain();
        Boolean rightSubjective = isMultiBiomarker() && (mModelRight.getParameter().isSubjectiveEmotional() || mModelRight.getParameter().isSubjectivePain());
        // Runs only when neither shown axis is subjective; those axes pick icons by tick index,
        // and a new step count would change which icon each tick gets.
        if (!leftSubjective && (!isMultiBiomarker() || !rightSubjective)) {
            computeVerticalStepsAndSubsteps(false);
        }

        // Set horizontal start and end
        if (isMultiBiomarker()) {
            // In multi-biomarker mode the range is the union of both models' ranges.
            mHorizontalAxisStart = Math.min(mModel.getHorizontalAxisStart(), mModelRight.getHorizontalAxisStart());
            mHorizontalAxisEnd = Math.max(mModel.getHorizontalAxisEnd(), mModelRight.getHorizontalAxisEnd());
        } else {
            mHorizontalAxisStart = mModel.getHorizontalAxisStart();
            mHorizontalAxisEnd = mModel.getHorizontalAxisEnd();
        }

        // Truncate to the start of the day so averages are all calculated from the same date
        mHorizontalAxisStart = normalizeDate(mHorizontalAxisStart);
        mHorizontalAxisEnd = normalizeDate(mHorizontalAxisEnd + 60 * 60 * 24 * 1000);
    }

    /**
     * Applies the first parsed biomarker to the left model and the second to the right, ignoring
     * any others. A null biomarker list changes nothing, and a null graph type keeps the current
     * mode. Multi-biomarker mode is on only for the exact type "Multi-parameter Graph".
     * Measurements are not re-parsed here; dataChanged does that.
     */
    public void setProperties(ReadableMap properties) {
        ArrayList<GraphBiomarker> biomarkers = parser().parseProperties(properties);
        if (biomarkers == null) {
            return;
        }
        if (biomarkers.size() > 0) {
            mModel.setParameter(biomarkers.get(0));
        }
        if (biomarkers.size() > 1) {
            mModelRight.setParameter(biomarkers.get(1));
        }

        String graphType = parser().parseGraphType(properties);
        if (graphType == null) {
            return;
        }
        setMultiBiomarker(graphType.equals("Multi-parameter Graph"));
    }

    /**
     * True without measurements, or when the left model has fewer than 3 values and, in
     * multi-biomarker mode, the right one does too. Example: multi-biomarker mode with 2 left and
     * 5 right values counts as having data.
     */
    public boolean noData() {
        return mMeasurements == null || (mModel.getValues().size() < 3 && (!isMultiBiomarker() || mModelRight.getValues().size() < 3));
    }

    /**
     * Missing measurements count as an error as well as a failed parse.
     */
    public boolean dataError() {
        return mMeasurements == null || parser().dataError();
    }
}
