/*
 * Drives RxHDKManager's public API end to end against a simulated EmberBoard under Robolectric,
 * with EmberBoardGatt installed as a shadow. Each test starts from a board that has been found by
 * scanning, connected, given its profile and powered on, in that order, with each step awaited
 * before the next. The tests then read measurements, board information and the raw commands the
 * board received. They wait on conditions with EmberBoard.runUntil, bounded by TIMEOUT, rather
 * than on fixed delays.
 */
package com.fentaza.ember.hdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.fentaza.ember.hdk.measurement.Measurement;
import com.fentaza.ember.hdk.periodic.BoardInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import emberboard.EmberBoard;
import emberboard.EmberBoardGatt;
import rx.Subscription;

/** RxHDKManager's own public API, against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmberBoardGatt.class)
public class RxHDKManagerTest {
    /**
     * Upper bound passed to every runUntil wait in these tests.
     */
    private static final long TIMEOUT = 30000;

    private EmberBoard board;
    private RxHDKManager manager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        board = new EmberBoard(app, "C0:FF:EE:00:00:01", -50, false);
        manager = RxHDKManager.getInstance(app);
        manager.onBatteryLevelChanged(level -> { });

        // One holder is reused for every setup step, so each wait's condition must tell the new
        // reply apart from the one before it.
        final AtomicReference<Object> result = new AtomicReference<>();
        Subscription scan = manager.scanEmberDevices().subscribe(result::set);
        EmberBoard.runUntil(() -> result.get() != null, TIMEOUT);
        scan.unsubscribe();
        // getAndSet clears the holder, so the connect wait below sees only connect's own reply and
        // not the scanned device.
        EmberDevice device = (EmberDevice) result.getAndSet(null);
        manager.connect(device).subscribe(result::set);
        EmberBoard.runUntil(() -> result.get() != null, TIMEOUT);
        manager.initializeHeliumProfile().subscribe(result::set);
        // The holder still has connect's reply here, so a non-null check would pass at once;
        // waiting for Boolean.TRUE waits for the profile's own result.
        EmberBoard.runUntil(() -> Boolean.TRUE.equals(result.get()), TIMEOUT);
        // The callback turns success into the marker "on" and otherwise stores the error, so only
        // a successful power-on ends the wait below.
        manager.setBoardPower(true, error -> result.set(error == null ? "on" : error));
        EmberBoard.runUntil(() -> "on".equals(result.get()), TIMEOUT);
    }

    @Test
    public void spotCheckReadsTheListedParametersWhenDataIsReady() {
        // Synchronized because the runUntil condition reads its size while the subscription
        // appends measurements.
        final List<Measurement> measurements = Collections.synchronizedList(new ArrayList<>());
        final AtomicReference<Object> started = new AtomicReference<>();
        manager.onNewMeasurement().subscribe(measurements::add);
        manager.onStarted(error -> started.set(error == null ? "started" : error));
        manager.addParameter(Parameter.Type.FUNCTIONAL_SPO2);
        manager.addParameter(Parameter.Type.PULSE_RATE);
        manager.startMeasurement(RxHDKManager.OperationMode.SIMPLE);

        // The assertions below expect the measurements in the order the parameters were added:
        // SpO2 first, then pulse rate.
        EmberBoard.runUntil(() -> measurements.size() >= 2, TIMEOUT);
        assertEquals("started", started.get());
        assertEquals(Parameter.Type.FUNCTIONAL_SPO2, measurements.get(0).parameterType());
        assertEquals(97.5f, measurements.get(0).value(), 1e-4);
        assertEquals(Parameter.Type.PULSE_RATE, measurements.get(1).parameterType());
        assertEquals(62f, measurements.get(1).value(), 0);
        // Only the first, fourth and fifth commands sent to the board are compared byte for byte;
        // the second and third are not checked.
        List<byte[]> commands = board.commands();
        assertArrayEquals(new byte[]{(byte) 0x80, 0x01}, commands.get(0));
        assertArrayEquals(new byte[]{(byte) 0x81}, commands.get(3));
        assertArrayEquals(new byte[]{0x28}, commands.get(4));
    }

    @Test
    public void modeChangeIsWaitedForWithoutHoldingTheCaller() {
        // Start time for the elapsed-time check at the end.
        long start = SystemClock.uptimeMillis();
        manager.addParameter(Parameter.Type.FUNCTIONAL_SPO2);
        manager.startMeasurement(RxHDKManager.OperationMode.SIMPLE);
        // A command asked for on the main thread while the board changes its mode
        manager.setLineFrequency(50);

        List<byte[]> commands = board.commands();
        // The second command is the one setLineFrequency(50) asked for, sent as 0x09 then 0x00; an
        // uptime of at least 3000 ms since the start shows it went out only after the mode change.
        EmberBoard.runUntil(() -> commands.size() >= 2, TIMEOUT);
        assertArrayEquals(new byte[]{0x09, 0x00}, commands.get(1));
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
    }

    @Test
    public void boardInformationListsItsParameters() {
        final AtomicReference<BoardInfo> info = new AtomicReference<>();
        // requestBoardInfo answers through a callback, and the holder stays null until that
        // callback fires.
        manager.requestBoardInfo(info::set);
        EmberBoard.runUntil(() -> info.get() != null, TIMEOUT);

        assertEquals("1234-ABCD", info.get().serialNumber());
        assertEquals(Arrays.asList(Parameter.Type.FUNCTIONAL_SPO2, Parameter.Type.PULSE_RATE, Parameter.Type.PERFUSION_INDEX,
                Parameter.Type.SPC0, Parameter.Type.SPMET, Parameter.Type.SPHB, Parameter.Type.SP0C,
                Parameter.Type.PLETH_VARIABLITY_INDEX), info.get().baseParameters());
        assertEquals(Collections.singletonList(Parameter.Type.RRP), info.get().extendedParameters());
        // The board is still powered from setUp's setBoardPower(true) call.
        assertTrue(board.isPoweredOn());
    }
}
