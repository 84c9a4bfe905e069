/*
 * Sets a screen-lock PIN through the app settings, closes the main activity and starts a new one.
 * It then checks that the lock screen comes before the main tabs, that a wrong PIN is rejected and
 * that the right PIN opens the app. start() builds a MainActivity and makes it the activity the
 * base helpers act on, so every tap, type and await after a call targets the newest instance.
 */
package com.alneza.smartliving.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ScreenLockTest extends AppTestBase {

    @Test
    public void pinSetInAppSettingsLocksTheNextStartAndOnlyTheRightPinOpensIt() throws Exception {
        server.addAccount("lockuser", "abcd1234", "Lee", "1012345678");
        // The first start shows the permission screen before the login. first is kept so that this
        // instance can be taken down later.
        ActivityController<MainActivity> first = start();
        await(R.id.permission_ok, 3000);
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, "lockuser");
        type(R.id.login_passwd_text, "abcd1234");
        tap(R.id.login_button);
        await(R.id.main_tab, 5000);

        // More > app settings > screen lock > PIN on: 1234, then 1234 again to confirm
        tap(R.id.bottom_tab_04_base);
        tap(R.id.more_item_01);
        tap(R.id.more_app_settings_app_lock);
        tap(R.id.app_settings_lock_pincode_switch);
        await(R.id.app_settings_set_keyboard, 2000);
        pin("1234");
        pin("1234");
        assertNull("the PIN screen stayed open", shown(R.id.app_settings_set_keyboard));

        // the app is closed and started again: the lock screen comes first
        first.pause().stop().destroy();
        start();
        await(R.id.screen_lock_keyboard, 5000);
        assertNull(shown(R.id.main_tab));
        assertEquals(string(R.string.screen_lock_prompt), text(R.id.screen_lock_message));

        pin("9999");
        assertEquals(string(R.string.GUIDE_TEXT_47_3), text(R.id.screen_lock_message));
        assertNotNull(shown(R.id.screen_lock_keyboard));
        assertNull(shown(R.id.main_tab));

        pin("1234");
        await(R.id.main_tab, 3000);
    }

    private ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The shared activity field is set before settling; without this the helpers would keep
        // acting on the destroyed instance.
        activity = c.get();
        settle();
        return c;
    }
}
