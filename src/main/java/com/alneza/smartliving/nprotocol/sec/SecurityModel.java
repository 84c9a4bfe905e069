/*
 * Holds the phone's key material for one secure session. initSecurityModel creates a fresh
 * Curve25519 pair and, when a stored SKr exists for the given MAC address, recovers skr from the
 * key store and derives ekr from it. calculateSKc_EKc must run after keyPair is set: it agrees a
 * secret with the module's public key, hashes it into skc and derives ekc. Both EK values come
 * from calculateEKUsingPBKDF2.
 */
package com.alneza.smartliving.nprotocol.sec;

import android.content.Context;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.sec.curve25519.Curve25519;
import com.alneza.smartliving.nprotocol.sec.curve25519.Curve25519KeyAgreement;
import com.alneza.smartliving.nprotocol.sec.curve25519.Curve25519PublicKey;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class SecurityModel {
    private static final boolean mDebug = false;

    private static final boolean mShowLog = false;
    private static String TAG = SecurityModel.class.getSimpleName();

    private static void printLog(String str) {
        SmartLivingApplication.printLog(TAG, str);
    }

    private static void printError(String str) {
    }

    /**
     * Counter key used when the caller gives none. It must be a hex string, because
     * calculateEKUsingPBKDF2 hex-decodes it with the hash.
     */
    public static final String DEFAULT_COUNTER_KEY = "0000000000000000";
    public KeyPair keyPair;
    public byte[] skc;
    public byte[] skr;
    public byte[] ekc;
    public byte[] ekr;

    public SecurityModel() {

    }

    public static SecurityModel initSecurityModel(Context context, String macAddress) {
        SecurityModel securityModel = new SecurityModel();

        securityModel.keyPair = SecureProtocolUtils.generateKeyPair();

        if (macAddress != null) {
            // The stored entry is looked up under the MAC address with "SKr" appended.
            SKData skData = CommonInfo.getSecSK(context, macAddress + "SKr");
            if (skData != null) {
                securityModel.skr = SecureProtocolUtils.getSKFromKeyStore(skData.alias, skData.encData, skData.encIV);
                // If key store recovery fails, skr is null, and calculateEKUsingPBKDF2 then
                // returns null for ekr.
                securityModel.ekr = calculateEKUsingPBKDF2(DEFAULT_COUNTER_KEY, securityModel.skr);
            }
        }

        return securityModel;
    }

    /**
     * Returns false only when the agreement throws. It can still return true with ekc null,
     * because calculateEKUsingPBKDF2 reports failure as null.
     */
    public boolean calculateSKc_EKc(byte[] module_pbkey, String counterKey) {
        try {
            Curve25519KeyAgreement phoneKeyAgreement = new Curve25519KeyAgreement(keyPair.getPrivate());
            phoneKeyAgreement.doFinal(new Curve25519PublicKey(module_pbkey));
            skc = phoneKeyAgreement.generateSecret(Curve25519.ALGORITHM).getEncoded();
            // The raw shared secret is replaced by its 32-byte SHA-256 before ekc is derived from
            // it.
            skc = SecureProtocolUtils.SHA256(skc);
            ekc = calculateEKUsingPBKDF2(counterKey, skc);
            return true;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The argument order is swapped: the hashed string is the PBKDF2 password and hex(key) is the
     * salt. The hashed string is SHA-256 of hex(MD5(key)) followed by counterKey, decoded as hex.
     * 128 iterations give a 16-byte key.
     */
    public static byte[] calculateEKUsingPBKDF2(String counterKey, byte[] key) {
        if (key == null) {
            return null;
        }
        try {
            byte[] key_hash = SecureProtocolUtils.MD5(key);

            String key_str = NCrypto.byteArrayToHexString(key);
            String salt = SecureProtocolUtils.SHA256(NCrypto.byteArrayToHexString(key_hash) + counterKey);
            return SecureProtocolUtils.generatePBKDF2Key(salt, key_str, 128, SecureProtocolUtils.PBKDF2OutputKeySize128);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean calculateSKc_EKc(byte[] module_pbkey) {
        return calculateSKc_EKc(module_pbkey, DEFAULT_COUNTER_KEY);
    }
}
