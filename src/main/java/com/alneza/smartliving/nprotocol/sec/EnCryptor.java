package com.alneza.smartliving.nprotocol.sec;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Seals data with a new AES/GCM key made in the Android keystore under the given alias. Making
 * it again replaces the key under that alias, so only the last sealed data stays readable.
 */
public class EnCryptor {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private byte[] iv;

    public EnCryptor() {
    }

    /**
     * KeyStoreException, IOException and SignatureException are declared because the caller
     * catches them; none is thrown here.
     */
    public byte[] encrypt(String alias, byte[] data) throws NoSuchAlgorithmException,
            NoSuchProviderException, KeyStoreException, IOException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, SignatureException,
            IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(alias));
        iv = cipher.getIV();
        return cipher.doFinal(data);
    }

    private SecretKey getSecretKey(String alias) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return keyGenerator.generateKey();
    }

    /**
     * The IV the keystore chose for the last encrypt; DeCryptor needs it.
     */
    public byte[] getIv() {
        return iv;
    }
}
