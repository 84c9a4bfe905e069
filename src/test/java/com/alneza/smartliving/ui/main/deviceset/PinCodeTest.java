package com.alneza.smartliving.ui.main.deviceset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.commonui.view.ExEditText2;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** PIN codes kept in the lock, set from its settings screen over Bluetooth. */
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
        // the app already runs unrestricted in the background, so it asks for nothing at sign-in
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);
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
        tap(R.id.device_set_passwd_item_edit_image);  // a photo from the gallery, then backed out of the cropper
        tapInSheet(R.id.bottom_sheet_lock_photo_menu_02);
        answer(Intent.ACTION_CHOOSER, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        answer("PhotoCropperActivity", Activity.RESULT_CANCELED, null);
        assertNotNull("the edit screen is gone\n" + screen(), shown(R.id.device_set_passwd_item_edit_image));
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

    /** The activity the app started for a result (action or class name) ends with this code and data. */
    private void answer(String what, int resultCode, Intent data) throws InterruptedException {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("nothing was started for " + what, started);
        String got = started.intent.getComponent() != null ? started.intent.getComponent().getClassName() : started.intent.getAction();
        assertTrue("started " + got + " " + started.intent, got != null && got.endsWith(what));
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        settle();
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
