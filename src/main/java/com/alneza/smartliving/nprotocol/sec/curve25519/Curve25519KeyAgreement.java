package com.alneza.smartliving.nprotocol.sec.curve25519;

import org.bouncycastle.math.ec.rfc7748.X25519;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

/**
 * Curve25519 key agreement between our private key and the other side's public key.
 */
public class Curve25519KeyAgreement {

  private final PrivateKey mPrivateKey;
  private byte[] mSharedSecret;

  public Curve25519KeyAgreement(PrivateKey privateKey) {
    mPrivateKey = privateKey;
  }

  /**
   * Computes the shared secret with the other side's public key. A key that is not 32 bytes, or
   * one that gives an all-zero secret (a low-order point), throws InvalidKeyException.
   */
  public void doFinal(Key publicKey) throws InvalidKeyException {
    byte[] u = publicKey.getEncoded();
    byte[] shared = new byte[X25519.POINT_SIZE];
    if (u == null || u.length != X25519.POINT_SIZE
        || !X25519.calculateAgreement(mPrivateKey.getEncoded(), 0, u, 0, shared, 0)) {
      throw new InvalidKeyException("Invalid Curve25519 public key");
    }
    mSharedSecret = shared;
  }

  /**
   * Returns the 32-byte shared secret computed by doFinal.
   */
  public SecretKey generateSecret(String algorithm) throws NoSuchAlgorithmException {
    if (!Curve25519.ALGORITHM.equals(algorithm)) {
      throw new NoSuchAlgorithmException(algorithm);
    }
    return new Curve25519SecretKey(mSharedSecret);
  }
}
