/*
 * Unit tests of GraphModel's axis ranges and elevation averaging. They run under Robolectric
 * because the model uses android.graphics point and rect types. trend() builds a one-biomarker
 * model whose values sit 1000 ms apart, and assertAxis checks the resulting vertical axis exactly.
 * The elevation tests feed ElevationPoints at whole hours of chosen calendar days, then read back
 * the day and week averages and the axis metrics.
 */
package com.fentaza.ember.graphView;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GraphModelTest {
    private static final double HOUR = 60 * 60 * 1000.0;

    /**
     * With values 13.2, 15.7 and 14 the points are (0, 13.2), (1000, 15.7) and (2000, 14). The
     * biomarker's multiplier is 1.
     */
    private static GraphModel trend(String type, float... values) {
        GraphModel model = new GraphModel(0, new GraphFilterProperties(), new GraphBiomarker(type, type, 0, "", new ArrayList<>(), 1));
        ArrayList<PointF> points = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            points.add(new PointF(1000 * i, values[i]));
        }
        model.setValues(points);
        return model;
    }

    private static void assertAxis(GraphModel model, double start, double end, double steps) {
        // A delta of 0 demands the exact doubles, so any change in the axis rounding shows up
        // here.
        assertEquals(start, model.getVerticalAxisStart(), 0);
        assertEquals(end, model.getVerticalAxisEnd(), 0);
        assertEquals(steps, model.getVerticalAxisSteps(), 0);
    }

    @Test
    public void verticalAxisHoldsTheValuesInWholeSteps() {
        assertAxis(trend("Hgb", 13.2f, 15.7f, 14f), 13, 16, 3);
        // A value on a whole number gets a step of room
        assertAxis(trend("Hgb", 13f, 14f), 12, 15, 3);
        // Past 20 it goes in tens, an odd range between 10 and 20 grows by one, to be halved
        assertAxis(trend("PR", 55f, 118f), 50, 120, 7);
        assertAxis(trend("PR", 60.5f, 70.5f), 60, 72, 6);
        assertAxis(trend("Emo", 1f, 3f), 0, 5, 5);

        GraphModel model = trend("Hgb", 13.2f, 15.7f, 14f);
        // The horizontal axis spans the first to the last point's x, which is 0 to 2000 here.
        assertEquals(0, model.getHorizontalAxisStart(), 0);
        assertEquals(2000, model.getHorizontalAxisEnd(), 0);
    }

    private static double time(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the minutes, seconds and milliseconds, so each time is an exact hour in
        // the default time zone.
        calendar.clear();
        calendar.set(2026, Calendar.NOVEMBER, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void elevationValuesAreAveragedByDayAndWeek() {
        GraphModel model = new GraphModel(new GraphFilterProperties(), new GraphBiomarker());
        // Monday 2 November twice, Tuesday, then the Monday of the next week
        model.setValues(new ArrayList<>(Arrays.asList(
                new ElevationPoint((float) time(2, 9), 10, 100), new ElevationPoint((float) time(2, 15), 20, 300),
                new ElevationPoint((float) time(3, 10), 30, 500), new ElevationPoint((float) time(9, 10), 40, 700))));

        List<ElevationPoint> days = model.getElevationDayValues(0);
        assertEquals(2, days.size());
        // Monday's two readings average to (10 + 20) / 2 = 15, and their elevations to (100 + 300)
        // / 2 = 200. Tuesday alone gives 30.
        assertEquals(15, days.get(0).v, 0);
        assertEquals(200, days.get(0).e, 0);
        assertEquals(30, days.get(1).v, 0);
        // Index 1 is the second week, which holds only the next Monday's 40.
        assertEquals(40, model.getElevationDayValues(1).get(0).v, 0);

        // Each week's point stands in its middle, Wednesday noon
        List<ElevationPoint> weeks = model.getElevationValues();
        assertEquals(2, weeks.size());
        // The two-minute tolerance absorbs the rounding from storing times as float.
        assertEquals(time(4, 12), weeks.get(0).t, 2 * 60 * 1000);
        // The week value averages its day averages, not the readings: (15 + 30) / 2 = 22.5, where
        // the three readings would give 20. Elevation likewise gives (200 + 500) / 2 = 350.
        assertEquals(22.5, weeks.get(0).v, 0);
        assertEquals(350, weeks.get(0).e, 0);
        assertEquals(time(11, 12), weeks.get(1).t, 2 * 60 * 1000);
        assertEquals(700, weeks.get(1).e, 0);
        // The horizontal axis is whole weeks, Sunday to Sunday
        assertEquals(time(1, 0), model.getHorizontalAxisStart(), 0);
        assertEquals(time(15, 0), model.getHorizontalAxisEnd(), 0);
    }

    @Test
    public void elevationAxisReachesTheHighestValue() {
        GraphModel model = new GraphModel(new GraphFilterProperties(), new GraphBiomarker());
        model.setValues(new ArrayList<>(Arrays.asList(
                new ElevationPoint((float) time(2, 9), 14, 1000), new ElevationPoint((float) time(9, 9), 14, 1234))));
        // 600 pixels take steps of 200 m; 1234 m and its ten percent margin stay below 1400 m
        model.computeElevationAxisMetrics(new Rect(0, 0, 1000, 600), new RectF(-1, -1, 1, 1), 1);
        assertEquals(1400, model.getVerticalAxisEnd(), 0);
    }
}
