/*
 * Takes one group through the Home tab's group sheet: rename it, change its icon, then delete it.
 * A server account and a locally registered lock in group Garage exist before sign-in, so the list
 * opens on that group. Each step reopens the sheet from the row's more button and waits for the
 * list to redraw before checking.
 */
package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving3.R;

import org.junit.Test;

/** The Home tab's group list and the group sheet: rename, icon, delete. */
public class GroupsTest extends AppTestBase {

    @Test
    public void renameChangeTheIconOfAndDeleteAGroup() throws Exception {
        server.addAccount("groups", "pass1234", "Group User", "01012345678");
        registeredLock("Garage", "A1B2C3D4E5F6", "Front door");
        signIn("groups", "pass1234");

        awaitText("Garage", 3000);
        awaitText(string(R.string.doorlock) + " 1", 1000);

        tap(R.id.group_item_more);
        tapInSheet(R.id.bottom_sheet_group_menu_01);
        assertEquals(string(R.string.TOST_COMPONENT_TITLE_59_5), text(R.id.appbar_center_title));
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
        // The icon is checked by the drawable resource it was created from, which must be the one
        // for the third place in the selector.
        assertEquals(R.drawable.s68_ico14_group_3, shadowOf(icon.getDrawable()).getCreatedFromResId());

        tap(R.id.group_item_more);
        tapInSheet(R.id.bottom_sheet_group_menu_05);
        awaitText(string(R.string.DIALOG_TEXT_61_6), 1000);
        tap(R.id.popup_ok);
        // Deleting the only group brings back the new-device view, and the lock's key on the phone
        // is removed along with the group.
        await(R.id.main_home_new_device_base, 2000);
        assertNull(shownText("Office"));
        assertNull(KeyManager.getInstance().getKeyWithAddress("A1B2C3D4E5F6"));
    }
}
