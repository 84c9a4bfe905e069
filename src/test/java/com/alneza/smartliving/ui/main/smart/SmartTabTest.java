package com.alneza.smartliving.ui.main.smart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J29: the Smart tab lists the locks with smart unlock on; edit, tick, turn off. */
public class SmartTabTest extends AppTestBase {

    @Test
    public void tickedLocksHaveSmartUnlockTurnedOff() throws Exception {
        server.addAccount("smart", "pass1234", "Smart User", "01012345678");
        forgetStoredDevices();
        registeredLock("Garage", "A1B2C3D4E5F6", "Front door").setAutoUnlock(37.5665, 126.978);
        registeredLock("Garage", "A1B2C3D4E5F7", "Back door").setAutoUnlock(37.5665, 126.978);
        registeredLock("Garage", "A1B2C3D4E5F8", "Side door");
        KeyManager.getInstance().save();
        signIn("smart", "pass1234");

        tap("Smart");
        awaitText("Front door", 2000);
        assertNotNull(shownText("Back door"));
        assertNull(shownText("Side door"));
        assertNotNull(shownText("Garage"));

        tap(string(R.string.cancellation));            // edit mode
        assertFalse(shown(R.id.appbar_right_text).isEnabled());
        tap("Back door");                               // tick
        assertTrue(shown(R.id.smart_list_item_check).isSelected());
        tap(string(R.string.cancellation));
        awaitText(string(R.string.DIALOG_TEXT_15_3), 1000);
        tap(R.id.popup_ok);

        awaitText("Front door", 1000);
        assertNull(shownText("Back door"));
        assertFalse(KeyManager.getInstance().getKeyWithAddress("A1B2C3D4E5F7").autoUnlock());
        assertTrue(KeyManager.getInstance().getKeyWithAddress("A1B2C3D4E5F6").autoUnlock());
    }

    private KeyData registeredLock(String groupName, String address, String lockName) throws Exception {
        GroupData group = GroupManager.getInstance().getGroupByName(groupName);
        if (group == null) {
            group = GroupData.createGroup(0, groupName, null);
            GroupManager.getInstance().addGroup(group);
        }
        KeyData key = new KeyData();
        key.module_bdaddr = address;
        key.lock_name = lockName;
        key.group_id = group.id;
        key.moduleUniqueKey = "00112233445566778899AABBCCDD";
        key.counter_keys = "0102030405060708090A0B0C0D0E0F10";
        key.reg_time = KeyData.getRegTime();
        KeyManager.getInstance().addKey(key);
        group.addDevice(address);
        GroupManager.getInstance().save();
        return key;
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
