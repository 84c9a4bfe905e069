/*
 * Registers the second lock of a group to the group's existing bridge from the device detail, then
 * releases it. Setup stores both locks in group Home and advertises only the back door. It
 * registers the bridge with the front door under an account, lets the bridge reach the back door,
 * and turns on the GPS provider. The test connects the back door over Bluetooth, registers it
 * through the detail's more sheet, and waits up to 40 s for the success toast. It checks the key,
 * the lock, the server's module record, the control log and the 74/C4 message, then releases the
 * lock and checks that each record is cleared. Both locks are stopped after every test.
 */
package com.alneza.smartliving.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.bridge.StandInBridge;
import standin.lock.StandInLock;

/** A second lock of a group with a bridge is registered to that bridge from its detail, then released. */
public class LockToBridgeTest extends AppTestBase {
    /**
     * The lock the bridge is registered with; it is never told to advertise here.
     */
    private StandInLock front;
    /**
     * The lock being registered. It advertises, so the list connects to it directly.
     */
    private StandInLock back;

    @Before
    public void groupWithABridgeAndASecondLock() {
        front = new StandInLock("C4:7F:51:00:00:01");
        front.storeKey("Home", "Front door");
        back = new StandInLock("C4:7F:51:00:00:02");
        back.storeKey("Home", "Back door");
        back.advertise();
        bridge = new StandInBridge("C4:7F:51:00:B0:01", server);
        server.addAccount("kim@example.com", "secret12", "Kim", "01012345678");
        bridge.storeRegistration(front, "kim@example.com");
        bridge.reach(back);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopLocks() {
        front.stop();
        back.stop();
    }

    @Test
    public void theDetailRegistersTheLockToTheGroupsBridgeAndReleasesIt() throws Exception {
        logIn(R.id.group_item_base);
        tap(R.id.group_item_base);
        pass(4000);  // the list connects the back door over Bluetooth
        assertTrue(back.isConnected());
        tap("Back door");
        pass(1000);

        menu(R.id.bottom_sheet_device_menu_03, R.string.bottom_sheet_device_more_03_1);
        String done = string(R.string.registration_smart_hub_p8_bridge_toast);
        // Polls in 500 ms steps for up to 40 s of wall-clock time. No toast, or any toast other
        // than the success text, keeps the loop going.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end && !done.equals(toast())) pass(500);
        assertEquals(done, toast());

        KeyData key = KeyManager.getInstance().getKeyWithAddress(back.id);
        // The phone's key, the lock itself and the server's module record must all name the same
        // bridge.
        assertEquals(3, (int) key.bridge_reg_status);
        assertEquals(bridge.id, key.bridge_bdaddr);
        assertEquals(bridge.id, back.bridgeId());
        assertEquals(bridge.id, server.moduleBridge(back.id));
        NMessage c4 = null;
        for (NMessage m : back.requests()) {
            if (m.event == 0x74 && m.subEvent == (byte) 0xC4) c4 = m;
        }
        assertNotNull("the lock got no 74/C4", c4);
        String masterKeys = KeyManager.getInstance().getKeyWithAddress(front.id).counter_keys;
        // The 74/C4 payload must equal the bridge address followed by the front door key's
        // counter_keys, compared as one hex string. If several arrived, the last one is used.
        assertEquals(bridge.id + masterKeys, NCrypto.byteArrayToHexString(c4.data));
        String controls = server.controls().toString();
        assertTrue(controls, controls.contains("X module " + bridge.id + " " + back.id + " control_get_rssi -"));
        assertTrue(controls, controls.contains("A module " + bridge.id + " " + back.id + " - -"));

        menu(R.id.bottom_sheet_device_menu_04, R.string.bottom_sheet_device_more_04_1);
        // Releasing ends with the not-existing-bridge message, followed by the delete control and
        // the cleared server record.
        awaitText(string(R.string.ERROR_NOT_EXISTING_BRIDGE), 5000);
        assertTrue(server.controls().contains("D module " + bridge.id + " " + back.id + " - -"));
        assertNull(server.moduleBridge(back.id));
        // key is the object read before the release, so these checks pass only if the release
        // updates that same KeyData instance.
        assertEquals(0, (int) key.bridge_reg_status);
        assertNull(key.bridge_bdaddr);
    }

    /** The text of the latest toast (the app's toasts have their own view). */
    private static String toast() {
        // Returns null when no toast has been shown yet, which the wait loop treats as not done.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** Opens the detail's more sheet and taps the row showing that text. */
    private void menu(int row, int text) throws InterruptedException {
        // The row's last child must show the given string, so a row with the right id but the
        // wrong label fails the test. settle lets the click's work run before the caller goes on.
        tap(R.id.appbar_right_more);
        Dialog sheet = ShadowDialog.getLatestDialog();
        View v = sheet.findViewById(row);
        assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals(string(text), ((TextView) ((android.view.ViewGroup) v).getChildAt(((android.view.ViewGroup) v).getChildCount() - 1)).getText().toString());
        v.performClick();
        settle();
    }
}
