package com.alneza.smartliving.nprotocol.sec.curve25519;

import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * A utility class which, given a {@link SecureRandom}, will generate
 * an instance of a {@link java.security.KeyPair} for the
 * DJB elliptic curve, Curve25519.
 */
public class Curve25519KeyPairGenerator {

  private SecureRandom mSecureRandom;

  /**
   * Initialize a new Curve25519KeyPairGenerator.
   */
  public Curve25519KeyPairGenerator() {
    this(new SecureRandom());
  }

  /**
   * Initialize a new Curve25519KeyPairGenerator.
   */
  public Curve25519KeyPairGenerator(SecureRandom secureRandom) {
    mSecureRandom = secureRandom;
  }

  /**
   * Generate a curve25519 keypair.
   *
   * @return A representation of a KeyPair.  Keys should be stored
   * as opaque values.
   */
  public KeyPair generateKeyPair() {
    byte[] privateKey = new byte[32];
    mSecureRandom.nextBytes(privateKey);

    byte[] publicKey = new byte[32];
    Curve25519.keygen(publicKey, new byte[32], privateKey);

    return new KeyPair(
        new Curve25519PublicKey(publicKey),
        new Curve25519PrivateKey(privateKey));
  }
}
