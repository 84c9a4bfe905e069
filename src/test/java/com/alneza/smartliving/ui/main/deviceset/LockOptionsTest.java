package com.alneza.smartliving.ui.main.deviceset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.lock.StandInLock;

/**
 * A door lock's auto-lock, double-check lock, unlock notification, voice language and volume,
 * and a lever lock's auto-lock time, set over Bluetooth: the lock keeps them and the settings show
 * them when read back.
 */
public class LockOptionsTest extends AppTestBase {
    private StandInLock door;
    private StandInLock lever;

    @Before
    public void aDoorLockAndALeverLock() {
        door = new StandInLock("C4:7F:51:00:00:01");
        door.storeKey("Home", "Front door");
        door.language = 1;            // Korean; Korean, English and Chinese supported
        door.functions[12] |= 0x80;   // double-check lock supported
        door.advertise();
        lever = new StandInLock("C4:7F:51:00:00:02");
        lever.productId = "FFFF180A";
        lever.storeKey("Home", "Back door");
    }

    @After
    public void stopLocks() {
        door.stop();
        lever.stop();
    }

    @Test
    public void optionsSetOnTheScreensAreKeptByTheLockAndReadBack() throws Exception {
        logIn();
        tap(R.id.group_item_base);
        passUntil(() -> versionRead(door), 15000);  // connected; its protocol version read
        // The list asks one lock at a time for its version (runLaterOnce): the lever lock comes
        // into range after it.
        lever.advertise();
        pullToRefresh(R.id.main_home_device_swipe_refresh);
        passUntil(lever::isConnected, 10000);
        pass(1000);

        tapOnRow("Front door", R.id.home_device_item_settings);
        passUntilText(R.id.device_settings_section_etc_lang_text, "Korean", 8000);
        assertTrue(switchAt(R.id.device_settings_section_etc_auto_lock).isChecked());
        assertFalse(switchAt(R.id.device_settings_section_etc_2x_switch).isChecked());
        assertFalse(switchAt(R.id.device_settings_section_etc_lock_noti).isChecked());

        tap(R.id.device_settings_section_etc_auto_lock);
        passUntilToast(string(R.string.device_settings_05));
        tap(R.id.device_settings_section_etc_2x_switch);
        passUntilToast(string(R.string.device_settings_section_etc_double_lock_toast));
        tap(R.id.device_settings_section_etc_lock_noti);
        passUntilToast(string(R.string.device_settings_section_etc_notification_toast));

        tap(R.id.device_settings_section_etc_lang);
        tap("English");
        passUntilToast(string(R.string.TOST_POP_UP_43_7));
        tap(R.id.appbar_left_back);
        passUntilText(R.id.device_settings_section_etc_lang_text, "English", 8000);

        tap(R.id.device_settings_section_etc_volume);
        slideToTheEnd((SeekBar) shown(R.id.device_set_volume_seekbar));
        passUntilToast(string(R.string.TOST_POP_UP_44_4));
        tap(R.id.appbar_left_back);
        passUntilText(R.id.device_settings_section_etc_volume_text, "High", 8000);

        // read back from the lock
        tap(R.id.appbar_left_back);
        pass(1000);
        int reads = count(door, 0x74, 0xB2);
        tapOnRow("Front door", R.id.home_device_item_settings);
        passUntilAsked(door, 0x74, 0xB2, reads);
        assertFalse(switchAt(R.id.device_settings_section_etc_auto_lock).isChecked());
        assertTrue(switchAt(R.id.device_settings_section_etc_2x_switch).isChecked());
        assertTrue(switchAt(R.id.device_settings_section_etc_lock_noti).isChecked());
        assertEquals("English", text(R.id.device_settings_section_etc_lang_text));
        assertEquals("High", text(R.id.device_settings_section_etc_volume_text));
        tap(R.id.appbar_left_back);
        pass(1000);

        // the lever lock's auto-lock time
        tapOnRow("Back door", R.id.home_device_item_settings);
        passUntilText(R.id.device_settings_section_etc_auto_lock2_info, "10 sec", 8000);
        tap(R.id.device_settings_section_etc_auto_lock2_base);
        assertTrue(switchAt(R.id.device_set_auto_lock_switch).isChecked());
        tap("30 sec");
        passUntilToast(string(R.string.device_settings_04));
        tap(R.id.appbar_left_back);
        passUntilText(R.id.device_settings_section_etc_auto_lock2_info, "30 sec", 8000);
        tap(R.id.appbar_left_back);
        pass(500);
    }

    /** Taps the view with this id in the device list's row of this lock. */
    private void tapOnRow(String lockName, int id) throws InterruptedException {
        View row = shownText(lockName);
        assertNotNull("no row of " + lockName + "\n" + screen(), row);
        while (row.getId() != R.id.device_item_base) row = (View) row.getParent();
        row.findViewById(id).performClick();
        settle();
    }

    /** Drags the bar's thumb to its end and lets go. */
    private void slideToTheEnd(SeekBar bar) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f, from = bar.getPaddingLeft(), to = bar.getWidth() - bar.getPaddingRight();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        settle();
    }

    /** Lets time pass until the latest toast says this, for at most 3 s. */
    private void passUntilToast(String expected) throws InterruptedException {
        passUntil(() -> expected.equals(lastToast()), 3000);
    }

    private String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
    }

    private CompoundButton switchAt(int id) {
        View v = shown(id);
        assertNotNull("not shown\n" + screen(), v);
        return (CompoundButton) v;
    }

    /** Lets time pass until the lock was asked for this more than before times, then lets the screen draw. */
    private void passUntilAsked(StandInLock lock, int event, int sub, int before) throws InterruptedException {
        passUntil(() -> count(lock, event, sub) > before, 8000);
        pass(500);
    }

    private static int count(StandInLock lock, int event, int sub) {
        int n = 0;
        for (NMessage m : lock.requests()) {
            if (m.source == (byte) 0xA0 && (m.event & 0xFF) == event && (m.subEvent & 0xFF) == sub) n++;
        }
        return n;
    }
}
