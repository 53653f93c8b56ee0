package com.fentaza.ember.hdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.bridge.ReadableMap;
import com.fentaza.ember.JavaScript;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import emberboard.EmberBoard;
import emberboard.EmberBoardGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmberBoardGatt.class)
public class RNHDKModuleTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private static final long TIMEOUT = 20000;

    private Application app;
    private JavaScript js;
    private RNHDKModule module;
    private EmberBoard board;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        board = new EmberBoard(app, ADDRESS, -50, false);
        js = new JavaScript();
        module = (RNHDKModule) new RNHDKPackage().createNativeModules(JavaScript.context(app, js)).get(0);
    }

    private JavaScript.Result await(JavaScript.Result result) {
        EmberBoard.runUntil(() -> result.settled, TIMEOUT);
        return result;
    }

    private void connect() {
        module.scanDevices();
        EmberBoard.runUntil(() -> js.last("onScanResults") != null, TIMEOUT);
        module.stopScanning();
        await(new JavaScript.Result() {{ module.connect(ADDRESS, this); }});
        await(new JavaScript.Result() {{ module.initializeHeliumProfile(this); }});
    }

    @Test
    public void scanFindsTheBoard() {
        module.scanDevices();
        EmberBoard.runUntil(() -> js.last("onScanResults") != null, TIMEOUT);
        ReadableMap result = (ReadableMap) js.last("onScanResults");
        assertEquals(ADDRESS, result.getString("address"));
        assertEquals("Ember", result.getString("name"));
        assertEquals("4D58-35001234", result.getString("serial"));
    }

    @Test
    public void powerOnResolvesAtTheFirstAck() {
        connect();
        JavaScript.Result on = await(new JavaScript.Result() {{ module.setBoardPower(true, this); }});
        assertEquals(true, on.value);
        assertNull(on.error);
        assertTrue(board.isPoweredOn());
    }
}
