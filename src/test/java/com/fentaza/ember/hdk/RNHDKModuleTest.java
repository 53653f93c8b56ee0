/*
 * Drives RNHDKModule through the calls JavaScript makes, against EmberBoard objects that
 * Robolectric reaches through the EmberBoardGatt shadow. Each promise is a JavaScript.Result
 * handed to the module. await() and awaitEvent() keep EmberBoard.runUntil going until the promise
 * settles or the event arrives, and results and events are then read from the recording
 * JavaScript. Most tests call connect() first, and the measuring and sensor tests also power the
 * board on.
 */
package com.fentaza.ember.hdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.fentaza.ember.JavaScript;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import emberboard.EmberBoard;
import emberboard.EmberBoardGatt;

/** The calls of JavaScript to the HDKManager module, against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmberBoardGatt.class)
public class RNHDKModuleTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * The limit for every wait except the HRV ones, which pass 120000 because the pulse search
     * comes first.
     */
    private static final long TIMEOUT = 30000;

    private Application app;
    private JavaScript js;
    private RNHDKModule module;
    private EmberBoard board;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The board answers at ADDRESS. A last argument of false gives the standard model, and
        // true gives the Sports Science one.
        board = new EmberBoard(app, ADDRESS, -50, false);
        js = new JavaScript();
        // This is the package's only module, built on a context that routes its events to js.
        module = (RNHDKModule) new RNHDKPackage().createNativeModules(JavaScript.context(app, js)).get(0);
    }

    private JavaScript.Result await(JavaScript.Result result) {
        // Returns the same Result, so a test can read its value or error in the same expression.
        EmberBoard.runUntil(() -> result.settled, TIMEOUT);
        return result;
    }

    private void awaitEvent(String eventName) {
        EmberBoard.runUntil(() -> js.last(eventName) != null, TIMEOUT);
    }

    private ReadableMap measurement(String type) {
        for (Object event : js.events("onNewMeasurement")) {
            // Returns the first measurement event of that type, or null when none has come yet.
            if (((ReadableMap) event).getString("type").equals(type)) {
                return (ReadableMap) event;
            }
        }
        return null;
    }

    private void connect() {
        // The steps run in order: scan, wait for a result, stop scanning, then connect and set up
        // the profile, awaiting each promise before the next call.
        module.scanDevices();
        awaitEvent("onScanResults");
        module.stopScanning();
        // The double-brace initializer calls the module with the new Result itself as its promise,
        // so the call and its result form one expression.
        await(new JavaScript.Result() {{ module.connect(ADDRESS, this); }});
        await(new JavaScript.Result() {{ module.initializeHeliumProfile(this); }});
    }

    private void disconnect() {
        module.disconnect();
        // Waits until the last connection state event is the string DISCONNECTED.
        EmberBoard.runUntil(() -> "DISCONNECTED".equals(js.last("onConnectionStateChanged")), TIMEOUT);
    }

    private void powerOn() {
        connect();
        await(new JavaScript.Result() {{ module.setBoardPower(true, this); }});
    }

    @Test
    public void constantsAreTheParameterIds() {
        Map<String, Object> constants = module.getConstants();
        assertEquals(1, constants.get("FUNCTIONAL_SPO2"));
        assertEquals(0x54, constants.get("RRP"));
        // There is one constant per Parameter.Type, so the map has exactly as many entries as the
        // enum has values.
        assertEquals(Parameter.Type.values().length, constants.size());
    }

    @Test
    public void scanReportsNearEmberBoardsUntilStopped() {
        // A second board is created at -75, yet every result checked below comes from the board at
        // -50.
        new EmberBoard(app, "C0:FF:EE:00:00:02", -75, false);
        module.scanDevices();
        awaitEvent("onScanResults");
        // At least three results from that one board show that scanning keeps reporting it.
        EmberBoard.runUntil(() -> js.events("onScanResults").size() >= 3, TIMEOUT);
        for (Object event : js.events("onScanResults")) {
            ReadableMap result = (ReadableMap) event;
            assertEquals(ADDRESS, result.getString("address"));
            assertEquals("Ember", result.getString("name"));
            assertEquals("4D58-35001234", result.getString("serial"));
        }
        module.stopScanning();
        int reported = js.events("onScanResults").size();
        // Running the main looper one more second after stopScanning adds no results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(reported, js.events("onScanResults").size());

        // The serial keeps its leading zeros
        board.setSerial(new byte[]{0x00, 0x58, 0x35, 0x00, 0x12, 0x34});
        module.scanDevices();
        EmberBoard.runUntil(() -> "0058-35001234".equals(((ReadableMap) js.last("onScanResults")).getString("serial")), TIMEOUT);
    }

    @Test
    public void connectFollowsTheLinkAndDisconnectDropsIt() {
        // Connecting to an address that no board has rejects with "Device not found".
        JavaScript.Result unknown = await(new JavaScript.Result() {{ module.connect("C0:FF:EE:00:00:09", this); }});
        assertEquals("Device not found", unknown.error);

        connect();
        disconnect();

        // A board that refuses the link
        board.refuseConnections();
        // Only that an error arrives is checked, not its text.
        assertNotNull(await(new JavaScript.Result() {{ module.connect(ADDRESS, this); }}).error);
    }

    @Test
    public void profileNamesTheModel() {
        // Before any connection, the profile setup rejects.
        assertEquals("No connected device", await(new JavaScript.Result() {{ module.initializeHeliumProfile(this); }}).error);
        connect();
        assertEquals("Unlimited Model", await(new JavaScript.Result() {{ module.requestModelName(this); }}).value);
    }

    @Test
    public void sportsScienceBoardHasTheSsmProfile() {
        board = new EmberBoard(app, ADDRESS, -50, true);
        connect();
        assertEquals("Sports Science Model", await(new JavaScript.Result() {{ module.requestModelName(this); }}).value);
        // Powering on resolves true on this model as well.
        JavaScript.Result on = await(new JavaScript.Result() {{ module.setBoardPower(true, this); }});
        assertEquals(true, on.value);
    }

    @Test
    public void powerTurnsTheBoardOnAndOff() {
        connect();
        JavaScript.Result on = await(new JavaScript.Result() {{ module.setBoardPower(true, this); }});
        assertEquals(true, on.value);
        // The board records its own power state, so the test checks it as well as the promise.
        assertTrue(board.isPoweredOn());
        assertEquals("Board is already on", await(new JavaScript.Result() {{ module.setBoardPower(true, this); }}).error);

        assertEquals(true, await(new JavaScript.Result() {{ module.setBoardPower(false, this); }}).value);
        // The board may report off only after the promise resolves, hence this wait.
        EmberBoard.runUntil(() -> !board.isPoweredOn(), TIMEOUT);
        // A second power-off then rejects.
        assertNotNull(await(new JavaScript.Result() {{ module.setBoardPower(false, this); }}).error);
    }

    @Test
    public void measuringSendsEachTypeScaled() {
        powerOn();
        // Starting with no parameters added rejects.
        assertNotNull(await(new JavaScript.Result() {{ module.startMeasurement(this); }}).error);
        // A frame spoiled on the air is passed over
        board.sendSpoiledFrame();

        // Each parameter is added by its numeric id, with the same argument of 500, before
        // starting.
        module.addParameter(Parameter.Type.FUNCTIONAL_SPO2.getParameterId(), 500);
        module.addParameter(Parameter.Type.SPHB.getParameterId(), 500);
        module.addParameter(Parameter.Type.PERFUSION_INDEX.getParameterId(), 500);
        module.addParameter(Parameter.Type.SYSTEM_EXCEPTIONS.getParameterId(), 500);
        assertNull(await(new JavaScript.Result() {{ module.startMeasurement(this); }}).error);
        // Waits for a measurement of each added type and for one of each other event before any
        // value is read.
        EmberBoard.runUntil(() -> measurement("SPHB") != null && measurement("PERFUSION_INDEX") != null
                && measurement("FUNCTIONAL_SPO2") != null && js.last("onRequestSpotInformation") != null
                && js.last("onSystemException") != null && js.last("onWaveFormValue") != null, TIMEOUT);

        // Values arrive already scaled: 97.5 for FUNCTIONAL_SPO2, 14.1 for SPHB and 4.5 for
        // PERFUSION_INDEX.
        assertEquals(97.5, measurement("FUNCTIONAL_SPO2").getDouble("value"), 1e-4);
        assertEquals(100.0, measurement("FUNCTIONAL_SPO2").getDouble("confidence"), 1e-4);
        assertEquals(14.1, measurement("SPHB").getDouble("value"), 1e-4);
        assertEquals(4.5, measurement("PERFUSION_INDEX").getDouble("value"), 1e-4);
        assertEquals(0, measurement("SPHB").getDouble("exception"), 0);
        // The first system exception carries bit 0x00100000 as a number.
        assertEquals(0x00100000, ((ReadableMap) js.events("onSystemException").get(0)).getDouble("bitValue"), 0);
        assertEquals(42, ((ReadableMap) js.last("onRequestSpotInformation")).getDouble("counterSensor"), 0);
        assertEquals(100, ((ReadableMap) js.last("onRequestSpotInformation")).getDouble("totalCountSensor"), 0);

        module.stopMeasurement();
        List<byte[]> commands = board.commands();
        // stopMeasurement returns before the board has the command, so the test waits until the
        // newest command the board received starts with byte 0x28.
        EmberBoard.runUntil(() -> commands.get(commands.size() - 1)[0] == 0x28, TIMEOUT);
    }

    @Test
    public void pulseBeepsGiveHrvAfterThePulseSearch() {
        powerOn();
        module.addParameter(Parameter.Type.SYSTEM_EXCEPTIONS.getParameterId(), 500);
        await(new JavaScript.Result() {{ module.startMeasurement(this); }});
        // The longer limit covers the pulse search that comes before any HRV value.
        EmberBoard.runUntil(() -> measurement("HRV") != null, 120000);

        // Beats 55 and 65 samples apart at 62.5 Hz: 880 and 1040 ms, their successive differences 160 ms
        assertEquals(5.717503 * Math.log(160) + 0.932065 * 160 - 19.96917, measurement("HRV").getDouble("value"), 1e-3);
        // HRV comes with a confidence of 50, and a low signal IQ event of 40 is also sent.
        assertEquals(50, measurement("HRV").getDouble("confidence"), 0);
        assertEquals(40, ((ReadableMap) js.last("onLowSignalIQ")).getDouble("value"), 0);

        // Every measurement gets its HRV, not only the first one, also when the sensor goes on the patient late
        module.stopMeasurement();
        board.setOffPatientTime(1000);
        // The counts are taken before starting again, so the wait below passes only on events from
        // the second run.
        int firstHrvs = hrvs(), firstLowSignalIQs = js.events("onLowSignalIQ").size();
        module.addParameter(Parameter.Type.SYSTEM_EXCEPTIONS.getParameterId(), 500);
        await(new JavaScript.Result() {{ module.startMeasurement(this); }});
        EmberBoard.runUntil(() -> hrvs() > firstHrvs && js.events("onLowSignalIQ").size() > firstLowSignalIQs, 120000);
    }

    private int hrvs() {
        int hrvs = 0;
        for (Object event : js.events("onNewMeasurement")) {
            hrvs += ((ReadableMap) event).getString("type").equals("HRV") ? 1 : 0;
        }
        return hrvs;
    }

    @Test
    public void batteryIsReadAndFollowed() {
        connect();
        // A fresh connection reads the board's level of 87.
        assertEquals(87, await(new JavaScript.Result() {{ module.readBatteryLevel(this); }}).value);
        board.setBatteryLevel(55);
        // Changing the level on the board sends onBatteryChanged without another read.
        awaitEvent("onBatteryChanged");
        assertEquals(55, ((ReadableMap) js.last("onBatteryChanged")).getDouble("battery"), 0);

        disconnect();
        // After disconnecting, the read rejects.
        assertNotNull(await(new JavaScript.Result() {{ module.readBatteryLevel(this); }}).error);
    }

    @Test
    public void deviceInformationIsRead() {
        connect();
        // The promise resolves with a map of the board's device information strings.
        ReadableMap info = (ReadableMap) await(new JavaScript.Result() {{ module.requestDeviceInformation(this); }}).value;
        assertEquals("EmberLabs", info.getString("manufacturerName"));
        assertEquals("HDKMX5", info.getString("modelNumber"));
        // The serial number comes without the dash that the scan results show.
        assertEquals("4D5835001234", info.getString("serialNumber"));
        assertEquals("1.2.0", info.getString("firmwareRevision"));
        assertEquals("B", info.getString("hardwareRevision"));
        assertEquals("3.4.1", info.getString("softwareRevision"));
        assertEquals("0102030405060708", info.getString("systemId"));
        assertEquals("FE00", info.getString("regulatoryCertificationData"));
        assertEquals("010D0000001001", info.getString("pnpId"));

        disconnect();
        assertNotNull(await(new JavaScript.Result() {{ module.requestDeviceInformation(this); }}).error);
    }

    @Test
    public void sensorInformationIsRequested() {
        powerOn();
        ReadableMap info = (ReadableMap) await(new JavaScript.Result() {{ module.requestSensorInformation(this); }}).value;
        assertEquals(3, info.getDouble("type"), 0);
        assertEquals(0, info.getDouble("family"), 0);
        assertEquals(1, info.getDouble("algorithm"), 0);
        // availableParams equals the board's BASE_PARAMETERS constant.
        assertEquals(EmberBoard.BASE_PARAMETERS, info.getDouble("availableParams"), 0);
        ReadableArray available = info.getArray("avaiableParamsArray");
        // The names list the available types in this order, while RRP goes in the separate
        // extended list.
        assertEquals(Arrays.asList("FUNCTIONAL_SPO2", "PULSE_RATE", "PERFUSION_INDEX", "SPC0", "SPMET", "SPHB", "SP0C",
                "PLETH_VARIABLITY_INDEX"), available.toArrayList());
        assertEquals(Arrays.asList("RRP"), info.getArray("extAvaiableParamsArray").toArrayList());
    }

    @Test
    public void sensorSerialIsRequested() {
        powerOn();
        ReadableMap serial = (ReadableMap) await(new JavaScript.Result() {{ module.requestSensorSerial(this); }}).value;
        // Both serial numbers come back as numbers equal to the board's constants.
        assertEquals(EmberBoard.SENSOR_SERIAL, serial.getDouble("sensorSerialNumber"), 0);
        assertEquals(EmberBoard.CABLE_SERIAL, serial.getDouble("cableSerialNumber"), 0);
    }

    @Test
    public void alertsAndLineFrequencyAreWritten() {
        powerOn();
        // These calls return nothing to wait on, so the test waits on the board for the written
        // values.
        module.setLinkLoss(true);
        module.setImmediateAlert(false);
        module.setLineFrequency(60);
        EmberBoard.runUntil(() -> board.alertLevel(HDKGattUtils.HDK_BLE_LINKLOSS_PRIMARY_SVC) != null
                && board.alertLevel(HDKGattUtils.HDK_BLE_IMMEDIATEALERT_PRIMARY_SVC) != null && !board.commands().isEmpty(), TIMEOUT);
        // Link loss on writes level 0x02, and immediate alert off writes 0x00.
        assertEquals(0x02, (byte) board.alertLevel(HDKGattUtils.HDK_BLE_LINKLOSS_PRIMARY_SVC));
        assertEquals(0x00, (byte) board.alertLevel(HDKGattUtils.HDK_BLE_IMMEDIATEALERT_PRIMARY_SVC));
        // Line frequency 60 is the board's first command, the two bytes 0x04 and 0x01.
        assertTrue(Arrays.equals(new byte[]{0x04, 0x01}, board.commands().get(0)));
    }
}
