package com.alneza.smartliving.nprotocol.sec.ecdhcurve;

import com.alneza.smartliving.nprotocol.sec.curve25519.Curve25519;

import java.security.Key;

/**
 * A Key is an opaque representation of a secp key, suitable for use
 * in multiple phases of the key agreement process.
 * Keys should be treated as opaque types which are created by
 * {@link SecpKeyPairGenerator#generateKeyPair()}.
 */
public class SecpKey implements Key {

  public static final int KEY_SIZE = 32;
  public static final String CURVE = "secp256r1";
  private byte[] mKey;

  /* package */ SecpKey(byte[] key) {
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
