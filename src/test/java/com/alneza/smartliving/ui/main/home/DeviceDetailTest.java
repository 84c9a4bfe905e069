package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.lock.StandInLock;

/** J17: the device detail's etiquette mode, push alerts and deleting the lock, over Bluetooth. */
public class DeviceDetailTest extends AppTestBase {
    private static final String USER = "kim@example.com";
    private StandInLock lock;

    @Before
    public void registeredLock() {
        forgetDeviceSettings();
        lock = new StandInLock("C4:7F:51:00:00:01");
        lock.storeKey("Home", "Front door");
        lock.advertise();
    }

    @After
    public void stopLock() {
        forgetDeviceSettings();
        lock.stop();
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
        assertEquals(0x02, last(lock.requests(), 0x10).data[0]);

        // push alerts off: the server records the key's flag
        tap(R.id.home_device_button_03);
        passUntil(() -> shown(R.id.home_device_button_03).isSelected(), 3000);
        assertFalse(server.lockKey(USER, lock.id).get("is_push_alert").getAsBoolean());

        // delete: confirmed, the server's key, the phone's key and its now empty group go
        tap(R.id.appbar_right_more);
        tapInSheet("Delete");
        tap(string(R.string.ok));
        passUntil(() -> shown(R.id.home_device_lock_state_text) == null, 3000);
        assertNull(server.lockKey(USER, lock.id));
        assertNull(KeyManager.getInstance().getKeyWithAddress(lock.id));
        assertNull(GroupManager.getInstance().getGroupByName("Home"));
        assertNull(shown(R.id.home_device_lock_state_text));
        assertNull(shown(R.id.group_item_base));
    }

    private static NMessage last(List<NMessage> messages, int event) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if ((messages.get(i).event & 0xFF) == event) return messages.get(i);
        }
        throw new AssertionError("the lock received no " + Integer.toHexString(event));
    }

    /** Taps the row with this text on the bottom sheet shown on top. */
    private void tapInSheet(String text) throws InterruptedException {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue("no sheet shown\n" + screen(), sheet != null && sheet.isShowing());
        View v = findText(sheet.getWindow().getDecorView(), text);
        assertNotNull("\"" + text + "\" is not on the sheet", v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = findText(((ViewGroup) v).getChildAt(i), text);
                if (c != null) return c;
            }
        }
        return null;
    }

    private void logIn() throws InterruptedException {
        server.addAccount(USER, "secret12", "Kim", "01012345678");
        launch();
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, USER);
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
