/*
 * Decodes a temperature from a raw packet using the shared layout, with the value unscaled.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

public class Temperature extends Measurement {
    public Temperature(byte[] data) throws ArrayIndexOutOfBoundsException {
        super(Parameter.Type.TEMPERATURE, data);
    }

}
