package com.alneza.smartliving.ui.main.deviceset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;

/** The bridge signal test measures the bridge's link to the lock (DEVIE_CONTROL control_get_rssi, then polling). */
public class BridgeSignalTest extends AppTestBase {

    @Before
    public void lockAndItsBridge() throws Exception {
        lockWithItsBridgeOutOfReach();
    }

    @Test
    public void theSignalTestShowsTheBridgesLinkToTheLockAsGood() throws Exception {
        connectThroughBridge(6000);  // connected through the bridge
        tap(R.id.home_device_item_settings);
        pass(4000);  // settings read from the lock through the bridge

        tap(R.id.device_settings_section_etc_rssi);
        tap(R.id.device_set_rssi_start);
        pass(7000);  // the first answer is fetched 5 s after the request

        assertEquals(string(R.string.state_good), text(R.id.device_set_rssi_bridge_device3_state));
        assertEquals(string(R.string.GUIDE_TEXT_42_10), text(R.id.device_set_rssi_bridge_desc));
        assertTrue(server.controls().toString(), server.controls().contains(
                "X module " + bridge.id + " " + lock.id + " control_get_rssi -"));
    }
}
