package com.alneza.smartliving.nprotocol.sec.curve25519;

import java.security.Key;

/**
 * A Key is an opaque representation of a Curve25519 key, suitable for use
 * in multiple phases of the key agreement process.
 * Keys should be treated as opaque types which are created by
 * {@link Curve25519KeyPairGenerator#generateKeyPair()}.
 */
class Curve25519Key implements Key {

  private byte[] mKey;

  /* package */ Curve25519Key(byte[] key) {
    mKey = key;
  }

  @Override
  public String getAlgorithm() {
    return Curve25519.ALGORITHM;
  }

  @Override
  public byte[] getEncoded() {
    return mKey;
  }

  @Override
  public String getFormat() {
    // TODO is format null allowed?
    return null;
  }
}
