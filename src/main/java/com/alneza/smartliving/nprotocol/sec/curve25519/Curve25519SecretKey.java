package com.alneza.smartliving.nprotocol.sec.curve25519;

import javax.crypto.SecretKey;

/**
 * @hide
 *
 * The negotiated secret key that can substituted for a
 * symmetric AES key.
 */
public class Curve25519SecretKey extends Curve25519Key implements SecretKey {

  public Curve25519SecretKey(byte[] secret) {
    super(secret);
  }

}
