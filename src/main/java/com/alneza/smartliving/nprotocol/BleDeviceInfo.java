/*
 * Holds the per-device state of one Bluetooth LE lock or bridge connection and receives its GATT
 * callbacks. Connection events go to BleDeviceManager, and read, notify and write results go to
 * NProtocolManager. connect() asks the manager to reconnect, onConnectionStateChange starts
 * service discovery and handles status-133 retries, onDescriptorWrite marks the link initialized
 * and sends the first pre-message, and later writes go through sendData. sendData records each
 * payload in mSentCache so that onCharacteristicWrite can compare a completed write with the last
 * one sent and report a step result for the current multi-part job. clearConnectionData resets the
 * connection and protocol fields when a link ends.
 */
package com.alneza.smartliving.nprotocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.nprotocol.pdu.AuthenticationData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.ProvisionData;
import com.alneza.smartliving.nprotocol.sec.SecurityModel;

import java.util.Arrays;
import java.util.UUID;

public class BleDeviceInfo extends BluetoothGattCallback {
    private final boolean mDebug = false;
    private final boolean mShowLog = false;

    private final String TAG = "BleDeviceInfo";

    /**
     * Shared by every instance and used by both isReconnecting and the status-133 path, so at most
     * five delayed reconnects follow a run of 133 disconnects.
     */
    private static int MAX_RETRY_COUNT = 5;

    /**
     * Each constant pairs a door position and a lock position with one numeric code; setState maps
     * incoming codes through getCode.
     */
    public enum LockState {
        LS_DOOR_UNKNOWN_STATE(0xFFFF),
        LS_DOOR_CLOSED_LOCK(0xFF),
        LS_DOOR_CLOSED_UNLOCK(0x12),
        LS_DOOR_OPENED_LOCK(0x21),
        LS_DOOR_OPENED_UNLOCK(0x00);

        int v;

        private LockState(int v) {
            this.v = v;
        }

        /**
         * Linear search over the constants. Any code not listed, for example 0x01, yields
         * LS_DOOR_UNKNOWN_STATE rather than null, so callers always get a value.
         */
        public static LockState getCode(int v) {
            for (LockState item : LockState.values()) {
                if (item.v == v) {
                    return item;
                }
            }

            return LockState.LS_DOOR_UNKNOWN_STATE;
        }
    }

    private void printLog(String msg) {
        SmartLivingApplication.printLog(TAG, msg);
    }

    private void printLogV(String msg) {
        if (mShowLog && mDebug) {
            printLog(msg);
        }
    }

    private void printError(String msg) {
    }

    /**
     * Starts as disconnected; in the code shown, clearConnectionData only ever writes it back to
     * disconnected.
     */
    public int mState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Set by onDescriptorWrite whatever its status; while false, sendData waits 300 ms before
     * writing. clearConnectionData does not reset it.
     */
    private boolean mInitialized = false;

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setGatt(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    public BleAdvertisingData.Mode mode;
    public int moduleVersion;
    public BluetoothGatt mGatt;

    /**
     * Prefers the live device address and otherwise falls back to deviceAddress, which
     * clearConnectionData sets to null.
     */
    public String getBleAddress() {
        if (mGatt != null && mGatt.getDevice() != null) {
            return mGatt.getDevice().getAddress();
        }

        // disconnect() drops mGatt before it reports: listeners still get the address
        return deviceAddress;
    }

    /**
     * Returns null whenever there is no open GATT, because unlike getBleAddress it has no stored
     * fallback.
     */
    public String getBleName() {
        if (mGatt != null && mGatt.getDevice() != null) {
            return mGatt.getDevice().getName();
        }

        return null;
    }

    /**
     * Delegates to BleDeviceManager.reconnect with this object, which also serves as the GATT
     * callback for the connection.
     */
    public void connect() {
        BleDeviceManager.getInstance().reconnect(this);
    }

    /**
     * Reports status 0 and newState 0, which are GATT_SUCCESS and STATE_DISCONNECTED, to the
     * manager. It does not call clearConnectionData, so protocol and authentication fields
     * survive.
     */
    public void disconnect() {
        if (mGatt != null) {
            try {
                mGatt.disconnect();
                mGatt.close();
            } catch (Exception e) {}
            mGatt = null;
        }
        BleDeviceManager.getInstance().onDisconnected(this, 0, 0);
    }

    /**
     * Closes any GATT and resets the connection, retry, authentication, address and last-request
     * protocol fields. Mode, module version, keyIndex, isFirstDeleteKey, lock state and the bridge
     * fields are left unchanged.
     */
    public void clearConnectionData() {
        if (mGatt != null) {
            try {
                mGatt.disconnect();
                mGatt.close();
            } catch (Exception e) {}
            mGatt = null;
        }
        mState = BluetoothProfile.STATE_DISCONNECTED;

        mRetryCount = 0;
        mIsFirstConnError = true;

        isFirstMsg = true;

        authenticationData = null;
        deviceAddress = null;
        reconnectAddress = null;
        
        mNProtocolLastReqTid = 0;
        mNProtocolLastReqCmdId = 0;
        mNProtocolLastRecvSequence = 0;
        mNProtocolState = NProtocolManager.EventState.ST_NULL;
    }

    public BluetoothGattCharacteristic characteristicWrite;

    /**
     * Singleton taken in the constructor; every data, error and write-result callback below is
     * forwarded to it.
     */
    NProtocolManager mNProtocolManager;
    public int mNProtocolLastReqTid = 0;
    public int mNProtocolLastReqCmdId = 0;
    public int mNProtocolLastRecvSequence = 0;
    public NProtocolManager.EventState mNProtocolState = NProtocolManager.EventState.ST_NULL;
    public boolean isFirstMsg = true;  // for PRE_MESSAGE
    public boolean isFirstDeleteKey = true; // for delete key
    public int keyIndex = 0;
    public int lockProtocolVersion = 0;		// 락(모듈) 프로토콜 버전
    public AuthenticationData authenticationData;

    public int lockType = ProductConsts.LockType.NORMAL_LOCK.v;

    public String deviceAddress;
    public String reconnectAddress;
    public ConnectionData connectionData;

    public boolean BridgeRegProcessing = false;	// 브릿지 등록 동작 중 여부
    public int BridgeRegVersion = 0;			// 등록 요청한 브릿지의 프로토콜 버전
    public String BridgeRegInfoMqtt;			// 등록 요청한 브릿지의 Mqtt 정보(내부용)
    public String BridgeRegInfoCertUrl;			// 등록 요청한 브릿지의 인증기관 정보(내부용)
    public String BridgeRegInfoApName;			// 등록 요청한 브릿지가 활성화할 AP 정보
    public String BridgeRegInfoApKey;			// 등록 요청한 브릿지가 활성화할 AP의 Password 정보
    public KeyData BridgeRegInfoBdKeyData;		// 등록 요청한 브릿지의 키 정보

    public boolean BridgeAddProcessing = false; // 브릿지 추가/재설정 동작 중 여부
    public int BridgeAddBridgeVersion = 0;		// 등록된 브릿지의 프로토콜 버전
    public String BridgeAddKeys;				// 브릿지 추가/재설정 모드 진입시 데이터(내부용)
    public String BridgeAddBridgeAddress;		// 브릿지 추가시 브릿지의 주소 정보(내부용)


    public int lockFwVersion;
    public byte[] lockProductId;
    public byte[] moduleProductId;
    public byte[] moduleUniqueId;

    public Object extraData;  // 캐쉬용 객체

    public ProvisionData provisionData;

    public SecurityModel mSecModel;

    public boolean mServiceConnection = false;

    public boolean bluetoothConnectionSt = false;
    public boolean nprotocolConnectionSt = false;


    public BleDeviceInfo(BleAdvertisingData.Mode mode, int moduleVersion) {
        this.mode = mode;
        this.moduleVersion = moduleVersion;

        mNProtocolManager = NProtocolManager.getInstance();
    }

    /**
     * Returns the counter from the current authentication data, or null before authentication and
     * after clearConnectionData has dropped it.
     */
    public byte[] getCounterData() {
        if (authenticationData != null) {
            return authenticationData.counter;
        }

        return null;
    }

    public LockState mLockState = LockState.LS_DOOR_UNKNOWN_STATE;

    /**
     * Changes only the lock half of a known state and keeps the door position.
     * LS_DOOR_UNKNOWN_STATE stays unknown, so setLockState(true) from unknown leaves it unknown. A
     * state that already matches isLock is unchanged.
     */
    public void setLockState(boolean isLock) {
        LockState newLockState = mLockState;

        if (isLock) {
            if (newLockState == LockState.LS_DOOR_CLOSED_UNLOCK) {
                newLockState = LockState.LS_DOOR_CLOSED_LOCK;
            } else if (newLockState == LockState.LS_DOOR_OPENED_UNLOCK) {
                newLockState = LockState.LS_DOOR_OPENED_LOCK;
            }
        } else {
            if (newLockState == LockState.LS_DOOR_CLOSED_LOCK) {
                newLockState = LockState.LS_DOOR_CLOSED_UNLOCK;
            } else if (newLockState == LockState.LS_DOOR_OPENED_LOCK) {
                newLockState = LockState.LS_DOOR_OPENED_UNLOCK;
            }
        }

        mLockState = newLockState;
    }

    /**
     * Mirrors setLockState for the door half. For example, CLOSED_UNLOCK with isOpen true becomes
     * OPENED_UNLOCK, and an unknown state stays unknown.
     */
    public void setDoorState(boolean isOpen) {
        LockState newLockState = mLockState;

        if (isOpen) {
            if (newLockState == LockState.LS_DOOR_CLOSED_LOCK) {
                newLockState = LockState.LS_DOOR_OPENED_LOCK;
            } else if (newLockState == LockState.LS_DOOR_CLOSED_UNLOCK) {
                newLockState = LockState.LS_DOOR_OPENED_UNLOCK;
            }
        } else {
            if (newLockState == LockState.LS_DOOR_OPENED_LOCK) {
                newLockState = LockState.LS_DOOR_CLOSED_LOCK;
            } else if (newLockState == LockState.LS_DOOR_OPENED_UNLOCK) {
                newLockState = LockState.LS_DOOR_CLOSED_UNLOCK;
            }
        }

        mLockState = newLockState;
    }

    /**
     * Replaces the whole state from a numeric code; any unlisted code resets it to unknown.
     */
    public void setState(int state) {
        mLockState =  LockState.getCode(state);
    }

    public LockState getState() {
        return mLockState;
    }

    /**
     * The thresholds differ by mode. In bridge registration, 0x24 and up qualify; in other modes,
     * 0x24 to 0x28 or 0x32 and up qualify. For example, 0x2A is true when registering a bridge and
     * false otherwise, while 0x26 is true in both.
     */
    public static boolean isSecVersion(int version, BleAdvertisingData.Mode mode) {
        if (BleAdvertisingData.Mode.isRegBridgeMode(mode)) {
            if (version >= 0x24) return true;

        } else {
            if (version >= 0x32) return true; // 모듈 보안버전
            if (version >= 0x24 && version < 0x29)	return true; // 확장 버전


        }
        return false;
    }

    /**
     * Scheduled through runLaterOnce by the status-133 retry path, 3000 ms after each failed
     * attempt.
     */
    Callback mCbConnect = new Callback(this,"connect");

    /**
     * When false, a 133 disconnect is reported at once instead of being retried, and
     * isReconnecting always returns false.
     */
    public boolean mUseRetry = true;
    /**
     * Counts the retries scheduled since the last success or final report. It is reset to 0 on
     * connect, on the final disconnect and by clearConnectionData.
     */
    int mRetryCount = 0;
    /**
     * Lets the first 133 of a sequence keep the GATT open; each later one closes it before
     * retrying.
     */
    boolean mIsFirstConnError = true;

    /**
     * True only while retries are enabled and one to five of them have been scheduled, which is
     * the span between the first retry and the final report.
     */
    public boolean isReconnecting() {
        if (mUseRetry) {
            if (0 < mRetryCount && mRetryCount <= MAX_RETRY_COUNT) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyRead(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        final BluetoothDevice d = gatt.getDevice();

        // On success the retry counters are reset, the manager is told, and service discovery
        // starts; onServicesDiscovered continues the setup.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            mRetryCount = 0;
            mIsFirstConnError = true;

            BleDeviceManager.getInstance().onConnected(this);
            gatt.discoverServices();

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // On disconnect, a 133 status may be retried, status 257 is reported as a connection
            // failure, and any other status is reported as a normal disconnect.
            final int maxRetry = MAX_RETRY_COUNT;

            // The first 133 leaves the GATT open; from the second one on, it is closed before
            // retrying.
            if (status == 0x85) { // 133
                if (mIsFirstConnError) {
                    mIsFirstConnError = false;
                } else {
                    try {
                        gatt.close();
                    } catch (Exception e) {}
                }

                // Returns early, so nothing is reported to the manager and clearConnectionData
                // does not run while retrying. With counts 0 to 4 each scheduling a retry (five in
                // all), a further 133 at count 5 falls through to the report below.
                if (mUseRetry && mRetryCount < maxRetry) {
                    mRetryCount++;
                    CallbackHandler.getInstance().runLaterOnce(mCbConnect, 3000);
                    return;
                }

            } else if (status == 257) {
                try {
                    // The notification is best effort: any exception is ignored so that the report
                    // below still runs.
                    SmartLivingApplication.getApp().getService().sendStaticBle257Notification();
                } catch (Exception e) {
                }
            }

            // The counters are reset before reporting so that the next connect starts a fresh
            // retry sequence.
            mRetryCount = 0;
            mIsFirstConnError = true;

            if (status == 257) {
                BleDeviceManager.getInstance().onConnectionFailed(this, status, newState);
            } else {
                BleDeviceManager.getInstance().onDisconnected(this, status, newState);
            }

            // Runs after the manager has been notified, so listeners still see the current address
            // and protocol fields.
            clearConnectionData();

        } else {
            // Any other combination, such as STATE_CONNECTED with a non-success status, is treated
            // as a failed connection.
            mRetryCount = 0;
            mIsFirstConnError = true;

            BleDeviceManager.getInstance().onConnectionFailed(this, status, newState);

            clearConnectionData();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        final BluetoothDevice d = gatt.getDevice();

        // A failed discovery is not reported; the manager only hears about success.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BleDeviceManager.getInstance().onDiscovered(this);
        }
    }

    @Override
    public	void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        final BluetoothDevice d = gatt.getDevice();
        // Successful reads share the data path with notifications in onCharacteristicChanged;
        // failed reads go to onError with the GATT status.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (mNProtocolManager != null) {
                mNProtocolManager.onData(this, characteristic);
            }
        } else {
            if (mNProtocolManager != null) {
                mNProtocolManager.onError(this, characteristic, status);
            }
        }
    }

    /**
     * The last payload handed to sendData; onCharacteristicWrite compares each completed write
     * against it.
     */
    byte[] mSentCache;

    /**
     * Acts only for security-capable module versions. It reports whether a completed write counts
     * as a successful step of the current multi-part job, or clears the job when the write failed.
     * Modes other than bridge registration, normal and registration-pack are ignored.
     */
    @Override
    public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,		int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        if (isSecVersion(moduleVersion, mode)) {
            final byte[] sentData2 = { 0x01, 0x00 };
            final byte[] sentData0 = characteristic.getValue();

            // A written value of exactly 01 00 is skipped without touching the job.
            if (sentData0 != null
                && sentData0.length == sentData2.length
                && sentData0[0] == sentData2[0]
                && sentData0[1] == sentData2[1]) {
                printLogV("onCharacteristicWrite() sentData0: " + (sentData0 != null ? NCrypto.byteArrayToHexString(sentData0) : "(null)"));
                return;
            }

            final byte[] assistCache = mSentCache;
            // True when the completed value equals the last sendData payload.
            final boolean isCached = (assistCache != null && sentData0 != null && Arrays.equals(assistCache, sentData0));
            boolean sendResult = false;

            if (BleAdvertisingData.Mode.isRegBridgeMode(mode)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (sentData0 != null && sentData0.length >= 3) {
                        // In bridge registration, values starting 00 00 12 or 07 count only when
                        // the cached payload differs from them and has the form 06 x x. For
                        // example, writing 07 .. with cache 06 02 02 .. gives true, while a cache
                        // equal to the write gives false. Any other successful write counts.
                        if (   (sentData0[0] == 0x00 && sentData0[1] == 0x00 && sentData0[2] == 0x12)
                            || (sentData0[0] == 0x07)) {

                            if (assistCache != null && !isCached
                                    && (assistCache[0] == 0x06 && assistCache[1] == assistCache[2])) {
                                sendResult = true;
                            }
                        } else {
                            sendResult = true;
                        }
                    } else {
                        // Writes shorter than three bytes always count as success.
                        sendResult = true;
                    }

                    if (mNProtocolManager != null) {
                        mNProtocolManager.notifyMultiJob(sendResult);
                    }

                } else {
                    // A failed write abandons the whole multi-part job.
                    if (mNProtocolManager != null) {
                        mNProtocolManager.clearMultiJob();
                    }
                }

            } else if (BleAdvertisingData.Mode.isNormalMode(mode)
                    || BleAdvertisingData.Mode.isRegPackMode(mode)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (sentData0 != null && sentData0.length >= 3) {
                        // The same rule applies in normal and registration-pack modes, but with
                        // prefixes 00 00 or 02 and a cached 01 x x; for example, cache 01 05 05 ..
                        // makes a write starting 02 count.
                        if ((sentData0[0] == 0x00 && sentData0[1] == 0x00)
                            || (sentData0[0] == 0x02)) {

                            if (assistCache != null && !isCached
                                    && (assistCache[0] == 0x01 && assistCache[1] == assistCache[2])) {
                                sendResult = true;
                            }
                        } else {
                            sendResult = true;
                        }
                    } else {
                        sendResult = true;
                    }

                    if (mNProtocolManager != null) {
                        mNProtocolManager.notifyMultiJob(sendResult);
                    }

                } else {
                    if (mNProtocolManager != null) {
                        mNProtocolManager.clearMultiJob();
                    }
                }
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        final BluetoothDevice d = gatt.getDevice();

        if (mNProtocolManager != null) {
            mNProtocolManager.onData(this, characteristic);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);

        final BluetoothDevice d = gatt.getDevice();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        // Set before the status check, so even a failed descriptor write lets sendData skip its
        // 300 ms wait.
        mInitialized = true;

        final BluetoothDevice d = gatt.getDevice();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Registration-pack mode sends the pre-message after any successful descriptor write,
            // with information 18 for security versions and 2 otherwise. bdAddr carries this
            // phone's Bluetooth address converted from hex to bytes.
            if (BleAdvertisingData.Mode.isRegPackMode(mode)) {
                NPreMessage pre_msg = new NPreMessage();
                if (isSecVersion(moduleVersion, mode)) {
                    pre_msg.information = 18;
                } else {
                    pre_msg.information = 2;
                }
                pre_msg.bdAddr = NCrypto.hexStringToByteArray(CommonInfo.getBluetoothMacAddress(mNProtocolManager.getContext()));

                byte[] encoded = pre_msg.encode();
                synchronized (this) {
                    sendData(encoded);
                }

            } else if (BleAdvertisingData.Mode.isNormalMode(mode)) {
                byte[] value = descriptor.getValue();

                // Normal mode proceeds only when the written value is 01 00, the standard
                // enable-notification value. It first clears any pending multi-part job and then
                // sends information 17 or 1.
                if (value != null
                        && value.length == 2
                        && value[0] == 0x01
                        && value[1] == 0x00) {

                    NPreMessage pre_msg = new NPreMessage();
                    if (mNProtocolManager != null) {
                        mNProtocolManager.clearMultiJob();
                    }

                    if (isSecVersion(moduleVersion, mode)) {
                        pre_msg.information = 17;
                    } else {
                        pre_msg.information = 1;
                    }
                    pre_msg.bdAddr = NCrypto.hexStringToByteArray(CommonInfo.getBluetoothMacAddress(mNProtocolManager.getContext()));

                    byte[] encoded = pre_msg.encode();
                    synchronized (this) {
                        sendData(encoded);

                    }
                }
            }
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);

        final BluetoothDevice d = gatt.getDevice();
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);

        final BluetoothDevice d = gatt.getDevice();
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);

        final BluetoothDevice d = gatt.getDevice();
    }

    /**
     * Builds a standalone characteristic with read, write and notify properties and read and write
     * permissions; it is not attached to any service.
     */
    public static BluetoothGattCharacteristic getBleGattCharacteristic() {
        final String CHARACTERISTIC_WRITE_UUID = "687AFFE1-EC41-482E-87D9-D05230C28F42";
        final UUID uuid = UUID.fromString(CHARACTERISTIC_WRITE_UUID);
        final int properties = BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        final int permissions = BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE;

        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);

        return characteristic;
    }

    /**
     * Returns true only when a GATT write was started. It returns false for null data, a missing
     * write characteristic, no GATT or any exception. Being synchronized like
     * onCharacteristicWrite, it cannot replace mSentCache while a completed write is being
     * compared.
     */
    public synchronized boolean sendData(byte[] dataToSend) {
        if (dataToSend == null) {
            return false;
        }

        // Give the descriptor setup a moment before the first write
        if (!mInitialized) {
            try { Thread.sleep(300); } catch (Exception ignored) {}
        }

        try {
            if (characteristicWrite == null ) {
                return false;
            }

            characteristicWrite.setValue(dataToSend);

            // Recorded before the write so that the completion callback can compare against it; it
            // is kept even if the write is then rejected.
            mSentCache = dataToSend;

            if (mGatt != null) {
                return mGatt.writeCharacteristic(characteristicWrite);
            }
        } catch (Exception e) { }
        return false;
    }

}
