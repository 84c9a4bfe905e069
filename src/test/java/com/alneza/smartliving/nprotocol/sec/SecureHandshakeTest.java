package com.alneza.smartliving.nprotocol.sec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.nprotocol.NMessageSec;
import com.alneza.smartliving.nprotocol.sec.curve25519.Curve25519;
import com.alneza.smartliving.nprotocol.sec.curve25519.Curve25519KeyAgreement;
import com.alneza.smartliving.nprotocol.sec.curve25519.Curve25519KeyPairGenerator;
import com.alneza.smartliving.nprotocol.sec.curve25519.Curve25519PublicKey;

import org.junit.Test;

import java.security.KeyPair;
import java.util.Arrays;

/**
 * The secure module's key agreement, as NProtocolNormal runs it with SecurityModel: the default
 * key the app stores at start, both public keys crossing under it, the session keys both sides
 * derive, application frames under them, and the session key kept for the next connection.
 * The test plays the lock's side.
 */
public class SecureHandshakeTest extends AppTestBase {
    private static final String LOCK = "A0B1C2D3E4F5";

    @Test
    public void phoneAndLockAgreeOnKeysAndReadEachOthersFrames() throws Exception {
        KeyData key = registeredLock("Home", LOCK, "Front door");
        launch(); // MainActivity stores each key's default SK in the keystore
        byte[] defaultEk = SecurityModel.calculateEKUsingPBKDF2(SecurityModel.DEFAULT_COUNTER_KEY,
                SecureProtocolUtils.generateDefaultSK(activity, key));

        // pre-message 0x11: the phone's model reads the default key back; its public key goes out under it
        SecurityModel phone = SecurityModel.initSecurityModel(activity, LOCK);
        assertArrayEquals(defaultEk, phone.ekr);
        byte[] phonePublic = phone.keyPair.getPublic().getEncoded();
        assertArrayEquals(phonePublic, carry((byte) 0x01, phonePublic, phone.ekr, defaultEk));

        // the lock answers with its own; each side derives SKc and EKc from the curve25519 secret
        KeyPair lock = new Curve25519KeyPairGenerator().generateKeyPair();
        byte[] lockPublic = carry((byte) 0x01, lock.getPublic().getEncoded(), defaultEk, phone.ekr);
        assertTrue(phone.calculateSKc_EKc(lockPublic));
        Curve25519KeyAgreement agreement = new Curve25519KeyAgreement(lock.getPrivate());
        agreement.doFinal(new Curve25519PublicKey(phonePublic));
        byte[] lockSk = SecureProtocolUtils.SHA256(agreement.generateSecret(Curve25519.ALGORITHM).getEncoded());
        byte[] lockEk = SecurityModel.calculateEKUsingPBKDF2(SecurityModel.DEFAULT_COUNTER_KEY, lockSk);
        assertArrayEquals(lockSk, phone.skc);
        assertArrayEquals(SecureProtocolUtils.CRC32(lockSk),
                carry((byte) 0x03, SecureProtocolUtils.CRC32(phone.skc), phone.ekr, defaultEk));

        // an unlock request split into application frames under EKc; the old key doesn't read it
        byte[] unlock = NMessageSec.generateNMessage((byte) 0x10, (byte) 0, (byte) 0xA1, new byte[]{0x01}).encode();
        assertArrayEquals(unlock, carry(NMessageSec.SEC_PT_05_APPLICATION_DATA_EVENT, unlock, phone.ekc, lockEk));
        assertFalse(Arrays.equals(unlock, carry(NMessageSec.SEC_PT_05_APPLICATION_DATA_EVENT, unlock, phone.ekc, defaultEk)));

        // the agreed key is kept as the lock's SKr: the next connection starts under it
        String alias = LOCK + "SKr";
        CommonInfo.setSecSK(activity, alias, SecureProtocolUtils.storeSKToKeyStore(phone.skc, alias));
        assertArrayEquals(lockEk, SecurityModel.initSecurityModel(activity, LOCK).ekr);
    }

    @Test
    public void framesAreJoinedInOrderAndAnIncompleteMessageIsRefused() throws Exception {
        byte[] ek = SecurityModel.calculateEKUsingPBKDF2(SecurityModel.DEFAULT_COUNTER_KEY, new byte[32]);
        byte[] payload = new byte[32];
        Arrays.fill(payload, (byte) 0x5A);
        NMessageSec out = new NMessageSec();
        out.divideMessage(NMessageSec.SEC_PT_05_APPLICATION_DATA_EVENT, payload);
        byte[][] frames = {out.encodeSec(ek), out.encodeSec(ek), out.encodeSec(ek)};
        assertNull(out.encodeSec(ek));

        NMessageSec in = receiver(NMessageSec.SEC_PT_05_APPLICATION_DATA_EVENT);
        in.decodeSec(frames[0]);
        in.decodeSec(frames[2]);
        in.decodeSec(frames[1]);
        assertFalse(in.isReceiving());
        assertArrayEquals(payload, in.concatDataframe(ek, null));

        // a frame whose checksum fails is dropped, and the message stays incomplete: error 6 goes back
        NMessageSec broken = receiver(NMessageSec.SEC_PT_05_APPLICATION_DATA_EVENT);
        byte[] bad = frames[1].clone();
        bad[5] ^= 0x01;
        for (byte[] f : new byte[][]{frames[0], bad, frames[2]}) broken.decodeSec(f);
        assertTrue(broken.isReceiving());
        int[] err = new int[1];
        assertNull(broken.concatDataframe(ek, err));
        assertEquals(6, err[0]);
    }

    /** Frames of payload sent under one side's key and joined under the other's. */
    private static byte[] carry(byte type, byte[] payload, byte[] sendKey, byte[] readKey) {
        NMessageSec out = new NMessageSec();
        out.divideMessage(type, payload);
        NMessageSec in = receiver(type);
        byte[] frame;
        while ((frame = out.encodeSec(sendKey)) != null) in.decodeSec(frame);
        return in.concatDataframe(readKey, null);
    }

    private static NMessageSec receiver(byte event) {
        NMessageSec in = new NMessageSec();
        in.event = event;
        return in;
    }
}
