package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.common.DatabaseManager;
import com.alneza.smartliving.common.tables.EventTable;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.lock.StandInLock;

/** J20: what the lock reports by itself (alarms, credential use, a deleted key) reaches the list and the events DB. */
public class LockEventsTest extends AppTestBase {
    private static final int FINGERPRINT = 0x02;
    private StandInLock lock;

    @Before
    public void registeredLock() {
        lock = new StandInLock("C4:7F:51:00:00:01");
        lock.storeKey("Home", "Front door");
        lock.advertise();
    }

    @After
    public void stopLock() {
        lock.stop();
    }

    @Test
    public void knobDoorAndFingerprintAtTheLockShowOnTheRowAndGoToTheEventsDb() throws Exception {
        openDeviceList();
        assertEquals("Locked", text(R.id.home_device_item_lock_state_text));

        lock.turnKnob(false);
        passUntil(() -> storedEvents().contains(latestLogEntry()), 5000);
        assertEquals("Unlocked", text(R.id.home_device_item_lock_state_text));

        lock.setDoorOpen(true);
        passUntilText(R.id.home_device_item_door_state_text, "Open", 3000);
        lock.setDoorOpen(false);
        lock.turnKnob(true);
        passUntilText(R.id.home_device_item_lock_state_text, "Locked", 3000);
        assertEquals("Closed", text(R.id.home_device_item_door_state_text));

        lock.enrolAtLock(FINGERPRINT, 3);
        lock.unlockWithCredential(FINGERPRINT, 3);
        passUntilText(R.id.home_device_item_lock_state_text, "Unlocked", 3000);
        String fingerprintEntry = latestLogEntry();
        assertEquals("57", fingerprintEntry.substring(0, 2));
        passUntil(() -> storedEvents().contains(fingerprintEntry), 5000);
    }

    @Test
    public void aKeyDeletedAtTheLockIsDeletedOnThePhoneAtTheNextConnection() throws Exception {
        openDeviceList();
        assertEquals("Locked", text(R.id.home_device_item_lock_state_text));

        lock.deleteKeyAtLock();
        passUntil(() -> shown(R.id.home_device_item_disconnected_image) != null, 3000);
        pullToRefresh(R.id.main_home_device_swipe_refresh);
        passUntil(() -> shown(R.id.main_home_empty_device) != null, 5000);

        assertNull(KeyManager.getInstance().getKeyWithAddress(lock.id));
        assertNull(GroupManager.getInstance().getGroupByName("Home"));
        assertNull(shown(R.id.device_item_base));
        assertNotNull(shown(R.id.main_home_empty_device));
    }

    private void openDeviceList() throws InterruptedException {
        server.addAccount("kim@example.com", "secret12", "Kim", "01012345678");
        launch();
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, "kim@example.com");
        type(R.id.login_passwd_text, "secret12");
        tap(R.id.login_button);
        await(R.id.group_item_base, 5000);
        tap(R.id.group_item_base);
        passUntil(() -> versionRead(lock), 15000);  // connected; the lock's protocol version (door state from 41) read
    }

    private String latestLogEntry() {
        List<byte[]> log = lock.eventLog();
        return NCrypto.byteArrayToHexString(log.get(log.size() - 1));
    }

    private List<String> storedEvents() {
        List<String> raw = new ArrayList<>();
        List<ContentValues> rows = DatabaseManager.getInstance().selectEvent(lock.id, lock.keySlot);
        for (ContentValues row : rows != null ? rows : new ArrayList<ContentValues>()) {
            raw.add(row.getAsString(EventTable.RAW_DATA));
        }
        return raw;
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

    /** A pull down on the list; the spinner's end, which needs drawn frames, is played here. */
    private void pullToRefresh(int id) throws InterruptedException {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) shown(id);
        float x = swipe.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 10 + i * 80, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, 810, 0));
        assertTrue(swipe.isRefreshing());
        try {
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }
}
