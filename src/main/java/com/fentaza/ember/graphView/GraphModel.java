/*
 * Holds the data and axis ranges for time-based graphs in two modes. In trend or multi-biomarker
 * mode the values are PointF samples. In elevation mode they are ElevationPoint samples, which are
 * also averaged per day and per week. setValues takes a time-ordered list, rebuilds the elevation
 * histogram when in elevation mode, and recomputes the default axis bounds. In elevation mode the
 * view then calls computeElevationAxisMetrics with its content rectangle and viewport, which fits
 * the vertical axis to the visible week averages and sets the visible index range.
 */
package com.fentaza.ember.graphView;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class GraphModel {

  // NOTE: This code should be decoupled to have separated models for different views,
  //       fields used for other views are declared and initialized but not used in the wrong
  //       view.
  private GraphBiomarker mSelectedParameter;
  /**
   * Holds PointF entries in trend mode and ElevationPoint entries in elevation mode. The histogram
   * and elevation axis code read it in list order and take its first and last entries as the time
   * extremes, so it must be sorted by ascending time.
   */
  private ArrayList mValues;

  // Week data
  private HashMap<Integer, List<ElevationPoint>> mDayValues;
  /**
   * One averaged point per calendar week, in time order, stamped at the middle of its week.
   * binarySearch and computeElevationAxisMetrics index into this list; it stays null in trend
   * mode.
   */
  private List<ElevationPoint> mWeekValues;

  /**
   * Horizontal bounds are in milliseconds since the epoch. Vertical bounds are in plotted value
   * units, which after computeElevationAxisMetrics means feet or meters according to
   * mGlobalImperialUnits.
   */
  private double mHorizontalAxisStart;
  private double mHorizontalAxisEnd;
  private double mVerticalAxisStart;
  private double mVerticalAxisEnd;
  /**
   * Number of intervals on the vertical axis, not the size of one interval; for example, a 0 to 50
   * axis with 5 steps has a mark every 10 units.
   */
  private double mVerticalAxisSteps;
  private double mVerticalAxisSubSteps;
  /**
   * Indices into the week averages around the viewport, padded by one entry on each side; they are
   * reset to 0 only when there are no values.
   */
  private int mStart = 0, mEnd = 0;

  // Week view data
  private boolean mGlobalImperialUnits;
  /**
   * Last rectangle and viewport given to computeElevationAxisMetrics, kept as a cache key;
   * replacing them with new empty objects forces the next call to recompute.
   */
  private Rect mContentRect;
  private RectF mViewport;
  /**
   * Vertical range used before any data is seen: 0 to 100 in elevation mode, otherwise taken from
   * the selected biomarker.
   */
  private double mDefaultVerticalAxisStart;
  private double mDefaultVerticalAxisEnd;
  /**
   * True only when the model is built with the elevation constructor; it selects which histogram
   * and axis logic runs.
   */
  private boolean mElevationType;

  final double GRAPH_WIDTH = 1000.0;
  final double GRAPH_HEIGHT = 1000.0;
  final double TOP_LINE_HEIGHT = GRAPH_HEIGHT * 100.0 / 1000.0;
  final double BOTTOM_LINE_HEIGHT = GRAPH_HEIGHT * 870.0 / 1000.0;
  final double BAR_LABEL_HEIGHT = GRAPH_HEIGHT * 921.0 / 1000.0;
  final double SECOND_ROW_HEIGHT = GRAPH_HEIGHT * 958.0 / 1000.0;
  final double GRAPH_LEFT = GRAPH_WIDTH * 0.0 / 1000.0;
  final double GRAPH_RIGHT = GRAPH_WIDTH * 850.0 / 1000.0;

  private GraphFilterProperties mFilterProperties;

  // Fraction of the filtered range added before its start, so the moving average also
  // considers values outside the filtered range.
  final double MOVING_AVERAGE_DURATION = 0.5;

  final double ONE_DAY = 24 * 60 * 60 * 1000.0; // 1 day in milliseconds.
  final double ONE_WEEK = 7 * ONE_DAY; // 1 week in milliseconds.

  final double FEET_PER_METER = 3.2808399;

  private HistogramCalculator histogramCalculator;
  /**
   * Groups time-ordered elevation points into daily averages, then averages those daily averages
   * into weekly ones, writing to mDayValues and mWeekValues. The sums, counts and boundaries below
   * carry the running state between computeHistogram, addDay and addWeek.
   */
  private class HistogramCalculator {
    private double mParameterDaySum, mElevationDaySum, mDayCount;
    private double mParameterWeekSum, mElevationWeekSum, mWeekCount;
    /**
     * Exclusive limits of the current day and week: a point at or past one of them closes that
     * period.
     */
    private double mNextDayTimeSpan;
    private double mNextWeekTimeSpan;
    SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a");

    /**
     * Closes the pending day by dividing its sums by mDayCount, files the average under dayIndex
     * and adds it to the week sums, so every day weighs equally in the week average however many
     * points it had. The day boundary is advanced from the passed point, which opens the next
     * period, and the average is stamped half a day before that new boundary.
     */
    private void addDay(int dayIndex, ElevationPoint point) {
      float dayParameterAverage = (float)(mParameterDaySum / mDayCount);
      float dayElevationAverage = (float)(mElevationDaySum / mDayCount);
      mNextDayTimeSpan = normalizeDate(point.t + ONE_DAY, TimeSpan.DAY);
      float dayMiddleTimeSpan = (float)(mNextDayTimeSpan - ONE_DAY / 2.0);
      // A new list is created on the first day for a key; the put that follows matters only for
      // that new list.
      List<ElevationPoint> p = mDayValues.get(dayIndex);
      if (p == null) {
        p = new ArrayList<>();
      }
      p.add(new ElevationPoint(dayMiddleTimeSpan, dayParameterAverage, dayElevationAverage));
      mDayValues.put(dayIndex, p);

      // Compute week average.
      mWeekCount += 1;
      mParameterWeekSum += dayParameterAverage;
      mElevationWeekSum += dayElevationAverage;
    }

    private void addWeek() {
      // The week average is stamped half a week before the boundary still in force, at the middle
      // of the closing week.
      float weekTimeSpan = (float)(mNextWeekTimeSpan - ONE_WEEK / 2.0);
      float weekParameterAverage = (float)(mParameterWeekSum / mWeekCount);
      float weekElevationAverage = (float)(mElevationWeekSum / mWeekCount);
      mWeekValues.add(new ElevationPoint(weekTimeSpan, weekParameterAverage, weekElevationAverage));
    }

    /**
     * Both outputs are cleared first, so an empty input leaves no stale averages. Each later point
     * either joins the current day, closes the day, or closes both day and week. After the loop,
     * the last day and week are closed explicitly because no further point would trigger them.
     */
    void computeHistogram() {
      mWeekValues.clear();
      mDayValues.clear();
      if (mValues.size() == 0) {
        return;
      }

      Iterator iter = mValues.iterator();

      // Initialization.
      ElevationPoint point = (ElevationPoint)iter.next();
      // Boundaries are midnight after the point's day, and the week start that normalizeDate finds
      // for a date one week later.
      mNextDayTimeSpan = normalizeDate(point.t + ONE_DAY, TimeSpan.DAY);
      mNextWeekTimeSpan = normalizeDate(point.t + ONE_WEEK, TimeSpan.WEEK);

      mDayCount = 1;
      mWeekCount = 0;
      mParameterDaySum = point.v;
      mElevationDaySum = point.e;
      mParameterWeekSum = 0;
      mElevationWeekSum = 0;

      // This index advances only when a week closes, so each map key holds the daily averages of
      // one week, starting at 0.
      int dayIndex = 0;
      while (iter.hasNext()) {
        point = (ElevationPoint)iter.next();
        // Example: points on Monday at 9:00, Monday at 18:00 and Tuesday at 8:00 of one week form
        // a Monday average of the first two; the Tuesday point closes it and opens the next day.
        if (point.t < mNextWeekTimeSpan) {
          if (point.t < mNextDayTimeSpan) {
            // The current point is in the current day. Update current day average.
            mDayCount += 1;
            mParameterDaySum += point.v;
            mElevationDaySum += point.e;
          } else {
            addDay(dayIndex, point);

            mDayCount = 1;
            mParameterDaySum = point.v;
            mElevationDaySum = point.e;
          }
        } else {
          // Crossing a week boundary also crosses a day boundary, so the pending day is added to
          // the closing week before that week is averaged.
          addDay(dayIndex, point);
          addWeek();

          dayIndex++;
          mNextWeekTimeSpan = normalizeDate(point.t + ONE_WEEK, TimeSpan.WEEK);
          mWeekCount = 0;
          mParameterWeekSum = 0;
          mElevationWeekSum = 0;

          mDayCount = 1;
          mParameterDaySum = point.v;
          mElevationDaySum = point.e;
        }
      }

      // Recomputed from the last point, so the final week average is stamped in the middle of that
      // point's week.
      mNextWeekTimeSpan = normalizeDate(point.t + ONE_WEEK, TimeSpan.WEEK);
      addDay(dayIndex, point);
      addWeek();
    }
  }

  /**
   * Only the elevation constructor creates the day and week containers; this one leaves them null.
   */
  GraphModel(int biomarker, GraphFilterProperties filterProperties, GraphBiomarker selectedParameter) {
    mValues = new ArrayList<>();
    mDayValues = null;
    mWeekValues = null;
    mElevationType = false;
    initialize(filterProperties, selectedParameter);
  }

  GraphModel(GraphFilterProperties filterProperties, GraphBiomarker selectedParameter) {
    mValues = new ArrayList<>();
    mDayValues = new HashMap<>();
    mWeekValues = new ArrayList<>();
    mElevationType = true;
    initialize(filterProperties, selectedParameter);
  }

  /**
   * setParameter must run before computeAxisMetrics, which reads the selected parameter and the
   * default vertical range that setParameter sets. Until data arrives, the horizontal axis spans
   * the week ending now. The calculator must exist before setValues is called.
   */
  private void initialize(GraphFilterProperties filterProperties, GraphBiomarker selectedParameter) {
    mFilterProperties = filterProperties;
    mHorizontalAxisEnd = Calendar.getInstance().getTimeInMillis();
    mHorizontalAxisStart = mHorizontalAxisEnd - ONE_WEEK;
    mContentRect = new Rect();
    mViewport = new RectF();
    setParameter(selectedParameter);
    histogramCalculator = new HistogramCalculator();
    computeAxisMetrics();
  }

  /**
   * Resetting the rectangle and viewport to new empty objects makes the next
   * computeElevationAxisMetrics call miss its cache. In elevation mode the parameter is stored,
   * but the vertical default stays fixed at 0 to 100.
   */
  void setParameter(GraphBiomarker selectedParameter) {
    if (mElevationType) {
      mDefaultVerticalAxisStart = 0.0;
      mDefaultVerticalAxisEnd = 100.0;
    } else {
      mDefaultVerticalAxisStart = selectedParameter.defaultVerticalAxisStart();
      mDefaultVerticalAxisEnd = selectedParameter.defaultVerticalAxisEnd();
    }
    mVerticalAxisStart = mDefaultVerticalAxisStart;
    mVerticalAxisEnd = mDefaultVerticalAxisEnd;
    mSelectedParameter = selectedParameter;
    mContentRect = new Rect();
    mViewport = new RectF();
  }

  GraphBiomarker getParameter() {
    return mSelectedParameter;
  }

  /**
   * Returns the list exactly as passed to setValues; in elevation mode its entries are
   * ElevationPoint objects.
   */
  List<PointF> getValues() {
    return mValues;
  }

  /**
   * Returns the daily averages for one week index, or null for an index that received no days.
   */
  List<ElevationPoint> getElevationDayValues(int dayIndex) {
    return mDayValues.get(dayIndex);
  }

  List<ElevationPoint> getElevationValues() {
    return mWeekValues;
  }

  private enum TimeSpan {
    DAY,
    WEEK,
  }

  /**
   * Returns local midnight of the day holding t, and for WEEK the Sunday of that calendar week, in
   * milliseconds. Setting AM_PM together with HOUR clears the whole time of day. Which Sunday a
   * WEEK call lands on follows the default Calendar's week definition.
   */
  private static double normalizeDate(double t, TimeSpan timeSpan) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis((long)t);
    calendar.set(Calendar.AM_PM, Calendar.AM);
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.HOUR, 0);
    if (timeSpan == TimeSpan.WEEK) {
      calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
    }
    return calendar.getTimeInMillis();
  }

  /**
   * In elevation mode the histogram is rebuilt before computeAxisMetrics, so the averages match
   * the new list; the fresh rectangle and viewport clear the elevation cache.
   */
  void setValues(ArrayList values)
  {
    mValues = values;

    // Elevation values.
    mContentRect = new Rect();
    mViewport = new RectF();
    if (mElevationType) {
      histogramCalculator.computeHistogram();
    }

    computeAxisMetrics();
  }

  double getHorizontalAxisStart()
  {
    return mHorizontalAxisStart;
  }

  void setHorizontalAxisStart(double horizontalAxisStart)
  {
    mHorizontalAxisStart = horizontalAxisStart;
  }

  double getHorizontalAxisEnd()
  {
    return mHorizontalAxisEnd;
  }

  void setHorizontalAxisEnd(double horizontalAxisEnd)
  {
    mHorizontalAxisEnd = horizontalAxisEnd;
  }

  double getVerticalAxisStart()
  {
    return mVerticalAxisStart;
  }

  void setVerticalAxisStart(double verticalAxisStart)
  {
    mVerticalAxisStart = verticalAxisStart;
  }

  double getVerticalAxisEnd()
  {
    return mVerticalAxisEnd;
  }

  void setVerticalAxisEnd(double verticalAxisEnd)
  {
    mVerticalAxisEnd = verticalAxisEnd;
  }

  double getVerticalAxisSteps()
  {
    return mVerticalAxisSteps;
  }

  void setVerticalAxisSteps(double verticalAxisSteps)
  {
    mVerticalAxisSteps = verticalAxisSteps;
  }

  double getVerticalAxisSubSteps()
  {
    return mVerticalAxisSubSteps;
  }

  void setVerticalAxisSubSteps(double verticalAxisSubSteps)
  {
    mVerticalAxisSubSteps = verticalAxisSubSteps;
  }

  int getStartIndex() {
    return mStart;
  }

  int getEndIndex() {
    return mEnd;
  }

  boolean getGlobalImperialUnits() {
    return mGlobalImperialUnits;
  }

  void setGlobalImperialUnits(boolean value) {
    mGlobalImperialUnits = value;
  }

  /**
   * Any model not built by the elevation constructor counts as trend or multi-biomarker.
   */
  private boolean isTrendOrMultiBiomarkerType() {
    return !mElevationType;
  }

  /**
   * Trend models get data-driven bounds. Elevation models get the 0 to 100 vertical range and
   * whole weeks around their data, or around the week ending now when they have no data.
   */
  private void computeAxisMetrics()
  {
    // TODO move to a separated class to have a good MVC design. Note that this is a shared
    // model of Day and Multi biomarker.
    if (isTrendOrMultiBiomarkerType()) {
      computeAxisMetricsAux();
      return;
    }
    final double stepsMargin = ONE_WEEK;
    double end = mDefaultVerticalAxisEnd;
    double start = mDefaultVerticalAxisStart;
    double maxX = Calendar.getInstance().getTimeInMillis();
    double minX = maxX - stepsMargin;
    computeElevationHorizontalAxisExtrema(end, start, maxX, minX);
  }

  // Compute the automatic min and max values on the vertical axis for both the trend and the
  // multibiomarker charts
  private void computeAxisMetricsAux()
  {
    // Subjective scales use one step per named level; for example, five names give an axis from 0
    // to 4 with 4 steps. Horizontal bounds are left unchanged on this path.
    if (mSelectedParameter.isSubjectiveEmotional()) {
      mVerticalAxisStart = 0;
      mVerticalAxisEnd = GraphBiomarker.emotionNames().size() - 1;
      mVerticalAxisSteps = mVerticalAxisEnd - mVerticalAxisStart;
      return;
    }
    if (mSelectedParameter.isSubjectivePain()) {
      mVerticalAxisStart = 0;
      mVerticalAxisEnd = GraphBiomarker.painNames().size() - 1;
      mVerticalAxisSteps = mVerticalAxisEnd - mVerticalAxisStart;
      return;
    }

    // These fallbacks remain when no point qualifies: the default vertical range and the week
    // ending now.
    final double stepsMargin = ONE_WEEK;
    double start = mDefaultVerticalAxisStart;
    double end = mDefaultVerticalAxisEnd;
    double maxX = Calendar.getInstance().getTimeInMillis();
    double minX = maxX - stepsMargin;
    if (mValues.size() != 0) {
      // This method is reached only in trend mode, so the second test always holds and the else
      // branch runs only without filter properties.
      if (mFilterProperties != null && isTrendOrMultiBiomarkerType()) {
        // Add a margin to the columns and give values that are outside the filtered range
        // but that are necessary to compute the moving average.
        double horizontalRightMargin = mFilterProperties.startDate();
        double horizontalLeftMargin = mFilterProperties.endDate();
        double windowSize = horizontalLeftMargin - horizontalRightMargin;
        // The window start is pulled back by half the window; for example, a ten-day filter ending
        // now admits points from fifteen days ago.
        horizontalRightMargin -= MOVING_AVERAGE_DURATION * windowSize;

        boolean first = false;
        for (PointF p : (ArrayList<PointF>)mValues) {
          // Both margins are zero only when neither filter date is set: a non-zero start with a
          // zero end makes the pulled-back start non-zero as well.
          if (!((horizontalRightMargin == 0.0 && horizontalLeftMargin == 0.0) ||
              (horizontalRightMargin <= p.x && p.x <= horizontalLeftMargin))) {
            // Ignore points outside the padded filtered range, unless no filter dates are set.
            continue;
          }
          if (!first) {
            first = true;
            start = p.y;
            end = p.y;
            minX = p.x;
            maxX = p.x;
          } else {
            start = Math.min(start, p.y);
            end = Math.max(end, p.y);
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
          }
        }
      } else {
        Iterator iterator = mValues.iterator();

        PointF firstPoint = (PointF)iterator.next();
        start = firstPoint.y;
        end = firstPoint.y;
        minX = firstPoint.x;
        maxX = firstPoint.x;

        while (iterator.hasNext()) {
          PointF point = (PointF)iterator.next();

          start = Math.min(start, point.y);
          end = Math.max(end, point.y);
          minX = Math.min(minX, point.x);
          maxX = Math.max(maxX, point.x);
        }
      }
    }
    // Bounds are pushed outward to whole numbers, by a full unit when a bound is already whole,
    // then clamped at zero. Example: values from 2.0 to 14.3 give 1 to 15.
    double startVertical = Math.floor(start);
    double endVertical = Math.ceil(end);
    if (endVertical == end) {
      endVertical = endVertical + 1.0;
    }
    if (startVertical == start) {
      startVertical = startVertical - 1.0;
    }
    if (startVertical < 0.0) {
      startVertical = 0.0;
    }
    if (endVertical < 0.0) {
      endVertical = 0.0;
    }
    // Spans wider than 20 snap to multiples of ten; for example, 3.2 to 47.5 becomes 3 to 48 and
    // then 0 to 50.
    if ((endVertical - startVertical) > 20.0) {
      startVertical = Math.floor(startVertical / 10.0) * 10.0;
      endVertical = Math.ceil(endVertical / 10.0) * 10.0;
    }
    // Over 20 units, there is one interval per ten units (0 to 50 gives 5). From 11 to 20 units,
    // the span is first made even and split in two-unit intervals (1 to 14 becomes 1 to 15 with 7
    // intervals). Otherwise there is one interval per unit.
    double stepVertical = endVertical - startVertical;
    if (stepVertical > 20.0) {
      stepVertical = stepVertical / 10.0;
    } else if (stepVertical > 10.0) {
      if ((int)stepVertical % 2 == 1) {
        endVertical++;
        stepVertical++;
      }
      stepVertical = stepVertical / 2.0;
    }
    mVerticalAxisStart = startVertical;
    mVerticalAxisEnd = endVertical;
    mVerticalAxisSteps = stepVertical;
    mVerticalAxisSubSteps = 1.0;

    // The horizontal bounds are the raw time extremes of the counted points, with no padding.
    mHorizontalAxisStart = minX;
    mHorizontalAxisEnd = maxX;
  }

  /**
   * Returns the index of the first week average whose time is greater than x, or the list size
   * when there is none; the list must be in ascending time order. With times 10, 20 and 30, x of 5
   * gives 0, x of 20 gives 2, and x of 35 gives 3.
   */
  private int binarySearch(double x) {
    int m, l = 0, h = getElevationValues().size() - 1;
    m = (h + l) / 2;
    while (m < getElevationValues().size() - 1) {
      if (getElevationValues().get(m).t > x) {
        if (m == 0) {
          return 0;
        }
        h = m;
        m = (l + m) / 2;
        continue;
      }
      if (getElevationValues().get(m + 1).t > x) {
        return m + 1;
      }
      l = m + 1;
      m = (m + 1 + h) / 2;
    }
    // With a single entry the loop body never runs, so that entry is compared here.
    if (m == 0 && getElevationValues().size() > 0 && getElevationValues().get(m).t > x) {
      return 0;
    }
    return m + 1;
  }

  /**
   * Maps a fraction of the horizontal axis to a time: 0 gives the axis start and 1 gives its end.
   */
  private double viewportToTime(double viewport) {
    return mHorizontalAxisStart + viewport * (mHorizontalAxisEnd - mHorizontalAxisStart);
  }

  /** Variety of candidate increments to generate axis marks. */
  private static final int[] ELEVATION_INCREMENTS = {
          1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000
  };

  // Set the vertical axis to the given bounds and the horizontal axis to whole weeks covering
  // the data, limited by the filter dates.
  void computeElevationHorizontalAxisExtrema(double end, double start, double maxX, double minX) {
    // When called from computeElevationAxisMetrics, these vertical values are replaced after this
    // method returns.
    mVerticalAxisStart = start;
    mVerticalAxisEnd = end;
    mVerticalAxisSteps = 20;
    mVerticalAxisSubSteps = 1;

    // With no data, the fallback times are used and the visible index range is reset.
    if (mValues.size() == 0) {
      mHorizontalAxisStart = normalizeDate(minX, TimeSpan.WEEK);
      mHorizontalAxisEnd = normalizeDate(maxX + ONE_WEEK, TimeSpan.WEEK);
      mStart = mEnd = 0;
      return;
    } else {
      // Each filter date narrows the range only when it is non-zero.
      minX = ((ElevationPoint)mValues.get(0)).t;
      maxX = ((ElevationPoint)mValues.get(mValues.size() - 1)).t;

      if (mFilterProperties != null) {
        double filterStart = mFilterProperties.startDate();
        double filterEnd = mFilterProperties.endDate();
        if (filterStart != 0.0) {
          minX = Math.max(filterStart, minX);
        }
        if (filterEnd != 0.0) {
          maxX = Math.min(filterEnd, maxX);
        }
      }
    }

    // The start snaps back to its week start, and the end moves one week past the last time before
    // snapping, so the end lands after the last point.
    mHorizontalAxisStart = normalizeDate(minX, TimeSpan.WEEK);
    mHorizontalAxisEnd = normalizeDate(maxX + ONE_WEEK, TimeSpan.WEEK);
  }

  /**
   * Returns early when the rectangle and viewport equal the cached ones, so repeated draws skip
   * the work. Viewport x values are treated as running from -1 to 1 across the horizontal axis.
   */
  void computeElevationAxisMetrics(Rect rect, RectF viewport, double contentRectDensity) {

    if (rect.equals(mContentRect) && viewport.equals(mViewport)) {
      return;
    }

    // The cache is stored before the empty-viewport exit below, so an empty viewport is cached
    // too.
    mContentRect.set(rect);
    mViewport.set(viewport);

    final float topMarginPercentage = 0.1f;
    final float marginPercentage = 0.05f;
    final double stepsMargin = ONE_WEEK;

    // Aims for one mark per 65 density-scaled pixels; for example, a 650-pixel area at density 2
    // gives 5 target steps.
    int targetSteps = (int) (mContentRect.height() / (65 * contentRectDensity));

    // The range starts from the 0 to 100 default and only widens, so it always includes that span.
    double headerMin = mDefaultVerticalAxisStart;
    double headerMax = mDefaultVerticalAxisEnd;
    double maxX = Calendar.getInstance().getTimeInMillis();
    double minX = maxX - stepsMargin;

    // Set horizontal axis min and max.
    computeElevationHorizontalAxisExtrema(headerMax, headerMin, maxX, minX);

    // Nothing more to compute for an empty viewport.
    if (mViewport.isEmpty()) {
      return;
    }

    // Set visible data indices.
    double rangeMin = (viewport.left + 1)/2;
    // Example: a left edge of -1 and a right edge of 1 give fractions 0 and 1, the full axis.
    double rangeMax = (viewport.right + 1)/2;

    double xa = viewportToTime(rangeMin);
    double xb = viewportToTime(rangeMax);

    int m = binarySearch(xa);
    // mStart and mEnd reach one average beyond each side of the range, clamped to the list.
    mStart = Math.max(0, m - 1);

    int index = m;
    for (; index < getElevationValues().size() && getElevationValues().get(index).t <= xb; ++index) {
      headerMin = Math.min(headerMin, getElevationValues().get(index).e);
      headerMax = Math.max(headerMax, getElevationValues().get(index).e);
    }

    mEnd = Math.min(getElevationValues().size() - 1, index);

    double headerMaxInUnits;
    // Only the minimum is converted in place; headerMax stays in meters, and its converted copy is
    // used from here on.
    if (mGlobalImperialUnits) {
      headerMin *= FEET_PER_METER;
      headerMaxInUnits = FEET_PER_METER * headerMax;
    } else {
      headerMaxInUnits = headerMax;
    }

    // Find a "nice" min and max to use as our extrema.
    // Try to have margins.
    double margin = headerMaxInUnits - headerMin;
    // Adds 10 percent of the span above and 5 percent below; for example, 0 to 100 meters gives a
    // top of 110 and a bottom of -5.
    double top = headerMaxInUnits + topMarginPercentage * margin;
    double bottom = headerMin - margin * marginPercentage;

    // It chooses steps and step size to fit the range in targetSteps.
    int minDist = 1000000;
    // Picks the increment whose mark count is nearest targetSteps, keeping the smaller increment
    // on ties. For a range of 115 and 5 target steps, 10 gives 11 marks and 20 gives 5, so 20
    // wins.
    int bestIndex = 0;
    double range = top - bottom;
    for (int i = 0; i < ELEVATION_INCREMENTS.length; i++) {
      int steps = (int)Math.floor(range / ELEVATION_INCREMENTS[i]);
      int dist = Math.abs(targetSteps - steps);
      if (dist < minDist) {
        minDist = dist;
        bestIndex = i;
      }
    }

    double increment = ELEVATION_INCREMENTS[bestIndex];

    // In the same example, a bottom of -5 floors to a minimum of -20 and a top of 110 gives a
    // maximum of 100, so there are 6 steps.
    double bottomSteps = Math.floor(bottom / increment);
    // Never below the highest value, where the step is larger than the top margin
    double topSteps = Math.max(Math.floor(top / increment), Math.ceil(headerMaxInUnits / increment));

    double min = bottomSteps * increment;
    double max = topSteps * increment;

    // Guarantees at least one interval.
    if (max == min) {
      max += increment;
    }

    mVerticalAxisStart = min;
    mVerticalAxisEnd = max;
    mVerticalAxisSteps = Math.round((max - min)/increment);
    mVerticalAxisSubSteps = 1.0;
  }

  /**
   * Uses the same meters-to-feet factor as the axis, so labels and values agree.
   */
  double elevationToLocalUnits(double elevationInM) {
    if (mGlobalImperialUnits) {
      return elevationInM * FEET_PER_METER;
    }
    return elevationInM;
  }
}
