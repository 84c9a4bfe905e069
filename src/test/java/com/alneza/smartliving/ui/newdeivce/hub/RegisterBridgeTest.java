/*
 * Drives the app's screens under Robolectric from login through the new-device menu into the
 * registration activity, walks the smart-hub pages, picks a Wi-Fi network and password, then waits
 * for the completion text and checks that the bridge, the server, the lock and the stored key all
 * agree. The setup makes the lock and a new bridge that can reach it advertise, fills the shadow
 * Wi-Fi scan list and enables the GPS provider before any screen opens. The helpers at the end all
 * search `reg`, so it must be built before any of them runs.
 */
package com.alneza.smartliving.ui.newdeivce.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving.ui.newdeivce.RegistrationNewDeviceActivity;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

import standin.bridge.StandInBridge;

/** A bridge registered for a lock, from the new-device menu to the completed page. */
public class RegisterBridgeTest extends AppTestBase {
    /**
     * Holds the registration activity that the test builds itself; shownIn, awaitIn, awaitText and
     * tapText read it.
     */
    private Activity reg;

    @Before
    public void lockAndNewBridgeAtHome() {
        frontDoor().advertise();
        bridge = new StandInBridge("C4:7F:51:00:B0:01", server);
        // Links the bridge to the same `lock` that the assertions check, before the bridge starts
        // advertising.
        bridge.reach(lock);
        bridge.advertise();
        Context app = RuntimeEnvironment.getApplication();
        // Two WPA2 networks, on 2437 MHz (2.4 GHz) and 5180 MHz (5 GHz); the test picks the first
        // one by its text.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
                ShadowScanResult.newInstance("HomeNet-5G", "00:11:22:33:44:56", "[WPA2-PSK-CCMP][ESS]", -50, 5180)));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void theBridgeIsProvisionedOverBluetoothAndRegisteredForTheLock() throws Exception {
        logIn();
        tap(R.id.appbar_right_add);
        // Robolectric records the intent from the add button instead of launching the activity, so
        // the test takes that intent and builds the activity with setup(), which runs it up to
        // resumed.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        reg = Robolectric.buildActivity(RegistrationNewDeviceActivity.class, intent).setup().get();
        run(500);
        // The ids are positional menu entries, so reordering either menu changes which flow this
        // opens.
        tapIn(reg, R.id.new_device_menu03);
        tapIn(reg, R.id.registration_smart_hub_menu02);
        tapIn(reg, R.id.popup_ok);  // the guide popup on P1
        tapIn(reg, R.id.pager_indicator_right_next);  // P2
        tapIn(reg, R.id.pager_indicator_right_next);  // P3: group and lock chosen for the bridge
        // The group on P3 is expected to be preselected as "Home" without any tap.
        assertEquals("Home", ((TextView) shownIn(R.id.registration_bridge_select_group).findViewById(R.id.ex_textview_text)).getText().toString());

        tapIn(reg, R.id.registration_bridge_select_wifi_base);
        awaitText("HomeNet");
        tapText("HomeNet");
        ((TextView) shownIn(R.id.registration_bridge_select_wifi_passwd).findViewById(R.id.ex_edittext2_input)).setText("wifi-pass-1");
        run(300);
        tapIn(reg, R.id.pager_indicator_right_next);  // P4
        tapIn(reg, R.id.pager_indicator_right_next);  // P5
        tapIn(reg, R.id.pager_indicator_right_next);  // P6: the bridge is found, registered and provisioned

        // Sixty seconds of wall-clock time, because the search, registration and provisioning
        // started on P6 all have to finish before this description appears.
        View desc = awaitIn(R.id.registration_smart_hub_p8_bridge_desc, 60000);
        assertEquals(string(R.string.registration_smart_hub_p8_bridge_desc2), ((TextView) desc).getText().toString());

        assertEquals("HomeNet", bridge.wifiName());
        assertEquals("wifi-pass-1", bridge.wifiPassword());
        // The bridge must have been given the certificate URL under the test server's base URL.
        assertEquals(server.getBaseUrl() + "/prod/api/v2/certs/bridge", bridge.certificateUrl());
        KeyData key = KeyManager.getInstance().getKeyWithAddress(lock.id);
        assertEquals(key.counter_keys, bridge.lockCounterKeys());
        assertEquals(lock.id, bridge.lockId());
        assertEquals("REGISTERED", server.bridgeStatus(bridge.id));
        assertEquals(bridge.id, server.moduleBridge(lock.id));
        assertEquals(bridge.id, lock.bridgeId());
        // The last matching request decides: each request whose first data byte is 0x01 overwrites
        // the flag by comparing data bytes 1 to 6 with the bridge id decoded from hex.
        boolean toldTheBridge = false;
        for (NMessage m : lock.requests()) {
            if (m.event == 0x74 && m.subEvent == 0x70 && m.data != null && m.data[0] == 0x01) {
                toldTheBridge = Arrays.equals(Arrays.copyOfRange(m.data, 1, 7),
                        com.alneza.smartliving.nprotocol.NCrypto.hexStringToByteArray(bridge.id));
            }
        }
        assertTrue("the lock was not reconnected with the bridge's address", toldTheBridge);
        // The stored key must also hold registration status 2, the bridge's address and the owner
        // flag.
        assertEquals(2, (int) key.bridge_reg_status);
        assertEquals(bridge.id, key.bridge_bdaddr);
        assertTrue(key.bridge_owner);
    }

    // The registration runs in its own activity: these act on its screens.

    private View shownIn(int id) {
        // Returns null when the view is not shown, which is what awaitIn polls on.
        return shown(reg, id);
    }

    /**
     * Polls every 100 ms until `ms` of wall-clock time has passed; on timeout it fails with the
     * resource name and a screen dump, so the final return is never reached.
     */
    private View awaitIn(int id, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            View v = shownIn(id);
            if (v != null) return v;
            run(100);
        }
        fail("never shown: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + "\n" + screen(reg));
        return null;
    }

    private void awaitText(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && shownText(reg, text) == null) run(100);
        // Checks once more after the loop, so text that appears on the last pass still passes.
        assertNotNull("never shown: \"" + text + "\"\n" + screen(reg), shownText(reg, text));
    }

    private void tapText(String text) throws InterruptedException {
        View v = shownText(reg, text);
        assertNotNull("\"" + text + "\" is not shown\n" + screen(reg), v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        run(800);
    }
}
