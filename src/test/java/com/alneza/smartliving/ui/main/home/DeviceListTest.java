package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.common.DatabaseManager;
import com.alneza.smartliving.common.tables.EventTable;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A group's device list; pull to refresh connects the lock and reads its state, log and version. */
public class DeviceListTest extends AppTestBase {

    @Before
    public void registeredLockOutOfRange() {
        frontDoor();
        lock.turnKnob(false);  // someone opened it from inside: an entry in its log
    }

    @Test
    public void pullToRefreshConnectsTheLockInRangeAndReadsItsStateLogAndVersion() throws Exception {
        signInAndOpenHome(8000);  // the list's own scan finds nothing and ends
        assertNotNull(shown(R.id.home_device_item_disconnected_image));

        lock.advertise();
        pullToRefresh(R.id.main_home_device_swipe_refresh);
        pass(6000);

        assertEquals("Unlocked", text(R.id.home_device_item_lock_state_text));
        byte[] entry = lock.eventLog().get(0);
        ContentValues row = DatabaseManager.getInstance().selectOneEvent(lock.id, lock.keySlot);
        assertEquals(NCrypto.byteArrayToHexString(entry), row.getAsString(EventTable.RAW_DATA));
        long utc = NCrypto.intFromByteArray(java.util.Arrays.copyOfRange(entry, 4, 8)) * 1000L;
        assertEquals(new SimpleDateFormat("yyyy.MM.dd / HH:mm").format(new Date(utc)), text(R.id.device_item_event_date));

        NMessage versionAck = null;
        for (NMessage m : lock.requests()) {
            if (m.event == 0x74 && m.subEvent == 0x79 && m.source == (byte) 0xA1) versionAck = m;
        }
        assertNotNull("the phone did not acknowledge the lock's protocol version", versionAck);
        assertArrayEquals(new byte[]{3, 1}, java.util.Arrays.copyOf(versionAck.data, 2));
        assertEquals(lock.lockProtocolVersion, (int) KeyManager.getInstance().getKeyWithAddress(lock.id).lockProtocolVersion);
    }
}
