/*
 * Splits a payload into secure frames with divideMessage and encodeSec, feeds those frames to a
 * receiving NMessageSec with decodeSec, and joins them with concatDataframe under the same derived
 * key.
 */
package com.alneza.smartliving.nprotocol.sec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alneza.smartliving.nprotocol.NMessageSec;

import org.junit.Test;

import java.util.Arrays;

/**
 * A secure module's message as NMessageSec joins its frames: out of order, and with a frame whose
 * checksum fails (LockOperationTest and RegisterLockTest run the key agreement and the frames with a lock).
 */
public class SecureFramesTest {

    @Test
    public void framesAreJoinedInOrderAndAnIncompleteMessageIsRefused() throws Exception {
        // Both sides derive ek from the default counter key and a 32-byte array, so sender and
        // receiver share it without a key exchange.
        byte[] ek = SecurityModel.calculateEKUsingPBKDF2(SecurityModel.DEFAULT_COUNTER_KEY, new byte[32]);
        byte[] payload = new byte[32];
        Arrays.fill(payload, (byte) 0x5A);
        NMessageSec out = new NMessageSec();
        out.divideMessage(NMessageSec.SEC_PT_05_APPLICATION_DATA_EVENT, payload);
        // The 30-byte case below fits in two frames, which implies 15 bytes per frame, so 32 bytes
        // take three. A fourth call returns null once the message is used up.
        byte[][] frames = {out.encodeSec(ek), out.encodeSec(ek), out.encodeSec(ek)};
        assertNull(out.encodeSec(ek));

        NMessageSec in = receiver(NMessageSec.SEC_PT_05_APPLICATION_DATA_EVENT);
        // Frames are given in the order 0, 2, 1, and the receiver still completes the message, so
        // arrival order does not matter.
        in.decodeSec(frames[0]);
        in.decodeSec(frames[2]);
        in.decodeSec(frames[1]);
        assertFalse(in.isReceiving());
        assertArrayEquals(payload, in.concatDataframe(ek, null));

        // a frame whose checksum fails is dropped, and the message stays incomplete: error 6 goes back
        NMessageSec broken = receiver(NMessageSec.SEC_PT_05_APPLICATION_DATA_EVENT);
        byte[] bad = frames[1].clone();
        // Flipping one bit of byte 5 spoils that frame's checksum, so the receiver drops the
        // frame.
        bad[5] ^= 0x01;
        for (byte[] f : new byte[][]{frames[0], bad, frames[2]}) broken.decodeSec(f);
        assertTrue(broken.isReceiving());
        // concatDataframe writes its error code into err[0]; the successful joins pass null
        // instead.
        int[] err = new int[1];
        assertNull(broken.concatDataframe(ek, err));
        assertEquals(6, err[0]);
    }

    @Test
    public void aPayloadOfExactlyTwoFramesIsSentInTwoFramesAndJoinedBack() throws Exception {
        byte[] ek = SecurityModel.calculateEKUsingPBKDF2(SecurityModel.DEFAULT_COUNTER_KEY, new byte[32]);
        byte[] payload = new byte[30];
        Arrays.fill(payload, (byte) 0x3C);
        NMessageSec out = new NMessageSec();
        out.divideMessage(NMessageSec.SEC_PT_05_APPLICATION_DATA_EVENT, payload);
        NMessageSec in = receiver(NMessageSec.SEC_PT_05_APPLICATION_DATA_EVENT);
        in.decodeSec(out.encodeSec(ek));
        in.decodeSec(out.encodeSec(ek));
        // For 30 bytes, the third call already returns null, so no empty trailing frame is
        // produced.
        assertNull(out.encodeSec(ek));
        assertFalse(in.isReceiving());
        assertArrayEquals(payload, in.concatDataframe(ek, null));
    }

    /**
     * A receiver has only its expected event set before any frame is decoded.
     */
    private static NMessageSec receiver(byte event) {
        NMessageSec in = new NMessageSec();
        in.event = event;
        return in;
    }
}
