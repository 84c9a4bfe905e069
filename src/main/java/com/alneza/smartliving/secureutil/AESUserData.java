/*
 * Derives a 128-bit AES key from a hex string plus an optional hex counter, then encrypts and
 * decrypts text with it, passing both keys and ciphertext around as uppercase hex. getKey feeds
 * MD5 and SHA-256 digests of the input and its reverse into PBKDF2. encrypt and decrypt load that
 * hex key into shared static fields through setKey and then run AES/ECB with PKCS5 padding.
 * isEncryptedData recognises the hex shape that encrypt produces. Failures are caught, and the
 * input text is returned instead of an exception being thrown.
 */
package com.alneza.smartliving.secureutil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements AES encryption and decryption of data entered by user
 */
public class AESUserData {
    /**
     * Both fields are overwritten by setKey on each encrypt or decrypt call and read right
     * afterwards. They are shared across threads, which is why both callers are synchronized.
     */
    private static SecretKeySpec secretKey;
    private static byte[] key;

    /**
     * Given a HexString, set the secretKey to encrypt/decrypt
     * @param myKey - hex String that needs to be set as encryption key
     */
    private static void setKey(String myKey)
    {
        key = hexStringToByteArray(myKey);
        secretKey = new SecretKeySpec(key, "AES");
    }

    /**
     * Returns a 32-character uppercase hex key, or null when macAddress is null. Both inputs must
     * be hex with an even combined length, because MD5 and SHA256 hex-decode what they receive.
     */
    public static String getKey(String macAddress, String counterkey) {

        if (macAddress == null)
            return null;

        String shaKey;
        String mdKey;
        String obtainedKey;
        // A null or empty counter leaves the input as it is. For example, "aabbccddeeff" plus
        // "001122334455" gives a 24-digit hex string.
        if (counterkey != null && !counterkey.isEmpty()) {
            macAddress = macAddress + counterkey;
        }

        // Reversal works on characters, not bytes, so "a1b2" becomes "2b1a".
        String reversedKey = reverse(macAddress);
        // The MD5 hex digest becomes the PBKDF2 password and the SHA-256 hex digest becomes the
        // salt. Each is taken over a different ordering of the same two halves.
        mdKey = MD5(reversedKey + macAddress); // md(macAddressReversed + macaddress)
        shaKey = SHA256(macAddress + reversedKey);
        try {
            // 256 iterations with a 128-bit output give 16 bytes, shown as 32 hex characters,
            // which is the AES-128 key length.
            obtainedKey = generatePBKDF2Key(mdKey, shaKey, 256, 128 );
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The fallback keeps the same size, because an MD5 digest is also 16 bytes, or 32 hex
            // characters.
            obtainedKey = mdKey;
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            obtainedKey = mdKey;
        }
        return obtainedKey;
    }

    /**
     * Returns the uppercase hex of the AES ciphertext of the UTF-8 bytes. For example, the 11-byte
     * "Hello World" pads to one 16-byte block, which is 32 hex characters. Null or blank input, or
     * any failure, returns the input unchanged.
     */
    public static synchronized String encrypt(String strToEncrypt, String mysecretKey)
    {
        String output;

        if (strToEncrypt == null || strToEncrypt.trim().isEmpty())
                return strToEncrypt;
        try
        {
            // Must run before init, because it replaces the shared secretKey field that init
            // reads.
            setKey(mysecretKey);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte encryptByteData[] = cipher.doFinal(strToEncrypt.getBytes("UTF-8"));
            output = toHexString(encryptByteData);

        }
        catch (Exception e)
        {
            System.out.println("Error while encrypting: "+e.toString());
            return strToEncrypt;
        }
        return output;
    }

    /**
     * Reverses encrypt: it hex-decodes the text, decrypts it, and builds a String from the
     * plaintext bytes. Null or blank input yields an empty string. Any failure, such as a padding
     * error, returns the input unchanged.
     */
    public static synchronized String decrypt(String strToDecrypt, String mysecretKey)
    {
        String output;

        if (strToDecrypt == null || strToDecrypt.trim().isEmpty())
            return "";

        try
        {
            setKey(mysecretKey);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] encryptByteData = hexStringToByteArray(strToDecrypt);
            output = new String(cipher.doFinal(encryptByteData));
        }
        catch (Exception e)
        {
            System.out.println("Error while decrypting: "+e.toString());
            return strToDecrypt;
        }
        return output;
    }


    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Converts a byte array to a HexString
     * @param bytes - input byte array
     * @return String representation of the byte array
     */
    private static String toHexString(byte[] bytes) {
        // Each byte becomes two characters. The 0xFF mask maps negative bytes to 0..255 so the
        // nibbles index hexArray correctly. For example, byte 0xAB gives 171, a high nibble of 10
        // ('A') and a low nibble of 11 ('B').
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static final String hex = "0123456789ABCDEFabcdef";
    /**
     * Checks shape only. It is true for a non-empty string whose length is a multiple of 32 (one
     * 16-byte AES block per 32 hex characters) and whose characters are all hex digits of either
     * case. A 32-digit hex string that was never encrypted also passes.
     */
    public static boolean isEncryptedData(String mydata) {
        if (mydata == null || mydata.isEmpty())
            return false;
        if ((mydata.length() % 32) != 0)
            return false;
        for (int i = 0; i < mydata.length(); i++) {
            if (hex.indexOf(mydata.charAt(i)) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts a hex string to a byte array
     * @param s - input hex string
     * @return - byte array
     */
    private static byte[] hexStringToByteArray(String s) {
        // Expects an even length, since an odd length makes charAt(i+1) throw. Each pair becomes
        // one byte; for example, "A5" gives (10 << 4) + 5 = 165, stored as byte -91.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    ///Helpers for key generation
    private static String reverse(String str)
    {
        return new StringBuilder().append(str).reverse().toString();
    }

    /*
    Performs a MD5 hash on the provided String
    String needs to be decoded from a Hex String
     */
    private static String MD5(String myString) {
        // Digests the hex-decoded bytes rather than the characters, so the input must be
        // even-length hex. The result is 32 uppercase hex characters.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] hex = hexStringToByteArray(myString);
        md.update(hex);
        byte[] digest = md.digest();
        return toHexString(digest);
    }

    /**
     * Performs a SHA hash on the provided String.
     * String needs to be decoded from a Hex String
     */
    private static String SHA256(String myString){
        // Works like MD5 but yields 64 uppercase hex characters from the 32-byte SHA-256 digest.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] hex = hexStringToByteArray(myString);
        md.update(hex);
        byte[] digest = md.digest();
        return toHexString(digest);
    }

    /*
    Derive a password using PBKDF2 function and key parameters
     */
    private static String generatePBKDF2Key(String password,
                                            String salt, int iterations, int keyLength)
            throws NoSuchAlgorithmException, InvalidKeySpecException {

        // Both digests are lowercased first, so the derived key depends on the lowercase hex text.
        // The salt is the bytes of those characters in the platform charset, not the decoded
        // digest.
        char[] saltChar = salt.toLowerCase().toCharArray();
        char[] passwordChar = password.toLowerCase().toCharArray();
        byte[] saltByte = new String(saltChar).getBytes();

        SecretKeyFactory factory = SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA1");
        // PBEKeySpec takes keyLength in bits, so 128 yields 16 bytes.
        PBEKeySpec spec = new PBEKeySpec(passwordChar, saltByte,
                iterations, keyLength);
        SecretKey secretKey = factory.generateSecret(spec);
        return toHexString(secretKey.getEncoded());
    }
}
