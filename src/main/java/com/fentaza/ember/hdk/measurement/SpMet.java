/*
 * Decodes an SpMet reading whose raw value is in tenths, so a stored 15 reads as 1.5.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

public class SpMet extends Measurement{

    @Override
    public float value() {
        return super.value() / 10;
    }

    public SpMet(byte[] data) throws ArrayIndexOutOfBoundsException {
        super(Parameter.Type.SPMET, data);
    }
}
