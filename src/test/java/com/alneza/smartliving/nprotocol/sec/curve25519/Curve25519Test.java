/*
 * Checks the Curve25519 classes on fixed test keys. keygen gives the expected public keys and
 * clamps the private key in place. Agreement yields one shared secret from either side, and two
 * freshly generated pairs agree with each other. The low-order public key is refused with
 * InvalidKeyException.
 */
package com.alneza.smartliving.nprotocol.sec.curve25519;

import static org.junit.Assert.assertArrayEquals;

import com.alneza.smartliving.nprotocol.NCrypto;

import org.junit.Test;

import java.security.InvalidKeyException;
import java.security.KeyPair;

public class Curve25519Test {

    // RFC 7748 section 6.1
    private static final String ALICE_PRIV = "77076D0A7318A57D3C16C17251B26645DF4C2F87EBC0992AB177FBA51DB92C2A";
    private static final String ALICE_PUB = "8520F0098930A754748B7DDCB43EF75A0DBF3A0D26381AF4EBA4A98EAA9B4E6A";
    private static final String BOB_PRIV = "5DAB087E624A8A4B79E17F8B83800EE66F3BB1292618B6FD1C2F8B27FF88E0EB";
    private static final String BOB_PUB = "DE9EDB7D7B7DC1B4D35B61C2ECE435373F8343C85B78674DADFC7E146F882B4F";
    private static final String SHARED = "4A5D9D5BA4CE2DE1728E3BF480350F25E07E21C947D19E3376F09B3C1E161742";

    private static byte[] hex(String s) {
        return NCrypto.hexStringToByteArray(s);
    }

    /**
     * Builds an agreement from the private key, completes it with the peer's public key, and
     * returns the raw bytes of the secret.
     */
    private static byte[] agree(byte[] priv, byte[] pub) throws Exception {
        Curve25519KeyAgreement ka = new Curve25519KeyAgreement(new Curve25519PrivateKey(priv));
        ka.doFinal(new Curve25519PublicKey(pub));
        return ka.generateSecret(Curve25519.ALGORITHM).getEncoded();
    }

    @Test
    public void rfc7748VectorsGiveTheSameSecretOnBothSides() throws Exception {
        byte[] alicePriv = hex(ALICE_PRIV);
        byte[] alicePub = new byte[32];
        // keygen writes the public key into the first array and clamps the private key in place;
        // the second array is not checked afterwards.
        Curve25519.keygen(alicePub, new byte[32], alicePriv);
        assertArrayEquals(hex(ALICE_PUB), alicePub);
        // keygen clamps the private key in place: low 3 bits cleared, bit 255 cleared, bit 254 set
        assertArrayEquals(hex("70" + ALICE_PRIV.substring(2, 62) + "6A"), alicePriv);

        byte[] bobPriv = hex(BOB_PRIV);
        byte[] bobPub = new byte[32];
        Curve25519.keygen(bobPub, new byte[32], bobPriv);
        assertArrayEquals(hex(BOB_PUB), bobPub);

        // Alice's side reuses her clamped key, while Bob's side parses his unclamped key afresh.
        // Both give the same secret, so agreement does not depend on clamping beforehand.
        assertArrayEquals(hex(SHARED), agree(alicePriv, hex(BOB_PUB)));
        assertArrayEquals(hex(SHARED), agree(hex(BOB_PRIV), alicePub));

        // Random pairs test the symmetry beyond the fixed keys, passing the keys through
        // getEncoded and the key constructors.
        KeyPair phone = new Curve25519KeyPairGenerator().generateKeyPair();
        KeyPair lock = new Curve25519KeyPairGenerator().generateKeyPair();
        assertArrayEquals(agree(phone.getPrivate().getEncoded(), lock.getPublic().getEncoded()),
                agree(lock.getPrivate().getEncoded(), phone.getPublic().getEncoded()));
    }

    @Test(expected = InvalidKeyException.class)
    public void lowOrderPublicKeyIsRejected() throws Exception {
        agree(hex(ALICE_PRIV), new byte[32]);
    }
}
