/*
 * Tests the graph views end to end on Robolectric with native graphics, so drawing writes real
 * pixels. setUp builds a themed React context whose JavaScript double records events, and takes
 * both view managers from GraphViewPackage. graph() creates a view through its manager, applies
 * props and lays it out at 1000 by 600 pixels. Helpers build measurement props, draw onto a
 * recording canvas, count coloured pixels and replay finger gestures as MotionEvents. The tests
 * then check the drawn texts, pixels, viewport, child translation and emitted events.
 */
package com.fentaza.ember.graphView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.fentaza.ember.JavaScript;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The graph views as JavaScript creates, sets and commands them, drawn for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphScrollViewTest {
    /**
     * Milliseconds in a day, used to step measurement dates back one day at a time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private JavaScript js;
    private ThemedReactContext themedContext;
    private ViewManager<GraphScrollView> graphManager;
    private ViewManager<GraphScrollViewChild> childManager;

    /** A canvas on a bitmap that keeps the strings drawn on it, and where each is drawn. */
    static class RecordingCanvas extends Canvas {
        /**
         * The bitmap is kept so pixel checks can read what was drawn.
         */
        final Bitmap bitmap;
        final List<String> texts = new ArrayList<>();
        final List<Float> xs = new ArrayList<>();

        RecordingCanvas(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            xs.add(x);
            // The text is still drawn, so the bitmap holds the labels as well as the recorded
            // strings.
            super.drawText(text, x, y, paint);
        }
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        js = new JavaScript();
        ReactApplicationContext context = JavaScript.context(app, js);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        themedContext = new ThemedReactContext(context, activity);
        List<ViewManager> managers = new GraphViewPackage().createViewManagers(context);
        // GraphViewPackage lists the graph manager first and the child manager second, and these
        // assignments rely on that order.
        graphManager = managers.get(0);
        childManager = managers.get(1);
    }

    // Values, one a day for days days up to yesterday, newest first as the store gives them
    static JavaOnlyArray measurements(int days, double first, double step) {
        // The pattern writes a literal Z, so the formatter's zone must be UTC for the stamps to be
        // true UTC times.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JavaOnlyArray array = new JavaOnlyArray();
        for (int i = 1; i <= days; i++) {
            // i starts at 1, so the newest value is a day old. Values cycle through first + step ×
            // (i mod 5) and elevations through 1000 + 50 × (i mod 7), so first 13 with step 0.5
            // gives 13 to 15, and elevations run from 1000 to 1300.
            array.pushMap(JavaOnlyMap.of("date", format.format(System.currentTimeMillis() - i * DAY), "value", first + step * (i % 5),
                    "elevation", 1000 + 50 * (i % 7)));
        }
        return array;
    }

    static JavaOnlyMap properties(String graphType, String left, String right) {
        JavaOnlyMap filter = JavaOnlyMap.of("graphType", graphType, "globalUnitImperial", false,
                "left", JavaOnlyMap.of("parameterType", left, "name", left, "hdkType", 7, "units", "g/dl", "multiplier", 1));
        // With right null the filter has only a left biomarker, as the trend and elevation tests
        // use.
        if (right != null) {
            filter.putMap("right", JavaOnlyMap.of("parameterType", right, "name", right, "hdkType", 2, "units", "bpm", "multiplier", 1));
        }
        return JavaOnlyMap.of("filter", filter);
    }

    private GraphScrollView graph(ReadableMap props) {
        GraphScrollView view = graphManager.createView(11, themedContext);
        graphManager.updateProperties(view, props);
        // The exact measure specs and layout give the view its size before drawing, and draw()
        // sizes its bitmap from the view's width and height.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 600);
        return view;
    }

    static RecordingCanvas draw(View view) {
        RecordingCanvas canvas = new RecordingCanvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }

    // Pixels of the content area in a colour, not the greys of the background, grid and labels
    private static int coloured(Bitmap bitmap, int colour) {
        int count = 0;
        // Samples every second pixel in both directions inside x ≥ 170 and 60 ≤ y < 500, so each
        // counted sample stands for about four pixels.
        for (int x = 170; x < bitmap.getWidth(); x += 2) {
            for (int y = 60; y < 500; y += 2) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel matches when each of its channels is within 40 of the target, so shades
                // near the colour count too.
                if (Math.abs(Color.red(pixel) - Color.red(colour)) < 40 && Math.abs(Color.green(pixel) - Color.green(colour)) < 40
                        && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40) {
                    count++;
                }
            }
        }
        return count;
    }

    private void touch(View view, int action, long time, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0, 1 and so on follow the order of xs, and every pointer sits at y 300.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Every event of one gesture shares downTime, which drag or pinch sets, and time is this
        // event's offset from it.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private long downTime;

    // A finger from x to toX, slowly enough to stop there rather than fling
    private void drag(View view, float x, float toX) {
        downTime = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 0, x);
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 10 ms apart, cover the distance in even tenths.
            touch(view, MotionEvent.ACTION_MOVE, 10 * i, x + (toX - x) * i / 10);
        }
        // Holding at toX from 100 ms to 400 ms leaves no recent motion, so lifting the finger does
        // not fling.
        touch(view, MotionEvent.ACTION_MOVE, 400, toX);
        touch(view, MotionEvent.ACTION_UP, 410, toX);
    }

    // Two fingers about x, from span apart to toSpan apart
    private void pinch(View view, float x, float span, float toSpan) {
        downTime = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 0, x - span / 2);
        // The pointer index shift marks pointer 1 as the one going down, while pointer 0 stays at
        // x - span / 2.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5, x - span / 2, x + span / 2);
        for (int i = 1; i <= 10; i++) {
            float s = span + (toSpan - span) * i / 10;
            touch(view, MotionEvent.ACTION_MOVE, 5 + 10 * i, x - s / 2, x + s / 2);
        }
        // Pointer 1 lifts first, then the last finger lifts at the left position.
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, x - toSpan / 2, x + toSpan / 2);
        touch(view, MotionEvent.ACTION_UP, 410, x - toSpan / 2);
    }

    private JavaOnlyMap trend(int days) {
        // Sixty days give values between 13 and 15. A maximumZoomScale of 10 allows a viewport
        // down to 2 / 10 = 0.2 wide, in the way that a scale of 4 gives 0.5 in the pinch test.
        return JavaOnlyMap.of("measurements", JavaOnlyMap.of("left", measurements(days, 13, 0.5)),
                "properties", properties("Trend Graph", "Hgb", null), "maximumZoomScale", 10);
    }

    @Test
    public void trendGraphOfOneParameterIsDrawnAndKept() {
        RecordingCanvas canvas = draw(graph(trend(60)));

        // Labels 12 and 16 bound the vertical axis around the 13 to 15 values.
        assertTrue(canvas.texts.containsAll(Arrays.asList("g/dl", "12", "16")));
        // One of the two purples must cover more than 10000 sampled pixels, which an empty plot
        // would not.
        assertTrue(coloured(canvas.bitmap, Color.rgb(0x48, 0, 0x96)) + coloured(canvas.bitmap, Color.rgb(0x9F, 0x7F, 0xC8)) > 10000);
        // After the view is built and drawn, TrendGraph.png in the app's files directory must be
        // non-empty.
        assertTrue(new File(app.getFilesDir(), "TrendGraph.png").length() > 0);
    }

    @Test
    public void multiParameterGraphHasTwoAxes() {
        RecordingCanvas canvas = draw(graph(JavaOnlyMap.of(
                "measurements", JavaOnlyMap.of("left", measurements(60, 13, 0.5), "right", measurements(60, 60, 4)),
                "properties", properties("Multi-parameter Graph", "Hgb", "PR"))));

        // The right axis labels 59 and 79 frame the PR values, which cycle through 60, 64, 68, 72
        // and 76.
        assertTrue(canvas.texts.containsAll(Arrays.asList("Hgb", "g/dl", "PR", "bpm", "59", "79")));
        assertTrue(coloured(canvas.bitmap, Color.rgb(0x60, 0xA8, 0xC8)) > 10000);
    }

    @Test
    public void elevationGraphPinsItsValues() throws ReflectiveOperationException {
        GraphScrollView view = graph(JavaOnlyMap.of("measurements", JavaOnlyMap.of("left", measurements(120, 13, 0.5)),
                "properties", properties("Elevation Graph", "Hgb", null), "maximumZoomScale", 10));
        RecordingCanvas canvas = draw(view);

        // With 120 days of elevations between 1000 and 1300, 1200 is among the labels drawn.
        assertTrue(canvas.texts.containsAll(Arrays.asList("Meters", "Sea", "Level", "1200", "14.")));
        assertTrue(coloured(canvas.bitmap, Color.rgb(194, 0, 0)) > 5000);
        assertTrue(new File(app.getFilesDir(), "ElevationGraph.png").length() > 0);

        // The background's tiles keep the shape of its picture, here 3 by 2, over 77 % of the height (100 to 870 of 1000)
        BitmapDrawable background = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        // Reflection swaps the renderer's background for a 300 by 200 bitmap, so its bounds can be
        // read after the next draw sets them.
        Field renderer = GraphScrollView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        Field image = GraphElevationRenderer.class.getDeclaredField("mBackgroundImage");
        image.setAccessible(true);
        image.set(renderer.get(view), background);
        draw(view);
        Rect tile = background.getBounds();
        // 1.5 / 0.77 is about 1.95, which is the 3 to 2 shape stretched over 77 % of the height.
        assertEquals(1.5 / 0.77, (double) tile.width() / tile.height(), 0.02);
    }

    @Test
    public void tooFewValuesIsNoDataAndBadOnesADataError() {
        // Two days of values are too few, so the view draws "No Data" instead of a graph.
        RecordingCanvas noData = draw(graph(trend(2)));
        // Centred in the view of 1000 pixels
        assertEquals(500, noData.xs.get(noData.texts.indexOf("No Data")), 1);
        // Having no measurements at all, and having a left entry that is a string rather than an
        // array, both draw "Data Error".
        assertTrue(draw(graph(JavaOnlyMap.of("properties", properties("Trend Graph", "Hgb", null)))).texts.contains("Data Error"));
        assertTrue(draw(graph(JavaOnlyMap.of("measurements", JavaOnlyMap.of("left", "14.1"),
                "properties", properties("Trend Graph", "Hgb", null)))).texts.contains("Data Error"));
    }

    @Test
    public void dragScrollsTheGraphAndItsChild() {
        JavaOnlyMap props = trend(60);
        // The viewport string gives left, top, right and bottom, so the view opens on the left
        // half, from -1 to 0.
        props.putString("currentViewport", "-1 -1 0 1");
        GraphScrollView view = graph(props);
        GraphScrollViewChild child = childManager.createView(12, themedContext);
        childManager.updateProperties(child, JavaOnlyMap.of("scrollDirection", "horizontal"));
        // The child is added to the graph so the graph's scrolling reaches it.
        view.addView(child);

        // A 200 pixel drag to the left moves the viewport right, to -1 + 200 / 840 ≈ -0.76, while
        // the width stays 1.
        drag(view, 600, 400);
        RectF viewport = view.getCurrentViewport();
        // 200 pixels of a content about 840 pixels wide that shows half the range
        assertEquals(-1 + 200f / 840, viewport.left, 0.01);
        assertEquals(1, viewport.width(), 1e-4);
        // With scrollDirection horizontal, the child translates by minus the 200 pixel scroll
        // offset.
        assertEquals(-200, child.getTranslationX(), 1);
        assertEquals(1, js.events("topScrollBeginDrag").size());
        assertEquals(1, js.events("topScrollEndDrag").size());
        // The last topScroll event reports the same left as the viewport.
        assertEquals(viewport.left, ((ReadableMap) js.last("topScroll")).getDouble("left"), 1e-4);

        // Past the end it bounces back; without bounces it stops there
        drag(view, 800, 0);
        assertEquals(0, view.getCurrentViewport().left, 1e-4);
        graphManager.updateProperties(view, JavaOnlyMap.of("bounces", false));
        // Dragging 1000 pixels to the right with bounces off stops at left -1, the start of the
        // range.
        drag(view, 0, 1000);
        assertEquals(-1, view.getCurrentViewport().left, 1e-4);
    }

    @Test
    public void pinchZoomsWithinTheZoomScales() {
        GraphScrollView view = graph(trend(60));
        // With no currentViewport the view shows the whole range, from -1 to 1, a width of 2.
        assertEquals(2, view.getCurrentViewport().width(), 1e-4);

        pinch(view, 600, 200, 400);
        float zoomedIn = view.getCurrentViewport().width();
        // Doubling the finger span roughly halves the width, so it lands near 1.
        assertTrue(zoomedIn > 0.5 && zoomedIn < 1.5);

        graphManager.updateProperties(view, JavaOnlyMap.of("maximumZoomScale", 4));
        pinch(view, 600, 100, 800);
        // A scale of 4 allows a width of at most 2 / 4 = 0.5, and the eightfold spread is held at
        // that.
        assertEquals(0.5, view.getCurrentViewport().width(), 1e-4);
        // Fingers closer than the smallest span end the pinch: twice
        pinch(view, 600, 800, 200);
        pinch(view, 600, 800, 200);
        // After two pinches from 800 down to 200, the width is back at the full 2 and goes no
        // wider.
        assertEquals(2, view.getCurrentViewport().width(), 1e-4);
    }

    @Test
    public void scrollToMovesTheViewport() {
        JavaOnlyMap props = trend(60);
        props.putString("currentViewport", "-1 -1 0 1");
        GraphScrollView view = graph(props);
        // The command's id comes from the manager's commands map, as JavaScript would look it up.
        int scrollTo = graphManager.getCommandsMap().get("scrollTo");

        // The arguments are left, top and animated; with false the viewport moves at once.
        graphManager.receiveCommand(view, scrollTo, JavaOnlyArray.of(-0.5, -1, false));
        assertEquals(-0.5, view.getCurrentViewport().left, 1e-4);

        graphManager.receiveCommand(view, scrollTo, JavaOnlyArray.of(0, -1, true));
        // Each frame of the animation
        for (int i = 0; i < 100 && js.last("topScrollAnimationEnd") == null; i++) {
            // Each pass idles the main looper 16 ms and calls computeScroll, for up to 100 passes,
            // until topScrollAnimationEnd arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }
        assertEquals(0, view.getCurrentViewport().left, 1e-4);
        assertEquals(0, ((ReadableMap) js.last("topScrollAnimationEnd")).getDouble("left"), 1e-4);
    }
}
