/*
 * Runs one app session as a Robolectric JUnit test, playing both JavaScript event emitters on a
 * ReactApplicationContext. It loads the native modules and view managers of the packages into
 * name-keyed maps, then drives HDKManager through scanning, connecting, measuring and
 * disconnecting by reflective calls. Events arriving through emit are printed and recorded in
 * shared state: the names seen, waveform samples and a measurement count. The waits in session
 * poll that state through EmberBoard.runUntil. The collected waveform then feeds PlethView and a
 * generated hemoglobin series feeds GraphScrollView, each drawn into a bitmap whose painted share
 * is printed, so the measurement steps must run before the views.
 */
package com.fentaza.ember;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.fentaza.ember.couchbase.RNCBPackage;
import com.fentaza.ember.graphView.GraphViewPackage;
import com.fentaza.ember.hdk.RNHDKPackage;
import com.fentaza.ember.plethView.PlethViewPackage;
import com.fentaza.ember.share.RNSharePackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import emberboard.EmberBoard;
import emberboard.EmberBoardGatt;

/**
 * Plays React Native's host for one session of the app, against the Ember board stand-in, and prints what
 * JavaScript would get. Run it with: mvn test -Dtest=EmberExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmberBoardGatt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmberExample implements RCTNativeAppEventEmitter, RCTEventEmitter {
    /**
     * The same address goes to the EmberBoard constructor and to HDKManager.connect, so the module
     * connects to the board made in session.
     */
    private static final String BOARD = "C0:FF:EE:00:00:01";
    /**
     * Limit handed to every EmberBoard.runUntil wait in this class, including the wait for each
     * promise in call.
     */
    private static final long TIMEOUT = 30000;

    /**
     * Keyed by getName(), so a later package's module of the same name replaces an earlier one;
     * call looks modules up here.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();
    /**
     * Keyed the same way; session fetches GraphScrollView and PlethView from here.
     */
    private final Map<String, ViewManager> viewManagers = new HashMap<>();
    /**
     * One value per onWaveFormValue event, in arrival order; the whole list goes to PlethView's
     * sendData command.
     */
    private final List<Double> waveform = new ArrayList<>();
    /**
     * Names accumulate for the whole session, so a wait for a name that already arrived earlier
     * returns at once.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * Counts onNewMeasurement events; session waits for six of them.
     */
    private int measurements;

    // JavaScript's side: each event it is sent
    @Override
    public synchronized void emit(String eventName, Object data) {
        // Every event is printed, including ones this class does not record.
        System.out.println("  event " + eventName + " " + data);
        seen.add(eventName);
        if (eventName.equals("onWaveFormValue")) {
            // The payload must be a ReadableMap with a double "value", otherwise the cast or
            // getDouble fails inside emit.
            waveform.add(((ReadableMap) data).getDouble("value"));
        } else if (eventName.equals("onNewMeasurement")) {
            measurements++;
        }
    }

    @Override
    public void receiveEvent(int targetTag, String eventName, WritableMap event) {
        // View events go through emit with the target tag folded into the name, so an event "X"
        // from view 1 prints as "X of view 1" and never matches the names session waits for.
        emit(eventName + " of view " + targetTag, event);
    }

    // The bridge: JavaScript's call of a module's @ReactMethod, awaited when it returns a promise
    private Object call(String moduleName, String methodName, Object... args) throws Exception {
        // moduleName must be one that load put into the map; an unknown name gives null here and
        // getClass then throws NullPointerException.
        NativeModule module = modules.get(moduleName);
        // getMethods also lists inherited public methods; the first one with this name and
        // @ReactMethod is taken, so overloads are not told apart by argument types.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getAnnotation(ReactMethod.class) == null) {
                continue;
            }
            // result[0] gets the resolved value or the rejection message and result[1] gets
            // "resolved" or "rejected"; it is an array so the anonymous Promise can write into it,
            // and both stay null for a method without a promise.
            final Object[] result = new Object[2];
            List<Object> arguments = new ArrayList<>(Arrays.asList(args));
            // A method taking more parameters than the arguments given is taken to end with a
            // Promise; for example connect called with BOARD, if declared as (String, Promise),
            // has 2 > 1 parameters, so a promise is appended.
            boolean promised = method.getParameterTypes().length > args.length;
            if (promised) {
                arguments.add(new Promise() {
                    public void resolve(Object value) { result[0] = value; result[1] = "resolved"; }
                    public void reject(String message) { result[0] = message; result[1] = "rejected"; }
                    // Every reject form funnels into reject(String), so the printout shows just
                    // the message.
                    public void reject(Throwable reason) { reject(reason.getMessage()); }
                    public void reject(String code, String message) { reject(message); }
                    public void reject(String code, Throwable reason) { reject(reason.getMessage()); }
                });
            }
            // Lets invoke reach the method even when the module's class itself is not public.
            method.setAccessible(true);
            // Arguments go boxed as given: 0x01 and 500 as Integer, true as Boolean.
            method.invoke(module, arguments.toArray());
            if (promised) {
                // Returns once either callback has set result[1].
                EmberBoard.runUntil(() -> result[1] != null, TIMEOUT);
            }
            System.out.println(moduleName + "." + methodName + Arrays.toString(args) + (promised ? " " + result[1] + " " + result[0] : ""));
            return result[0];
        }
        // Reached when no @ReactMethod of that name exists on the module.
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Registers every module and view manager of one package by name, into the maps that call and
     * session read.
     */
    private void load(ReactPackage reactPackage, ReactApplicationContext context) {
        for (NativeModule module : reactPackage.createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        for (ViewManager viewManager : reactPackage.createViewManagers(context)) {
            viewManagers.put(viewManager.getName(), viewManager);
        }
    }

    /**
     * Opens a database named "probe"; any Throwable, including an error from a missing native
     * library, counts as failure, so the session goes on without RNCBPackage instead of stopping.
     */
    private static boolean couchbaseCanOpenItsStore(Application app) {
        try {
            new Manager(new AndroidContext(app), Manager.DEFAULT_OPTIONS).getDatabase("probe");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static void show(ViewManager manager, View view, ReadableMap props, String command, JavaOnlyArray args) {
        manager.updateProperties(view, props);
        manager.receiveCommand(view, (Integer) manager.getCommandsMap().get(command), args);
        // Measuring exactly and laying out gives the view a real size before drawing; without it a
        // view with zero width or height draws nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 600);
        Bitmap bitmap = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Samples every fifth pixel both ways, 200 columns by 120 rows, 24000 samples; any nonzero
        // ARGB value counts as painted, so 6000 painted samples print as 6000 * 100 / 24000 = 25
        // %, truncated by integer division.
        int drawn = 0;
        for (int x = 0; x < 1000; x += 5) {
            for (int y = 0; y < 600; y += 5) {
                drawn += bitmap.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        System.out.println(manager.getName() + " drawn at 1000x600, " + drawn * 100 / (200 * 120) + " % of it painted");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void session() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The board is built with the app and BOARD before any module exists; -50 and false are
        // passed as they stand.
        new EmberBoard(app, BOARD, -50, false);

        ReactApplicationContext context = new ReactApplicationContext(app);
        // Registering this object for both interfaces routes what the modules and views send to
        // JavaScript into emit and receiveEvent.
        context.registerJSModule(RCTNativeAppEventEmitter.class, this);
        context.registerJSModule(RCTEventEmitter.class, this);
        // Loaded in this order, so on a name clash the later package's module or view manager
        // wins.
        for (ReactPackage reactPackage : new ReactPackage[]{new RNHDKPackage(), new RNSharePackage(), new PlethViewPackage(), new GraphViewPackage()}) {
            load(reactPackage, context);
        }
        if (couchbaseCanOpenItsStore(app)) {
            load(new RNCBPackage(), context);
        } else {
            System.out.println("Couchbase Lite can't open its store on this JVM (its SQLite is a native library for Android): CBManager is left out");
        }
        System.out.println("Modules " + modules.keySet() + ", view managers " + viewManagers.keySet());
        // HDKManager must extend ReactContextBaseJavaModule for this cast and getConstants to
        // work.
        System.out.println("HDKManager constants " + ((ReactContextBaseJavaModule) modules.get("HDKManager")).getConstants());

        call("HDKManager", "scanDevices");
        // Stops scanning only after at least one onScanResults event has arrived.
        EmberBoard.runUntil(() -> seen.contains("onScanResults"), TIMEOUT);
        call("HDKManager", "stopScanning");
        call("HDKManager", "connect", BOARD);
        call("HDKManager", "initializeHeliumProfile");
        call("HDKManager", "setBoardPower", true);
        // Three parameters are added with the values as given before the measurement starts.
        call("HDKManager", "addParameter", 0x01, 500);
        call("HDKManager", "addParameter", 0x02, 500);
        call("HDKManager", "addParameter", 0x07, 500);
        call("HDKManager", "startMeasurement");
        // While waiting for six measurements, the onWaveFormValue events fill waveform.
        EmberBoard.runUntil(() -> measurements >= 6, TIMEOUT);
        call("HDKManager", "stopMeasurement");
        call("HDKManager", "setBoardPower", false);
        call("HDKManager", "disconnect");
        // seen is cumulative, so if onConnectionStateChanged already arrived during connect this
        // wait returns at once.
        EmberBoard.runUntil(() -> seen.contains("onConnectionStateChanged"), TIMEOUT);

        // Views need a ThemedReactContext around a set-up Activity.
        ThemedReactContext themedContext = new ThemedReactContext(context, Robolectric.buildActivity(Activity.class).setup().get());
        ViewManager graphs = viewManagers.get("GraphScrollView");
        // UTC timestamps with milliseconds and a literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JavaOnlyArray hemoglobin = new JavaOnlyArray();
        // Fourteen daily points back from now; the value cycles with day % 4 through 14.1, 14.0,
        // 13.9, 13.8, so day 5 gives 5 % 4 = 1 and 14.1 - 0.1 = 14.0.
        for (int day = 0; day < 14; day++) {
            hemoglobin.pushMap(JavaOnlyMap.of("date", format.format(System.currentTimeMillis() - day * 86400000L), "value", 14.1 - 0.1 * (day % 4)));
        }
        // The filter is nested under properties.filter, with only a left series, matching
        // measurements.left below.
        JavaOnlyMap filter = JavaOnlyMap.of("graphType", "Trend Graph",
                "left", JavaOnlyMap.of("parameterType", "Hgb", "name", "Hemoglobin", "hdkType", 7, "units", "g/dl", "multiplier", 1));
        // The series sits under measurements.left; scrollTo is sent with -1, -1 and false after
        // the props are set.
        show(graphs, graphs.createView(1, themedContext), JavaOnlyMap.of("measurements", JavaOnlyMap.of("left", hemoglobin),
                "properties", JavaOnlyMap.of("filter", filter), "maximumZoomScale", 4), "scrollTo", JavaOnlyArray.of(-1, -1, false));

        ViewManager pleth = viewManagers.get("PlethView");
        View plethView = pleth.createView(2, themedContext);
        // The start command takes no arguments and is sent before show sends the data.
        pleth.receiveCommand(plethView, (Integer) pleth.getCommandsMap().get("start"), null);
        // The whole collected waveform goes as one array, with empty props.
        show(pleth, plethView, new JavaOnlyMap(), "sendData", JavaOnlyArray.of(waveform.toArray()));
    }
}
