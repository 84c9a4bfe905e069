package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.lock.StandInLock;

/** J15: lock and unlock over Bluetooth from the list row's button and from the detail's door image. */
public class LockOperationTest extends AppTestBase {
    private StandInLock lock;

    @Before
    public void registeredLock() {
        freshPhone();
        lock = new StandInLock("C4:7F:51:00:00:01");
        lock.storeKey("Home", "Front door");
        lock.advertise();
    }

    @After
    public void stopLock() {
        lock.stop();
    }

    @Test
    public void theRowButtonAndTheDoorImageUnlockAndLockTheLock() throws Exception {
        logIn();
        tap(R.id.group_item_base);
        pass(3000);  // the list finds the lock, connects and reads its state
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

    private void logIn() throws InterruptedException {
        server.addAccount("kim@example.com", "secret12", "Kim", "01012345678");
        launch();
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, "kim@example.com");
        type(R.id.login_passwd_text, "secret12");
        tap(R.id.login_button);
        await(R.id.group_item_base, 5000);
    }

    private String text(int id) {
        View v = shown(id);
        assertNotNull("not shown\n" + screen(), v);
        return ((TextView) v).getText().toString();
    }

    /**
     * Lets time pass on the main thread's clock (delayed work, animations) while the app and the
     * lock run, drawing the screen as the display would: Robolectric draws no frames, and an
     * animated drawable runs only once drawn.
     */
    private void pass(long ms) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 100) {
            root.draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            run(30);
        }
    }

    /**
     * A phone with Bluetooth on and none of the earlier tests' app state: the app's singletons
     * outlive a Robolectric test, so listeners, keys and groups are cleared as on a new install.
     */
    private void freshPhone() {
        BluetoothAdapter.getDefaultAdapter().enable();
        BleDeviceManager m = BleDeviceManager.getInstance();
        m.removeAllConnectionListener();
        m.removeAllNProtocolNormalListener();
        m.removeAllOnScanResultListener();
        m.disconnectAll();
        SmartLivingApplication.getApp().reset();
    }
}
