/*
 * Decodes a desaturation index from a raw parameter packet using the shared Measurement layout,
 * with the value left unscaled.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

public class DesaturationIndex extends Measurement {
    public DesaturationIndex(byte [] data) throws ArrayIndexOutOfBoundsException {
        super(Parameter.Type.DESATURATION_INDEX, data);
    }

}
