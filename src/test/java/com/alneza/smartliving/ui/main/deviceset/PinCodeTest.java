package com.alneza.smartliving.ui.main.deviceset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.commonui.view.ExEditText2;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;

/** J24: PIN codes kept in the lock, set from its settings screen over Bluetooth. */
public class PinCodeTest extends AppTestBase {

    @Before
    public void registeredLock() {
        frontDoor().advertise();
    }

    @Test
    public void userVisitorAndOneTimePinsAreStoredInTheLockAndSharedBySms() throws Exception {
        openSettings();
        assertEquals("Not used", text(R.id.device_settings_section_passwd_visitor_state));

        setPin(R.id.device_settings_section_passwd_user_base, R.id.device_set_passwd_user_use_base, "2580", 1);
        assertShared(R.id.device_set_passwd_user_share, R.string.pincode_share_03, "2580");
        tap(R.id.appbar_left_back);
        pass(1500);

        setPin(R.id.device_settings_section_passwd_visitor, R.id.device_set_passwd_visitor_use_base, "4321", 2);
        tap(R.id.appbar_left_back);
        pass(1500);
        assertEquals("", text(R.id.device_settings_section_passwd_visitor_state));

        setPin(R.id.device_settings_section_passwd_one_time_base, R.id.device_set_passwd_one_time_use_base, "9876", 0xF0);
        assertShared(R.id.device_set_passwd_one_time_share, R.string.pincode_share_02, "9876");
        tap(R.id.appbar_left_back);
        pass(1500);
        assertEquals("", text(R.id.device_settings_section_passwd_one_time_state));
    }

    /**
     * Advanced mode: the PIN codes are a list read from the lock (74B1), refreshed when the lock
     * reports a code added (31) or deleted (32).
     */
    @Test
    public void advancedModeListsAddsEditsAndDeletesPins() throws Exception {
        lock.settings |= 0x01;
        openSettings();
        tap(R.id.device_settings_section_passwd_user_base);
        pass(1500);

        tap(R.id.device_set_passwd_user_add_passwd);
        ((ExEditText2) shown(R.id.passwd_user_add_user_passwd)).getEditTextWidget().setText("13579");
        tap(R.id.appbar_right_text);
        pass(1500);
        assertEquals("13579", lock.userCode(1));
        assertNotNull(shownText("Key 1"));

        tap("Key 1");
        pass(1500);
        assertEquals("13579", ((ExEditText2) shown(R.id.device_set_passwd_item_edit_settings_passwd)).getInputText().toString());
        ((ExEditText2) shown(R.id.device_set_passwd_item_edit_settings_passwd)).getEditTextWidget().setText("24680");
        type(R.id.ex_edittext_input, "Mom");
        tap(R.id.appbar_right_text);
        pass(1500);
        assertEquals("24680", lock.userCode(1));
        assertNotNull(shownText("Mom"));

        tap(R.id.appbar_right_text);  // Edit
        tap("Mom");
        tap(R.id.appbar_right_text);  // Delete
        tap(R.id.popup_ok);
        pass(1500);
        assertNull(lock.userCode(1));
        assertNull(shownText("Mom"));
    }

    /** From the settings, the PIN screen this row opens: its switch turned on, this code saved, and the lock keeping it in this slot. */
    private void setPin(int row, int useSwitch, String code, int slot) throws InterruptedException {
        tap(row);
        pass(1500);
        tap(useSwitch);
        type(R.id.ex_edittext2_input, code);
        tap(R.id.appbar_right_text);
        pass(1500);
        assertEquals(code, lock.userCode(slot));
    }

    /** The share button with this id hands the share chooser this message, with Kim's name and this code. */
    private void assertShared(int shareButton, int message, String code) throws InterruptedException {
        tap(shareButton);
        assertEquals(string(message, "Kim", code), sharedText());
    }

    /** The text of the message the app hands to the share chooser (SMS and the like). */
    private String sharedText() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing shared", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
