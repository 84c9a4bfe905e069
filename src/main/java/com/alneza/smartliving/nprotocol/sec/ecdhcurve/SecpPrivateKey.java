/*
 * Wraps raw secp private key bytes as an ECPrivateKey so they fit the JCA key types. The bytes are
 * held only by SecpKey and read through getEncoded. Both EC-specific accessors here return null.
 */
package com.alneza.smartliving.nprotocol.sec.ecdhcurve;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * A secp private key.
 */
public final class SecpPrivateKey extends SecpKey implements ECPrivateKey {

  public SecpPrivateKey(byte[] key) {
    super(key);
  }

  @Override
  public BigInteger getS() {
    return null;
  }

  @Override
  public ECParameterSpec getParams() {
    return null;
  }
}
