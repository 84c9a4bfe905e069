/*
 * Checks AESUserData twice over. Once through the lines TestClass.main prints, and once by direct
 * calls. Encrypted text is recognised and decrypts under the right key. A different salt changes
 * the key, and text that fails to decrypt comes back unchanged.
 */
package com.alneza.smartliving.secureutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class AESUserDataTest {

    @Test
    public void commandLineRoundTripPrintsThePlainTextBack() {
        // System.out is restored in finally, so a failing main does not leave later tests printing
        // into the buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            TestClass.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // \R matches any line break, so the count of five lines does not depend on the platform's
        // line separator. The first line is not checked.
        String[] lines = out.toString().split("\\R");
        assertEquals(5, lines.length);
        assertTrue(AESUserData.isEncryptedData(lines[1]));
        assertEquals("Hello World", lines[2]);
        assertTrue(AESUserData.isEncryptedData(lines[3]));
        assertNotEquals("a salt changes the key", lines[1], lines[3]);
        assertEquals("Hello World", lines[4]);
    }

    @Test
    public void wrongKeyOrTamperedDataDoesNotDecrypt() {
        String key = AESUserData.getKey("AABBCCDDEEFF", null);
        String enc = AESUserData.encrypt("secret token", key);
        assertEquals("secret token", AESUserData.decrypt(enc, key));

        // The salt "01" gives a different key for the same address, and under that key the text
        // does not decrypt.
        String otherKey = AESUserData.getKey("AABBCCDDEEFF", "01");
        assertNotEquals(key, otherKey);
        assertNotEquals("secret token", AESUserData.decrypt(enc, otherKey));

        char last = enc.charAt(enc.length() - 1);
        // The last character is replaced with '0', or with '1' if it already was '0', so it always
        // differs from before.
        String tampered = enc.substring(0, enc.length() - 1) + (last == '0' ? '1' : '0');
        assertEquals("a rejected cipher text comes back unchanged", tampered, AESUserData.decrypt(tampered, key));

        assertFalse(AESUserData.isEncryptedData("secret token"));
        // Dropping the first two characters is enough for the text to no longer count as
        // encrypted.
        assertFalse(AESUserData.isEncryptedData(enc.substring(2)));
    }
}
