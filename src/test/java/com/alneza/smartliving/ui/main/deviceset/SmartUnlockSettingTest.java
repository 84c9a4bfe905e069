/*
 * Walks one account through turning on smart unlock for a lock: the settings open a place wizard,
 * which is rebuilt from saved state, paged to its map and given a place by dragging the circle off
 * the phone's mocked location. Location permission, Bluetooth, the mocked fix and the
 * battery-optimisation exemption are all set before sign-in. Once the wizard's result is handed
 * back, the test checks the switch, the coordinates stored in the lock's key, and that the service
 * recorded the lock as entered while the door stayed locked. It ends by paging through the
 * description screens and going back to the device list.
 */
package com.alneza.smartliving.ui.main.deviceset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.Checkable;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.ui.main.more.AppSettingsSmartUnlockDescActivity;
import com.alneza.smartliving3.R;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import standin.gms.PlayLocation;
import standin.gms.ShadowGoogleMap;
import standin.gms.ShadowMapView;

/** Smart unlock of one lock, turned on from its settings with a place chosen on the map. */
public class SmartUnlockSettingTest extends AppTestBase {
    /**
     * HERE is the phone's mocked fix; DOOR lies 0.0001 degrees north and east of it, a few metres
     * away and inside the 200 m circle.
     */
    private static final LatLng HERE = new LatLng(37.5665, 126.9780);
    private static final LatLng DOOR = new LatLng(37.5666, 126.9781);

    @Test
    public void placeChosenOnTheMapTurnsSmartUnlockOn() throws Exception {
        server.addAccount("smart", "pass1234", "Smart User", "01012345678");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        frontDoor().advertise();
        // Mock mode is turned on first; the fix at HERE is where the map is then expected to
        // centre.
        PlayLocation.get().fused.setMockMode(true);
        PlayLocation.get().fused.setMockLocation(location(HERE));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);   // allowed before
        signIn("smart", "pass1234");

        // Home > the lock's settings > Smart unlock: the place wizard opens
        tap(R.id.group_item_base);
        await(R.id.home_device_item_connected, 8000);
        tap(R.id.home_device_item_settings);
        await(R.id.device_settings_smart_unlock_base, 8000);
        tap(R.id.device_settings_smart_unlock_base);
        // The wizard is started for a result, which Robolectric does not launch, so the test reads
        // the intent and builds the activity from it.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();

        assertEquals(DeviceSetSmartUnlockNewActivity.class.getName(), opened.intent.getComponent().getClassName());
        ActivityController<DeviceSetSmartUnlockNewActivity> wizardScreen =
                Robolectric.buildActivity(DeviceSetSmartUnlockNewActivity.class, opened.intent).setup();
        settle();
        Bundle saved = new Bundle();
        // Saving state and building a fresh instance with setup(saved) stands for the system
        // restoring the wizard after ending the process; the restored one must stay open.
        wizardScreen.saveInstanceState(saved);  // the system ends the app's process and later restores the wizard
        Activity wizard = Robolectric.buildActivity(DeviceSetSmartUnlockNewActivity.class, opened.intent).setup(saved).get();
        settle();
        assertFalse("the restored wizard closed itself", wizard.isFinishing());
        // Two Next taps reach the wizard page with the map.
        tapIn(wizard, R.id.pager_indicator_right_next);
        tapIn(wizard, R.id.pager_indicator_right_next);

        // the map shows where the phone is, with the 200 m circle; the user drags it onto the door
        ShadowGoogleMap map = Shadow.extract(((ShadowMapView) Shadow.extract(shown(wizard, R.id.smart_unlock_new_map))).map());
        assertEquals(HERE, map.getCameraPosition().target);
        CircleOptions circle = map.circles().get(0);
        assertEquals(HERE, circle.getCenter());
        assertEquals(200, circle.getRadius(), 0.1);
        // dragTo moves the circle's centre to DOOR; the fix sent next must not pull it back to
        // HERE.
        map.dragTo(DOOR);
        settle();
        PlayLocation.get().fused.setMockLocation(location(HERE));  // a later fix keeps the place dragged to
        settle();
        assertEquals(DOOR, map.circles().get(0).getCenter());
        tapIn(wizard, R.id.pager_indicator_right_confirm);
        assertTrue(wizard.isFinishing());
        // Hands the finished wizard's result to the settings screen, as the system would on
        // return.
        receiveResult(opened.intent, wizard);

        // smart unlock is on, for that place, and the service is watching the lock
        assertTrue(((Checkable) shown(R.id.device_set_samrt_unlock_switch)).isChecked());
        assertNotNull(shown(R.id.device_set_smart_unlock_settings_base));
        // The key is found by the lock's address and must hold DOOR's coordinates to within 1e-9
        // degrees.
        KeyData key = KeyManager.getInstance().getKeyWithAddress(lock.id);
        assertEquals(DOOR.latitude, key.latitude, 1e-9);
        assertEquals(DOOR.longitude, key.longitude, 1e-9);
        // Lets the service's background work run for a second before its state is read.
        run(1000);
        assertEquals("ENTERED", key.previousAction);     // the service found the lock at home
        assertTrue("setting up unlocked the door", lock.isLocked());

        // the description pages
        tap(R.id.device_set_smart_unlock_service_base);
        // The description screen is started without a result, so it is built from the next started
        // intent.
        Activity desc = Robolectric.buildActivity(AppSettingsSmartUnlockDescActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        settle();
        tapIn(desc, R.id.pager_indicator_right_next);
        tapIn(desc, R.id.pager_indicator_right_confirm);
        assertTrue(desc.isFinishing());

        // back to the device list
        tap(R.id.appbar_left_back);
        tap(R.id.appbar_left_back);
        await(R.id.main_home_device_list, 1000);
    }

    /**
     * A fix at the given point, 10 m accurate and stamped with the current time.
     */
    private static Location location(LatLng where) {
        Location l = new Location("fused");
        l.setLatitude(where.latitude);
        l.setLongitude(where.longitude);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

}
