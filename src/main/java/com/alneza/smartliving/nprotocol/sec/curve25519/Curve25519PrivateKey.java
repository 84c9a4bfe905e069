/*
 * Marks raw Curve25519 private key bytes as a java.security.PrivateKey. Storage and accessors all
 * come from Curve25519Key.
 */
package com.alneza.smartliving.nprotocol.sec.curve25519;

import java.security.PrivateKey;

/**
 * A Curve25519 private key.
 */
public final class Curve25519PrivateKey extends Curve25519Key implements PrivateKey {
  public Curve25519PrivateKey(byte[] key) {
    super(key);
  }
}
