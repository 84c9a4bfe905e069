/*
 * Tests the device detail screen for one lock over Bluetooth. A server-side key for the user is
 * added so the push-alert flag and the deletion can be checked on the server. The test connects by
 * opening the group and waits until the lock's protocol version has been read. It then turns on
 * etiquette mode and unlocks, turns push alerts off, and deletes the lock, in that order, because
 * each step uses the connection and key left by the one before. The helper at the end finds the
 * newest request of one event type that the lock received.
 */
package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** The device detail's etiquette mode, push alerts and deleting the lock, over Bluetooth. */
public class DeviceDetailTest extends AppTestBase {
    /**
     * The owner of the server key, used both to add the key and to read it back.
     */
    private static final String USER = "kim@example.com";

    @Before
    public void registeredLock() {
        frontDoor().advertise();
    }

    @Test
    public void etiquetteModeUnlocksQuietlyPushAlertsTurnOffAndDeleteRemovesTheLock() throws Exception {
        logIn();
        server.addLockKey(USER, lock.id, "Front door", true);
        tap(R.id.group_item_base);
        passUntil(() -> versionRead(lock), 15000);  // connected; then the lock's protocol version read
        tap(R.id.device_item_base);
        pass(1000);
        assertEquals("Locked", text(R.id.home_device_lock_state_text));
        assertFalse("alerts on, as the server keeps them", shown(R.id.home_device_button_03).isSelected());

        // etiquette mode: the door image unlocks with the quiet command (02)
        tap(R.id.home_device_button_01);
        assertTrue(shown(R.id.home_device_button_01).isSelected());
        tap(R.id.home_device_detail_connected_base);
        passUntilText(R.id.home_device_lock_state_text, "Unlocked", 5000);
        assertFalse(lock.isLocked());
        // last picks the newest 0x10 request, so a request of that type sent earlier in the
        // session cannot satisfy the check.
        assertEquals(0x02, last(lock.requests(), 0x10).data[0]);

        // push alerts off: the server records the key's flag
        tap(R.id.home_device_button_03);
        // The button now shows as selected, meaning alerts are off. The wait lets the server round
        // trip finish before its stored flag is read.
        passUntil(() -> shown(R.id.home_device_button_03).isSelected(), 3000);
        assertFalse(server.lockKey(USER, lock.id).get("is_push_alert").getAsBoolean());

        // delete: confirmed, the server's key, the phone's key and its now empty group go
        tap(R.id.appbar_right_more);
        tapInSheet("Delete");
        tap(string(R.string.ok));
        // The state text disappearing shows that the detail closed after the deletion.
        passUntil(() -> shown(R.id.home_device_lock_state_text) == null, 3000);
        assertNull(server.lockKey(USER, lock.id));
        assertNull(KeyManager.getInstance().getKeyWithAddress(lock.id));
        assertNull(GroupManager.getInstance().getGroupByName("Home"));
        assertNull(shown(R.id.home_device_lock_state_text));
        assertNull(shown(R.id.group_item_base));
    }

    /**
     * Scans from the end so the most recent match wins. The event is masked with 0xFF because the
     * byte field is signed, so event values above 0x7F still compare equal to the int argument. A
     * missing message throws AssertionError instead of returning null, so the test fails with the
     * event in hex, for example 10.
     */
    private static NMessage last(List<NMessage> messages, int event) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if ((messages.get(i).event & 0xFF) == event) return messages.get(i);
        }
        throw new AssertionError("the lock received no " + Integer.toHexString(event));
    }
}
