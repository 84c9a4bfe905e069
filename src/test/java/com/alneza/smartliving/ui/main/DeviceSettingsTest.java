/*
 * Checks the lock settings screen against a simulated lock prepared in the @Before method. The
 * test connects from the home list, opens the settings and then inspects both the requests the
 * lock received and the rows that are shown. Requests are filtered from lock.requests() by source,
 * event and sub-event, then compared as hex strings, so both the order and the content of the load
 * sequence are pinned. Leaving the screen is checked through the last 74B9 request the lock got.
 */
package com.alneza.smartliving.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lock's settings screen loads its state (74B9, 1E, 74B2, 74B1) and shows the rows the lock supports. */
public class DeviceSettingsTest extends AppTestBase {
    /**
     * Credential type passed to enrolAtLock; enrolling slots 1 and 2 with it gives the "2
     * registered" fingerprint count the test waits for.
     */
    private static final int FINGERPRINT = 0x02;

    @Before
    public void registeredLockWithPinAndFingerprint() {
        frontDoor();
        lock.credentialSupport = 0x05;  // PIN codes and fingerprints, no cards, no key tags
        lock.functions[8] = 0x05;
        lock.language = 1;              // Korean
        lock.enrolAtLock(FINGERPRINT, 1);
        lock.enrolAtLock(FINGERPRINT, 2);
        lock.advertise();
    }

    @Test
    public void settingsShowWhatTheLockSupportsAndHolds() throws Exception {
        logIn();
        tap(R.id.group_item_base);
        passUntil(() -> versionRead(lock), 15000);  // connected; the lock's protocol version (41) read
        tap(R.id.home_device_item_settings);
        passUntilText(R.id.device_settings_key_management_fingerprint_key_count, "2 registered", 8000);

        List<String> asked = new ArrayList<>();
        for (NMessage m : lock.requests()) {
            // Masking with 0xFF turns the signed bytes into 0..255, so a sub-event of 0xB9
            // compares equal instead of as a negative value.
            int ev = m.event & 0xFF, sub = m.subEvent & 0xFF;
            if (m.source == (byte) 0xA0 && (ev == 0x1E || (ev == 0x74 && (sub == 0xB9 || sub == 0xB2)))) {
                // Event and sub-event become a four-digit hex code; the 1E request's sub-event is
                // 00, which gives "1E00" in the expected list.
                asked.add(NCrypto.byteArrayToHexString(new byte[]{m.event, m.subEvent}));
            }
        }
        assertEquals(Arrays.asList("74B9", "1E00", "74B2"), asked);

        assertNotNull(shown(R.id.device_settings_section_passwd_base));
        assertNull(shown(R.id.device_settings_key_management_card_key));
        assertNull("a door lock has no lever lock info", shown(R.id.device_settings_leverlock_desc_base));
        assertNull(shown(R.id.device_settings_key_management_semiconductor_key));
        assertTrue(((CompoundButton) shown(R.id.device_settings_section_etc_auto_lock)).isChecked());
        assertEquals("Korean", text(R.id.device_settings_section_etc_lang_text));
        assertEquals("Low", text(R.id.device_settings_section_etc_volume_text));
        assertEquals("9 registered", text(R.id.device_settings_key_management_bluetooth_key_count));

        // back from the Bluetooth keys: the count is read again from the lock (74B1)
        tap(R.id.device_settings_key_management_bluetooth_key);
        pass(1000);
        tap(R.id.appbar_left_back);
        passUntilText(R.id.device_settings_key_management_bluetooth_key_count, "1 registered", 8000);

        tap(R.id.appbar_left_back);  // leaves the settings: the lock leaves application mode (74B9 00)
        pass(500);
        assertArrayEquals(new byte[]{0x00}, last(lock.requests(), 0x74, 0xB9).data);
        assertNull(shown(R.id.device_settings_section_passwd_base));
    }

    /**
     * Scans from the end so the most recent match wins. For example, the 74B9 sent on leaving is
     * found, not the earlier 74B9 in the load sequence. Fails the test when nothing matches.
     */
    private static NMessage last(List<NMessage> messages, int event, int sub) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            NMessage m = messages.get(i);
            if ((m.event & 0xFF) == event && (m.subEvent & 0xFF) == sub && m.source == (byte) 0xA0) return m;
        }
        throw new AssertionError("the lock received no " + Integer.toHexString(event) + Integer.toHexString(sub));
    }
}
