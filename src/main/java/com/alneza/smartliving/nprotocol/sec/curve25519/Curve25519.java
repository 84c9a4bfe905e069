package com.alneza.smartliving.nprotocol.sec.curve25519;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * X25519 (RFC 7748), computed by BouncyCastle.
 */
public final class Curve25519 {

  public static final String ALGORITHM = "Curve25519";

  private Curve25519() {
  }

  /**
   * Clamps priv32 in place and writes its public key to pub32.
   * sig32 is the signing-key output of the classic keygen(P, s, k); the only caller discards it,
   * so it is left as given.
   */
  public static void keygen(byte[] pub32, byte[] sig32, byte[] priv32) {
    priv32[0] &= (byte) 0xF8;
    priv32[31] &= (byte) 0x7F;
    priv32[31] |= (byte) 0x40;
    X25519.scalarMultBase(priv32, 0, pub32, 0);
  }
}
