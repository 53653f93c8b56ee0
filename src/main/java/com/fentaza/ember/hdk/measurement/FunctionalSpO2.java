/*
 * Decodes a functional SpO2 reading. It takes the shared Measurement fields plus an alarm value
 * from bytes 10 and 11, and scales both the value and the alarm down by ten, so a packet needs at
 * least 12 bytes.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

import java.nio.ByteBuffer;

public class FunctionalSpO2 extends Measurement{

    /**
     * These are single-bit masks that don't overlap, so they can be combined with bitwise OR.
     */
    public static final int STARTUP_STATE = 0x00000010;
    public static final int INVALID_FUNCTIONAL_SPO2 = 0x00000004;
    public static final int LOW_SIGNAL_IQ = 0x00000001;

    private float alarm;

    @Override
    public float value() {
        // The raw value is in tenths, so a stored 975 returns 97.5.
        return super.value() / 10;
    }

    public float alarm() {
        return alarm;
    }

    public FunctionalSpO2(byte[] data) throws IndexOutOfBoundsException {

        super(Parameter.Type.FUNCTIONAL_SPO2, data);

        // alarm
        ByteBuffer bb = ByteBuffer.wrap(data, 10, 2);
        short temp = bb.getShort();
        // The short is signed and big-endian, so the bytes 0xFF9C (-100) give an alarm of -10.0.
        alarm = (float) temp / 10.0f;
    }
}
