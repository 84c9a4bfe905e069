package com.alneza.smartliving.location2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.location.Location;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.SmartLivingService;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving3.R;

import org.junit.Test;

import java.util.function.BooleanSupplier;

import standin.gms.PlayLocation;
import standin.host.AndroidHost;
import standin.lock.StandInLock;

/** Smart (geofence) unlock in the background. */
public class SmartUnlockTest extends AppTestBase {
    private static final double HOME_LAT = 37.5665, HOME_LNG = 126.9780;

    @Test
    public void comingHomeWakesTheServiceThatUnlocksTheDoor() throws Exception {
        server.addAccount("smart", "pass1234", "Smart User", "01012345678");
        forgetEarlierServicesListeners();
        BluetoothAdapter.getDefaultAdapter().enable();
        lock = new StandInLock("C4:7F:51:00:00:01");
        KeyData key = lock.storeKey("Home", "Front door");
        lock.logAlarm(StandInLock.ALARM_MANUAL_LOCK, 1, System.currentTimeMillis() / 1000 - 30 * 60);   // locked on leaving
        key.setAutoUnlock(HOME_LAT, HOME_LNG);
        KeyManager.getInstance().save();
        PlayLocation.get().fused.setMockMode(true);
        at(HOME_LAT + 0.02, HOME_LNG);                       // about 2.2 km north of home
        signIn("smart", "pass1234");

        // the hourly check runs: the lock is out of reach and home 2 km away -> a wake-up geofence
        AndroidHost.runJob(SmartUnlockJobService.SMART_UNLOCK_JOB_ID);
        String wakeUpId = "smartliving.Geofence.Enter.WakeUp_device_" + lock.id;
        awaitThat("a wake-up geofence was set", () -> PlayLocation.get().geofencing.geofence(wakeUpId) != null, 8000);
        assertEquals(1400f, PlayLocation.get().geofencing.geofence(wakeUpId).getRadius(), 0.1f);

        // the user comes home: the lock is in reach, the phone 20 m from the door
        lock.advertise();
        at(HOME_LAT + 0.0002, HOME_LNG);
        awaitThat("the door was unlocked", () -> !lock.isLocked(), 20000);
        SmartLivingService service = AndroidHost.service(SmartLivingService.class.getName());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(string(R.string.notification_desc_auto_unlock, "Front door", "Home"),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(PlayLocation.get().geofencing.geofence(wakeUpId));
        assertEquals("ENTERED", KeyManager.getInstance().getKeyWithAddress(lock.id).previousAction);
        String exitId = "smartliving.Geofence.Exit_device_" + lock.id;
        awaitThat("the exit geofence was set", () -> PlayLocation.get().geofencing.geofence(exitId) != null, 12000);

        // the user goes out again: leaving the 200 m exit geofence starts the exit check, whose
        // fixes beyond 200 m confirm it and drop that geofence
        for (int i = 3; i <= 6; i++) {
            at(HOME_LAT + 0.001 * i, HOME_LNG);              // about 330 m, then farther
            run(1000);
        }
        awaitThat("the exit geofence was dropped", () -> PlayLocation.get().geofencing.geofence(exitId) == null, 8000);
    }

    private void at(double lat, double lng) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        PlayLocation.get().fused.setMockLocation(l);
    }

    private void awaitThat(String what, BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail(what + " did not happen");
            run(100);
        }
    }

    /**
     * BleDeviceManager is a process-wide singleton: the services of earlier tests (destroyed, in
     * another application) left their listeners on it. The running service adds its own again
     * when it is asked to operate a lock.
     */
    private static void forgetEarlierServicesListeners() {
        BleDeviceManager.getInstance().removeAllNProtocolNormalListener();
        BleDeviceManager.getInstance().removeAllConnectionListener();
    }

}
