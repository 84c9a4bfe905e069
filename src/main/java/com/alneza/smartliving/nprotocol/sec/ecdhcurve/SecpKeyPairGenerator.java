package com.alneza.smartliving.nprotocol.sec.ecdhcurve;

import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * A utility class which, given a {@link SecureRandom}, will generate
 * an instance of a {@link java.security.KeyPair} of secp keys.
 */
public class SecpKeyPairGenerator {

  private SecureRandom mSecureRandom;

  /**
   * Initialize a new SecpKeyPairGenerator.
   */
  public SecpKeyPairGenerator() {
    this(new SecureRandom());
  }

  /**
   * Initialize a new SecpKeyPairGenerator.
   */
  public SecpKeyPairGenerator(SecureRandom secureRandom) {
    mSecureRandom = secureRandom;
  }

  /**
   * Generate a secp keypair.
   *
   * @return A representation of a KeyPair.  Keys should be stored
   * as opaque values.
   */
  public KeyPair generateKeyPair() {
    byte[] privateKey = new byte[SecpKey.KEY_SIZE];
    mSecureRandom.nextBytes(privateKey);

    // The public key is not derived here and stays zero-filled.
    byte[] publicKey = new byte[SecpKey.KEY_SIZE];

    return new KeyPair(
        new SecpPublicKey(publicKey),
        new SecpPrivateKey(privateKey));
  }
}
