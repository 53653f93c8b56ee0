/*
 * Decodes a perfusion index whose raw value is in thousandths, so a stored 2500 reads as 2.5.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

public class PerfusionIndex extends Measurement {

    @Override
    public float value() {
        return super.value() / 1000;
    }

    public PerfusionIndex(byte[] data) throws ArrayIndexOutOfBoundsException {
        super(Parameter.Type.PERFUSION_INDEX, data);
    }
}
