/*
 * Converts between bytes and uppercase hex text, and runs AES in ECB mode without padding, either
 * on single arrays or over streams in chunks of up to 1024 bytes. The stream methods derive a
 * 16-byte key from the password and zero-fill each short chunk to a whole number of 16-byte
 * blocks. They write the cipher output to the given output stream and close it in every case.
 */
package com.alneza.smartliving.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Returns null for null and an empty string for an empty array; otherwise encodes the whole
     * array.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return null;
        else if (bytes.length == 0)
            return "";
        return bytesToHex(bytes, 0, bytes.length);
    }
    /**
     * Encodes bytes from start up to but not including end, high nibble first, so 0x3F becomes
     * "3F"; the output has two characters per byte.
     */
    public static String bytesToHex(byte[] bytes, int start, int end) {
        byte[] hexChars = new byte[(end - start) * 2];
        for ( int j = start; j < end; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[(j - start) * 2] = (byte)hexArray[v >>> 4];
            hexChars[(j - start) * 2 + 1] = (byte)hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads two hex digits per byte in either case, so "0a1F" gives 0x0A and 0x1F; an odd-length
     * string makes charAt run past the end and throw.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }

        return data;
    }

    /**
     * The key must be 16, 24 or 32 bytes or init throws InvalidKeyException; with NoPadding, clear
     * must be a multiple of 16 bytes or doFinal throws IllegalBlockSizeException.
     */
    public static byte[] encrypt(byte[] key, byte[] clear) throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException {
        SecretKey sc = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

        cipher.init(Cipher.ENCRYPT_MODE, sc);
        byte[] out = cipher.doFinal(clear);

        return out;
    }

    /**
     * Reverses encrypt under the same key; the same key-length and 16-byte-multiple rules apply.
     */
    public static byte[] decrypt(byte[] key, byte[] encrypted) throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException {
        SecretKey sc = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

        cipher.init(Cipher.DECRYPT_MODE, sc);
        byte[] out = cipher.doFinal(encrypted);

        return out;
    }

    /**
     * Returns false when reading, writing or the cipher failed, so the output is incomplete.
     */
    public static boolean encryptStream(String password, InputStream is, OutputStream os) {
        try {
            byte[] input = new byte[1024];
            byte[] plain = null;

            byte[] key = new byte[16];
            // The key is the password's default-charset bytes, cut to 16 or zero-filled up to 16
            // when shorter, so "abc" gives 3 key bytes followed by 13 zeros.
            System.arraycopy(password.getBytes(), 0, key, 0, Math.min(password.getBytes().length, key.length));

            int readed;
            while ((readed = is.read(input)) != -1) {
                // round up to the AES block size, padding with zeros
                int toRead = readed + (readed % 16 == 0 ? 0 : 16 - (readed % 16));

                // A full 1024-byte read is already block-aligned and is encrypted straight from
                // the buffer; a 100-byte read rounds up to 112, and those 12 extra zeros are
                // encrypted too, since the original length is not recorded.
                if (readed < 1024) {
                    plain = new byte[toRead];
                    System.arraycopy(input, 0, plain, 0, readed);
                }
                else {
                    plain = input;
                }

                byte[] encrypted = encrypt(key, plain);
                os.write(encrypted);
            }
            // Reached only at the end of input; the input stream is not closed here.
            return true;

        } catch (NoSuchAlgorithmException ex) {
        } catch (IOException ex) {
        } catch (InvalidKeyException ex) {
        } catch (IllegalBlockSizeException ex) {
        } catch (NoSuchPaddingException ex) {
        } catch (BadPaddingException ex) {
        } finally {
            try {
                os.close();
            } catch (IOException ex) {
            }
        }
        return false;
    }

    /**
     * Returns false when reading, writing or the cipher failed, so the output is incomplete.
     */
    public static boolean decryptStream(String password, InputStream is, OutputStream os) {
        try {
            byte[] input = new byte[1024];
            byte[] plain = null;

            byte[] key = new byte[16];
            System.arraycopy(password.getBytes(), 0, key, 0, Math.min(password.getBytes().length, key.length));

            int readed;
            while ((readed = is.read(input)) != -1) {
                // Rounds each chunk up to a multiple of 16 because the NoPadding cipher rejects
                // partial blocks; a 1024-byte chunk is decrypted straight from the buffer.
                int toRead = readed + (readed % 16 == 0 ? 0 : 16 - (readed % 16));

                if (toRead < 1024) {
                    plain = new byte[toRead];
                    System.arraycopy(input, 0, plain, 0, toRead);
                }
                else {
                    plain = input;
                }
                byte[] encrypted = decrypt(key, plain);
                os.write(encrypted);
            }
            return true;

        } catch (NoSuchAlgorithmException ex) {
        } catch (IOException ex) {
        } catch (InvalidKeyException ex) {
        } catch (IllegalBlockSizeException ex) {
        } catch (NoSuchPaddingException ex) {
        } catch (BadPaddingException ex) {
        } finally {
            try {
                os.close();
            } catch (IOException ex) {
            }
        }
        return false;

    }

}
