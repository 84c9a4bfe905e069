package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J13: the Home tab's group list and the group sheet: rename, icon, delete. */
public class GroupsTest extends AppTestBase {

    @Test
    public void renameChangeTheIconOfAndDeleteAGroup() throws Exception {
        server.addAccount("groups", "pass1234", "Group User", "01012345678");
        forgetStoredDevices();
        registeredLock("Garage", "A1B2C3D4E5F6", "Front door");
        signIn("groups", "pass1234");

        awaitText("Garage", 3000);
        awaitText(string(R.string.doorlock) + " 1", 1000);

        tap(R.id.group_item_more);
        tapInSheet(R.id.bottom_sheet_group_menu_01);
        assertEquals(string(R.string.TOST_COMPONENT_TITLE_59_5), ((android.widget.TextView) shown(R.id.appbar_center_title)).getText().toString());
        type(R.id.ex_edittext_input, "Office");
        tap("Save");
        awaitText("Office", 2000);
        assertNull(shownText("Garage"));

        tap(R.id.group_item_more);
        tapInSheet(R.id.bottom_sheet_group_menu_02);
        tap(R.id.view_place_selector_group_3);
        tap("Save");
        await(R.id.main_home_group_list, 2000);
        ImageView icon = (ImageView) shown(R.id.group_item_image);
        assertEquals(R.drawable.s68_ico14_group_3, shadowOf(icon.getDrawable()).getCreatedFromResId());

        tap(R.id.group_item_more);
        tapInSheet(R.id.bottom_sheet_group_menu_05);
        awaitText(string(R.string.DIALOG_TEXT_61_6), 1000);
        tap(R.id.popup_ok);
        await(R.id.main_home_new_device_base, 2000);
        assertNull(shownText("Office"));
        assertNull(KeyManager.getInstance().getKeyWithAddress("A1B2C3D4E5F6"));
    }

    /** Stores a lock and its group the way a lock registration leaves them (KeyManager, GroupManager). */
    private void registeredLock(String groupName, String address, String lockName) throws Exception {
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

    /** Taps a row of the bottom sheet on top. */
    private void tapInSheet(int id) throws InterruptedException {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        View row = sheet.findViewById(id);
        assertNotNull(row);
        row.performClick();
        settle();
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
