/*
 * Static helpers for the secure link protocol. They create Curve25519 key pairs, compute digests
 * and checksums, wrap AES128Cipher, derive PBKDF2 keys, and store or recover secret keys through
 * EnCryptor and DeCryptor. Most methods catch checked exceptions, print them and return null, so
 * callers must test for null rather than catch. The String overloads treat their strings as hex,
 * decoding with NCrypto before the byte operation and re-encoding after it. generateDefaultSK
 * chains these: two SHA-256 hashes give a salt and a password, and generatePBKDF2Key turns them
 * into the key.
 */
package com.alneza.smartliving.nprotocol.sec;

import android.content.Context;
import android.util.Log;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.sec.curve25519.Curve25519KeyPairGenerator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SecureProtocolUtils {
    /**
     * mDebug gates the stack traces in some catch blocks, and mShowLog gates printError and the
     * key logging. Neither is changed anywhere in this class.
     */
    private static boolean mDebug = false;
    private static boolean mShowLog = false;
    private static String TAG = SecureProtocolUtils.class.getSimpleName();

    /**
     * Unlike printError, this does not check mShowLog itself, so callers here wrap it in an
     * mShowLog test.
     */
    private static void printLog(String str) {
        SmartLivingApplication.printLog(TAG, str);
    }

    private static void printError(String str) {
        if (mShowLog) Log.e(TAG, "" + str);
    }

    /**
     * Makes a fresh Curve25519 pair on every call. The raw key bytes are logged as hex only when
     * mShowLog is true.
     */
    public static KeyPair generateKeyPair() {
        KeyPair keyPair = new Curve25519KeyPairGenerator().generateKeyPair();
        if (mShowLog) {
            printLog("Phone Private Key : " + NCrypto.byteArrayToHexString(keyPair.getPrivate().getEncoded()));
            printLog("Phone Public Key : " + NCrypto.byteArrayToHexString(keyPair.getPublic().getEncoded()));
        }
        return keyPair;
    }

    /**
     * Hashes the raw bytes and returns the 32-byte digest, or null for null input.
     */
    public static byte[] SHA256(byte[] input) {
        if (input == null) {
            return null;
        }

        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        messageDigest.update(input);
        return messageDigest.digest();
    }

    /**
     * The argument is decoded as hex, not as text: "0a" hashes the single byte 0x0a, and the
     * 32-byte digest returns as 64 hex characters. Any exception, including one from the hex
     * decoding, yields null.
     */
    public static String SHA256(String str) {
        if (str == null) {
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(NCrypto.hexStringToByteArray(str));
            return NCrypto.byteArrayToHexString(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            if (mDebug) e.printStackTrace();
        } catch (Exception e) {
            if (mDebug) e.printStackTrace();
            printError("SHA256() input: " + str);
        }
        return null;
    }

    /**
     * Returns the 16-byte digest, or null for null input or on any exception.
     */
    public static byte[] MD5(byte[] input) {
        if (input == null) {
            return null;
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(input);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            if (mDebug) e.printStackTrace();
        } catch (Exception e) {
            if (mDebug) e.printStackTrace();
            printError("MD5() input: " + input);
        }
        return null;
    }

    /**
     * getValue gives the CRC as a long in 0 to 2^32-1. The int cast keeps its low 32 bits, which
     * intToByteArray turns into bytes in its own byte order.
     */
    public static byte[] CRC32(byte[] input) {
        if (input == null) {
            return null;
        }

        try {
            Checksum checksum = new CRC32();
            checksum.update(input, 0, input.length);
            return NCrypto.intToByteArray((int) checksum.getValue());
        } catch (Exception e) {
            if (mDebug) e.printStackTrace();
            printError("CRC32() input: " + input);
        }
        return null;
    }

    /**
     * XOR of every byte, and an empty array gives 0x00. For example, {0x12, 0x34} gives 0x26. A
     * null array throws NullPointerException, unlike the two-argument form.
     */
    public static final byte checkSum(byte[] input) {
        byte checkSum = (byte) 0x00;

        for (int i = 0; i < input.length; i++) {
            checkSum = (byte) (checkSum ^ input[i]);
        }

        return checkSum;
    }

    /**
     * XORs only the first len bytes. A null array or len past the end returns 0x00, the same value
     * as a real zero checksum. A negative len skips the loop and also gives 0x00.
     */
    public static final byte checkSum(byte[] input, int len) {
        byte checkSum = (byte) 0x00;

        if (input == null || input.length < len) {
            return 0x00;
        }

        for (int i = 0; i < len; i++) {
            checkSum = (byte) (checkSum ^ input[i]);
        }

        return checkSum;
    }

    /**
     * Decodes the hex ciphertext, decrypts it with the key passed first to AES128Cipher.decrypt,
     * and re-encodes the plaintext as hex. Each listed exception is printed and null is returned.
     */
    public static String decryptAES128(String encrypted, byte[] key) {
        byte[] encrypted_bytes = NCrypto.hexStringToByteArray(encrypted);
        try {
            byte[] decrypted = AES128Cipher.decrypt(key, encrypted_bytes);
            return NCrypto.byteArrayToHexString(decrypted);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same decryption with no hex conversion on either side.
     */
    public static byte[] decryptAES128(byte[] encrypted_bytes, byte[] key) {
        try {
            byte[] decrypted = AES128Cipher.decrypt(key, encrypted_bytes);
            return decrypted;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Hex plaintext in, hex ciphertext out, with the same catch-and-return-null handling as the
     * decrypt wrappers.
     */
    public static String encryptAES128(String plainText, byte[] key) {
        byte[] plainText_bytes = NCrypto.hexStringToByteArray(plainText);
        try {
            byte[] encrypted = AES128Cipher.encrypt(key, plainText_bytes);
            String encryptedText = NCrypto.byteArrayToHexString(encrypted);
            // 32 hex characters are 16 bytes, so only the first ciphertext block is returned. A
            // 32-byte ciphertext (64 hex characters) comes back as its first half.
            if (encryptedText.length() > 32) {
                encryptedText = encryptedText.substring(0, 32);
            }
            return encryptedText;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Byte form that returns the whole ciphertext, without the 32-character cut the String form
     * applies.
     */
    public static byte[] encryptAES128(byte[] plainText_bytes, byte[] key) {
        try {
            byte[] encrypted = AES128Cipher.encrypt(key, plainText_bytes);
            return encrypted;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Key lengths in bits for PBEKeySpec: 256 gives 32 bytes, 128 gives 16 bytes.
     */
    public static final int PBKDF2OutputKeySize256 = 256;
    public static final int PBKDF2OutputKeySize128 = 128;

    /**
     * Encrypts secretData with EnCryptor under alias and packs the ciphertext, EnCryptor's IV and
     * the alias into SKData. These three fields are what getSKFromKeyStore needs to recover the
     * data. Returns null on any caught exception.
     */
    public static SKData storeSKToKeyStore(byte[] secretData, String alias) {
        try {
            SKData skData = new SKData();
            EnCryptor encryptor = new EnCryptor();
            byte[] encryptedData = encryptor.encrypt(alias, secretData);

            skData.encData = encryptedData;
            skData.encIV = encryptor.getIv();
            skData.alias = alias;

            return skData;
        } catch (NoSuchAlgorithmException | NoSuchProviderException
                | KeyStoreException | IOException | NoSuchPaddingException
                | InvalidKeyException e) {
            e.printStackTrace();
            // The message text is a fixed prefix, and only the exception message varies.
            printError("onClick() called with: " + e.getMessage());
        } catch (InvalidAlgorithmParameterException | SignatureException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Inverse of storeSKToKeyStore: pass the alias, encData and encIV from the same SKData.
     * Returns null on any caught exception.
     */
    public static byte[] getSKFromKeyStore(String alias, byte[] encryptedData, byte[] iv) {
        try {
            DeCryptor decryptor = new DeCryptor();
            return decryptor.decrypt(alias, encryptedData, iv);
        } catch (UnrecoverableEntryException | NoSuchAlgorithmException
                | KeyStoreException | NoSuchPaddingException
                | NoSuchProviderException | IOException
                | InvalidKeyException e) {
            e.printStackTrace();
            printError("decryptData() called with: " + e.getMessage());
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Both strings are lower-cased first, so hex in either case derives the same key. The salt
     * bytes use the platform default charset. Unlike the other helpers, this one lets its
     * exceptions propagate. With HMAC-SHA1 and outputKeySize in bits, 256 returns 32 bytes.
     */
    public static byte[] generatePBKDF2Key(String password, String salt, int PBKDF2Iterations, int outputKeySize) throws
            NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] salt_bytes = salt.toLowerCase().getBytes();
        char[] password_chars = password.toLowerCase().toCharArray();

        PBEKeySpec pbeKeySpec = new PBEKeySpec(password_chars, salt_bytes, PBKDF2Iterations, outputKeySize);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        return factory.generateSecret(pbeKeySpec).getEncoded();
    }

    /**
     * The salt is the SHA-256 of moduleUniqueKey, and the password is the SHA-256 of the phone's
     * Bluetooth MAC, module_bdaddr and counter_keys joined together. Both are hashed as hex, then
     * 128 PBKDF2 iterations yield a 32-byte key.
     */
    public static byte[] generateDefaultSK(Context context, KeyData keyData) throws
            InvalidKeySpecException, NoSuchAlgorithmException {
        String phoneMAC = CommonInfo.getBluetoothMacAddress(context);

        if (mShowLog) {
            printError("Phone Address : " + phoneMAC);
            printError("Module Address : " + keyData.module_bdaddr);
            printError("Counter Key : " + keyData.counter_keys);
        }

        // SHA256(String) decodes its input as hex and returns null if that fails. A null salt then
        // makes generatePBKDF2Key throw NullPointerException at toLowerCase.
        String salt = SHA256(keyData.moduleUniqueKey);

        if (mShowLog) {
            printError("Extra Info : " + keyData.moduleUniqueKey);
            printError("Salt : " + salt);
        }

        // The three values are concatenated with no separator before hex decoding, so their order
        // changes the password.
        String password = SHA256(phoneMAC + keyData.module_bdaddr + keyData.counter_keys);

        if (mShowLog) printError("Password : " + password);

        byte[] skc = generatePBKDF2Key(password, salt, 128, PBKDF2OutputKeySize256);

        if (mShowLog) printError("Default SK : " + NCrypto.byteArrayToHexString(skc));

        return skc;
    }

    public static String generateDefaultSK(String moduleUniqueKey, String phoneMAC, String moduleMac, String counterKey) throws
            InvalidKeySpecException, NoSuchAlgorithmException {
        return null;
    }
}
