package standin.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.BleAdvertisingData;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving.nprotocol.NMessageSec;
import com.alneza.smartliving.nprotocol.pdu.AuthenticationData;
import com.alneza.smartliving.nprotocol.pdu.CredentialData;
import com.alneza.smartliving.nprotocol.sec.SecureProtocolUtils;
import com.alneza.smartliving.nprotocol.sec.SecurityModel;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.GattPeripheral;

/**
 * Stand-in for a registered door lock with a legacy or a secure Bluetooth module, played on
 * Robolectric's Bluetooth shadows. It advertises as iRe_PK with the product's service UUID
 * (ffe0, its address, mode 00, source 00, alarm, module version), takes the GATT connections the
 * app opens to its address, serves service 687AFFE0 / characteristic 687AFFE1 with its CCCD, reads
 * the phone's frames from the characteristic writes and answers with characteristic-changed
 * notifications, framed and scrambled with the app's own NMessage / NCrypto as the lock side does:
 * pre-message, AUTH 74/72 (single layer), CONNECTION 74/70, time request 38, then the replies to
 * the phone's commands, and alarm reports (30) when its lock or door changes. It keeps its state
 * (locked, door, user codes, schedules, settings, credentials, event log) in memory.
 *
 * With a secure module version (BleDeviceInfo.isSecVersion) it plays a secure module instead:
 * pre-message 11, the curve25519 key agreement (public keys in frames of type 01 under EKr, from
 * the SK it shares with the phone: at first the default SK the phone derives for it, later the
 * SKc of the last session; CRC32 of SKc in 03), then the same messages as application frames
 * (05) under EKc, without AUTH; in registration mode pre-message 12 and the public keys in plain
 * 06/07 frames. Framing, keys and ciphers are the app's own (NMessageSec, SecurityModel,
 * SecureProtocolUtils).
 *
 * All of the lock's work, and every GATT callback it hands to the app, runs on its own thread, as
 * a phone's Bluetooth stack calls back on a binder thread; a closed GATT gets no more callbacks.
 * storeKey() stores the key the app's registration would have stored for it. It joins a bridge
 * when the phone's CONNECTION ack names one (then reports 74/71) or on 74/C4, and answers the
 * commands that bridge relays without a phone connection (answerRelayed).
 * enterRegistrationMode() instead lets the app register it (advertising mode 02, the reg pack).
 */
public class StandInLock extends GattPeripheral<StandInLock.Link> {
    public static final String NAME = "iRe_PK";
    public static final UUID SERVICE_UUID = UUID.fromString("687AFFE0-EC41-482E-87D9-D05230C28F42");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("687AFFE1-EC41-482E-87D9-D05230C28F42");

    /** Source byte of the frames the lock sends. */
    static final byte SOURCE = (byte) 0xB1;

    /** Lock/door states as BleDeviceInfo.LockState codes them. */
    public static final int CLOSED_LOCK = 0xFF, CLOSED_UNLOCK = 0x12, OPENED_LOCK = 0x21, OPENED_UNLOCK = 0x00;

    /** Alarm report types (30). */
    public static final int ALARM_MANUAL_LOCK = 0x15, ALARM_MANUAL_UNLOCK = 0x16, ALARM_RF_LOCK = 0x18,
            ALARM_RF_UNLOCK = 0x19, ALARM_DOOR = 0x23;

    /** Address without colons (address is as the phone sees it). */
    public final String id;

    /** Module (protocol) version it advertises and puts in its pre-message; secure from 0x24 to 0x28 and from 0x32 on. */
    public int moduleVersion = 0x20;
    /** Secure module: the SK it shares with the phone (SKr); null: the phone's default SK for it. */
    private byte[] sharedSk;
    /** Module firmware version it reports in CONNECTION; the app asks for a firmware update at 49 and below. */
    public int moduleFwVersion = 0x50;
    public int lockFwVersion = 0x12;
    /** Lock protocol version it answers 74/79 with (41 and up: door state supported). */
    public int lockProtocolVersion = 41;
    public String productId = "FFFF1806";
    public String moduleProductId = "0020";
    public int regCount = 9;
    public String masterPin = "123456";

    /** Counter keys and key slot handed to the phone at provisioning (74/73), and its key index. */
    final byte[] counterKeys = new byte[8];
    public int keySlot = 1;
    int keyIndex = 0;

    // State
    boolean locked = true;
    boolean doorOpen = false;
    final Map<Integer, String> userCodes = new TreeMap<>();
    final Map<Integer, Integer> config = new TreeMap<>();
    final Map<Integer, Integer> moduleConfig = new TreeMap<>();
    final Map<String, byte[]> dailySchedules = new TreeMap<>();
    final Map<String, byte[]> yearDaySchedules = new TreeMap<>();
    final Map<Integer, TreeSet<Integer>> credentials = new TreeMap<>();
    final List<byte[]> eventLog = new ArrayList<>();
    final List<NMessage> requests = new ArrayList<>();
    /** 74/B2: max and min PIN length, credential support bits (01 pin, 02 card, 04 fingerprint, 08 iButton). */
    public int maxPinLength = 10, minPinLength = 4, credentialSupport = 0x0F;
    public int settings = 0x64, language = 0, languages = 0x0007, volume = 2;
    /** 64 reply: schedule slots per user (weekday, daily repeating, year-day). */
    public int weekdaySlots = 0, dailyRepeatingSlots = 1, yearDaySlots = 1;
    /** 1E reply (division 0): buttons, sensors, mode, credentials, configuration. */
    public byte[] functions = {0x00, 0x00, 0x03, 0x00, 0x00, 0x01, 0x00, 0x00, 0x0F, 0x00, 0x00, 0x00, 0x0F};

    /** The bridge it is provisioned with (12 hex), null if none, and who hears it join one. */
    String bridgeId;
    private String offeredBridgeId;
    private java.util.function.Consumer<StandInLock> bridgeWatcher;
    /** Replies to a command a bridge relays (no phone link), collected while it is answered. */
    private List<NMessage> relayed;
    /** Seconds the phone asked the lock to stay connected (74/B5). */
    int stayConnected;

    private final SecureRandom random = new SecureRandom();

    /** address: "AA:BB:CC:DD:EE:FF". */
    public StandInLock(String address) {
        super(address.toUpperCase(), NAME, radioThread("standin-lock-" + NCrypto.normalizeMacAddress(address.toUpperCase())));
        this.id = NCrypto.normalizeMacAddress(this.address);
        random.nextBytes(counterKeys);
        credentials.put(0x10, new TreeSet<>(Collections.singleton(keySlot)));
    }

    /** Stops its thread; the lock goes silent. */
    public void stop() {
        radio.shutdownNow();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Registration: the key the app's registration stores for this lock
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Stores this lock's key and puts it in the group of that name, as the app's registration does
     * (NProtocolRegPack 74/70 and 74/73, then RegSmartDoorlockP5Fragment): key index from
     * KeyManager, counter keys and key slot from the provisioning, module (firmware) version,
     * product, name and group. The lock keeps the key index for its AUTH. lockProtocolVersion
     * stays 0, as for a lock that sent no 74/79 while it was registered.
     */
    public KeyData storeKey(String groupName, String lockName) {
        KeyManager km = KeyManager.getInstance();
        KeyData key = km.getKeyWithAddress(id);
        if (key == null) {
            key = new KeyData();
        }
        key.module_bdaddr = id;
        key.reg_count = regCount;
        key.module_version = moduleFwVersion;
        km.addKey(key);
        keyIndex = key.key_index;
        key.counter_keys = NCrypto.byteArrayToHexString(counterKeys);
        key.lock_info = productId;
        key.reg_time = KeyData.getRegTime();
        key.lockProtocolVersion = 0;
        key.lockFwVersion = lockFwVersion;
        key.moduleUniqueKey = id + "0000000000000000";
        key.moduleProductId = moduleProductId;
        key.keySlot = keySlot;

        GroupManager gm = GroupManager.getInstance();
        GroupData group = gm.getGroupByName(groupName);
        if (group == null) {
            group = GroupData.createGroup(0, groupName, null);
            gm.addGroup(group);
        }
        key.lock_name = lockName;
        key.group_id = group.id;
        km.save();
        group.addDevice(key.module_bdaddr);
        gm.save();
        return key;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Registration mode: the reg pack a phone runs with a lock being registered
    //////////////////////////////////////////////////////////////////////////////////////

    /** True while in registration mode: it advertises mode 02 and takes a phone's reg pack. */
    volatile boolean registering;
    /** The link a registration runs on, and the sub-event of the phone's ack it waits for. */
    private Link regLink;
    private int regStep;

    /**
     * Someone presses the lock's registration button: it advertises in registration mode (02)
     * until a phone has registered it (BLE.md 2.6).
     */
    public void enterRegistrationMode() {
        call(() -> registering = true);
        advertise();
    }

    /**
     * 00 00 02 phoneMAC6: the phone starts the reg pack, and the lock sends AUTH (single layer).
     * A secure module answers 00 00 12 with its pre-message and waits for the phone's public key.
     */
    private void beginRegistration(Link l, byte[] frame) throws GeneralSecurityException {
        System.arraycopy(frame, 3, l.phoneAddress, 0, 6);
        regLink = l;
        if (secure()) {
            securePreMessage(l, 0x12);
            return;
        }
        l.counter = new byte[12];
        random.nextBytes(l.counter);
        l.key = (byte) NCrypto.generateKeyFromCounter(l.counter);
        regStep = 0x72;
        byte[] auth = new AuthenticationData(l.counter, (byte) 0, AuthenticationData.SEV_LOCKOUT_DISABLE).encode();
        notifyPhone(l, NMessage.generateNMessage((byte) 0x74, (byte) 0x72, SOURCE, auth).encode());
    }

    /**
     * Each ack of the phone is answered with the next step: AUTH 72 (acked with the counter
     * encoded for registration), CONNECTION 70, module unique id 77, product 78, lock protocol
     * version 79, provisioning 73 (counter keys, regInfo), whose ack [keyIndex, 10] ends it.
     */
    private void registration(Link l, NMessage m) {
        if (m.event != 0x74 || (m.subEvent & 0xFF) != regStep || m.source != (byte) 0xA1) {
            return;
        }
        switch (regStep) {
            case 0x72: {
                if (!Arrays.equals(m.data, NCrypto.encodeCounterForRegistration(l.counter, 0x11))) {
                    drop(l);  // not the phone's answer to this counter
                    return;
                }
                regConnection(l);
                break;
            }
            case 0x70:  // module unique id: its address and eight zero bytes, as storeKey keeps it
                regStep = 0x77;
                regSend(l, 0x77, NCrypto.hexStringToByteArray(id + "0000000000000000"));
                break;
            case 0x77: {  // product id, a byte not read, lock firmware, module product id
                byte[] product = new byte[8];
                System.arraycopy(NCrypto.hexStringToByteArray(productId), 0, product, 0, 4);
                product[5] = (byte) lockFwVersion;
                System.arraycopy(NCrypto.hexStringToByteArray(moduleProductId), 0, product, 6, 2);
                regStep = 0x78;
                regSend(l, 0x78, product);
                break;
            }
            case 0x78: {
                byte[] version = new byte[14];
                version[0] = (byte) lockProtocolVersion;
                regStep = 0x79;
                regSend(l, 0x79, version);
                break;
            }
            case 0x79: {  // counter keys, then regInfo: AA from module firmware 41 on, key slot, key id
                byte[] provision = new byte[11];
                System.arraycopy(counterKeys, 0, provision, 0, 8);
                provision[8] = (byte) (moduleFwVersion >= 41 ? 0xAA : 0x00);
                provision[9] = (byte) keySlot;
                provision[10] = 0x00;
                regStep = 0x73;
                regSend(l, 0x73, provision);
                break;
            }
            case 0x73:  // [keyIndex, 10]: registered with that key index (a secure module's SKc kept as SKr, as the phone does)
                keyIndex = u(m.data, 0);
                if (l.sec != null) sharedSk = l.sec.skc;
                registering = false;
                regLink = null;
                main.post(this::advertiseRegistered);
                break;
            default:
                break;
        }
    }

    /** CONNECTION 70 of the reg pack: no bridge provisioned (FF), address source pack (02). */
    private void regConnection(Link l) {
        byte[] conn = connection(0xFF, 0x02, NCrypto.hexStringToByteArray(id));
        regStep = 0x70;
        regSend(l, 0x70, conn);
    }

    /** A step of the reg pack after AUTH, framed as a session's. */
    private void regSend(Link l, int sub, byte[] data) {
        transmit(l, 0x74, sub, data);
    }

    /** Registered: it stops advertising registration mode and advertises as a registered lock. */
    private void advertiseRegistered() {
        try {
            java.lang.reflect.Field f = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            f.setAccessible(true);
            ((java.util.Set<?>) f.get(shadowOf(adapter.getBluetoothLeScanner())))
                    .removeIf(r -> ((ScanResult) r).getDevice().equals(device));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        advertise();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // What a person at the door does, and what tests read
    //////////////////////////////////////////////////////////////////////////////////////

    /** Turns the thumb knob: the lock locks or unlocks and reports it (alarm 15/16). */
    public void turnKnob(boolean lock) {
        radio.execute(() -> {
            if (locked != lock) {
                locked = lock;
                alarm(lock ? ALARM_MANUAL_LOCK : ALARM_MANUAL_UNLOCK, 1);
            }
        });
    }

    /** Opens or closes the door: the door sensor reports it (alarm 23, level 0 open, 1 closed). */
    public void setDoorOpen(boolean open) {
        radio.execute(() -> {
            if (doorOpen != open) {
                doorOpen = open;
                alarm(ALARM_DOOR, open ? 0 : 1);
            }
        });
    }

    /** An alarm (30) the lock logged at that time (UTC seconds) while no phone was connected. */
    public void logAlarm(int type, int level, long utcSeconds) {
        radio.execute(() -> {
            byte[] e = logEntry(0x30, type, level);
            System.arraycopy(NCrypto.intToByteArray((int) utcSeconds), 0, e, 4, 4);
            eventLog.add(e);
        });
    }

    /** Someone programs a user code at the lock's keypad (slot 1 and up). */
    public void addUserCode(int slot, String code) {
        radio.execute(() -> userCodes.put(slot, code));
    }

    /** The user code kept in that slot, or null. */
    public String userCode(int slot) {
        return call(() -> userCodes.get(slot));
    }

    /** The occupied slots of a credential type (01 card, 02 fingerprint, 03 iButton, 10 Bluetooth key). */
    public java.util.Set<Integer> credentials(int type) {
        return call(() -> new TreeSet<>(credentials.getOrDefault(type, new TreeSet<>())));
    }

    /** The weekly (28) or date-range (61) schedule of user id (4 hex digits) and slot as the phone sent it, or null. */
    public byte[] schedule(boolean weekly, String userId, int slot) {
        return call(() -> (weekly ? dailySchedules : yearDaySchedules).get(userId.toUpperCase() + "-" + slot));
    }

    public boolean isLocked() {
        return call(() -> locked);
    }

    /** The phone's requests and acks, decoded, oldest first. */
    public List<NMessage> requests() {
        return call(() -> new ArrayList<>(requests));
    }

    /** The event log entries (tag, type, level, mode, UTC seconds), oldest first. */
    public List<byte[]> eventLog() {
        return call(() -> new ArrayList<>(eventLog));
    }

    /** True once the session is set up: key checked, connection acknowledged, time given. */
    public boolean isConnected() {
        return call(() -> link != null && link.phase == Link.CONNECTED);
    }

    /** Drops the connection from the lock's side, as when it moves out of range. */
    public void dropConnection() {
        radio.execute(() -> drop(link));
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Bridge: joining one, and the commands it relays
    //////////////////////////////////////////////////////////////////////////////////////

    /** Who hears the lock join a bridge over the air: the bridge in whose reach it is. */
    public void watchBridge(java.util.function.Consumer<StandInLock> watcher) {
        radio.execute(() -> bridgeWatcher = watcher);
    }

    /** Joins the bridge (12 hex), as it did when a bridge was registered for it earlier. */
    public void storeBridge(String brdgId) {
        call(() -> {
            joinBridge(brdgId);
            return null;
        });
    }

    /** The bridge it is provisioned with (12 hex), null if none. */
    public String bridgeId() {
        return call(() -> bridgeId);
    }

    /**
     * Answers a command that bridge brdgId relays from the server, without a phone connection:
     * the command is the hex of an N message (NMessage.encodeNetMessage), the answer the hex of
     * the lock's reply, as it would answer the phone. Null when it gives no reply or is not
     * provisioned with that bridge.
     */
    public String answerRelayed(String brdgId, String hex) {
        return call(() -> {
            byte[] b = NCrypto.hexStringToByteArray(hex);
            if (bridgeId == null || !bridgeId.equalsIgnoreCase(brdgId) || b == null || b.length < 5) return null;
            NMessage m = new NMessage();
            m.decode(b);
            record(m);
            List<NMessage> replies = new ArrayList<>();
            relayed = replies;
            try {
                request(null, m);
            } finally {
                relayed = null;
            }
            return replies.isEmpty() ? null : replies.get(0).encodeNetMessage();
        });
    }

    /** The phone's CONNECTION ack names a bridge to join (source 01 registering it, 10 adding the lock). */
    private void offeredBridge(byte[] d) {
        offeredBridgeId = d != null && d.length >= 7 && (u(d, 0) == 0x01 || u(d, 0) == 0x10)
                ? NCrypto.byteArrayToHexString(Arrays.copyOfRange(d, 1, 7)) : null;
    }

    /** Once the session is set up, joins the offered bridge and reports it done (74/71, 00). */
    private void joinOfferedBridge(Link l) {
        if (offeredBridgeId == null) return;
        joinBridge(offeredBridgeId);
        offeredBridgeId = null;
        send(l, 0x74, 0x71, new byte[]{0x00});
    }

    private void joinBridge(String brdgId) {
        bridgeId = brdgId.toUpperCase();
        if (bridgeWatcher != null) bridgeWatcher.accept(this);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Advertising
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Advertises: scans the app starts from now on find it at once, and running scans whose
     * filters match get it on the main thread, where the scanner calls back.
     */
    public void advertise() {
        advertise(scanResult());
    }

    /** ffe0, address, mode 00 (normal; 02 in registration mode, 12 for a secure module), source 00, alarm 00000000, module version, padding. */
    public String serviceUuid() {
        String hex = "ffe0" + id.toLowerCase() + (registering ? (secure() ? "12" : "02") : "00") + "00" + "00000000" + String.format("%02x", moduleVersion) + "00";
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    private ScanResult scanResult() {
        ScanRecord record = ScanRecord.parseFromBytes(advertisingData(UUID.fromString(serviceUuid()), NAME).toByteArray());
        return new ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos());
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // GATT
    //////////////////////////////////////////////////////////////////////////////////////

    /** The module runs its bootloader, not the lock's application, while an OTA runs. */
    @Override
    protected boolean takesConnections() {
        return bootloader == null;
    }

    /** A GATT to this lock's address: its service, and the link the phone's writes come in by. */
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
        static final int IDLE = 0, AUTH_SENT = 1, CONNECTING = 2, TIME_ASKED = 3, CONNECTED = 4;

        int phase = IDLE;
        byte[] counter;
        byte key;
        byte[] phoneAddress = new byte[6];
        /** Secure module: this session's keys (its key pair, EKr, SKc / EKc), and the message whose frames are coming in. */
        SecurityModel sec;
        NMessageSec incoming;

        Link(BluetoothGatt gatt) {
            super(StandInLock.this, gatt);
        }

        @Override
        protected void disconnected() {
            phase = IDLE;
        }

        @Override
        protected void received(byte[] value) {
            fromPhone(this, value);
        }

        /** A write is confirmed a connection event later, as over the air: the phone's next step is queued by then. */
        @Override
        protected long writeConfirmMs() {
            return CONNECTION_EVENT_MS;
        }
    }

    /** The time between two connection events of a link, in ms. */
    static final long CONNECTION_EVENT_MS = 15;
    /** When the air is free for the next notification (System.nanoTime). */
    private long airFree;

    /**
     * A notification to the phone (on the lock's thread). Notifications go out one a connection
     * event, as over the air: one that follows another closely waits for the next event, so the
     * phone has handled a message before the frames of the next one come in.
     */
    private void notifyPhone(Link l, byte[] frame) {
        if (l == null || !l.notifying || l.closed()) return;
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(frame);
        long now = System.nanoTime(), wait = airFree - now;
        airFree = Math.max(now, airFree) + TimeUnit.MILLISECONDS.toNanos(CONNECTION_EVENT_MS);
        if (wait <= 0) {
            l.app.onCharacteristicChanged(l.gatt, c);
        } else {
            radio.schedule(() -> {
                if (l.notifying && !l.closed()) l.app.onCharacteristicChanged(l.gatt, c);
            }, wait, TimeUnit.NANOSECONDS);
        }
    }

    /** A frame of the session: two layers, the second keyed by the session counter. */
    private void send(Link l, int event, int sub, byte[] data) {
        if (l == null && relayed != null) {
            relayed.add(NMessage.generateNMessage((byte) event, (byte) sub, SOURCE, data));
            return;
        }
        if (l == null || l.phase < Link.CONNECTING) return;
        transmit(l, event, sub, data);
    }

    /** A message to the phone: a secure module's in application frames under EKc, else two layers, the second keyed by the counter. */
    private void transmit(Link l, int event, int sub, byte[] data) {
        if (l.sec != null) {
            secureSend(l, NMessageSec.SEC_PT_05_APPLICATION_DATA_EVENT,
                    NMessageSec.generateNMessage((byte) event, (byte) sub, SOURCE, data).encode(), l.sec.ekc);
        } else {
            notifyPhone(l, NMessage.generateNMessage((byte) event, (byte) sub, SOURCE, data).encode2(l.key & 0xFF));
        }
    }

    /** A secure module's message of that type, split into frames (NMessageSec), their blocks under key (null: plain). */
    private void secureSend(Link l, byte type, byte[] payload, byte[] key) {
        NMessageSec out = new NMessageSec();
        out.divideMessage(type, payload);
        byte[] frame;
        while ((frame = out.encodeSec(key)) != null) notifyPhone(l, frame);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Session
    //////////////////////////////////////////////////////////////////////////////////////

    private void fromPhone(Link l, byte[] frame) {
        try {
            if (l.sec != null) {
                secureFrame(l, frame);
                return;
            }
            if (l == regLink) {
                NMessage m = decode(frame, regStep == 0x72 ? null : l.key);
                record(m);
                registration(l, m);
                return;
            }
            if (l.phase <= Link.AUTH_SENT && frame.length == 9 && frame[0] == 0 && frame[1] == 0) {
                if (l.phase == Link.IDLE && (frame[2] & 0x0F) == 0x02) {
                    if (registering) beginRegistration(l, frame);
                } else if (l.phase == Link.IDLE) {
                    preMessage(l, frame);
                }
                return;
            }
            if (l.phase == Link.AUTH_SENT) {
                NMessage m = decode(frame, null);
                record(m);
                byte[] expected = NCrypto.encodeCounter(l.counter, counterKeys);
                if (m.event == 0x74 && m.subEvent == 0x72 && m.source == (byte) 0xA1 && Arrays.equals(m.data, expected)) {
                    connect(l);
                } else {
                    drop(l);  // not a key of this lock
                }
                return;
            }
            NMessage m = decode(frame, l.key);
            record(m);
            session(l, m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The key is checked: CONNECTION 70 with the bridge it is provisioned with (address source bridge) or none (the phone's). */
    private void connect(Link l) {
        l.phase = Link.CONNECTING;
        send(l, 0x74, 0x70, bridgeId == null ? connection(0xFF, 0x00, l.phoneAddress)
                : connection(0x00, 0x01, NCrypto.hexStringToByteArray(bridgeId)));
    }

    /** CONNECTION data: bridge provisioned (00) or not (FF), address source and address, reg count, mode normal, firmware versions. */
    private byte[] connection(int bridgeProvision, int addressSource, byte[] address) {
        byte[] conn = new byte[12];
        conn[0] = (byte) bridgeProvision;
        conn[1] = (byte) addressSource;
        System.arraycopy(address, 0, conn, 2, 6);
        conn[8] = (byte) regCount;
        conn[9] = 0x00;
        conn[10] = (byte) lockFwVersion;
        conn[11] = (byte) moduleFwVersion;
        return conn;
    }

    /** A message of the set-up session: the CONNECTION ack, the time, then the phone's requests. */
    private void session(Link l, NMessage m) {
        if (l.phase == Link.CONNECTING) {
            if (m.event == 0x74 && m.subEvent == 0x70 && m.source == (byte) 0xA1) {
                offeredBridge(m.data);
                l.phase = Link.TIME_ASKED;
                send(l, 0x38, 0x00, null);  // asks the phone for the time
            }
            return;
        }
        if (l.phase == Link.TIME_ASKED && m.event == 0x38 && m.source == (byte) 0xA1) {
            l.phase = Link.CONNECTED;  // session set up: from now on it reports its alarms
            joinOfferedBridge(l);
        }
        if (m.source == (byte) 0xA0) {
            request(l, m);
        }
    }

    private boolean secure() {
        return BleDeviceInfo.isSecVersion(moduleVersion, BleAdvertisingData.Mode.ADV_MODE_NORMAL);
    }

    /**
     * A secure module's frame (type, number, total, block, checksum); once a message's frames are
     * all in: 01 the phone's public key under EKr (the lock derives SKc / EKc and answers with its
     * own), 03 the CRC32 of the phone's SKc (answered [01 agreed, 01 SKc is the next SKr], then
     * CONNECTION), 06 the public key at registration, in plain (answered 07 [01] and its own), 07
     * the phone's ack of it (the reg pack's CONNECTION follows), 05 a message under EKc.
     */
    private void secureFrame(Link l, byte[] frame) throws GeneralSecurityException {
        if (l.incoming == null || l.incoming.event != frame[0]) {
            l.incoming = new NMessageSec();
            l.incoming.event = frame[0];
        }
        l.incoming.decodeSec(frame);
        if (l.incoming.isReceiving()) return;
        byte type = l.incoming.event;
        byte[] d = l.incoming.concatDataframe(type == NMessageSec.SEC_PT_05_APPLICATION_DATA_EVENT ? l.sec.ekc : l.sec.ekr, null);
        l.incoming = null;
        if (d == null) return;
        switch (type) {
            case NMessageSec.SEC_PT_01_VER_PUBLIC_KEY:
            case NMessageSec.SEC_PT_06_REG_PUBLIC_KEY:
                l.sec.calculateSKc_EKc(d);
                if (type == NMessageSec.SEC_PT_06_REG_PUBLIC_KEY) secureSend(l, NMessageSec.SEC_PT_07_REG_PUBLIC_KEY_ACK, new byte[]{0x01}, null);
                secureSend(l, type, l.sec.keyPair.getPublic().getEncoded(), l.sec.ekr);
                break;
            case NMessageSec.SEC_PT_03_AUTHENTICATION_EVENT_ACK: {
                boolean agreed = Arrays.equals(d, SecureProtocolUtils.CRC32(l.sec.skc));
                secureSend(l, type, new byte[]{(byte) (agreed ? 1 : 2), (byte) (agreed ? 1 : 0)}, l.sec.ekr);
                if (!agreed) {
                    drop(l);  // not the phone that shares its SK
                    break;
                }
                sharedSk = l.sec.skc;
                connect(l);
                break;
            }
            case NMessageSec.SEC_PT_07_REG_PUBLIC_KEY_ACK:
                if (l == regLink && d[0] == 0x01) regConnection(l);
                break;
            case NMessageSec.SEC_PT_05_APPLICATION_DATA_EVENT: {
                NMessage m = new NMessage();
                m.decode(d);
                record(m);
                if (l == regLink) registration(l, m);
                else session(l, m);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 00 00 11|12 MAC6 phoneMAC6 version option: a secure module's pre-message; the session's key
     * pair, and EKr from the SK it shares with the phone (reg pack: none, the keys cross in plain).
     */
    private void securePreMessage(Link l, int info) throws GeneralSecurityException {
        byte[] pre = new byte[17];
        pre[2] = (byte) info;
        System.arraycopy(NCrypto.hexStringToByteArray(id), 0, pre, 3, 6);
        System.arraycopy(l.phoneAddress, 0, pre, 9, 6);
        pre[15] = (byte) moduleVersion;
        l.sec = new SecurityModel();
        l.sec.keyPair = SecureProtocolUtils.generateKeyPair();
        if (info == 0x11) {
            l.sec.ekr = SecurityModel.calculateEKUsingPBKDF2(SecurityModel.DEFAULT_COUNTER_KEY, sharedSk != null ? sharedSk : defaultSk(l.phoneAddress));
        }
        notifyPhone(l, pre);
    }

    /**
     * The default SK the phone derives for this lock (SecureProtocolUtils.generateDefaultSK): PBKDF2
     * of the phone's address, its own and the counter keys, salted with its module unique key.
     */
    private byte[] defaultSk(byte[] phoneAddress) throws GeneralSecurityException {
        String password = SecureProtocolUtils.SHA256(NCrypto.byteArrayToHexString(phoneAddress) + id + NCrypto.byteArrayToHexString(counterKeys));
        return SecureProtocolUtils.generatePBKDF2Key(password, SecureProtocolUtils.SHA256(id + "0000000000000000"), 128,
                SecureProtocolUtils.PBKDF2OutputKeySize256);
    }

    private void record(NMessage m) {
        requests.add(m);
    }

    private static NMessage decode(byte[] frame, Byte key) {
        byte[] plain = key == null ? NCrypto.decryptData(frame, null)
                : NCrypto.decryptData(NCrypto.decryptData(frame, key), null);
        NMessage m = new NMessage();
        m.decode(plain);
        return m;
    }

    /** 00 00 01|11 phoneMAC6: answers with its own pre-message, then AUTH (single layer); a secure module with its pre-message 11 only. */
    private void preMessage(Link l, byte[] frame) throws GeneralSecurityException {
        System.arraycopy(frame, 3, l.phoneAddress, 0, 6);
        if (answerDeletedKey(l)) return;
        if (frame[2] == 0x11 && secure()) {
            securePreMessage(l, 0x11);
            return;
        }
        byte[] pre = new byte[11];
        pre[2] = 0x01;
        System.arraycopy(NCrypto.hexStringToByteArray(id), 0, pre, 3, 6);
        pre[9] = (byte) moduleVersion;
        pre[10] = 0x00;
        notifyPhone(l, pre);

        l.counter = new byte[12];
        random.nextBytes(l.counter);
        l.key = (byte) NCrypto.generateKeyFromCounter(l.counter);
        l.phase = Link.AUTH_SENT;
        byte[] auth = new AuthenticationData(l.counter, (byte) keyIndex, AuthenticationData.SEV_LOCKOUT_DISABLE).encode();
        notifyPhone(l, NMessage.generateNMessage((byte) 0x74, (byte) 0x72, SOURCE, auth).encode());
    }

    /** An alarm report (30) with its entry in the event log. */
    private void alarm(int type, int level) {
        eventLog.add(logEntry(0x30, type, level));
        if (link != null && link.phase == Link.CONNECTED) {
            send(link, 0x30, 0x00, new byte[]{(byte) type, (byte) level});
        }
    }

    private static byte[] logEntry(int tag, int a, int b) {
        byte[] e = new byte[8];
        e[0] = (byte) tag;
        e[1] = (byte) a;
        e[2] = (byte) b;
        e[3] = 0x00;
        System.arraycopy(NCrypto.intToByteArray((int) (System.currentTimeMillis() / 1000)), 0, e, 4, 4);
        return e;
    }

    private int state() {
        if (doorOpen) return locked ? OPENED_LOCK : OPENED_UNLOCK;
        return locked ? CLOSED_LOCK : CLOSED_UNLOCK;
    }

    private static int u(byte[] d, int i) {
        return d != null && d.length > i ? d[i] & 0xFF : 0;
    }

    private static String userKey(byte[] d, int off) {
        return String.format("%02X%02X-%d", u(d, off), u(d, off + 1), u(d, off + 2));
    }

    private void request(Link l, NMessage m) {
        byte[] d = m.data;
        int ev = m.event & 0xFF;
        if (ev == 0x74) {
            request74(l, m.subEvent & 0xFF, d);
            return;
        }
        switch (ev) {
            case 0x10: {  // lock / unlock: FF or 03 locks, 00 or 02 unlocks
                boolean lock = u(d, 0) == 0xFF || u(d, 0) == 0x03;
                send(l, 0x10, 0, new byte[]{0x00});
                if (locked != lock) {
                    locked = lock;
                    alarm(lock ? ALARM_RF_LOCK : ALARM_RF_UNLOCK, keySlot);
                }
                break;
            }
            case 0x11:
                send(l, 0x11, 0, new byte[]{(byte) state()});
                break;
            case 0x12: {  // [slot, status, code]
                userCodes.put(u(d, 0), new String(Arrays.copyOfRange(d, 2, d.length), StandardCharsets.US_ASCII));
                send(l, 0x12, 0, new byte[]{d[0]});
                userCodeReport(l, 0x31, d);
                break;
            }
            case 0x13:
                userCodes.remove(u(d, 0));
                send(l, 0x13, 0, new byte[]{(byte) u(d, 0)});
                userCodeReport(l, 0x32, new byte[]{(byte) u(d, 0)});
                break;
            case 0x15: {
                String code = userCodes.get(u(d, 0));
                byte[] c = code == null ? new byte[0] : code.getBytes(StandardCharsets.US_ASCII);
                byte[] r = new byte[2 + c.length];
                r[0] = (byte) u(d, 0);
                r[1] = (byte) (code == null ? 0 : 1);
                System.arraycopy(c, 0, r, 2, c.length);
                send(l, 0x15, 0, r);
                break;
            }
            case 0x18:
                config.put(u(d, 0), u(d, 1));
                applyConfig(u(d, 0), u(d, 1));
                send(l, 0x18, 0, new byte[]{(byte) u(d, 0), (byte) u(d, 1)});
                break;
            case 0x19:
                send(l, 0x19, 0, new byte[]{(byte) u(d, 0), (byte) (int) config.getOrDefault(u(d, 0), 0)});
                break;
            case 0x24:
                config.remove(u(d, 0));
                send(l, 0x24, 0, new byte[]{(byte) u(d, 0)});
                break;
            case 0x1E:
                send(l, 0x1E, 0, functions);
                break;
            case 0x28: {  // [action, uid2, slot, weekdays, start h m, duration h m]
                String k = userKey(d, 1);
                if (u(d, 0) == 0) dailySchedules.remove(k);
                else dailySchedules.put(k, d.clone());
                send(l, 0x28, 0, new byte[]{(byte) u(d, 1), (byte) u(d, 2), (byte) u(d, 3)});
                break;
            }
            case 0x29: {  // [uid2, slot] -> [enable, uid2, slot, weekdays, start h m, duration h m]
                byte[] s = dailySchedules.get(userKey(d, 0));
                byte[] r = new byte[9];
                r[1] = (byte) u(d, 0);
                r[2] = (byte) u(d, 1);
                r[3] = (byte) u(d, 2);
                if (s != null) {
                    r[0] = 1;
                    System.arraycopy(s, 4, r, 4, 5);
                }
                send(l, 0x29, 0, r);
                break;
            }
            case 0x61: {  // [action, uid2, slot, start4, end4]
                String k = userKey(d, 1);
                if (u(d, 0) == 0) yearDaySchedules.remove(k);
                else yearDaySchedules.put(k, d.clone());
                send(l, 0x61, 0, new byte[]{(byte) u(d, 1), (byte) u(d, 2), (byte) u(d, 3)});
                break;
            }
            case 0x62: {  // [uid2, slot] -> [enable, uid2, slot, start4, end4]
                byte[] s = yearDaySchedules.get(userKey(d, 0));
                byte[] r = new byte[12];
                r[1] = (byte) u(d, 0);
                r[2] = (byte) u(d, 1);
                r[3] = (byte) u(d, 2);
                if (s != null) {
                    r[0] = 1;
                    System.arraycopy(s, 4, r, 4, 8);
                }
                send(l, 0x62, 0, r);
                break;
            }
            case 0x5F: {  // [uid2] -> [uid2, status: 80 weekly, 40 date range]
                String prefix = String.format("%02X%02X-", u(d, 0), u(d, 1));
                int status = 0;
                for (String k : dailySchedules.keySet()) if (k.startsWith(prefix)) status |= 0x80;
                for (String k : yearDaySchedules.keySet()) if (k.startsWith(prefix)) status |= 0x40;
                send(l, 0x5F, 0, new byte[]{(byte) u(d, 0), (byte) u(d, 1), (byte) status});
                break;
            }
            case 0x64:  // schedule slots a user can have: weekday, daily repeating, year-day
                send(l, 0x64, 0, new byte[]{(byte) weekdaySlots, (byte) dailyRepeatingSlots, (byte) yearDaySlots});
                break;
            case 0x51: {  // [slot, type]
                TreeSet<Integer> slots = credentials.get(u(d, 1));
                if (slots != null && u(d, 0) == 0xFF) slots.clear();  // FF: every credential of the type
                if (slots != null) slots.remove(u(d, 0));
                send(l, 0x51, 0, new byte[]{(byte) u(d, 0), (byte) u(d, 1)});
                break;
            }
            default:
                break;
        }
    }

    /** User code added (31: [slot, status, code]) or deleted (32: [slot]), as the lock reports it. */
    private void userCodeReport(Link l, int event, byte[] data) {
        send(l, event, 0x00, data);
    }

    /** The slot a credential is enrolled into: the one asked for, or with FF (normal mode) the lowest free one. */
    private int enrolSlot(int type, int asked) {
        if (asked != 0xFF) return asked;
        TreeSet<Integer> used = credentials.getOrDefault(type, new TreeSet<>());
        int slot = 1;
        while (used.contains(slot)) slot++;
        return slot;
    }

    private void request74(Link l, int sub, byte[] d) {
        switch (sub) {
            case 0x79: {  // lock protocol version: 14 bytes, major first
                byte[] r = new byte[14];
                r[0] = (byte) lockProtocolVersion;
                send(l, 0x74, 0x79, r);
                break;
            }
            case 0xB1: {  // [type, page] -> [type, max, bitmap of occupied slots, slot 1 = LSB of the last byte]
                int type = u(d, 0);
                byte[] r = new byte[5];
                r[0] = (byte) type;
                r[1] = 20;
                TreeSet<Integer> slots = type == 0x00 ? new TreeSet<>(userCodes.keySet()) : credentials.get(type);
                if (slots != null) {
                    for (int s : slots) {
                        if (s >= 1 && s <= 24) r[4 - (s - 1) / 8] |= (byte) (1 << ((s - 1) % 8));
                    }
                }
                send(l, 0x74, 0xB1, r);
                break;
            }
            case 0xB2: {
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                r.write(maxPinLength);
                r.write(minPinLength);
                r.write(credentialSupport);
                int[] types = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05};
                for (int bit = 0; bit < 6; bit++) {
                    if ((credentialSupport & (1 << bit)) != 0) {
                        int type = types[bit];
                        int count = type == 0x00 ? userCodes.size()
                                : credentials.containsKey(type) ? credentials.get(type).size() : 0;
                        r.write(count);
                    }
                }
                r.write(settings);
                r.write(language);
                r.write((languages >> 8) & 0xFF);
                r.write(languages & 0xFF);
                r.write(volume);
                send(l, 0x74, 0xB2, r.toByteArray());
                break;
            }
            case 0xB3:  // master PIN as ASCII: 00 right, 02 wrong (the app reads 01 as no answer from the lock)
                send(l, 0x74, 0xB3, new byte[]{(byte) (masterPin.equals(new String(d == null ? new byte[0] : d, StandardCharsets.US_ASCII)) ? 0 : 2)});
                break;
            case 0xB4: {  // [type, slot, mode]: 00 starts adding a credential, FF ends it
                int type = u(d, 0), mode = u(d, 2);
                send(l, 0x74, 0xB4, new byte[]{0x00});
                if (mode == 0x00) {
                    // the user presents the credential at the lock
                    radio.schedule(() -> {
                        int slot = enrolSlot(type, u(d, 1));
                        credentials.computeIfAbsent(type, t -> new TreeSet<>()).add(slot);
                        eventLog.add(logEntry(0x52, type, slot));
                        byte[] credId = new byte[4];
                        random.nextBytes(credId);
                        if (link == l) send(l, 0x52, 0, new CredentialData(type, slot, 1, NCrypto.byteArrayToHexString(credId)).encode());
                    }, 300, TimeUnit.MILLISECONDS);
                }
                break;
            }
            case 0xB6: {  // [type, offset, filter] -> [type, total2, packet, entry]; type 4: the latest only
                int type = u(d, 0);
                List<byte[]> entries = new ArrayList<>(eventLog);
                Collections.reverse(entries);
                if (type == 4 && entries.size() > 1) entries = entries.subList(0, 1);
                int total = entries.size();
                if (total == 0) {
                    send(l, 0x74, 0xB6, new byte[]{(byte) type, 0, 0, 0});
                    break;
                }
                for (int i = 0; i < total; i++) {
                    byte[] e = entries.get(i);
                    byte[] r = new byte[4 + e.length];
                    r[0] = (byte) type;
                    r[1] = (byte) (total >> 8);
                    r[2] = (byte) total;
                    r[3] = (byte) i;
                    System.arraycopy(e, 0, r, 4, e.length);
                    send(l, 0x74, 0xB6, r);  // the first is the reply, the others follow as events
                }
                break;
            }
            case 0xB8:  // the phone asks the lock to close the link
                drop(l);
                break;
            case 0xB9: {  // application mode -> visitor/one-time PIN in use (00), double check, params, volume, auto relock
                byte[] r = new byte[11];
                r[0] = (byte) (userCodes.containsKey(0x02) ? 0 : 1);  // visitor code (slot 2): 00 in use
                r[1] = (byte) (userCodes.containsKey(0xF0) ? 0 : 1);  // one-time code (slot F0): 00 in use
                r[2] = (byte) (config.getOrDefault(CONFIG_DOUBLE_CHECK, 0) == 0xFF ? 0 : 1);  // 00: in use
                int params = 0;
                for (Map.Entry<Integer, Integer> e : moduleConfig.entrySet()) {
                    if (e.getKey() < 32 && e.getValue() == 0) params |= 1 << e.getKey();  // 00 turns one on
                }
                System.arraycopy(NCrypto.intToByteArray(params), 0, r, 3, 4);
                r[7] = (byte) volume;
                r[8] = (byte) ((settings & 0x04) != 0 ? 0xFF : 0x00);
                r[9] = (byte) (int) config.getOrDefault(0x03, 10);
                r[10] = 0;
                send(l, 0x74, 0xB9, r);
                break;
            }
            case 0xB5:  // [seconds] the link is to stay up
                stayConnected = u(d, 0);
                send(l, 0x74, 0xB5, new byte[]{(byte) stayConnected});
                break;
            case 0xC4: {  // [bridge address 6, bridge counter keys 8] -> [state 00, bridge address 6]
                if (d == null || d.length < 6) break;
                byte[] r = new byte[7];
                System.arraycopy(d, 0, r, 1, 6);
                send(l, 0x74, 0xC4, r);
                joinBridge(NCrypto.byteArrayToHexString(Arrays.copyOfRange(d, 0, 6)));
                break;
            }
            case 0xBE:
                ota(l, d);
                break;
            case 0xC6: {  // [cmd, field, value] -> [result 00, field, value]
                moduleConfig.put(u(d, 1), u(d, 2));
                send(l, 0x74, 0xC6, new byte[]{0x00, (byte) u(d, 1), (byte) u(d, 2)});
                break;
            }
            default:
                break;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Firmware update (74/BE) through the module's DFU bootloader
    //////////////////////////////////////////////////////////////////////////////////////

    /** Version of the module's bootloader, which a bootloader package replaces. */
    public int bootloaderVersion = 0x10;
    /** How long the module takes to copy a received lock image into the lock. */
    public long lockCopyMillis = 3000;
    /** The module in its bootloader, while an OTA runs; null otherwise. */
    StandInDfuBootloader bootloader;
    int otaDestination;
    /** A lock image the module copies into the lock: its version and when the copy began. */
    Integer lockImageVersion;
    long lockCopyStart;

    /** True while the module runs its DFU bootloader (after an OTA start, until an image is in). */
    public boolean isInBootloader() {
        return call(() -> bootloader != null);
    }

    /**
     * 74/BE [operation, destination] (no payload from older apps: a start for the module).
     * C0 starts the OTA: the module answers [00, 00], closes the link and restarts into its DFU
     * bootloader, which takes the image for the module (destination 0) or for the lock (1).
     * C1 asks how the lock's update goes: [01, percent] while the module copies a lock image into
     * the lock, [00, 100] when none is left to copy.
     */
    private void ota(Link l, byte[] d) {
        int op = d == null || d.length == 0 ? 0xC0 : u(d, 0);
        if (op == 0xC0) {
            otaDestination = u(d, 1);
            send(l, 0x74, 0xBE, new byte[]{0x00, 0x00});
            radio.schedule(() -> {
                drop(l);
                bootloader = new StandInDfuBootloader(bootloaderAddress(), radio, this::updated);
                bootloader.advertise();
            }, 100, TimeUnit.MILLISECONDS);
        } else if (op == 0xC1) {
            int percent = 100;
            if (lockImageVersion != null) {
                percent = (int) Math.min(100, (SystemClock.uptimeMillis() - lockCopyStart) * 100 / lockCopyMillis);
                if (percent == 100) {
                    lockFwVersion = lockImageVersion;
                    lockImageVersion = null;
                }
            }
            send(l, 0x74, 0xBE, new byte[]{(byte) (percent < 100 ? 0x01 : 0x00), (byte) percent});
        }
    }

    /**
     * The bootloader took a complete image: the module applies it (the protocol it speaks,
     * moduleVersion, stays) and restarts the lock's application.
     */
    private void updated(int type, int version) {
        if (type == StandInDfuBootloader.TYPE_BOOTLOADER) {
            bootloaderVersion = version;
        } else if (otaDestination == 1) {
            lockImageVersion = version;
            lockCopyStart = SystemClock.uptimeMillis();
        } else {
            moduleFwVersion = version;
        }
        bootloader = null;
        main.post(this::advertise);
    }

    /** As Nordic's buttonless DFU does: the module's address plus one. */
    private String bootloaderAddress() {
        long a = Long.parseLong(id, 16) + 1;
        String hex = String.format("%012X", a & 0xFFFFFFFFFFFFL);
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // What people do at the lock without the phone: credentials, keys
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Someone opens the lock with a registered credential (type 01 card, 02 fingerprint, ...; slot):
     * it unlocks, logs it and reports it (57: type, slot, credential id).
     */
    public void unlockWithCredential(int type, int slot) {
        radio.execute(() -> {
            TreeSet<Integer> slots = credentials.get(type);
            if (slots == null || !slots.contains(slot)) return;  // not a credential of this lock
            locked = false;
            eventLog.add(logEntry(0x57, type, slot));
            byte[] r = new byte[6];
            r[0] = (byte) type;
            r[1] = (byte) slot;
            System.arraycopy(NCrypto.intToByteArray(random.nextInt()), 0, r, 2, 4);
            if (link != null && link.phase == Link.CONNECTED) send(link, 0x57, 0, r);
        });
    }

    /**
     * Someone enrols a credential at the lock's keypad (type 01 card, 02 fingerprint, ...; slot): it
     * keeps it, logs it and reports it (52), as after the phone's 74/B4.
     */
    public void enrolAtLock(int type, int slot) {
        radio.execute(() -> {
            credentials.computeIfAbsent(type, t -> new TreeSet<>()).add(slot);
            eventLog.add(logEntry(0x52, type, slot));
            byte[] credId = new byte[4];
            random.nextBytes(credId);
            if (link != null && link.phase == Link.CONNECTED) {
                send(link, 0x52, 0, new CredentialData(type, slot, 1, NCrypto.byteArrayToHexString(credId)).encode());
            }
        });
    }

    /**
     * The phone's Bluetooth key is deleted at the lock (its keypad's credential menu): the slot is
     * freed, the deletion logged and the link dropped; the phone's next connection is answered
     * with pre-message 04 (key deleted).
     */
    public void deleteKeyAtLock() {
        radio.execute(() -> {
            keyDeleted = true;
            TreeSet<Integer> slots = credentials.get(0x10);
            if (slots != null) slots.remove(keySlot);
            eventLog.add(logEntry(0x53, 0x10, keySlot));
            drop(link);
        });
    }

    /** Configuration parameter (18/19) of the double-check lock. */
    static final int CONFIG_DOUBLE_CHECK = 0x25;

    /**
     * A configuration parameter (18) sets what the lock's other answers report: 1 volume (74B2,
     * 74B9), 2 auto-lock FF on / 00 off (74B2 settings bit 04, 74B9), 5 voice language (74B2).
     */
    private void applyConfig(int param, int value) {
        if (param == 0x01) volume = value;
        if (param == 0x02) settings = value == 0xFF ? settings | 0x04 : settings & ~0x04;
        if (param == 0x05) language = value;
    }

    /** True once the phone's key was deleted at the lock. */
    private boolean keyDeleted;

    /** With the phone's key deleted: 00 00 04, its address, the phone's; true if so answered. */
    private boolean answerDeletedKey(Link l) {
        if (!keyDeleted) return false;
        byte[] pre = new byte[15];
        pre[2] = 0x04;
        System.arraycopy(NCrypto.hexStringToByteArray(id), 0, pre, 3, 6);
        System.arraycopy(l.phoneAddress, 0, pre, 9, 6);
        notifyPhone(l, pre);
        return true;
    }
}
