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
import android.view.ViewGroup;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving.ui.newdeivce.RegistrationNewDeviceActivity;
import com.alneza.smartliving3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

import standin.bridge.StandInBridge;
import standin.lock.StandInLock;

/** J37: a bridge registered for a lock, from the new-device menu to the completed page. */
public class RegisterBridgeTest extends AppTestBase {
    private StandInLock lock;
    private StandInBridge bridge;
    private Activity reg;

    @Before
    public void lockAndNewBridgeAtHome() {
        lock = new StandInLock("C4:7F:51:00:00:01");
        lock.storeKey("Home", "Front door");
        lock.advertise();
        bridge = new StandInBridge("C4:7F:51:00:B0:01", server);
        bridge.reach(lock);
        bridge.advertise();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
                ShadowScanResult.newInstance("HomeNet-5G", "00:11:22:33:44:56", "[WPA2-PSK-CCMP][ESS]", -50, 5180)));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopDevices() {
        bridge.stop();
        lock.stop();
    }

    @Test
    public void theBridgeIsProvisionedOverBluetoothAndRegisteredForTheLock() throws Exception {
        logIn();
        tap(R.id.appbar_right_add);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        reg = Robolectric.buildActivity(RegistrationNewDeviceActivity.class, intent).setup().get();
        run(500);
        tapIn(R.id.new_device_menu03);
        tapIn(R.id.registration_smart_hub_menu02);
        tapIn(R.id.popup_ok);  // the guide popup on P1
        tapIn(R.id.pager_indicator_right_next);  // P2
        tapIn(R.id.pager_indicator_right_next);  // P3: group and lock chosen for the bridge
        assertEquals("Home", ((TextView) shownIn(R.id.registration_bridge_select_group).findViewById(R.id.ex_textview_text)).getText().toString());

        tapIn(R.id.registration_bridge_select_wifi_base);
        awaitText("HomeNet");
        tapText("HomeNet");
        ((TextView) shownIn(R.id.registration_bridge_select_wifi_passwd).findViewById(R.id.ex_edittext2_input)).setText("wifi-pass-1");
        run(300);
        tapIn(R.id.pager_indicator_right_next);  // P4
        tapIn(R.id.pager_indicator_right_next);  // P5
        tapIn(R.id.pager_indicator_right_next);  // P6: the bridge is found, registered and provisioned

        View desc = awaitIn(R.id.registration_smart_hub_p8_bridge_desc, 60000);
        assertEquals(string(R.string.registration_smart_hub_p8_bridge_desc2), ((TextView) desc).getText().toString());

        assertEquals("HomeNet", bridge.wifiName());
        assertEquals("wifi-pass-1", bridge.wifiPassword());
        assertEquals(server.getBaseUrl() + "/prod/api/v2/certs/bridge", bridge.certificateUrl());
        KeyData key = KeyManager.getInstance().getKeyWithAddress(lock.id);
        assertEquals(key.counter_keys, bridge.lockCounterKeys());
        assertEquals(lock.id, bridge.lockId());
        assertEquals("REGISTERED", server.bridgeStatus(bridge.id));
        assertEquals(bridge.id, server.moduleBridge(lock.id));
        assertEquals(bridge.id, lock.bridgeId());
        boolean toldTheBridge = false;
        for (NMessage m : lock.requests()) {
            if (m.event == 0x74 && m.subEvent == 0x70 && m.data != null && m.data[0] == 0x01) {
                toldTheBridge = Arrays.equals(Arrays.copyOfRange(m.data, 1, 7),
                        com.alneza.smartliving.nprotocol.NCrypto.hexStringToByteArray(bridge.id));
            }
        }
        assertTrue("the lock was not reconnected with the bridge's address", toldTheBridge);
        assertEquals(2, (int) key.bridge_reg_status);
        assertEquals(bridge.id, key.bridge_bdaddr);
        assertTrue(key.bridge_owner);
    }

    private void logIn() throws InterruptedException {
        server.addAccount("kim@example.com", "secret12", "Kim", "01012345678");
        launch();
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, "kim@example.com");
        type(R.id.login_passwd_text, "secret12");
        tap(R.id.login_button);
        await(R.id.group_item_base, 5000);
    }

    // The registration runs in its own activity: these act on its screens.

    private View shownIn(int id) {
        return shown(reg, id);
    }

    private void tapIn(int id) throws InterruptedException {
        View v = shownIn(id);
        assertNotNull("nothing shown with id " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id)
                + "\n" + regScreen(), v);
        v.performClick();
        run(800);
    }

    private View awaitIn(int id, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            View v = shownIn(id);
            if (v != null) return v;
            run(100);
        }
        fail("never shown: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + "\n" + regScreen());
        return null;
    }

    private TextView textIn(String text) {
        TextView found = null;
        for (View root : roots(reg)) {
            TextView v = findText(root, text);
            if (v != null) found = v;
        }
        return found;
    }

    private static TextView findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        TextView found = v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? (TextView) v : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView c = findText(((ViewGroup) v).getChildAt(i), text);
                if (c != null) found = c;
            }
        }
        return found;
    }

    private void awaitText(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && textIn(text) == null) run(100);
        assertNotNull("never shown: \"" + text + "\"\n" + regScreen(), textIn(text));
    }

    private void tapText(String text) throws InterruptedException {
        View v = textIn(text);
        assertNotNull("\"" + text + "\" is not shown\n" + regScreen(), v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        run(800);
    }

    private String regScreen() {
        StringBuilder sb = new StringBuilder();
        for (View root : roots(reg)) sb.append("----\n").append(standin.host.AndroidHost.screen(root));
        return sb.toString();
    }
}
