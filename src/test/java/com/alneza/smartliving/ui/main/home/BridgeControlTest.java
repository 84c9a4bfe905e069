package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.bridge.StandInBridge;
import standin.lock.StandInLock;

/** A lock out of the phone's Bluetooth reach, controlled through its registered bridge. */
public class BridgeControlTest extends AppTestBase {
    private StandInLock lock;
    private StandInBridge bridge;

    @Before
    public void lockWithItsBridgeOutOfReach() throws Exception {
        freshBridgeConnections();
        lock = new StandInLock("C4:7F:51:00:00:01");
        lock.storeKey("Home", "Front door");
        bridge = new StandInBridge("C4:7F:51:00:B0:01", server);
        server.addAccount("kim@example.com", "secret12", "Kim", "01012345678");
        bridge.storeRegistration(lock, "kim@example.com");
    }

    /**
     * BridgeConnectionManager is a singleton that keeps the context, fragment manager and
     * in-flight requests of the app it was made in; in this JVM it outlives a test. Start with a new
     * one, as the app's service makes it when a new process starts.
     */
    private static void freshBridgeConnections() throws Exception {
        for (String name : new String[]{"mInstance", "mMapTimerTask"}) {
            java.lang.reflect.Field f = com.alneza.smartliving.netprotocol.v2.BridgeConnectionManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        com.alneza.smartliving.netprotocol.v2.BridgeConnectionManager.createInstance(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @After
    public void stopDevices() {
        bridge.stop();
        lock.stop();
    }

    /** J15: the row's button unlocks the lock through the bridge (DEVIE_CONTROL, then the polled answer). */
    @Test
    public void theRowConnectsThroughTheBridgeAndUnlocksTheLock() throws Exception {
        logIn();
        tap(R.id.group_item_base);
        tap(R.id.home_device_item_disconnected);
        pass(6000);  // the lock is not heard over Bluetooth: the row connects through the bridge
        assertEquals("Locked", text(R.id.home_device_item_lock_state_text));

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

    /** J19: when the bridge's link to the lock is about to end, the app asks the lock to stay connected (74/B5). */
    @Test
    public void theBridgeLinkIsKeptAliveWithStayConnected() throws Exception {
        bridge.linkSeconds = 2;
        logIn();
        tap(R.id.group_item_base);
        tap(R.id.home_device_item_disconnected);
        pass(8000);  // connected through the bridge; its link to the lock ends after 2 s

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

    private void logIn() throws InterruptedException {
        launch();
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, "kim@example.com");
        type(R.id.login_passwd_text, "secret12");
        tap(R.id.login_button);
        await(R.id.group_item_base, 5000);
    }

    /** Lets time pass while drawing the screen each step, so the state animations run. */
    private void pass(long ms) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 100) {
            root.draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            run(30);
        }
    }
}
