/*
 * Encodes a user code and reads it back with parse15, reads a reply for an added code with parse,
 * and checks which short or empty replies give null.
 */
package com.alneza.smartliving.nprotocol.pdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class UserCodeDataTest {

    @Test
    public void encodedCodeParsesBackAndEmptySlotGivesNull() {
        // encode() writes the slot, then the status, then the code's ASCII digits, with no length
        // byte in between.
        byte[] wire = new UserCodeData(2, 1, "123456").encode();
        assertArrayEquals(new byte[]{0x02, 0x01, '1', '2', '3', '4', '5', '6'}, wire);

        UserCodeData reply = UserCodeData.parse15(wire);
        assertEquals(2, reply.slot);
        assertEquals(1, reply.userStatus);
        assertEquals("123456", new String(reply.userCode, StandardCharsets.US_ASCII));

        UserCodeData added = UserCodeData.parse(new byte[]{0x03, 0x01, '9', '8', '7', '6'});
        assertEquals(3, added.slot);
        assertEquals("9876", new String(added.userCode, StandardCharsets.US_ASCII));

        // parse15 gives null for status 0, whether or not digits follow. parse gives null for a
        // reply that is only one byte long.
        assertNull(UserCodeData.parse15(new byte[]{0x02, 0x00}));
        assertNull(UserCodeData.parse15(new byte[]{0x02, 0x00, '0', '0', '0', '0'}));
        assertNull(UserCodeData.parse(new byte[]{0x02}));
    }
}
