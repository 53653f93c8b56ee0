/*
 * Checks HDKMessage framing in both directions. A command payload is wrapped as 0xA1, length,
 * payload, checksum, 0xAF, and a received frame is validated and read for its ACK, NAK or response
 * type. Malformed frames are rejected as soon as the data is set, so the throwing calls sit inside
 * reply itself.
 */
package com.fentaza.ember.hdk.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HDKMessageTest {
    /**
     * Narrows each int to a byte, so values above 0x7F such as 0xA1 can be written as they appear,
     * then feeds them through setMessageData, which validates the frame.
     */
    private static HDKMessage reply(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        HDKMessage message = new HDKMessage();
        message.setMessageData(data);
        return message;
    }

    @Test
    public void commandIsFramedWithItsLengthAndChecksum() {
        HDKMessage message = new HDKMessage(new byte[]{0x20, 0x0C, 0x01, (byte) 0xF4});
        // 0x20 + 0x0C + 0x01 + 0xF4 = 0x121: the checksum keeps the low byte
        assertArrayEquals(new byte[]{(byte) 0xA1, 0x04, 0x20, 0x0C, 0x01, (byte) 0xF4, 0x21, (byte) 0xAF}, message.getMessageData());
        assertArrayEquals(new byte[]{0x20, 0x0C, 0x01, (byte) 0xF4}, message.getCommandPacket());
        // An empty payload can't be framed and is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new HDKMessage(new byte[0]));
    }

    @Test
    public void replyTellsAckNakAndItsType() {
        // Length 2, payload 0x01 0x20, and checksum 0x21, the low byte of their sum.
        HDKMessage ack = reply(0xA1, 0x02, 0x01, 0x20, 0x21, 0xAF);
        assertTrue(ack.isACK());
        assertEquals(Response.ACK, ack.getResponseType());

        // A NAK frame carries 0x02 and a code byte: 0x01 maps to INVALID_COMMAND, and the lines
        // below map 0x00, 0x04 and 0x07, the last of which gives NONE.
        HDKMessage nak = reply(0xA1, 0x02, 0x02, 0x01, 0x03, 0xAF);
        assertTrue(nak.isNAK());
        assertEquals(NAKType.INVALID_COMMAND, nak.getNakType());
        assertEquals(NAKType.BAD_PACKET, reply(0xA1, 0x02, 0x02, 0x00, 0x02, 0xAF).getNakType());
        assertEquals(NAKType.BOARD_LOCKED, reply(0xA1, 0x02, 0x02, 0x04, 0x06, 0xAF).getNakType());
        assertEquals(NAKType.NONE, reply(0xA1, 0x02, 0x02, 0x07, 0x09, 0xAF).getNakType());

        // A one-byte payload 0x80 reads as spot-check data ready; its checksum equals the byte
        // itself.
        assertEquals(Response.SPOTCHECK_DATA_READY, reply(0xA1, 0x01, 0x80, 0x80, 0xAF).getResponseType());
    }

    @Test
    public void badFramesAreRejectedAndAShortOneIsIncomplete() {
        // In turn: a wrong checksum, a wrong end byte, a wrong start byte, and a frame cut off
        // before its checksum.
        assertThrows(IllegalArgumentException.class, () -> reply(0xA1, 0x02, 0x01, 0x20, 0x22, 0xAF));
        assertThrows(IllegalArgumentException.class, () -> reply(0xA1, 0x02, 0x01, 0x20, 0x21, 0xAE));
        assertThrows(IllegalArgumentException.class, () -> reply(0xC1, 0x02, 0x01, 0x20, 0x21, 0xAF));
        assertThrows(IllegalArgumentException.class, () -> reply(0xA1, 0x02, 0x01, 0x20));

        // Declares 10 payload bytes but holds 2. It is kept rather than rejected, reports the
        // declared length, and is not an ACK.
        HDKMessage incomplete = reply(0xA1, 0x0A, 0x10, 0x01, 0x03, 0xCF);
        assertEquals(10, incomplete.getCommandPacketLength());
        assertFalse(incomplete.isACK());
    }
}
