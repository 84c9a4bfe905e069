package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** A lock out of the phone's Bluetooth reach, controlled through its registered bridge. */
public class BridgeControlTest extends AppTestBase {

    @Before
    public void lockAndItsBridge() throws Exception {
        lockWithItsBridgeOutOfReach();
    }

    /** The row's button unlocks the lock through the bridge (DEVIE_CONTROL, then the polled answer). */
    @Test
    public void theRowConnectsThroughTheBridgeAndUnlocksTheLock() throws Exception {
        connectThroughBridge(6000);  // the lock is not heard over Bluetooth: the row connects through the bridge
        assertEquals("Locked", text(R.id.home_device_item_lock_state_text));
        assertNull("a current bridge was offered an update", shownText(string(R.string.popup_sec_reg_bridge_guide_title)));

        tap(R.id.home_device_item_connected);
        pass(6000);
        assertFalse(lock.isLocked());
        assertEquals("Unlocked", text(R.id.home_device_item_lock_state_text));
        List<String> sent = moduleControls();
        assertEquals(3, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("11"));
        assertTrue(sent.get(1), sent.get(1).startsWith("10") && sent.get(1).endsWith("0000"));
        assertTrue(sent.get(2), sent.get(2).startsWith("11"));
    }

    /** When the bridge's link to the lock is about to end, the app asks the lock to stay connected (74/B5). */
    @Test
    public void theBridgeLinkIsKeptAliveWithStayConnected() throws Exception {
        bridge.linkSeconds = 2;
        connectThroughBridge(8000);  // connected through the bridge; its link to the lock ends after 2 s

        assertTrue(server.controls().toString(), server.controls().contains(
                "R brdg " + bridge.id + " " + lock.id + " - -"));
        NMessage stay = null;
        for (int wait = 0; stay == null && wait < 20; wait++) {
            for (NMessage m : lock.requests()) {
                if (m.event == 0x74 && m.subEvent == (byte) 0xB5) stay = m;
            }
            if (stay == null) pass(500);
        }
        assertNotNull("the lock was not asked to stay connected: " + server.controls(), stay);
        assertEquals(25, stay.data[0]);
        assertEquals("Locked", text(R.id.home_device_item_lock_state_text));
        assertTrue(bridge.bleConnTime(bridge.id, lock.id) > 15);
    }

    /** The control_msg values sent to the lock through the bridge, oldest first. */
    private List<String> moduleControls() {
        List<String> values = new ArrayList<>();
        for (String c : server.controls()) {
            String[] f = c.split(" ");
            if (f[0].equals("X") && f[1].equals("module") && f[2].equals(bridge.id) && f[3].equals(lock.id)
                    && f[4].equals("control_msg")) {
                values.add(f[5]);
            }
        }
        return values;
    }
}
