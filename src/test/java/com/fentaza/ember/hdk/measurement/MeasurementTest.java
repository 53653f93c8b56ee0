/*
 * Checks how each Measurement subclass turns a framed board packet into a scaled float, and how
 * HRV computes a value from a series of pulse beeps. The packet helper builds a single payload
 * layout and wraps it in HDKMessage framing. Every constructor here therefore receives the full
 * frame rather than the bare payload.
 */
package com.fentaza.ember.hdk.measurement;

import static org.junit.Assert.assertEquals;

import com.fentaza.ember.hdk.Parameter;
import com.fentaza.ember.hdk.message.HDKMessage;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class MeasurementTest {
    // The board's parameter packet: id, value, confidence (tenths), exception, a second value
    private static byte[] packet(Parameter.Type type, int value, int extra) {
        // Ten payload bytes: 0x10 and the parameter id, then four big-endian shorts. HDKMessage
        // adds the start byte, length, checksum and end byte around them.
        return new HDKMessage(ByteBuffer.allocate(10).put((byte) 0x10).put(type.getParameterId()).putShort((short) value)
                .putShort((short) 955).putShort((short) 0x0102).putShort((short) extra).array()).getMessageData();
    }

    @Test
    public void eachTypeScalesTheBoardsValue() {
        // The scale depends on the type: SpO2 975 → 97.5 and its alarm 880 → 88.0 (tenths); SpHb
        // 1410 → 14.1 and 875 → 8.75 (hundredths); perfusion index 4500 → 4.5 (thousandths). Pulse
        // rate, PVI and the rates below keep the raw count.
        assertEquals(97.5f, new FunctionalSpO2(packet(Parameter.Type.FUNCTIONAL_SPO2, 975, 880)).value(), 1e-4);
        assertEquals(88.0f, new FunctionalSpO2(packet(Parameter.Type.FUNCTIONAL_SPO2, 975, 880)).alarm(), 1e-4);
        assertEquals(14.1f, new SpHb(packet(Parameter.Type.SPHB, 1410, 875)).value(), 1e-4);
        assertEquals(8.75f, new SpHb(packet(Parameter.Type.SPHB, 1410, 875)).valueAlternateUnits(), 1e-4);
        assertEquals(4.5f, new PerfusionIndex(packet(Parameter.Type.PERFUSION_INDEX, 4500, 0)).value(), 1e-4);
        assertEquals(1.5f, new SpC0(packet(Parameter.Type.SPC0, 15, 0)).value(), 1e-4);
        assertEquals(1.2f, new SpMet(packet(Parameter.Type.SPMET, 12, 0)).value(), 1e-4);
        assertEquals(19.0f, new Sp0C(packet(Parameter.Type.SP0C, 190, 0)).value(), 1e-4);
        assertEquals(62f, new PulseRate(packet(Parameter.Type.PULSE_RATE, 62, 0)).value(), 0);
        assertEquals(14f, new PlethVariabilityIndex(packet(Parameter.Type.PLETH_VARIABLITY_INDEX, 14, 0)).value(), 0);
        assertEquals(16f, new RespirationRate(packet(Parameter.Type.RESPIRATION_RATE, 16, 0)).value(), 0);
        assertEquals(15f, new RRp(packet(Parameter.Type.RRP, 15, 0)).value(), 0);
        assertEquals(3f, new DesaturationIndex(packet(Parameter.Type.DESATURATION_INDEX, 3, 0)).value(), 0);
        // Temperature keeps the short's sign: -2 stays -2.
        assertEquals(-2f, new Temperature(packet(Parameter.Type.TEMPERATURE, -2, 0)).value(), 0);

        Measurement pulseRate = new PulseRate(packet(Parameter.Type.PULSE_RATE, 62, 0));
        // The confidence field 955, in tenths, reads as 95.5, and the exception short comes back
        // unscaled.
        assertEquals(95.5f, pulseRate.confidence(), 1e-4);
        assertEquals(0x0102, pulseRate.exception());
        assertEquals(Parameter.Type.PULSE_RATE, pulseRate.parameterType());
    }

    @Test
    public void hrvIsTheScaledRmssdOfTheBeatIntervals() {
        // Beats 55, 65, 55, 65 samples apart at 62.5 Hz: 880, 1040 ms, successive differences 160 ms
        int[] beeps = new int[400];
        // Beat positions are sample indices into the 400-entry beep array.
        for (int beat : new int[]{0, 55, 120, 175, 240}) {
            beeps[beat] = 1;
        }
        // Worked: ln(160) ≈ 5.0752, so 5.717503·5.0752 + 0.932065·160 − 19.96917 ≈ 29.017 +
        // 149.130 − 19.969 ≈ 158.18.
        double expected = 5.717503 * Math.log(160) + 0.932065 * 160 - 19.96917;
        assertEquals(expected, new HRV(beeps).value(), 1e-3);
        assertEquals(Parameter.Type.HRV, new HRV(beeps).parameterType());

        // An ectopic beat, whose difference is 20 % of its interval or more, is left out
        beeps[320] = 1;
        assertEquals(expected, new HRV(beeps).value(), 1e-3);

        // HRV also takes a List. A single beat gives no interval, and an array with no beats gives
        // none either; both yield 0.
        assertEquals(0f, new HRV(new ArrayList<>(Arrays.asList(0, 1, 0, 0))).value(), 0);
        assertEquals(0f, new HRV(new int[10]).value(), 0);
        // Beats evenly apart: no variability, no value rather than the logarithm of zero
        assertEquals(0f, new HRV(new ArrayList<>(Arrays.asList(1, 0, 1, 0, 1, 0, 1))).value(), 0);
    }
}
