/*
 * Defines named byte codes for commands, held as constants in a class that only this package can
 * instantiate.
 */
package com.fentaza.ember.hdk.message;

public class Command {
    public static final byte REQUEST_BOARDINFO = 0x70;
    public static final byte REQUEST_PARAMETER = 0x10;
    /**
     * Codes above 0x7F need a byte cast and are held as negative values, so 0x80 is stored as
     * -128.
     */
    public static final byte CONFIGURE_SPOTCHECK_MODE = (byte)0x80;
    public static final byte CONFIGURE_WAVEFORM_MODE = 0x09;
    public static final byte REQUEST_SPOTCHECK = (byte)0x81;
    public static final byte CONFIGURE_LINE_FREQUENCY = 0x04;
    public static final byte CONFIGURE_PERIODIC_PERIODIC_OUTPUT =0x20;
    public static final byte CONFIGURE_PERIODIC_WAVEFORM_OUTPUT =0x21;
    public static final byte CANCEL_ALL_PERIODIC_OUTPUT =0x28;

    Command() {}
}
