package com.alneza.smartliving.ui.main.deviceset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import standin.bridge.StandInBridge;
import standin.lock.StandInLock;

/** J23: the bridge signal test measures the bridge's link to the lock (DEVIE_CONTROL control_get_rssi, then polling). */
public class BridgeSignalTest extends AppTestBase {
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

    @Test
    public void theSignalTestShowsTheBridgesLinkToTheLockAsGood() throws Exception {
        launch();
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, "kim@example.com");
        type(R.id.login_passwd_text, "secret12");
        tap(R.id.login_button);
        await(R.id.group_item_base, 5000);
        tap(R.id.group_item_base);
        tap(R.id.home_device_item_disconnected);
        pass(6000);  // connected through the bridge
        tap(R.id.home_device_item_settings);
        pass(4000);  // settings read from the lock through the bridge

        tap(R.id.device_settings_section_etc_rssi);
        tap(R.id.device_set_rssi_start);
        pass(7000);  // the first answer is fetched 5 s after the request

        assertEquals(string(R.string.state_good), text(R.id.device_set_rssi_bridge_device3_state));
        assertEquals(string(R.string.GUIDE_TEXT_42_10), text(R.id.device_set_rssi_bridge_desc));
        assertTrue(server.controls().toString(), server.controls().contains(
                "X module " + bridge.id + " " + lock.id + " control_get_rssi -"));
    }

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
