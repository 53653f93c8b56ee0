/*
 * Maps response type codes to constants and keeps a static lookup table for decoding them.
 */
package com.fentaza.ember.hdk.message;

import java.util.HashMap;
import java.util.Map;

public enum Response {
    ACK(0x01),
    NAK(0x02),
    PARAMETER_PACKET(0x10),
    WAVEFORM_PACKET(0x11),
    BOARDINFO(0x70),
    SPOTCHECK_DATA_READY(0x80),
    SPOTCHECK_ABORT(0x81),
    SPOTCHECK_WINDOW_EXPIRED(0x82),
    PROGRAMMING_ENDED(0x21),
    PROGRAMMING_ERROR(0x22);


    Response(int value) {
        this.value = value;
    }

    /**
     * Filled in by the static block once the constants exist; getType returns null for unlisted
     * codes.
     */
    private static Map<Integer, Response> valuesMap = new HashMap<>();
    static {
        for (Response responseType : values()) {
            valuesMap.put(responseType.getValue(), responseType);
        }
    }

    private int value;

    public int getValue() {
        return value;
    }

    /**
     * Expects the unsigned code, so a received byte must be masked with 0xFF first; otherwise 0x80
     * arrives as -128 and isn't found.
     */
    public static Response getType(int value) {
        return valuesMap.get(value);
    }

}
