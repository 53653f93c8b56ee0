/*
 * Decodes a measurement whose raw value is in tenths, so a stored 82 reads as 8.2; the other
 * fields are unchanged.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

public class SpC0 extends Measurement{

    @Override
    public float value() {
        return super.value() / 10;
    }

    public SpC0(byte[] data) throws ArrayIndexOutOfBoundsException {
        super(Parameter.Type.SPC0, data);
    }

}
