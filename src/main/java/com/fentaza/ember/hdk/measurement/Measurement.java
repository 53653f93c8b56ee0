/*
 * Holds one decoded physiological parameter: its type, a periodicity, and value, confidence and
 * exception readings. The byte constructor parses a fixed big-endian layout and leaves periodicity
 * at 0. The periodicity constructor leaves the readings at 0, for subclasses that compute their
 * own.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

import java.nio.ByteBuffer;

public class Measurement {

    private Parameter.Type parameterType;
    private int periodicity;

    private float value;
    private float confidence;
    private int exception;

    public Measurement(Parameter.Type parameterType, int periodicity) {
        this.parameterType = parameterType;
        this.periodicity = periodicity;
    }

    /**
     * Skips bytes 0 to 3, then reads signed shorts: the value at 4-5, the confidence in tenths at
     * 6-7 and the exception at 8-9. Fewer than ten bytes throw IndexOutOfBoundsException.
     */
    public Measurement(Parameter.Type type, byte [] data) {
        parameterType = type;
        int index = 2;

        // id
        index += 2;

        // value
        ByteBuffer bb = ByteBuffer.wrap(data,index,2);
        short s = bb.getShort();

        value = (float)s;
        index += 2;

        bb = ByteBuffer.wrap(data, index, 2);
        s = bb.getShort();
        confidence =  (float)s/10.0f;
        index += 2;

        bb = ByteBuffer.wrap(data, index, 2);
        exception = bb.getShort();
    }

    public float value() {
        return value;
    }

    public float confidence() {
        return confidence;
    }

    public int exception() {
        return exception;
    }

    public Parameter.Type parameterType() { return parameterType; }

    public int periodicity() {
        return periodicity;
    }

    public boolean isValid() {
        return true;
    }
}
