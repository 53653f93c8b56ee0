/*
 * Decodes a respiration rate from a raw packet using the shared Measurement layout, unscaled.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

public class RespirationRate extends Measurement{
    public RespirationRate(byte[] data) throws ArrayIndexOutOfBoundsException {
        super(Parameter.Type.RESPIRATION_RATE, data);
    }
}
