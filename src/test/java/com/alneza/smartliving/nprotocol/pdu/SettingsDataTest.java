/*
 * Parses one settings reply and checks each field in order, then checks the operation mode after
 * one settings bit changes, and finally checks that a reply one byte short is refused.
 */
package com.alneza.smartliving.nprotocol.pdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class SettingsDataTest {

    @Test
    public void settingsReplyIsReadInFieldOrder() {
        byte[] reply = {
                0x0C, 0x04,             // max, min pin length
                0x05, 0x03, 0x02,       // pin + fingerprint, 3 pins, 2 fingerprints
                0x65,                   // advance mode, auto-lock on, supported, changeable
                0x02,                   // English
                0x00, 0x0B,             // languages 0, 1, 3
                0x12};                  // volume
        SettingsData sd = SettingsData.parse(reply);
        assertEquals(12, sd.maxPincodeLen);
        assertEquals(4, sd.minPincodeLen);
        assertEquals(0x05, sd.credentialSupportType);
        // The counts follow credentialSupportType 0x05, which has bits 0 and 2 set: one count for
        // each set bit, so 3 and 2.
        assertEquals(Arrays.asList(3, 2), sd.lstTypeCount);
        assertEquals(0x65, sd.settings);
        assertEquals(2, sd.language);
        // 0x0B is binary 1011, so bits 0, 1 and 3 give languages 0, 1 and 3.
        assertEquals(Arrays.asList(0, 1, 3), sd.lstLanguage);
        assertEquals(0x12, sd.volumeLevel);
        assertEquals(SettingsData.LockOperationMode.ADVANCE,
                SettingsData.LockOperationMode.getCode(sd.getOperationMode()));

        // 0x65 and 0x64 differ only in bit 0, so that bit alone switches the mode from ADVANCE to
        // NORMAL.
        reply[5] = 0x64;
        assertEquals(SettingsData.LockOperationMode.NORMAL,
                SettingsData.LockOperationMode.getCode(SettingsData.parse(reply).getOperationMode()));

        // a reply one byte shorter than its support bits call for
        assertNull(SettingsData.parse(Arrays.copyOf(reply, reply.length - 1)));
    }
}
