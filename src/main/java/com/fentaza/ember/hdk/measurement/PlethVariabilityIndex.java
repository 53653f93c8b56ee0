/*
 * Decodes a pleth variability index from a raw packet using the shared Measurement layout,
 * unscaled.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

public class PlethVariabilityIndex extends Measurement{
    public PlethVariabilityIndex(byte[] data) throws ArrayIndexOutOfBoundsException {
        super(Parameter.Type.PLETH_VARIABLITY_INDEX, data);
    }
}
