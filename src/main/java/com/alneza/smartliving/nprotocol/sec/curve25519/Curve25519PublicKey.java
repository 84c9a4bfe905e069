/*
 * Marks raw Curve25519 public key bytes as a java.security.PublicKey, with everything inherited
 * from Curve25519Key.
 */
package com.alneza.smartliving.nprotocol.sec.curve25519;

import java.security.PublicKey;

/**
 * A Curve25519 public key.
 */
public final class Curve25519PublicKey extends Curve25519Key implements PublicKey {
  public Curve25519PublicKey(byte[] key) {
    super(key);
  }
}
