/*
 * Wraps a raw packet as an RRP measurement using the shared layout.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

public class RRp extends Measurement {
    public RRp(byte[] data) throws ArrayIndexOutOfBoundsException {
        super(Parameter.Type.RRP, data);
    }
}
