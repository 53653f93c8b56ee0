/*
 * Lists NAK reasons; the constructor discards its number, so HDKMessage maps wire codes to these
 * constants itself.
 */
package com.fentaza.ember.hdk.message;

public enum NAKType {
    NONE(1),
    BAD_PACKET(0),
    INVALID_COMMAND(1),
    BANDWIDTH_PROBLEM(2),
    INVALID_SYSTEM_APP(3),
    BOARD_LOCKED(4);
    NAKType(int value) {}
}
