package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.common.DatabaseManager;
import com.alneza.smartliving.common.tables.EventTable;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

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

    @Test
    public void theFirmwareGuideIsShownAgainWhenTheScreenIsRebuilt() throws Exception {
        lock.moduleFwVersion = 0x31;  // firmware old enough for the app to ask for an update
        lock.storeKey("Home", "Front door");
        signInAndOpenHome(3000);
        assertNotNull(shown(R.id.popup_image));

        activity.recreate();  // the phone is turned: the screen is rebuilt with the guide on it
        settle();
        activity = (MainActivity) ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(activity), "controller")).get();
        settle();
        assertNotNull(shown(R.id.popup_image));
    }
}
