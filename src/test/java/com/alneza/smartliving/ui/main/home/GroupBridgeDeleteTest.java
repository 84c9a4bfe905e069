/*
 * Sets up a lock whose group has a bridge registered under a server account, then deletes that
 * bridge from the group sheet. After the delete is confirmed, the test waits for the
 * not-existing-bridge message. It then checks that the server's control log, the server's bridge
 * status and the phone's key all show the bridge gone, and that the group row has lost its bridge
 * badge.
 */
package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.bridge.StandInBridge;

/** The group sheet deletes the group's bridge (V2 BRIDGE_DELETE, then the status polled until it is gone). */
public class GroupBridgeDeleteTest extends AppTestBase {

    @Before
    public void groupWithABridge() {
        frontDoor();
        bridge = new StandInBridge("C4:7F:51:00:B0:01", server);
        server.addAccount("kim@example.com", "secret12", "Kim", "01012345678");
        // The account is added first, because this registration names it.
        bridge.storeRegistration(lock, "kim@example.com");
    }

    @Test
    public void theGroupSheetDeletesTheBridge() throws Exception {
        logIn(R.id.group_item_bridge_badge);

        tap(R.id.group_item_more);
        // The sheet is a dialog outside the activity's view tree, so its delete row is found on
        // the latest dialog directly.
        Dialog sheet = ShadowDialog.getLatestDialog();
        View delete = sheet.findViewById(R.id.bottom_sheet_group_menu_04);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        settle();
        awaitText(string(R.string.DIALOG_TEXT_61_3), 1000);
        tap(R.id.popup_ok);

        awaitText(string(R.string.ERROR_NOT_EXISTING_BRIDGE), 6000);  // the polled status finds it gone
        // The control log records a delete of the bridge with the lock and value fields empty.
        assertTrue(server.controls().toString(), server.controls().contains("D brdg " + bridge.id + " - - -"));
        assertNull(server.bridgeStatus(bridge.id));
        KeyData key = KeyManager.getInstance().getKeyWithAddress(lock.id);
        assertNull(key.bridge_bdaddr);
        // The phone's key keeps no bridge address and returns to registration status 0.
        assertEquals(0, (int) key.bridge_reg_status);
        tap(R.id.popup_ok);
        assertNull(shown(R.id.group_item_bridge_badge));
        assertNotNull(shown(R.id.group_item_base));
    }
}
