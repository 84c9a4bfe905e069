/*
 * Decrypts AES/GCM data with a secret key looked up by alias in the Android keystore. The
 * constructor loads the keystore once, and each decrypt call builds a new cipher, fetches the key
 * and checks the 128-bit GCM tag while decrypting.
 */
package com.alneza.smartliving.nprotocol.sec;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Opens data sealed by EnCryptor, with the keystore key under the same alias and the IV that
 * EnCryptor reported.
 */
public class DeCryptor {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private KeyStore keyStore;

    public DeCryptor() throws CertificateException, NoSuchAlgorithmException, KeyStoreException,
            IOException {
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android keystore must be loaded before entries can be read; this provider takes no
        // stream or password, hence null.
        keyStore.load(null);
    }

    /**
     * NoSuchProviderException is declared because the caller catches it; it is not thrown here.
     */
    public byte[] decrypt(String alias, byte[] encryptedData, byte[] iv) throws UnrecoverableEntryException,
            NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // An alias with no entry makes getEntry return null, so this line then throws
        // NullPointerException rather than a declared exception.
        cipher.init(Cipher.DECRYPT_MODE,
                ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey(),
                new GCMParameterSpec(128, iv));
        // A tag mismatch throws AEADBadTagException, a BadPaddingException, e.g. when the key
        // under this alias has since been replaced.
        return cipher.doFinal(encryptedData);
    }
}
