package standin.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NMessage;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import standin.GattPeripheral;
import standin.lock.StandInLock;
import standin.server.BridgeResponder;
import standin.server.V2Server;

/**
 * Stand-in for a Wi-Fi bridge (hub) with a legacy (non-secure) Bluetooth module, played on
 * Robolectric's Bluetooth shadows and beside the V2 server stand-in.
 *
 * Unregistered, it advertises as iRe_BR with the product's service UUID (ffe0, its address,
 * mode 08 "phone registers by bridge", source 00, alarm, module version) and its status in the
 * manufacturer data 0xE0FF (flag 0000 normal, value 0005 good signal). It takes the app's GATT
 * connection (service 687AFFE0 / characteristic 687AFFE1), speaks first with its pre-message
 * (00 00 02 address) and answers the reg-bridge steps framed with the app's own NMessage / NCrypto:
 * AUTH 74/72 (the phone's counter, single layer), then two layers keyed by that counter:
 * CONNECTION 74/70 (the lock's address; it answers with its own), PROVISION 74/73 (the lock's
 * counter keys), A0 certificate URL, A1 Wi-Fi name, A2 Wi-Fi password, A3 MQTT key (each in
 * parts), A4 maximum RSSI, A5, A6 longitude, A7 latitude, A8 module unique key, A9 lock info. It
 * keeps what it receives, reports the outcome with event 74/AA (00: joined the Wi-Fi and the
 * server) and, on the phone's ack, withdraws its registration advertisement and reports in to the
 * server (V2Server.bridgeReported).
 *
 * Registered, it is the server's BridgeResponder: a control for a lock in its reach that joined it
 * (hex of an N message) goes to the lock (StandInLock.answerRelayed) and the lock's reply comes
 * back; control_get_rssi is answered with the lock's signal; a bridge read tells how long its
 * Bluetooth link to the lock stays up (linkSeconds after each relayed command, or what the lock
 * was asked to stay connected with 74/B5). A lock that joins it later (74/C4) is reported to the
 * server (V2Server.moduleReported).
 *
 * All of its radio work runs on its own thread, as a phone's Bluetooth stack calls back on a
 * binder thread.
 */
public class StandInBridge extends GattPeripheral<StandInBridge.Link> implements BridgeResponder {
    public static final String NAME = "iRe_BR";
    public static final UUID SERVICE_UUID = UUID.fromString("687AFFE0-EC41-482E-87D9-D05230C28F42");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("687AFFE1-EC41-482E-87D9-D05230C28F42");
    /** Company id of its manufacturer data (BridgeAdvertisingData). */
    public static final int MANUFACTURER_ID = 0xE0FF;

    static final byte SOURCE_ACK = (byte) 0xB1, SOURCE_EVENT = (byte) 0xB0;

    /** Address without colons, its bridge id (address is as the phone sees it). */
    public final String id;

    /** Module (protocol) version it advertises; legacy (BleDeviceInfo.isSecVersion: below 0x24 and 0x29 to 0x31). */
    public int moduleVersion = 0x20;
    /** Firmware version it reports to the server, as a decimal number (30007 is the current release). */
    public String fwVersion = "30007";
    /** Seconds its Bluetooth link to a lock stays up after it relayed a command. */
    public int linkSeconds = 30;
    /** Signal of the locks in its reach, as its measurement reports it ("rssi=" value). */
    public int lockRssi = 180;

    // What the provisioning handed it
    private final Map<Integer, ByteArrayOutputStream> fields = new TreeMap<>();
    private byte[] lockAddress;
    private byte[] lockCounterKeys;
    private int maxRssi = -1;
    private boolean registered;
    private final Map<String, StandInLock> reach = new TreeMap<>();
    private final Map<String, Long> linkUntil = new TreeMap<>();

    private final V2Server server;
    /** Its Wi-Fi side: what it tells the server, apart from the radio (the server may be waiting on it). */
    private final ScheduledExecutorService uplink;
    private ScanResult advertised;

    /** address: "AA:BB:CC:DD:EE:FF"; it reports to server and answers its controls. */
    public StandInBridge(String address, V2Server server) {
        super(address.toUpperCase(), NAME, radioThread("standin-bridge-" + NCrypto.normalizeMacAddress(address.toUpperCase())));
        this.id = NCrypto.normalizeMacAddress(this.address);
        this.server = server;
        uplink = radioThread("standin-bridge-wifi-" + id);
        server.setBridgeResponder(this);
    }

    /** Stops its thread; the bridge goes silent. */
    public void stop() {
        radio.shutdownNow();
        uplink.shutdownNow();
    }

    /** The lock is within its Bluetooth reach: it hears the lock join it and can relay to it. */
    public void reach(StandInLock lock) {
        call(() -> reach.put(lock.id, lock));
        lock.watchBridge(this::lockJoined);
    }

    /**
     * A bridge registered earlier for the lock, as bridge registration leaves it: the lock joined it, the server
     * has it registered to userId with the lock, and the app's key holds it as the lock's own bridge.
     */
    public void storeRegistration(StandInLock lock, String userId) {
        reach(lock);
        call(() -> registered = true);
        lock.storeBridge(id);
        server.addBridge(userId, id, lock.id);
        server.bridgeReported(id, fwVersion);  // online, with its firmware version
        KeyData key = KeyManager.getInstance().getKeyWithAddress(lock.id);
        key.bridge_bdaddr = id;
        key.bridge_reg_status = 2;
        key.bridge_owner = true;
        key.bridge_version = moduleVersion;
        KeyManager.getInstance().save();
        GroupManager.getInstance().save();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // What tests read
    //////////////////////////////////////////////////////////////////////////////////////

    public boolean isRegistered() {
        return call(() -> registered);
    }

    public String wifiName() {
        return call(() -> text(0xA1));
    }

    public String wifiPassword() {
        return call(() -> text(0xA2));
    }

    public String certificateUrl() {
        return call(() -> text(0xA0));
    }

    /** The MQTT key as the server handed it out (hex). */
    public String mqttKey() {
        return call(() -> fields.containsKey(0xA3) ? NCrypto.byteArrayToHexString(fields.get(0xA3).toByteArray()) : null);
    }

    /** The lock it was provisioned for (12 hex), null before. */
    public String lockId() {
        return call(() -> lockAddress != null ? NCrypto.byteArrayToHexString(lockAddress) : null);
    }

    /** The lock's counter keys it was handed (hex), null before. */
    public String lockCounterKeys() {
        return call(() -> lockCounterKeys != null ? NCrypto.byteArrayToHexString(lockCounterKeys) : null);
    }

    private String text(int sub) {
        return fields.containsKey(sub) ? new String(fields.get(sub).toByteArray(), StandardCharsets.US_ASCII) : null;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // The server's side: controls relayed to the locks
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String answer(String brdgId, String moduleId, String resource, String valueHex) {
        StandInLock lock = call(() -> registered && id.equalsIgnoreCase(brdgId) && moduleId != null
                ? reach.get(moduleId.toUpperCase()) : null);
        if (lock == null) {
            return null;
        }
        if ("control_get_rssi".equals(resource)) {
            return "rssi=" + lockRssi;  // it hears any lock in its reach
        }
        if (!id.equalsIgnoreCase(lock.bridgeId())) {
            return null;  // a lock that has not joined it does not take its commands
        }
        String reply = lock.answerRelayed(id, valueHex);
        if (reply != null) {
            call(() -> {
                byte[] cmd = NCrypto.hexStringToByteArray(valueHex);
                // 74/B5 [seconds]: the link is kept that long, any other command keeps it linkSeconds
                boolean stay = cmd != null && cmd.length > 5 && cmd[0] == 0x74 && cmd[4] == (byte) 0xB5;
                long seconds = stay ? cmd[5] & 0xFF : linkSeconds;
                return linkUntil.put(lock.id, System.currentTimeMillis() + seconds * 1000);
            });
        }
        return reply;
    }

    @Override
    public int bleConnTime(String brdgId, String moduleId) {
        return call(() -> {
            Long until = moduleId != null ? linkUntil.get(moduleId.toUpperCase()) : null;
            long left = until == null ? 0 : (until - System.currentTimeMillis() + 999) / 1000;
            return registered && id.equalsIgnoreCase(brdgId) ? (int) Math.max(0, left) : 0;
        });
    }

    /** A lock in its reach joined a bridge: if this one, and registered, the server hears of it. */
    private void lockJoined(StandInLock lock) {
        radio.execute(() -> {
            if (registered && id.equalsIgnoreCase(lock.bridgeId())) {
                uplink.execute(() -> server.moduleReported(id, lock.id));
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Advertising
    //////////////////////////////////////////////////////////////////////////////////////

    /** Advertises for registration: scans from now on find it, running scans get it at once. */
    public void advertise() {
        advertised = scanResult();
        advertise(advertised);
    }

    /** Stops advertising: later scans no longer find it. */
    private void withdraw() {
        if (advertised == null) return;
        try {
            Field f = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            f.setAccessible(true);
            ((Collection<?>) f.get(shadowOf(adapter.getBluetoothLeScanner()))).remove(advertised);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        advertised = null;
    }

    /** ffe0, address, mode 08, source 00, alarm 00000000, module version, padding. */
    public String serviceUuid() {
        String hex = "ffe0" + id.toLowerCase() + "08" + "00" + "00000000" + String.format("%02x", moduleVersion) + "00";
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    private ScanResult scanResult() {
        ByteArrayOutputStream adv = advertisingData(UUID.fromString(serviceUuid()), NAME);
        // manufacturer data: company id (little end first), flag 0000 normal, value 0005 good signal
        adv.write(7);
        adv.write(0xFF);
        adv.write(MANUFACTURER_ID & 0xFF);
        adv.write(MANUFACTURER_ID >> 8);
        adv.write(new byte[]{0x00, 0x00, 0x00, 0x05}, 0, 4);
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        return new ScanResult(device, record, -55, SystemClock.elapsedRealtimeNanos());
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // GATT
    //////////////////////////////////////////////////////////////////////////////////////

    /** A GATT to its address: its service, and the link the phone's writes come in by. */
    @Override
    protected Link serve(BluetoothGatt gatt) {
        addService(gatt, SERVICE_UUID, characteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        return new Link(gatt);
    }

    /** Stands between the app's GATT callback and the shadow GATT: sees the phone's writes. */
    final class Link extends GattPeripheral.Link {
        static final int IDLE = 0, PRE_SENT = 1, AUTHENTICATED = 2, DONE = 3;

        int phase = IDLE;
        byte key;

        Link(BluetoothGatt gatt) {
            super(StandInBridge.this, gatt);
        }

        @Override
        protected void notificationsOn() {
            if (phase == IDLE && link == this) preMessage(this);
        }

        @Override
        protected void received(byte[] value) {
            fromPhone(this, value);
        }
    }

    private void notifyPhone(Link l, byte[] frame) {
        if (l == null || !l.notifying || l.closed()) return;
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(frame);
        l.app.onCharacteristicChanged(l.gatt, c);
    }

    /** A frame after the AUTH: two layers, the second keyed by the phone's counter. */
    private void send(Link l, byte source, int sub, byte[] data) {
        NMessage m = NMessage.generateNMessage((byte) 0x74, (byte) sub, source, data);
        notifyPhone(l, m.encode2(l.key & 0xFF));
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Registration over Bluetooth (reg-bridge)
    //////////////////////////////////////////////////////////////////////////////////////

    /** The bridge speaks first: 00 00 02 and its address. */
    private void preMessage(Link l) {
        byte[] pre = new byte[9];
        pre[2] = 0x02;
        System.arraycopy(NCrypto.hexStringToByteArray(id), 0, pre, 3, 6);
        l.phase = Link.PRE_SENT;
        notifyPhone(l, pre);
    }

    private void fromPhone(Link l, byte[] frame) {
        try {
            if (l.phase == Link.PRE_SENT) {
                // AUTH 74/72 [counter 12, index, lockout], single layer: acked with the counter
                // encoded for registration, single layer too
                NMessage m = decode(frame, null);
                if (m.event != 0x74 || m.subEvent != 0x72 || m.data == null || m.data.length != 14) return;
                byte[] counter = Arrays.copyOf(m.data, 12);
                l.key = (byte) NCrypto.generateKeyFromCounter(counter);
                l.phase = Link.AUTHENTICATED;
                fields.clear();
                notifyPhone(l, NMessage.generateNMessage((byte) 0x74, (byte) 0x72, SOURCE_ACK,
                        NCrypto.encodeCounterForRegistration(counter, 0x11)).encode());
                return;
            }
            if (l.phase < Link.AUTHENTICATED) return;
            NMessage m = decode(frame, l.key);
            if (m.event != 0x74) return;
            int sub = m.subEvent & 0xFF;
            byte[] d = m.data == null ? new byte[0] : m.data;
            if (m.source == (byte) 0xA1) {
                if (sub == 0xAA) provisioned(l);  // the phone's ack to its report
                return;
            }
            switch (sub) {
                case 0x70: {  // [FF, 00, lock address 6, ...] -> [source 01 bridge, its address 6, status 01]
                    lockAddress = Arrays.copyOfRange(d, 2, 8);
                    byte[] r = new byte[8];
                    r[0] = 0x01;
                    System.arraycopy(NCrypto.hexStringToByteArray(id), 0, r, 1, 6);
                    r[7] = 0x01;
                    send(l, SOURCE_ACK, 0x70, r);
                    break;
                }
                case 0x73:  // [lock's counter keys 8, reg info 3] -> [index, phone app]: the A steps follow
                    lockCounterKeys = Arrays.copyOf(d, 8);
                    send(l, SOURCE_ACK, 0x73, new byte[]{0x00, 0x10});
                    break;
                case 0xA0: case 0xA1: case 0xA2: case 0xA3:  // [part count, up to 13 bytes]
                    fields.computeIfAbsent(sub, k -> new ByteArrayOutputStream()).write(d, 1, d.length - 1);
                    send(l, SOURCE_ACK, sub, new byte[]{0x00});
                    break;
                case 0xA4:
                    maxRssi = d.length > 0 ? d[0] & 0xFF : -1;
                    send(l, SOURCE_ACK, sub, new byte[]{0x00});
                    break;
                case 0xA5: case 0xA6: case 0xA7: case 0xA8:
                    fields.put(sub, new ByteArrayOutputStream());
                    fields.get(sub).write(d, 0, d.length);
                    send(l, SOURCE_ACK, sub, new byte[]{0x00});
                    break;
                case 0xA9:  // the lock's info: all handed over; it joins the Wi-Fi and reports 74/AA
                    fields.put(sub, new ByteArrayOutputStream());
                    fields.get(sub).write(d, 0, d.length);
                    send(l, SOURCE_ACK, sub, new byte[]{0x00});
                    radio.schedule(() -> {
                        if (link == l && !l.closed()) send(l, SOURCE_EVENT, 0xAA, new byte[]{joinsNetwork() ? 0x00 : (byte) 0x01});
                    }, 300, TimeUnit.MILLISECONDS);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** It has all it needs to join the Wi-Fi and the server: a network name, a certificate and an MQTT key. */
    private boolean joinsNetwork() {
        return text(0xA1) != null && !text(0xA1).isEmpty() && text(0xA0) != null && fields.containsKey(0xA3);
    }

    /** Provisioned: it leaves registration mode and comes online at the server. */
    private void provisioned(Link l) {
        if (l.phase == Link.DONE || !joinsNetwork()) return;
        l.phase = Link.DONE;
        registered = true;
        withdraw();
        uplink.execute(() -> server.bridgeReported(id, fwVersion));
    }

    private static NMessage decode(byte[] frame, Byte key) {
        byte[] plain = key == null ? NCrypto.decryptData(frame, null)
                : NCrypto.decryptData(NCrypto.decryptData(frame, key), null);
        NMessage m = new NMessage();
        m.decode(plain);
        return m;
    }
}
