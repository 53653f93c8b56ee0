/*
 * Checks the parsers for the board's periodic and information packets: board info, sensor info,
 * waveform samples, system exceptions, sensor serial numbers and spot-check info. Each test builds
 * a payload with ByteBuffer (big-endian by default), frames it with HDKMessage, passes the framed
 * bytes to the parser and compares the decoded fields. Parameter masks become Parameter.Type lists
 * by testing bits, and the board and sensor mask tests rely on the same bit layout.
 */
package com.fentaza.ember.hdk.periodic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.fentaza.ember.hdk.Parameter.Type;
import com.fentaza.ember.hdk.message.HDKMessage;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collections;

public class PeriodicTest {
    @Test
    public void boardInfoTestsTheParametersBits() {
        // SpO2, pulse rate and SpHb; the extended mask holds RRP's id (0x54) but not its bit (0x100)
        byte[] data = new HDKMessage(ByteBuffer.allocate(9).put((byte) 0x70).putInt(0x0A0B0C0D)
                .putShort((short) 0x0054).putShort((short) 0x0043).array()).getMessageData();
        BoardInfo info = new BoardInfo(data);
        // The serial int prints as two four-digit hex halves joined by a dash.
        assertEquals("0A0B-0C0D", info.serialNumber());
        // 0x0043 sets bits 0x01, 0x02 and 0x40, which come back in that order as SpO2, pulse rate
        // and SpHb.
        assertEquals(Arrays.asList(Type.FUNCTIONAL_SPO2, Type.PULSE_RATE, Type.SPHB), info.baseParameters());
        assertEquals(Collections.emptyList(), info.extendedParameters());
    }

    @Test
    public void sensorInfoTestsTheSameBits() throws Exception {
        // After 0x10 and 0x0E come six shorts: type, family, algorithm type, a raw parameters
        // word, then the available and extended-available masks.
        byte[] data = new HDKMessage(ByteBuffer.allocate(14).put((byte) 0x10).put((byte) 0x0E).putShort((short) 4)
                .putShort((short) 9).putShort((short) 5).putShort((short) 0x7FFF).putShort((short) 0x6004)
                .putShort((short) 0x0100).array()).getMessageData();
        SensorInfo info = new SensorInfo(data);
        assertEquals(4, info.sensorType());
        assertEquals(9, info.sensorFamily());
        assertEquals(5, info.sensorAlgorithmType());
        // The parameters word comes back as the raw short, not as a type list.
        assertEquals(0x7FFF, info.sensorParameters());
        // In 0x6004, bit 0x04 gives perfusion index and bits 0x2000 and 0x4000 give Sp0C and PVI;
        // 0x0100 in the extended mask gives RRP.
        assertEquals(Arrays.asList(Type.PERFUSION_INDEX, Type.SP0C, Type.PLETH_VARIABLITY_INDEX), info.availableParametersArray());
        assertEquals(Collections.singletonList(Type.RRP), info.extAvailableParametersArray());
    }

    @Test
    public void waveFormSplitsSignalIqFromThePulseBeep() {
        WaveForm beat = new WaveForm(new HDKMessage(new byte[]{0x11, (byte) 0xFF, 0x38, (byte) 0xE4}).getMessageData());
        // After 0x11, the bytes 0xFF 0x38 form the signed short -200; in 0xE4, the low seven bits
        // give 100 and the top bit gives the beep.
        assertEquals(-200, beat.autoScaleValue());
        assertEquals(100, beat.signalIQAV());
        assertEquals(1, beat.pulseBeep());
        // 0x5F has its top bit clear, so there is no beep.
        assertEquals(0, new WaveForm(new HDKMessage(new byte[]{0x11, 0x00, 0x10, 0x5F}).getMessageData()).pulseBeep());
        // A bare 5-byte array is not a waveform frame and is refused.
        assertThrows(InvalidParameterException.class, () -> new WaveForm(new byte[5]));
    }

    @Test
    public void systemExceptionNamesItsBit() {
        byte[] pulseSearch = new HDKMessage(ByteBuffer.allocate(6).put((byte) 0x10).put((byte) 0x0C).putInt(0x00400000).array()).getMessageData();
        // 0x00400000 is a single bit that names PulseSearch, and bitValue returns the int as
        // received.
        assertEquals(SystemException.Exception.PulseSearch, new SystemException(pulseSearch).value());
        assertEquals(0x00400000, new SystemException(pulseSearch).bitValue());
        byte[] two = new HDKMessage(ByteBuffer.allocate(6).put((byte) 0x10).put((byte) 0x0C).putInt(0x00500000).array()).getMessageData();
        // 0x00500000 sets two bits, 0x00400000 and 0x00100000, and names no single exception, so
        // value() is null.
        assertNull(new SystemException(two).value());
    }

    @Test
    public void sensorSerialAndSpotInfoAreRead() throws Exception {
        // Four ints follow 0x10 0x5E. The serials are the second and fourth; the first and third
        // aren't checked.
        byte[] serial = new HDKMessage(ByteBuffer.allocate(18).put((byte) 0x10).put((byte) 0x5E).putInt(7).putInt(1234567)
                .putInt(8).putInt(7654321).array()).getMessageData();
        assertEquals(1234567, new SensorSerialNumber(serial).sensorSerialNumber());
        assertEquals(7654321, new SensorSerialNumber(serial).cableSerialNumber());
        // Six shorts follow 0x10 0x38. The first isn't checked, and the other five map in order to
        // the getters below.
        byte[] spot = new HDKMessage(ByteBuffer.allocate(14).put((byte) 0x10).put((byte) 0x38).putShort((short) 1)
                .putShort((short) 12).putShort((short) 30).putShort((short) 40).putShort((short) 2).putShort((short) 5).array()).getMessageData();
        assertEquals(12, new SpotInfo(spot).countRemainingOnSensor());
        assertEquals(30, new SpotInfo(spot).totalCountOnSensor());
        assertEquals(40, new SpotInfo(spot).progressBarOnSensor());
        assertEquals(2, new SpotInfo(spot).stateOnSensor());
        assertEquals(5, new SpotInfo(spot).retryWindowsOnSensor());
    }
}
