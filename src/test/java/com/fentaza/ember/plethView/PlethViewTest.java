/*
 * Renders PlethView through its React Native view manager with Robolectric's native graphics, so
 * the drawing produces real pixels. Commands reach the view by name through getCommandsMap and
 * receiveCommand, as they would from JavaScript. topEdges reduces a frame to the set of distinct
 * top rows across sampled columns: one row means a flat line, and many mean a waveform.
 */
package com.fentaza.ember.plethView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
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

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The plethysmograph as JavaScript commands it, drawn for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlethViewTest {
    private ViewManager<PlethView> manager;
    private PlethView view;
    private Map<String, Integer> commands;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        ReactApplicationContext context = JavaScript.context(RuntimeEnvironment.getApplication(), new JavaScript());
        manager = new PlethViewPackage().createViewManagers(context).get(0);
        // 21 is the view tag handed to createView, and the themed context wraps a started
        // Activity.
        view = manager.createView(21, new ThemedReactContext(context, Robolectric.buildActivity(Activity.class).setup().get()));
        // A fixed 500 × 170 layout that matches the bitmap topEdges draws into.
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(170, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 170);
        commands = manager.getCommandsMap();
    }

    // The top of the drawn area in each column
    private Set<Integer> topEdges() {
        Bitmap bitmap = Bitmap.createBitmap(500, 170, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Set<Integer> tops = new HashSet<>();
        // Every tenth column from 10 to 480, 48 in all, leaving out the edges.
        for (int x = 10; x < 490; x += 10) {
            int y = 0;
            // A pixel value of 0 is fully transparent, so a column with nothing drawn yields 170.
            while (y < 170 && bitmap.getPixel(x, y) == 0) {
                y++;
            }
            tops.add(y);
        }
        return tops;
    }

    private void sendData(int count) {
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            // A sine of amplitude 12000 with a period of 16π, about 50 values, so 300 values hold
            // about six cycles.
            values[i] = 12000 * Math.sin(i / 8.0);
        }
        manager.receiveCommand(view, commands.get("sendData"), JavaOnlyArray.of(values));
    }

    @Test
    public void flatLineUntilEnoughDataThenTheWaveform() throws InterruptedException {
        // 29 % of the height, flat
        Set<Integer> flat = topEdges();
        assertEquals(1, flat.size());
        // The flat line sits 50 px above the bottom, give or take 1 px.
        assertEquals(170 - 50, (int) flat.iterator().next(), 1);

        manager.receiveCommand(view, commands.get("start"), null);
        sendData(20);
        // Twenty values aren't enough to leave the flat line.
        assertEquals(flat, topEdges());

        sendData(300);
        manager.receiveCommand(view, commands.get("pulseFound"), null);
        sendData(300);
        // It scrolls 60 values a second from its first draw: in 3 s the data fill it
        topEdges();
        Thread.sleep(3000);
        // More than ten distinct tops across the 48 columns means a waveform rather than a line.
        assertTrue(topEdges().size() > 10);

        manager.receiveCommand(view, commands.get("stop"), null);
        // After stop, the view returns to the same flat line.
        assertEquals(flat, topEdges());
    }
}
