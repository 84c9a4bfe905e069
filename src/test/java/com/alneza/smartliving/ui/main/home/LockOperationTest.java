package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving3.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Lock and unlock over Bluetooth from the list row's button and from the detail's door image, with a legacy and a secure module. */
public class LockOperationTest extends AppTestBase {

    @Test
    public void theRowButtonAndTheDoorImageUnlockAndLockTheLock() throws Exception {
        frontDoor().advertise();
        unlockFromTheRowAndLockFromTheDoorImage();
    }

    /**
     * A lock with a secure Bluetooth module (3.2): the list's session agrees keys with it from the
     * default SK the app stores, and the same taps reach it in secure frames.
     */
    @Test
    public void aLockWithASecureModuleIsUnlockedAndLockedTheSameWay() throws Exception {
        frontDoor().moduleVersion = 0x32;
        lock.advertise();
        unlockFromTheRowAndLockFromTheDoorImage();
    }

    private void unlockFromTheRowAndLockFromTheDoorImage() throws InterruptedException {
        signInAndOpenHome(3000);  // the list finds the lock, connects and reads its state
        assertEquals("Locked", text(R.id.home_device_item_lock_state_text));

        tap(R.id.home_device_item_connected);
        pass(2000);
        assertFalse(lock.isLocked());
        assertEquals("Unlocked", text(R.id.home_device_item_lock_state_text));

        tap(R.id.device_item_base);
        pass(1000);
        assertEquals("Unlocked", text(R.id.home_device_lock_state_text));
        tap(R.id.home_device_detail_connected_base);
        pass(2000);
        assertTrue(lock.isLocked());
        assertEquals("Locked", text(R.id.home_device_lock_state_text));

        List<String> operations = new ArrayList<>();
        for (NMessage m : lock.requests()) {
            if (m.event == 0x10) operations.add(NCrypto.byteArrayToHexString(m.data));
        }
        assertEquals(Arrays.asList("00", "FF"), operations);
    }
}
