package com.alneza.smartliving.nprotocol.sec;

import com.alneza.smartliving.common.Crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * AES-128 without padding, so one 16-byte frame block maps to 16 bytes. ECB: for a single block
 * it equals CBC with a zero IV.
 */
public class AES128Cipher {
    public static byte[] encrypt(byte[] key, byte[] in) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        return Crypto.encrypt(key, in);
    }

    /**
     * UnsupportedEncodingException and InvalidAlgorithmParameterException are declared because
     * the callers catch them; neither is thrown here.
     */
    public static byte[] decrypt(byte[] key, byte[] in) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        return Crypto.decrypt(key, in);
    }
}
