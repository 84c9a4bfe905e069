/*
 * Checks that actions taken at the lock itself, not through the app, reach the phone while the
 * device list holds a Bluetooth connection. Knob turns, door open and close, and a fingerprint
 * unlock update the row, and the lock's raw log entries are stored as hex in the events table. A
 * second case deletes the phone's key at the lock and expects the next pull-to-refresh to remove
 * the key, its group and the row. Both cases share a setup helper that logs in, opens the group
 * and waits for the version read. Two more helpers compare the lock's newest log entry with the
 * stored rows.
 */
package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.common.DatabaseManager;
import com.alneza.smartliving.common.tables.EventTable;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** What the lock reports by itself (alarms, credential use, a deleted key) reaches the list and the events DB. */
public class LockEventsTest extends AppTestBase {
    /**
     * Credential type passed to the lock, both to enrol it and to unlock with it.
     */
    private static final int FINGERPRINT = 0x02;

    @Before
    public void registeredLock() {
        frontDoor().advertise();
    }

    @Test
    public void knobDoorAndFingerprintAtTheLockShowOnTheRowAndGoToTheEventsDb() throws Exception {
        openDeviceList();
        assertEquals("Locked", text(R.id.home_device_item_lock_state_text));

        lock.turnKnob(false);
        // The wait is on the events table, so the entry must be stored, not only shown; the row
        // text is checked after that.
        passUntil(() -> storedEvents().contains(latestLogEntry()), 5000);
        assertEquals("Unlocked", text(R.id.home_device_item_lock_state_text));

        lock.setDoorOpen(true);
        passUntilText(R.id.home_device_item_door_state_text, "Open", 3000);
        lock.setDoorOpen(false);
        lock.turnKnob(true);
        passUntilText(R.id.home_device_item_lock_state_text, "Locked", 3000);
        assertEquals("Closed", text(R.id.home_device_item_door_state_text));

        // Slot 3 is enrolled first, so the unlock uses a credential the lock already knows.
        lock.enrolAtLock(FINGERPRINT, 3);
        lock.unlockWithCredential(FINGERPRINT, 3);
        passUntilText(R.id.home_device_item_lock_state_text, "Unlocked", 3000);
        String fingerprintEntry = latestLogEntry();
        // The entry is captured once the row shows Unlocked. Its first byte is checked as given,
        // and the same hex string is then awaited in the table.
        assertEquals("57", fingerprintEntry.substring(0, 2));
        passUntil(() -> storedEvents().contains(fingerprintEntry), 5000);
    }

    @Test
    public void aKeyDeletedAtTheLockIsDeletedOnThePhoneAtTheNextConnection() throws Exception {
        openDeviceList();
        assertEquals("Locked", text(R.id.home_device_item_lock_state_text));

        lock.deleteKeyAtLock();
        // After the key is deleted at the lock, the row shows its disconnected image before the
        // refresh connects again.
        passUntil(() -> shown(R.id.home_device_item_disconnected_image) != null, 3000);
        pullToRefresh(R.id.main_home_device_swipe_refresh);
        passUntil(() -> shown(R.id.main_home_empty_device) != null, 5000);

        assertNull(KeyManager.getInstance().getKeyWithAddress(lock.id));
        assertNull(GroupManager.getInstance().getGroupByName("Home"));
        assertNull(shown(R.id.device_item_base));
        assertNotNull(shown(R.id.main_home_empty_device));
    }

    private void openDeviceList() throws InterruptedException {
        logIn();
        tap(R.id.group_item_base);
        passUntil(() -> versionRead(lock), 15000);  // connected; the lock's protocol version (door state from 41) read
    }

    /**
     * The newest entry is the last one in the lock's log. An empty log makes get throw
     * IndexOutOfBoundsException.
     */
    private String latestLogEntry() {
        List<byte[]> log = lock.eventLog();
        return NCrypto.byteArrayToHexString(log.get(log.size() - 1));
    }

    /**
     * Collects the raw hex of every stored event for the lock's key slot. A null result from
     * selectEvent becomes an empty list, so the passUntil polls keep checking instead of throwing.
     */
    private List<String> storedEvents() {
        List<String> raw = new ArrayList<>();
        List<ContentValues> rows = DatabaseManager.getInstance().selectEvent(lock.id, lock.keySlot);
        for (ContentValues row : rows != null ? rows : new ArrayList<ContentValues>()) {
            raw.add(row.getAsString(EventTable.RAW_DATA));
        }
        return raw;
    }
}
