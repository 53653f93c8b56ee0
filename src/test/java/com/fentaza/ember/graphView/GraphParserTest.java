/*
 * Tests GraphParser on maps and arrays built as JavaScript would pass them. One parser instance
 * serves each test. Its data error flag stays set across calls until clearDataError() resets it,
 * so the tests check the flag after each step.
 */
package com.fentaza.ember.graphView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GraphParserTest {
    private final GraphParser parser = new GraphParser();

    @Test
    public void propertiesGiveTheBiomarkersAndTheGraphType() {
        // Reuses the graph view test's builder. Its left biomarker is Hgb in g/dl with hdkType 7,
        // and its right one is PR.
        JavaOnlyMap properties = GraphScrollViewTest.properties("Multi-parameter Graph", "Hgb", "PR");
        List<GraphBiomarker> biomarkers = parser.parseProperties(properties);
        assertEquals(2, biomarkers.size());
        assertEquals("Hgb", biomarkers.get(0).type());
        assertEquals("g/dl", biomarkers.get(0).units());
        assertEquals(7.0, biomarkers.get(0).hdkType().doubleValue(), 0);
        assertEquals("PR", biomarkers.get(1).type());
        assertEquals("Multi-parameter Graph", parser.parseGraphType(properties));
        assertFalse(parser.parseGlobalUnitImperial(properties));
        assertFalse(parser.dataError());

        // A filter that is a string rather than a map yields null and raises the data error flag.
        assertNull(parser.parseProperties(JavaOnlyMap.of("filter", "Trend Graph")));
        assertTrue(parser.dataError());
    }

    @Test
    public void measurementsAreScaledAndPutInTimeOrder() {
        // A multiplier of 100 turns the stored 0.95 into 95.
        GraphBiomarker percent = new GraphBiomarker("SpO2", "SpO2", 1, "%", new ArrayList<>(), 100);
        JavaOnlyMap measurements = JavaOnlyMap.of("left", JavaOnlyArray.of(
                JavaOnlyMap.of("date", "2026-11-03T10:00:00.000Z", "value", "0.97", "elevation", 1600),
                JavaOnlyMap.of("date", "2026-11-02T10:00:00.000Z", "value", 0.95, "elevation", 1500)));
        ArrayList<PointF> left = new ArrayList<>();
        // The first date is later than the second, yet the parsed points come out oldest first.
        // The string "0.97" is read as a number, just like 0.95.
        parser.parseMeasurements(percent, new GraphBiomarker(), measurements, left, new ArrayList<PointF>());
        assertEquals(2, left.size());
        assertEquals(95, left.get(0).y, 1e-3);
        assertEquals(97, left.get(1).y, 1e-3);
        assertTrue(left.get(0).x < left.get(1).x);

        ArrayList<ElevationPoint> elevation = new ArrayList<>();
        // Given an ElevationPoint list with no right biomarker or right list, the same input
        // yields points that carry the elevation field.
        parser.parseMeasurements(percent, null, measurements, elevation, null);
        assertEquals(1500, elevation.get(0).e, 0);
        assertEquals(1600, elevation.get(1).e, 0);
        assertFalse(parser.dataError());

        // A date that doesn't read is a data error, as is a value that isn't a list
        parser.parseMeasurements(percent, null, JavaOnlyMap.of("left", JavaOnlyArray.of(JavaOnlyMap.of("date", "not a date", "value", 0.5))),
                new ArrayList<>(), null);
        assertTrue(parser.dataError());
        // Without this reset, the flag left by the bad date would make the next assertion pass
        // whatever the parser did.
        parser.clearDataError();
        parser.parseMeasurements(percent, null, JavaOnlyMap.of("left", 97), new ArrayList<>(), null);
        assertTrue(parser.dataError());
    }
}
