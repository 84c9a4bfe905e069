/*
 * Checks NCrypto's frame encryption both without a key and with each byte key, the counter
 * encoding and its keys, and the MAC and hex string helpers.
 */
package com.alneza.smartliving.nprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;

public class NCryptoTest {

    private static final byte[] FRAME = {0x74, (byte) 0xA1, 0x05, 0x72, 0x10, 0x20, 0x30, 0x40, (byte) 0xFE, 0x00};

    @Test
    public void firstFrameHidesPreambleAndDecodesBack() {
        // A null key takes the first-frame path. Decrypting does not restore the last byte but
        // yields 0x11 there, so only a copy with that byte replaced matches.
        byte[] enc = NCrypto.encryptData(FRAME, (Byte) null);
        assertEquals(FRAME.length, enc.length);
        assertFalse(Arrays.equals(FRAME, enc));
        byte[] dec = NCrypto.decryptData(enc, (Byte) null);
        byte[] expected = Arrays.copyOf(FRAME, FRAME.length);
        expected[expected.length - 1] = 0x11; // the last byte carries the preamble
        assertArrayEquals(expected, dec);
    }

    @Test
    public void counterKeyedLayerRoundTripsForEveryKey() {
        // Casting int values 128 to 255 to byte wraps them to negative values, so signed keys are
        // covered too.
        for (int key = 0; key < 256; key++) {
            byte[] enc = NCrypto.encryptData(FRAME, (byte) key);
            assertArrayEquals("key " + key, FRAME, NCrypto.decryptData(enc, (byte) key));
        }
    }

    @Test
    public void counterEncodingIsUndoneWithTheSameKeys() {
        byte[] counter = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        // Counter 0x11 gives eight keys. encodeCounterForRegistration with the same 0x11 yields
        // the same bytes as encodeCounter with those keys.
        byte[] keys = NCrypto.generateCounterKeys(counter, 0x11);
        assertEquals(8, keys.length);
        byte[] encoded = NCrypto.encodeCounter(counter, keys);
        assertArrayEquals(counter, NCrypto.decodeCounter(encoded, keys));
        assertArrayEquals(encoded, NCrypto.encodeCounterForRegistration(counter, 0x11));
    }

    @Test
    public void macAddressFormsConvert() {
        assertEquals("AA:BB:CC:00:11:22", NCrypto.connMacAddress("aabbcc001122"));
        assertEquals("AABBCC001122", NCrypto.normalizeMacAddress("aa:bb:cc:00:11:22"));
        assertEquals("221100CCBBAA", NCrypto.reverseHexString("AABBCC001122"));
        // A null counter gives key 0 rather than an exception.
        assertEquals(0, NCrypto.generateKeyFromCounter(null));
    }
}
