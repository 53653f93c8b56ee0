/*
 * Decodes a measurement whose raw value is in tenths, so a stored 145 reads as 14.5.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

public class Sp0C extends Measurement {

    @Override
    public float value() {
        return super.value() / 10;
    }

    public Sp0C(byte[] data) throws ArrayIndexOutOfBoundsException {
            super(Parameter.Type.SP0C, data);
    }

}
