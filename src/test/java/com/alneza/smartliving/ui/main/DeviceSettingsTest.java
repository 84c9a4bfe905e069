package com.alneza.smartliving.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.lock.StandInLock;

/** J21: the lock's settings screen loads its state (74B9, 1E, 74B2, 74B1) and shows the rows the lock supports. */
public class DeviceSettingsTest extends AppTestBase {
    private static final int FINGERPRINT = 0x02;
    private StandInLock lock;

    @Before
    public void registeredLockWithPinAndFingerprint() {
        forgetDeviceSettings();
        lock = new StandInLock("C4:7F:51:00:00:01");
        lock.storeKey("Home", "Front door");
        lock.credentialSupport = 0x05;  // PIN codes and fingerprints, no cards, no key tags
        lock.functions[8] = 0x05;
        lock.language = 1;              // Korean
        lock.enrolAtLock(FINGERPRINT, 1);
        lock.enrolAtLock(FINGERPRINT, 2);
        lock.advertise();
    }

    @After
    public void stopLock() {
        forgetDeviceSettings();
        lock.stop();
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
            int ev = m.event & 0xFF, sub = m.subEvent & 0xFF;
            if (m.source == (byte) 0xA0 && (ev == 0x1E || (ev == 0x74 && (sub == 0xB9 || sub == 0xB2)))) {
                asked.add(NCrypto.byteArrayToHexString(new byte[]{m.event, m.subEvent}));
            }
        }
        assertEquals(Arrays.asList("74B9", "1E00", "74B2"), asked);

        assertNotNull(shown(R.id.device_settings_section_passwd_base));
        assertNull(shown(R.id.device_settings_key_management_card_key));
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

    private static NMessage last(List<NMessage> messages, int event, int sub) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            NMessage m = messages.get(i);
            if ((m.event & 0xFF) == event && (m.subEvent & 0xFF) == sub && m.source == (byte) 0xA0) return m;
        }
        throw new AssertionError("the lock received no " + Integer.toHexString(event) + Integer.toHexString(sub));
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

    /**
     * The app keeps every lock's settings (etiquette mode, the lock's functions) in a static cache
     * that outlives a test in this JVM; a fresh install starts without it.
     */
    private static void forgetDeviceSettings() {
        try {
            java.lang.reflect.Field f = Settings.class.getDeclaredField("mMapDeviceSettings");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets time pass until the view with this id shows this text, for at most ms. */
    private void passUntilText(int id, String expected, long ms) throws InterruptedException {
        passUntil(() -> {
            View v = shown(id);
            return v instanceof TextView && expected.contentEquals(((TextView) v).getText());
        }, ms);
    }

    /** Lets time pass as pass() does until the condition holds, for at most ms. */
    private void passUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) pass(100);
        assertTrue("still waiting after " + ms + " ms\n" + screen(), condition.getAsBoolean());
    }

    /** The phone has read the lock's protocol version (41: door state, etiquette, double lock). */
    private static boolean versionRead(StandInLock lock) {
        Integer v = KeyManager.getInstance().getKeyWithAddress(lock.id).lockProtocolVersion;
        return v != null && v >= 41;
    }

    /** Lets time pass on the main clock while the app and the lock run, drawing each step. */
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
