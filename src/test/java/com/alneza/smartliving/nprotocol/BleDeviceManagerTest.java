/*
 * Drives BleDeviceManager against a StandInLock on Robolectric's Bluetooth shadows. Each test
 * starts connected, with a session heard, and ends with the links dropped and the lock stopped.
 * Two listeners put their events into one queue of strings: the connection listener records
 * failures and disconnects, and the protocol listener records sessions and alarms. Tests then read
 * those events in arrival order with next(). Each lock request carries its own OnEventListener
 * that reports into a queue local to the test. await() polls a condition while idling the main
 * looper, so that work posted there runs in the meantime.
 */
package com.alneza.smartliving.nprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.lock.StandInLock;

/** BleDeviceManager against the stand-in lock on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceManagerTest {
    /**
     * A new lock for each test, created in connect() and stopped in stop().
     */
    private StandInLock lock;
    private BleDeviceManager manager;
    /**
     * Both listeners below add to this queue. JUnit makes a new instance for each test, so no
     * entry carries over from one test to the next.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    /** What a screen does: finds the characteristic, keeps it and asks the lock for notifications. */
    private final BleDeviceManager.ConnectionListener screen = new BleDeviceManager.ConnectionListener() {
        @Override public void onConnected(BleDeviceInfo b) { }
        @Override public void onDisconnectedAll() { }
        @Override public void onConnectionFailed(BleDeviceInfo b, int status, int newState) { heard.add("failed"); }
        @Override public void onDisconnected(BleDeviceInfo b, int status, int newState) { heard.add("disconnected"); }

        @Override
        public void onDiscovered(BleDeviceInfo b) {
            // The service and characteristic are looked up by the lock's own UUIDs, and the
            // characteristic is kept on the device info together with the address from
            // getBleAddress().
            BluetoothGattService service = b.mGatt.getService(StandInLock.SERVICE_UUID);
            BluetoothGattCharacteristic ch = service.getCharacteristic(StandInLock.CHARACTERISTIC_UUID);
            b.deviceAddress = b.getBleAddress();
            b.characteristicWrite = ch;
            // setCharacteristicNotification only routes notifications locally. Writing
            // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor is what asks the
            // lock to send them.
            b.mGatt.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor cccd = ch.getDescriptor(StandInLock.CCCD_UUID);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            b.mGatt.writeDescriptor(cccd);
        }
    };

    /**
     * Records a session as "session" and each alarm as "alarm " plus its type; the other callbacks
     * come from NProtocolNormalDefaultListener.
     */
    private final BleDeviceManager.NProtocolNormalListener events = new NProtocolNormalDefaultListener() {
        @Override public void onConnected(BleDeviceInfo b, ConnectionData data) { heard.add("session"); }
        @Override public void onAlarmReportData(BleDeviceInfo b, AlarmReportData data) { heard.add("alarm " + data.alarmType); }
    };

    @Before
    public void connect() throws Exception {
        // Listeners left by earlier tests are removed, and the application state is reset, before
        // this test adds its own listeners. This way only this test's listeners add to heard.
        manager = BleDeviceManager.createInstance(RuntimeEnvironment.getApplication());
        manager.removeAllConnectionListener();
        manager.removeAllNProtocolNormalListener();
        SmartLivingApplication.getApp().reset();
        BluetoothAdapter.getDefaultAdapter().enable();
        lock = new StandInLock("C4:7F:51:00:00:01");
        // The lock holds a stored key before the connection is requested with its address and
        // module version.
        lock.storeKey("Home", "Front door");
        manager.addNProtocolNormalListener(events);
        assertTrue(manager.connectToNormalDevice(screen, lock.address, lock.moduleVersion));
        // The session is heard first, and only then are the lock's side of the link and the state
        // checked. The state reads 2 here, while after a disconnect it reads 0.
        assertEquals("session", next());
        await(lock::isConnected);
        assertEquals(2, manager.getConnectionState(lock.address));
    }

    @After
    public void stop() {
        // Teardown runs in order: the protocol listener is removed, the manager's links are
        // dropped, and then the lock is stopped.
        manager.removeNProtocolNormalListener(events);
        manager.disconnectAll();
        lock.stop();
    }

    @Test
    public void lockRequestReachesTheLockAsItsFrameAndItsReplyTheListener() throws Exception {
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        // With false, the request unlocks the door, which the wait on isLocked() below confirms.
        assertTrue(manager.request10LockOperation(lock.address, false, new NEvent.OnEventListener() {
            @Override public void onData(String addr, int cmdId, int value, String text, Object obj) { replies.add(cmdId + " " + value); }
            @Override public void onError(String addr, int cmdId, int code, int extra, String text, Object obj) { replies.add("error " + code); }
        }));

        // onData is called twice for the one request: first with value 0 when the request is sent,
        // then with -1 for the lock's reply. cmdId 4096 is 0x1000.
        assertEquals("4096 0", replies.poll(5, TimeUnit.SECONDS));   // sent
        assertEquals("4096 -1", replies.poll(5, TimeUnit.SECONDS));  // the lock's reply
        await(() -> !lock.isLocked());
        // last() scans from the newest entry, so the 0x10 request checked is the most recent one
        // the lock decoded.
        NMessage received = last(lock.requests(), 0x10);
        assertEquals((byte) 0xA0, received.source);
        assertArrayEquals(new byte[]{0x00}, received.data);
    }

    @Test
    public void lockEventsReachTheProtocolListenersAndStatusRepliesTheirRequest() throws Exception {
        // Turning the knob to unlocked makes the lock report a manual unlock alarm, and that alarm
        // is the next entry heard.
        lock.turnKnob(false);
        assertEquals("alarm " + StandInLock.ALARM_MANUAL_UNLOCK, next());

        BlockingQueue<Object> status = new LinkedBlockingQueue<>();
        // The status arrives as onData's value. The manager's stored state for the device, read
        // back by lock id, is then updated to match.
        assertTrue(manager.request11GetLockStatus(lock.address, new NEvent.OnEventListener() {
            @Override public void onData(String addr, int cmdId, int value, String text, Object obj) { status.add(value); }
            @Override public void onError(String addr, int cmdId, int code, int extra, String text, Object obj) { status.add("error " + code); }
        }));
        assertEquals(StandInLock.CLOSED_UNLOCK, status.poll(5, TimeUnit.SECONDS));
        assertEquals(BleDeviceInfo.LockState.LS_DOOR_CLOSED_UNLOCK, manager.getBleDeviceInfo(lock.id).getState());
    }

    @Test
    public void aLinkTheLockDropsIsReportedAndForgotten() throws Exception {
        // A drop from the lock's side reaches onDisconnected and leaves the state at 0.
        // Reconnecting with the same screen listener then yields a new session.
        lock.dropConnection();
        assertEquals("disconnected", next());
        assertEquals(0, manager.getConnectionState(lock.address));

        assertTrue(manager.connectToNormalDevice(screen, lock.address, lock.moduleVersion));
        assertEquals("session", next());
        // disconnectFromDevice takes the lock's id, while connectToNormalDevice and
        // getConnectionState take its address.
        manager.disconnectFromDevice(lock.id);
        assertEquals("disconnected", next());
        assertEquals(0, manager.getConnectionState(lock.address));
        await(() -> !lock.isConnected());
    }

    /**
     * Waits up to five seconds for the next entry. An empty poll fails with "nothing heard"
     * instead of returning null.
     */
    private String next() throws InterruptedException {
        String s = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing heard", s);
        return s;
    }

    /**
     * Only the low byte of event is compared, so a negative signed byte such as (byte) 0x90 still
     * matches 0x90. fail() throws, so the final return null is never reached.
     */
    private static NMessage last(List<NMessage> messages, int event) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if ((messages.get(i).event & 0xFF) == event) return messages.get(i);
        }
        fail("the lock received no " + Integer.toHexString(event));
        return null;
    }

    /**
     * Checks the condition every 20 ms for at most five seconds, and idles the main looper on each
     * round.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
