package com.alneza.smartliving.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J12: the four bottom tabs of the main screen, and back twice to leave the app. */
public class MainTabsTest extends AppTestBase {

    @Test
    public void tabsSwitchTheScreenAndBackTwiceLeavesTheApp() throws Exception {
        server.addAccount("tabs", "pass1234", "Tab User", "01012345678");
        forgetStoredDevices();
        signIn("tabs", "pass1234");

        await(R.id.appbar_center_logo, 3000);
        tap("Favorite");
        await(R.id.favorite_guide_image, 2000);
        assertTrue(shown(R.id.bottom_tab_02_text).isSelected());
        assertFalse(shown(R.id.bottom_tab_01_text).isSelected());
        tap("Smart");
        assertEquals("Smart Unlock", ((android.widget.TextView) await(R.id.appbar_center_title, 2000)).getText().toString());
        await(R.id.smart_empty, 2000);
        tap("More");
        awaitText("Tab User", 2000);
        assertTrue(shown(R.id.bottom_tab_04_text).isSelected());
        tap("Home");
        await(R.id.appbar_center_logo, 2000);

        activity.onBackPressed();
        settle();
        assertEquals(string(R.string.back_button_toast_for_app_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        later(2100); // the second press must follow within 2 s
        activity.onBackPressed();
        settle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        settle();
        assertTrue(activity.isFinishing());
    }

    /** Lets ms of app time pass (the main looper's clock), then lets the app settle. */
    private void later(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** The key and group managers keep static state; start each test from this test's (empty) storage. */
    private static void forgetStoredDevices() throws Exception {
        for (Object[] f : new Object[][]{{KeyManager.class, "KEY_INFO_CACHE"}, {KeyManager.class, "mInstance"},
                {GroupManager.class, "GROUP_INFO"}, {GroupManager.class, "mInstance"}}) {
            java.lang.reflect.Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        GroupManager.initialize(RuntimeEnvironment.getApplication());
        KeyManager.initialize(RuntimeEnvironment.getApplication());
    }

    private void signIn(String id, String password) throws InterruptedException {
        launch();
        tap(await(R.id.permission_ok, 3000).getId());
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, id);
        type(R.id.login_passwd_text, password);
        tap(R.id.login_button);
        await(R.id.main_tab, 5000);
    }
}
