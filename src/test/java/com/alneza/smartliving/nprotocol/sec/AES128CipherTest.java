/*
 * Checks AES128Cipher on one known block in both directions; the key, plain text and cipher text
 * are given as hex and converted through NCrypto.
 */
package com.alneza.smartliving.nprotocol.sec;

import static org.junit.Assert.assertArrayEquals;

import com.alneza.smartliving.nprotocol.NCrypto;

import org.junit.Test;

public class AES128CipherTest {

    @Test
    public void fips197BlockEncryptsToSixteenBytesAndBack() throws Exception {
        // FIPS-197 appendix C.1
        byte[] key = NCrypto.hexStringToByteArray("000102030405060708090A0B0C0D0E0F");
        byte[] plain = NCrypto.hexStringToByteArray("00112233445566778899AABBCCDDEEFF");
        byte[] cipher = NCrypto.hexStringToByteArray("69C4E0D86A7B0430D8CDB78070B4C55A");

        // The arrays match only if encrypt returns exactly one 16-byte block, with no padding
        // block appended.
        assertArrayEquals(cipher, AES128Cipher.encrypt(key, plain));
        assertArrayEquals(plain, AES128Cipher.decrypt(key, cipher));
    }
}
