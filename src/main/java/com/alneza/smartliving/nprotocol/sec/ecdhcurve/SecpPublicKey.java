/*
 * Wraps raw secp public key bytes as an ECPublicKey so they fit the JCA key types. The bytes are
 * held only by SecpKey and read through getEncoded. Both EC-specific accessors here return null.
 */
package com.alneza.smartliving.nprotocol.sec.ecdhcurve;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * A secp public key.
 */
public final class SecpPublicKey extends SecpKey implements ECPublicKey {
  public SecpPublicKey(byte[] key) {
    super(key);
  }

  @Override
  public ECPoint getW() {
    return null;
  }

  @Override
  public ECParameterSpec getParams() {
    return null;
  }
}
