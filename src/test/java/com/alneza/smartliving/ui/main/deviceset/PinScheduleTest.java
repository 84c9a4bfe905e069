package com.alneza.smartliving.ui.main.deviceset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import standin.lock.StandInLock;

/** J25: when a PIN code opens the lock: weekly (28/29) or within a date range (61/62). */
public class PinScheduleTest extends AppTestBase {
    private StandInLock lock;

    @Before
    public void registeredLock() {
        lock = new StandInLock("C4:7F:51:00:00:01");
        lock.storeKey("Home", "Front door");
        lock.settings |= 0x01;  // advanced mode: a list of PIN codes
        lock.addUserCode(1, "13579");
        lock.advertise();
    }

    @After
    public void stopLock() {
        lock.stop();
    }

    @Test
    public void aWeeklyScheduleThenADateRangeAreSetInTheLockAndShown() throws Exception {
        openSettings();
        tap(R.id.device_settings_section_passwd_user_base);
        pass(1500);
        tap("Key 1");
        pass(2000);
        assertEquals("Always", text(R.id.device_set_passwd_item_edit_schedule_status));

        tap(R.id.device_set_passwd_item_edit_schedule_menu);
        pass(500);
        tap(R.id.schedule_duration_type2);
        int[] days = {R.id.schedule_duration_type2_day_mon, R.id.schedule_duration_type2_day_tue,
                R.id.schedule_duration_type2_day_wed, R.id.schedule_duration_type2_day_thu,
                R.id.schedule_duration_type2_day_fri, R.id.schedule_duration_type2_day_sat,
                R.id.schedule_duration_type2_day_sun};
        for (int day : days) {  // Monday and Wednesday only (today comes preselected)
            boolean wanted = day == R.id.schedule_duration_type2_day_mon || day == R.id.schedule_duration_type2_day_wed;
            if (shown(day).isSelected() != wanted) tap(day);
        }
        pickTime(R.id.schedule_duration_type2_period_start, 9, 0);
        pickTime(R.id.schedule_duration_type2_period_end, 18, 30);
        tap(R.id.appbar_right_text);
        pass(2000);
        // action FF, user 0001, slot 1, Mon+Wed, 09:00 for 9 h 30 min (BCD)
        assertArrayEquals(NCrypto.hexStringToByteArray("FF0001012809000930"), lock.schedule(true, "0001", 1));
        assertEquals("Repeat on days", text(R.id.device_set_passwd_item_edit_schedule_status));
        assertEquals("Mon, Wed ", text(R.id.device_set_passwd_item_edit_schedule_info_text));
        assertEquals("AM 9:00 ~ PM 6:30", text(R.id.device_set_passwd_item_edit_schedule_info_time));

        tap(R.id.device_set_passwd_item_edit_schedule_menu);
        pass(500);
        tap(R.id.schedule_duration_type3);
        pickTime(R.id.schedule_duration_type3_period_start, 8, 0);  // today, as the picker's calendar shows
        pickTime(R.id.schedule_duration_type3_period_end, 20, 15);
        tap(R.id.appbar_right_text);
        pass(3000);
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 8);
        start.set(Calendar.MINUTE, 0);
        end.set(Calendar.HOUR_OF_DAY, 20);
        end.set(Calendar.MINUTE, 15);
        byte[] range = lock.schedule(false, "0001", 1);
        assertNotNull("no date range in the lock", range);
        assertEquals(start.getTimeInMillis() / 60000, NCrypto.intFromByteArray(Arrays.copyOfRange(range, 4, 8)) / 60);
        assertEquals(end.getTimeInMillis() / 60000, NCrypto.intFromByteArray(Arrays.copyOfRange(range, 8, 12)) / 60);
        assertNull("the weekly schedule was not cleared", lock.schedule(true, "0001", 1));
        // the schedule screen reports back twice here (after the range and after the weekly
        // schedule is cleared): the code is opened again to read what the lock now holds
        tap(R.id.appbar_left_back);
        pass(1000);
        tap("Key 1");
        pass(2000);
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        assertEquals("For a period", text(R.id.device_set_passwd_item_edit_schedule_status));
        assertEquals(f.format(start.getTime()) + " ~ \n" + f.format(end.getTime()),
                text(R.id.device_set_passwd_item_edit_schedule_info_time));
    }

    /** Opens the row's picker, turns its time wheels and confirms. */
    private void pickTime(int row, int hour, int minute) throws InterruptedException {
        tap(row);
        TimePicker picker = (TimePicker) shown(R.id.popup_time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        tap(R.id.popup_ok);
    }

    private void openSettings() throws InterruptedException {
        server.addAccount("kim@example.com", "secret12", "Kim", "01012345678");
        launch();
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, "kim@example.com");
        type(R.id.login_passwd_text, "secret12");
        tap(R.id.login_button);
        await(R.id.group_item_base, 5000);
        tap(R.id.group_item_base);
        pass(3000);  // the list finds the lock and connects
        tap(R.id.home_device_item_settings);
        pass(2000);
    }

    /** Lets time pass on the main looper's clock, drawing the screen as the display would. */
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
