/*
 * Decodes a pulse rate from a raw packet using the shared layout, unscaled.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

public class PulseRate extends Measurement{
    public PulseRate(byte[] data) throws ArrayIndexOutOfBoundsException {
        super(Parameter.Type.PULSE_RATE, data);
    }
}
