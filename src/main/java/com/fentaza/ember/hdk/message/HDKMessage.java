/*
 * Frames, validates and parses messages of two protocols, MX5 and GAMBI, each held as one byte
 * array. The command constructor wraps a payload in an MX5 frame (type byte, length byte, payload,
 * checksum, end byte) and then runs validateMessage on it. setMessageData validates received bytes
 * on a scratch instance first. validateMessage records the protocol type, payload length and
 * ACK/NAK state as it checks. getCommandPacket and getResponseType read those fields back, so they
 * reflect the last successful validation.
 */
package com.fentaza.ember.hdk.message;

import android.util.Log;

import java.util.Arrays;

public class HDKMessage {

    /**
     * Empty input throws. A payload over 255 bytes wraps its length byte (256 becomes 0), so the
     * frame fails validation and the constructor throws.
     */
    public HDKMessage(byte[] data) throws IllegalArgumentException {
        if(data.length==0) {
            throw new IllegalArgumentException("length should be > 0");
        }
        byte[] msg = createMessageFromCommand(data);

        if(!validateMessage(msg)) {
            throw new IllegalArgumentException("Command data is not valid");
        }

        messageData = msg;
    }
    /**
     * Leaves messageData null and protocolType 0, so getCommandPacket returns an empty array until
     * setMessageData succeeds.
     */
    public HDKMessage() {
    }

    public boolean isNAK() {
        return isNAK;
    }

    public boolean isACK() {
        return isACK;
    }

    public byte getProtocolType() {
        return protocolType;
    }

    public NAKType getNakType() {
        return nakType;
    }

    public int getCommandPacketLength() {
        return commandPacketLength;
    }

    public void setMessageData(byte[] data) throws IllegalArgumentException {
        // Validated apart, so that invalid data leaves this message as it was and valid data keeps nothing of it
        HDKMessage message = new HDKMessage();
        if(!message.validateMessage(data)) {
            throw new IllegalArgumentException("Invalid data");
        }

        // ACK/NAK state is copied too, so a GAMBI message or an incomplete MX5 message clears any
        // earlier ACK or NAK flags.
        protocolType = message.protocolType;
        commandPacketLength = message.commandPacketLength;
        isACK = message.isACK;
        isNAK = message.isNAK;
        nakType = message.nakType;
        // Keeps the caller's array without copying it, so later changes to that array show up
        // here.
        messageData = data;
    }

    public byte[] getMessageData() {
        return messageData;
    }

    // Validates the message framing and records protocol type, packet length and ACK/NAK state.
    // An MX5 message shorter than its declared length is accepted as incomplete.
    private boolean validateMessage(byte[] data) {
        if(data.length<2) return false;

        protocolType = data[MX5_PROTOCOL_TYPE_POSITION];
        switch(protocolType) {
            case MESSAGE_PROTOCOL_TYPE_GAMBI:
                // GAMBI frames carry no checksum or end byte; the length byte must equal the
                // number of bytes after the two-byte header, e.g. {0xB1, 3, a, b, c}.
                commandPacketLength = data[GAMBI_PACKET_LENGTH_POSITION] & 0xFF;
                if(commandPacketLength != (data.length - (MESSAGE_GAMBI_HEADER_LENGTH + MESSAGE_GAMBI_TAIL_LENGTH ))) {
                    return false;
                }
                return true;
            case MESSAGE_PROTOCOL_TYPE_MX5:
                // Requires at least five bytes, so a complete frame holds at least one payload
                // byte.
                if(data.length <= MESSAGE_MX5_METADATA_LENGTH) return false;
                commandPacketLength = data[MX5_PACKET_LENGTH_POSITION] & 0xFF;
                // Returns before ACK/NAK parsing, so those fields keep their current values.
                if( (MESSAGE_MX5_HEADER_LENGTH + commandPacketLength + MESSAGE_MX5_TAIL_LENGTH) > data.length) return true;
                if( (MESSAGE_MX5_HEADER_LENGTH + commandPacketLength + MESSAGE_MX5_TAIL_LENGTH) != data.length ||
                        data[MESSAGE_MX5_HEADER_LENGTH + commandPacketLength + MESSAGE_MX5_TAIL_LENGTH-1] != MESSAGE_END ) return false;
                // Message is complete
                byte[] commandPacket = new byte[commandPacketLength];
                System.arraycopy(data,MESSAGE_MX5_HEADER_LENGTH, commandPacket, 0, commandPacketLength);

                byte checkSum = checksum(commandPacket);
                // Check checksum
                if(checkSum !=  data[MESSAGE_MX5_HEADER_LENGTH + commandPacketLength + MESSAGE_MX5_TAIL_LENGTH-2]) {
                    return false;
                }

                // The first payload byte marks an ACK (0x01) or a NAK (0x02); for a NAK, the
                // second payload byte selects the reason, and unknown codes give NONE.
                isACK = (data[MESSAGE_MX5_HEADER_LENGTH] == Response.ACK.getValue());
                isNAK = (data[MESSAGE_MX5_HEADER_LENGTH] == Response.NAK.getValue());

                if( isNAK ) {
                    switch(data[MESSAGE_MX5_HEADER_LENGTH+1]) {
                        case 0x00:
                            nakType = NAKType.BAD_PACKET;
                            break;
                        case 0x01:
                            nakType = NAKType.INVALID_COMMAND;
                            break;
                        case 0x02:
                            nakType = NAKType.BANDWIDTH_PROBLEM;
                            break;
                        case 0x03:
                            nakType = NAKType.INVALID_SYSTEM_APP;
                            break;
                        case 0x04:
                            nakType = NAKType.BOARD_LOCKED;
                            break;
                        default:
                            nakType = NAKType.NONE;
                            break;
                    }
                }

                return true;
            default:
                Log.d("invalid message", "protocol");
                return false;
        }
    }

    private byte[] createMessageFromCommand(byte[] commandPacket) {
        byte[] msg = new byte[MESSAGE_MX5_HEADER_LENGTH + commandPacket.length + MESSAGE_MX5_TAIL_LENGTH];
        msg[0] = MESSAGE_PROTOCOL_TYPE_MX5;
        msg[1] = (byte)commandPacket.length;
        System.arraycopy(commandPacket,0, msg, 2, commandPacket.length);
        byte checkSum = checksum(commandPacket);
        msg[msg.length-2] = checkSum;
        msg[msg.length-1] = MESSAGE_END;
        return msg;
    }

    /**
     * Sums the bytes as signed values and keeps the low 8 bits. Short overflow doesn't change
     * those bits, so the result equals the unsigned sum modulo 256; for example, 0x80 and 0x90
     * give 0x10.
     */
    private byte checksum(byte[] packet) {
        short check = 0;
        for(byte b : packet) {
            check += (short)b;
        }
        check &= 0xFF;
        return (byte)check;
    }

    /**
     * Returns a copy of the payload between the header and the tail; for an incomplete MX5
     * message, copyOfRange pads the missing bytes with zeros.
     */
    public byte[] getCommandPacket() {
        switch(protocolType) {
            case MESSAGE_PROTOCOL_TYPE_MX5:
            return Arrays.copyOfRange(messageData, MESSAGE_MX5_HEADER_LENGTH,
                    MESSAGE_MX5_HEADER_LENGTH + commandPacketLength );
            case MESSAGE_PROTOCOL_TYPE_GAMBI:
                return Arrays.copyOfRange(messageData, MESSAGE_GAMBI_HEADER_LENGTH,
                        MESSAGE_GAMBI_HEADER_LENGTH + commandPacketLength );
            default:
                return new byte[0];
        }
    }

    /**
     * Looks up the first payload byte as an unsigned value; an unknown code gives null, and an
     * empty payload throws ArrayIndexOutOfBoundsException.
     */
    public Response getResponseType() {
        byte[] commandPacket = getCommandPacket();
        int typeInByte = commandPacket[0] & 0xFF;
        return Response.getType(typeInByte);
    }

    private byte[] messageData;
    private int commandPacketLength = 0;
    private byte protocolType;
    private static final int MX5_PROTOCOL_TYPE_POSITION = 0;
    private static final int MX5_PACKET_LENGTH_POSITION = 1;
    private static final int GAMBI_PACKET_LENGTH_POSITION = 1;
    /**
     * An MX5 frame has a two-byte header (type, length) and a two-byte tail (checksum, end
     * marker); a GAMBI frame has only the header.
     */
    private static final int MESSAGE_MX5_HEADER_LENGTH = 2;
    private static final int MESSAGE_MX5_METADATA_LENGTH = MESSAGE_MX5_HEADER_LENGTH + 2;
    private static final int MESSAGE_MX5_TAIL_LENGTH = 2;
    private static final int MESSAGE_GAMBI_HEADER_LENGTH = 2;
    private static final int MESSAGE_GAMBI_METADATA_LENGTH = MESSAGE_GAMBI_HEADER_LENGTH + 0;
    private static final int MESSAGE_GAMBI_TAIL_LENGTH = 0;
    private static final byte MESSAGE_BEGIN = (byte)0xA1;
    private static final byte MESSAGE_PROTOCOL_TYPE_MX5 = (byte)0xA1;
    private static final byte MESSAGE_PROTOCOL_TYPE_GAMBI = (byte)0xB1;
    private static final byte MESSAGE_END = (byte)0xAF;
    private boolean isNAK = false;
    private boolean isACK = false;
    private NAKType nakType = NAKType.NONE;
}
