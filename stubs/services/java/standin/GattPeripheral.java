/*
 * Part of the test stand-ins for the lock and bridge devices, which this project does not rebuild:
 * the GATT plumbing that StandInLock, its StandInDfuBootloader and StandInBridge share on
 * Robolectric's Bluetooth shadows, while each keeps its own services and protocol.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A peripheral on Robolectric's Bluetooth shadows at one address, under one name, that advertises
 * to the app's scans and takes the GATT connections the app opens to that address. Each connection
 * gets a Link, which stands between the app's GATT callback and the shadow GATT: it hands the
 * callbacks to the app on the peripheral's radio thread, as a phone's Bluetooth stack calls back on
 * a binder thread, none once the app has closed the GATT, and follows whether the app has turned
 * notifications on. One link is the peripheral's at a time. Its services and its protocol (what it
 * makes of the app's writes, what it notifies) stay with each stand-in.
 */
public abstract class GattPeripheral<L extends GattPeripheral.Link> {
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Address as the phone sees it, "AA:BB:CC:DD:EE:FF". */
    public final String address;

    /** Its thread: all of its radio work, and every GATT callback it hands to the app, runs on it. */
    protected final ScheduledExecutorService radio;
    protected final Handler main = new Handler(Looper.getMainLooper());
    protected final BluetoothAdapter adapter;
    protected final BluetoothDevice device;
    /** The link the app has with it now, null if none (set on the radio thread). */
    protected volatile L link;

    /** The device at address, named name, takes connectGatt to it; its work runs on radio. */
    protected GattPeripheral(String address, String name, ScheduledExecutorService radio) {
        this.address = address;
        this.radio = radio;
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** A single daemon thread of that name, for a stand-in's radio. */
    protected static ScheduledExecutorService radioThread(String name) {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    /** Runs c on its radio thread and gives what it returns. */
    protected <T> T call(Callable<T> c) {
        try {
            return radio.submit(c).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Advertising
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Advertises result: scans the app starts from now on find it at once, and running scans whose
     * filters match get it on the main thread, where the scanner calls back.
     */
    protected void advertise(ScanResult result) {
        ShadowBluetoothLeScanner s = shadowOf(adapter.getBluetoothLeScanner());
        s.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams p : s.getActiveScans()) {
            ScanCallback cb = p.scanCallback();
            if (cb == null || !matches(p.scanFilters(), result)) continue;
            main.post(() -> {
                if (s.getScanCallbacks().contains(cb)) cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            });
        }
    }

    /** Advertising data: flags (LE general discoverable), the 128-bit service UUID and the complete name; more may follow. */
    protected static ByteArrayOutputStream advertisingData(UUID serviceUuid, String name) {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01);
        adv.write(0x06);
        adv.write(17);
        adv.write(0x07);
        long lsb = serviceUuid.getLeastSignificantBits(), msb = serviceUuid.getMostSignificantBits();
        for (int i = 0; i < 8; i++) adv.write((int) (lsb >>> (8 * i)) & 0xFF);
        for (int i = 0; i < 8; i++) adv.write((int) (msb >>> (8 * i)) & 0xFF);
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        adv.write(n.length + 1);
        adv.write(0x09);
        adv.write(n, 0, n.length);
        return adv;
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult r) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter f : filters) {
            if (f.matches(r)) return true;
        }
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // GATT
    //////////////////////////////////////////////////////////////////////////////////////

    /** Sets out its services on a new GATT and gives the link that stands in front of it. */
    protected abstract L serve(BluetoothGatt gatt);

    /** False while it takes no connections (the GATT the app opens stays unanswered). */
    protected boolean takesConnections() {
        return true;
    }

    /** connectGatt to its address: serve the services and accept the connection. */
    private void onNewGatt(BluetoothGatt gatt) {
        if (!takesConnections()) return;
        ShadowBluetoothGatt sg = shadowOf(gatt);
        L l = serve(gatt);
        sg.setGattCallback(l);
        // the link comes up a little later, as over the air: connectGatt has returned by then
        radio.schedule(() -> {
            if (!takesConnections() || sg.isClosed()) return;
            if (link != null && link != l) drop(link);
            link = l;
            sg.notifyConnection(address);
        }, 50, TimeUnit.MILLISECONDS);
    }

    /** Closes the link from the device's side. */
    protected void drop(Link l) {
        if (l == null || l.closed()) return;
        shadowOf(l.gatt).notifyDisconnection(address);
    }

    /** A characteristic; one that notifies has its CCCD. */
    protected static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, int permissions) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /** Serves a primary service of these characteristics on the GATT; those that notify may. */
    protected static void addService(BluetoothGatt gatt, UUID uuid, BluetoothGattCharacteristic... characteristics) {
        ShadowBluetoothGatt sg = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) service.addCharacteristic(c);
        sg.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : characteristics) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) sg.allowCharacteristicNotification(c);
        }
    }

    /** Stands between the app's GATT callback and the shadow GATT: hands the app its callbacks. */
    public abstract static class Link extends BluetoothGattCallback {
        public final BluetoothGatt gatt;
        public final BluetoothGattCallback app;
        public volatile boolean notifying;
        private final GattPeripheral<?> peripheral;

        /** Takes the app's callback off the shadow GATT; serve() hands it the link in its place. */
        protected Link(GattPeripheral<?> peripheral, BluetoothGatt gatt) {
            this.peripheral = peripheral;
            this.gatt = gatt;
            this.app = shadowOf(gatt).getGattCallback();
        }

        public boolean closed() {
            return shadowOf(gatt).isClosed();
        }

        /** Hands a callback to the app on the radio thread, unless the app has closed the GATT. */
        public void forward(Runnable r) {
            peripheral.radio.execute(() -> {
                try {
                    if (!closed()) r.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();  // the app's callback failed
                }
            });
        }

        /** The link went down (radio thread): what the device keeps of it starts over. */
        protected void disconnected() {
        }

        /** The app has turned notifications on, after its callback heard of it (radio thread). */
        protected void notificationsOn() {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                peripheral.radio.execute(() -> {
                    disconnected();
                    notifying = false;
                    if (peripheral.link == this) peripheral.link = null;
                });
            }
            forward(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            forward(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] v = d.getValue() == null ? null : d.getValue().clone();
            forward(() -> {
                boolean cccd = CCCD_UUID.equals(d.getUuid());
                if (cccd) notifying = Arrays.equals(v, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, d, status);
                if (cccd && notifying) notificationsOn();
            });
        }

        /** What the app wrote to a characteristic, while this is its link (radio thread). */
        protected void received(byte[] value) {
        }

        /**
         * A write: the app's callback hears of it with a copy of the value (writeConfirmMs later),
         * and then received() takes it, also when the app closed the link after writing it.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue() == null ? new byte[0] : c.getValue().clone();
            BluetoothGattCharacteristic written = new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions());
            written.setValue(v);
            boolean open = peripheral.link == this && !closed();
            peripheral.radio.schedule(() -> {
                forward(() -> app.onCharacteristicWrite(g, written, status));
                peripheral.radio.execute(() -> {
                    if (open) received(v);
                });
            }, writeConfirmMs(), TimeUnit.MILLISECONDS);
        }

        /** How long after a write the app hears that it was confirmed. */
        protected long writeConfirmMs() {
            return 0;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            forward(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            forward(() -> app.onDescriptorRead(g, d, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            forward(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            forward(() -> app.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            forward(() -> app.onReliableWriteCompleted(g, status));
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            forward(() -> app.onPhyRead(g, txPhy, rxPhy, status));
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            forward(() -> app.onPhyUpdate(g, txPhy, rxPhy, status));
        }
    }
}
