/*
 * Checks that PIN code schedules set on a code's edit screen reach the simulated lock in its own
 * byte layout and come back on screen. The lock starts in advanced mode holding one user code in
 * slot 1, listed as "Key 1"; a weekly schedule is set first, then replaced by a date range, and
 * the lock's stored bytes are compared after each save. A second test only checks the time
 * picker's title at noon.
 */
package com.alneza.smartliving.ui.main.deviceset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TimePicker;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/** When a PIN code opens the lock: weekly (28/29) or within a date range (61/62). */
public class PinScheduleTest extends AppTestBase {

    @Before
    public void registeredLock() {
        frontDoor();
        lock.settings |= 0x01;  // advanced mode: a list of PIN codes
        // The code is added before advertise so it is already in the lock when the app first reads
        // the list.
        lock.addUserCode(1, "13579");
        lock.advertise();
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
        // The day buttons toggle and today's day starts selected, so a day is tapped only when its
        // state differs from the wanted one; tapping blindly would flip today's state whatever it
        // should be.
        for (int day : days) {  // Monday and Wednesday only (today comes preselected)
            boolean wanted = day == R.id.schedule_duration_type2_day_mon || day == R.id.schedule_duration_type2_day_wed;
            if (shown(day).isSelected() != wanted) tap(day);
        }
        pickTime(R.id.schedule_duration_type2_period_start, 8, 50);
        // 17:10 minus 08:50 borrows an hour: 8 h 20 min, which the lock expects in BCD as 0820
        // after the start 0850.
        pickTime(R.id.schedule_duration_type2_period_end, 17, 10);  // an end minute below the start's
        tap(R.id.appbar_right_text);
        pass(2000);
        // action FF, user 0001, slot 1, Mon+Wed, 08:50 for 8 h 20 min (BCD)
        assertArrayEquals(NCrypto.hexStringToByteArray("FF0001012808500820"), lock.schedule(true, "0001", 1));
        assertEquals("Repeat on days", text(R.id.device_set_passwd_item_edit_schedule_status));
        // The day list keeps a trailing space after the last day, so the expected text has it too.
        assertEquals("Mon, Wed ", text(R.id.device_set_passwd_item_edit_schedule_info_text));
        // The 12-hour display turns 08:50 into AM 8:50 and 17:10 into PM 5:10.
        assertEquals("AM 8:50 ~ PM 5:10", text(R.id.device_set_passwd_item_edit_schedule_info_time));

        tap(R.id.device_set_passwd_item_edit_schedule_menu);
        pass(500);
        tap(R.id.schedule_duration_type3);
        // Only hour and minute are picked, so the range starts and ends on the date the picker
        // opens with.
        pickTime(R.id.schedule_duration_type3_period_start, 8, 0);  // today, as the picker's calendar shows
        pickTime(R.id.schedule_duration_type3_period_end, 20, 15);
        tap(R.id.appbar_right_text);
        pass(3000);
        // Expected times are now with the picked hour and minute; seconds stay as they are, which
        // is why the checks below compare whole minutes.
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 8);
        start.set(Calendar.MINUTE, 0);
        end.set(Calendar.HOUR_OF_DAY, 20);
        end.set(Calendar.MINUTE, 15);
        byte[] range = lock.schedule(false, "0001", 1);
        assertNotNull("no date range in the lock", range);
        // Bytes 4 to 7 of the stored range hold the start in seconds since the epoch and bytes 8
        // to 11 the end; dividing by 60 and the calendar's millis by 60000 compares both in
        // minutes.
        assertEquals(start.getTimeInMillis() / 60000, NCrypto.intFromByteArray(Arrays.copyOfRange(range, 4, 8)) / 60);
        assertEquals(end.getTimeInMillis() / 60000, NCrypto.intFromByteArray(Arrays.copyOfRange(range, 8, 12)) / 60);
        // Saving a date range must also drop the weekly schedule, so schedule(true, ...) must find
        // none.
        assertNull("the weekly schedule was not cleared", lock.schedule(true, "0001", 1));
        // the code is opened again to read what the lock now holds
        tap(R.id.appbar_left_back);
        pass(1000);
        tap("Key 1");
        pass(2000);
        // The period shows both ends in this pattern, joined by " ~ " and a line break.
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        assertEquals("For a period", text(R.id.device_set_passwd_item_edit_schedule_status));
        assertEquals(f.format(start.getTime()) + " ~ \n" + f.format(end.getTime()),
                text(R.id.device_set_passwd_item_edit_schedule_info_time));
    }

    @Test
    public void aTimeAtNoonIsTitledTwelve() throws Exception {
        openSettings();
        tap(R.id.device_settings_section_passwd_user_base);
        pass(1500);
        tap("Key 1");
        pass(2000);
        tap(R.id.device_set_passwd_item_edit_schedule_menu);
        pass(500);
        tap(R.id.schedule_duration_type2);
        tap(R.id.schedule_duration_type2_period_start);
        TimePicker picker = (TimePicker) shown(R.id.popup_time_picker);
        picker.setHour(12);
        picker.setMinute(30);
        // At 12:30 the title must read PM 12, the noon edge of the 12-hour conversion.
        assertEquals(string(R.string.pm) + " 12:30", text(R.id.popup_title));
    }

    /** Opens the row's picker, turns its time wheels and confirms. */
    private void pickTime(int row, int hour, int minute) throws InterruptedException {
        // setHour takes a 24-hour value, so 17 means 5 PM.
        tap(row);
        TimePicker picker = (TimePicker) shown(R.id.popup_time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        tap(R.id.popup_ok);
    }
}
