/*
 * Decodes an SpHb reading. The shared Measurement value is in hundredths, and a second reading in
 * alternate units comes from bytes 10 and 11, also in hundredths, so a packet needs at least 12
 * bytes.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

import java.nio.ByteBuffer;

public class SpHb extends Measurement {
    /**
     * These are single-bit masks that don't overlap, so they can be combined with bitwise OR.
     */
    public static final int LOW_SPHB_CONFIDENCE = 0x00000001;
    public static final int LOW_SPHB_PERFUSION_INDEX = 0x00000002;
    public static final int INVALID_SPHB = 0x00000004;
    public static final int STARTUP_STATE = 0x00000010;
    public static final int SPOT_CHECK = 0x00000100;
    public static final int IN_VIVO_ADJUSTMENT = 0x00000200;
    private float valueAlternateUnits;

    @Override
    public float value() {
        return super.value() / 100;
    }

    public float valueAlternateUnits() {
        return valueAlternateUnits;
    }

    public SpHb(byte[] data) throws ArrayIndexOutOfBoundsException {
        super(Parameter.Type.SPHB, data);

        // value alternate unit
        ByteBuffer bb = ByteBuffer.wrap(data, 10, 2);
        short temp = bb.getShort();
        valueAlternateUnits = temp / 100f;
    }

}
