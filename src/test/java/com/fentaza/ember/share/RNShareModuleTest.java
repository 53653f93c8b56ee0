/*
 * Checks RNShareModule.share for two kinds of content: the results table, written as a CSV file
 * from CBManager's cached measurements, and a graph, shared as a PNG. Each test fills CBManager's
 * static cache by reflection, calls share with a name and a JavaScript.Result, and reads back the
 * chooser intent the module started from the resumed activity. With an empty cache, the module
 * shows a toast and reports an error instead of sharing.
 */
package com.fentaza.ember.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.facebook.react.bridge.ReactApplicationContext;
import com.fentaza.ember.JavaScript;
import com.fentaza.ember.couchbase.CBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Sharing the measurements that the store last read, and the graphs' pictures. */
@RunWith(RobolectricTestRunner.class)
public class RNShareModuleTest {
    private Application app;
    private Activity activity;
    private RNShareModule module;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // FileProvider keeps the roots of the app's first data directory for the process: each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it is made accessible and read with a null target.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = JavaScript.context(app, new JavaScript());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onHostResume gives the context a current activity; the chooser is started from it and
        // read back through its shadow.
        context.onHostResume(activity);
        module = (RNShareModule) new RNSharePackage().createNativeModules(context).get(0);
    }

    // What CBManager's last query of the store read (the store's own storage can't run on this JVM)
    private static void cacheMeasurements(ArrayList<Map> measurements) throws ReflectiveOperationException {
        // cachedMeasurements is static, hence set(null, …); the list replaces whatever an earlier
        // test left there.
        Field cache = CBManager.class.getDeclaredField("cachedMeasurements");
        cache.setAccessible(true);
        cache.set(null, measurements);
    }

    /**
     * One parameter entry as the module reads it: a numeric type code and its value, which may be
     * a number, a string or null.
     */
    private static Map<String, Object> parameter(int type, Object value) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("type", type);
        parameter.put("value", value);
        return parameter;
    }

    private Intent sharedIntent(JavaScript.Result result) {
        // A true value means share went ahead; the content itself is the intent wrapped in the
        // chooser's EXTRA_INTENT.
        assertEquals(true, result.value);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void resultsTableIsSharedAsCsv() throws Exception {
        Map<String, Object> measurement = new HashMap<>();
        measurement.put("date", "2026-12-01T10:00:00.000Z");
        measurement.put("activity", "Run");
        measurement.put("activityFluidOunces", 12);
        measurement.put("location", "Boulder, CO, USA");
        measurement.put("elevation", 1655);
        measurement.put("latitude", 40.01);
        measurement.put("longitude", -105.27);
        measurement.put("temperature", 21);
        measurement.put("weather", "Sunny");
        measurement.put("painScale", 2);
        measurement.put("emotionalState", 1);
        // Types map to columns by code, not by list order: 7 → sphb, 2 → pr, 0x35 → rr, 1 → spo2,
        // 0x32 → oc and -6 → hrv.
        measurement.put("parameters", new ArrayList<>(Arrays.asList(parameter(7, 14.1), parameter(2, 62),
                parameter(0x35, "16"), parameter(1, null), parameter(0x32, 19.0), parameter(-6, 48.5))));
        // In the row below, the string "16" goes into rr as written, and the null spo2 value is
        // written as 0.
        cacheMeasurements(new ArrayList<>(Arrays.asList(measurement)));

        JavaScript.Result result = new JavaScript.Result();
        module.share("Results Table", result);

        Intent send = sharedIntent(result);
        assertEquals("text/plain", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.fentaza.ember.provider/cache/data.csv", uri.toString());
        // The file is written to the app's cache directory under the name the content URI carries.
        String[] lines = new String(Files.readAllBytes(new File(app.getCacheDir(), "data.csv").toPath())).split("\n");
        // A header line plus one row for the single cached measurement.
        assertEquals(2, lines.length);
        assertEquals("date,activity,activityFluidOunces,activityRpe,activitySleepQuality,location,elevation,latitude,"
                + "longitude,temperature,weather,sphb,pr,hrv,pi,spo2,oc,rr,pvi,co,met,painScale,emotionalState", lines[0]);
        // Commas inside the location become spaces, so it stays one field. Absent fields
        // (activityRpe, activitySleepQuality, pi, pvi, co and met) are left empty between their
        // commas.
        assertEquals("2026-12-01T10:00:00.000Z,Run,12,,,Boulder  CO  USA,1655,40.01,-105.27,21,Sunny,14.1,62,48.5,,0,19.0,16,,,,2,1",
                lines[1]);
    }

    @Test
    public void graphIsSharedAsItsPicture() throws Exception {
        // One empty map makes the cache non-empty, which is all this graph test needs from it.
        cacheMeasurements(new ArrayList<>(Arrays.asList((Map) new HashMap<String, Object>())));

        JavaScript.Result result = new JavaScript.Result();
        module.share("Elevation Graph", result);

        Intent send = sharedIntent(result);
        assertEquals("image/png", send.getType());
        // The name "Elevation Graph" becomes ElevationGraph.png under the files root, not the
        // cache root used for the CSV.
        assertEquals("content://com.fentaza.ember.provider/files/ElevationGraph.png", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void noMeasurementsSaysSo() throws Exception {
        cacheMeasurements(new ArrayList<>());

        JavaScript.Result result = new JavaScript.Result();
        module.share("Results Table", result);

        // With an empty list no chooser is started; the message goes both to a toast and to the
        // result's error.
        assertEquals("No measurements found", ShadowToast.getTextOfLatestToast());
        assertEquals("No measurements found", result.error);
    }
}
