package com.alneza.smartliving.nprotocol.sec.ecdhcurve;

import javax.crypto.SecretKey;

/**
 * @hide
 *
 * The negotiated secret key that can substituted for a
 * symmetric AES key.
 */
public class SecpSecretKey extends SecpKey implements SecretKey {

  public SecpSecretKey(byte[] secret) {
    super(secret);
  }

}
