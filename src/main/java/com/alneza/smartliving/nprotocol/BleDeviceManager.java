package com.alneza.smartliving.nprotocol;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.DeviceSettings;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.GetDailyRepeatingScheduleData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.nprotocol.pdu.GetUserYearDayScheduleData;
import com.alneza.smartliving.nprotocol.pdu.PreEventData;
import com.alneza.smartliving.nprotocol.pdu.SetDailyRepeatingScheduleData;
import com.alneza.smartliving.nprotocol.pdu.SetUserYearDayScheduleData;
import com.alneza.smartliving.nprotocol.pdu.UserCodeData;
import com.alneza.smartliving.settings.Settings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that owns the Bluetooth side of the app: LE scans, one GATT connection per lock or
 * bridge (a BleDeviceInfo, kept by its address without colons), the listener lists, and the
 * requests sent through NProtocolManager. Addresses are accepted as "AA:BB:.." or "AABB..".
 * Scan callbacks, timeouts and the end of a registration (reg pack onCompleted) run on the main
 * thread; the other connection and protocol callbacks arrive on GATT and worker threads.
 */
@SuppressLint("MissingPermission")
public class BleDeviceManager {
    private static final String TAG = "BleDeviceManager";

    private static final long SCAN_FOR_DEVICES_DURATION = 5000;
    private static final long DISCONNECT_DELAY = 500;

    private static BleDeviceManager mInst;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final ConcurrentHashMap<String, BleDeviceInfo> mDevices = new ConcurrentHashMap<>();
    /** The listeners passed to connectToNormalDevice, told about that device only. */
    private final ConcurrentHashMap<BleDeviceInfo, CopyOnWriteArrayList<ConnectionListener>> mDeviceListeners = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<ConnectionListener> mConnectionListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnScanResultListener> mScanResultListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<NProtocolNormalListener> mNormalListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<NProtocolRegPackListener> mRegPackListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<NProtocolRegBridgeListener> mRegBridgeListeners = new CopyOnWriteArrayList<>();

    private ScanCallback mLeScanCallback;
    private LockScan mLockScan;

    /** Set by scanForLockList; a screen clears it to drop the results of its pending lock scan. */
    public boolean mScanningForLock = false;

    private boolean mResetBleAdapterFlag = false;

    private static void printLog(String msg) {
        SmartLivingApplication.printLog(TAG, msg);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Listener interfaces
    //
    //////////////////////////////////////////////////////////////////////////////////////

    public static interface ConnectionListener {
        void onConnected(BleDeviceInfo binfo);
        void onDisconnected(BleDeviceInfo binfo, int status, int newState);
        void onDisconnectedAll();
        void onConnectionFailed(BleDeviceInfo binfo, int status, int newState);
        void onDiscovered(BleDeviceInfo binfo);
    }

    /**
     * NProtocolNormal.NormalListener with the event and sub-event bytes widened to unsigned ints.
     */
    public static interface NProtocolNormalListener {
        void onEvent(BleDeviceInfo binfo, int event, int subEvent, Object data);
        void onPreEvent(BleDeviceInfo binfo, int information, PreEventData data);
        void onConnected(BleDeviceInfo binfo, ConnectionData data);
        void onAlarmReportData(BleDeviceInfo binfo, AlarmReportData data);
        void onTraceData(BleDeviceInfo binfo, GetTraceData data);
        void onProgress(BleDeviceInfo binfo, int event, int subEvent);
        void onCompletedBridgeProvision(BleDeviceInfo binfo, int value);
        void onDeletedKey(BleDeviceInfo binfo, String address);
        void onError(int errorCode, BleDeviceInfo binfo, int event, int subEvent);
    }

    public static interface NProtocolRegPackListener {
        void onPreEvent(BleDeviceInfo binfo, int information, PreEventData data);
        void onProgress(BleDeviceInfo binfo, int event, int subEvent);
        void onCompleted(BleDeviceInfo binfo);
        void onError(int errorCode, BleDeviceInfo binfo, int event, int subEvent);
    }

    public static interface NProtocolRegBridgeListener {
        void onProgress(BleDeviceInfo binfo, int event, int subEvent);
        void onBridgeProvision(BleDeviceInfo binfo, int action);
        void onCompleted(BleDeviceInfo binfo);
        void onError(int errorCode, BleDeviceInfo binfo, int event, int subEvent);
    }

    public static interface OnScanResultListener {
        void onStartScan(List<ScanFilter> filters);
        void onStopScan();
        void onScanFailed(int errorCode);
        /**
         * deviceId is the device address without colons, upper case.
         */
        void onScanResult(BleAdvertisingData.Mode mode, int moduleVersion, String deviceId, BluetoothDevice device);
    }

    public static interface OnScanForDeviceResultListener {
        void onScanResult(ScanResult result);
        void onScanFailed(int errorCode);
        void onScanTimeout();
    }

    public static interface ScanFinishedCallback {
        void onScanFinished(List<ScanResult> results);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Lifecycle
    //
    //////////////////////////////////////////////////////////////////////////////////////

    private BleDeviceManager(Context context) {
        mContext = context;
    }

    /**
     * Every call (re)joins NProtocolManager, whose initialize replaces its handlers, so the
     * listeners are set again each time. NProtocolManager builds a Handler on the calling thread
     * the first time, so the first call must come from the main thread.
     */
    public static synchronized BleDeviceManager createInstance(Context context) {
        if (mInst == null) {
            mInst = new BleDeviceManager(context.getApplicationContext());
        }
        NProtocolManager manager = NProtocolManager.getInstance();
        manager.initialize(mInst.mContext, mInst);
        manager.setNProtocolNormalListener(mInst.mNormalListener);
        manager.setNProtocolRegPackListener(mInst.mRegPackListener);
        manager.setNProtocolRegBridgeListener(mInst.mRegBridgeListener);
        return mInst;
    }

    /**
     * Creates the manager from the application context when no service has done it yet, as in a
     * process where only the smart-unlock job runs.
     */
    public static BleDeviceManager getInstance() {
        if (mInst == null) {
            createInstance(SmartLivingApplication.getApp().getApplicationContext());
        }
        return mInst;
    }

    public void finalize() {
        stopLeScan();
        cancelScanForLock();
        disconnectAll();
        NProtocolManager.getInstance().finalize();
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager bm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm != null ? bm.getAdapter() : null;
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        return adapter.getBluetoothLeScanner();
    }

    public boolean checkBluetoothState() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the system to turn Bluetooth on; the manager holds no activity, so it starts a task.
     */
    public void showBluetoothTurnOnPopup() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void onBluetoothStateOff() {
        disconnectAll();
    }

    public boolean isResetBleAdapterFlag() {
        return mResetBleAdapterFlag;
    }

    public void setResetBleAdapterFlag(boolean flag) {
        mResetBleAdapterFlag = flag;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Listener registration
    //
    //////////////////////////////////////////////////////////////////////////////////////

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null) mConnectionListeners.addIfAbsent(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        mConnectionListeners.remove(listener);
    }

    public void removeAllConnectionListener() {
        mConnectionListeners.clear();
    }

    public void addOnScanResultListener(OnScanResultListener listener) {
        if (listener != null) mScanResultListeners.addIfAbsent(listener);
    }

    public void removeOnScanResultListener(OnScanResultListener listener) {
        mScanResultListeners.remove(listener);
    }

    public void removeAllOnScanResultListener() {
        mScanResultListeners.clear();
    }

    public int getScanResultListenerCount() {
        return mScanResultListeners.size();
    }

    public void addNProtocolNormalListener(NProtocolNormalListener listener) {
        if (listener != null) mNormalListeners.addIfAbsent(listener);
    }

    public void removeNProtocolNormalListener(NProtocolNormalListener listener) {
        mNormalListeners.remove(listener);
    }

    public void removeAllNProtocolNormalListener() {
        mNormalListeners.clear();
    }

    public void addNProtocolRegPackListener(NProtocolRegPackListener listener) {
        if (listener != null) mRegPackListeners.addIfAbsent(listener);
    }

    public void removeNProtocolRegPackListener(NProtocolRegPackListener listener) {
        mRegPackListeners.remove(listener);
    }

    public void removeAllNProtocolRegPackListener() {
        mRegPackListeners.clear();
    }

    public void addNProtocolRegBridgeListener(NProtocolRegBridgeListener listener) {
        if (listener != null) mRegBridgeListeners.addIfAbsent(listener);
    }

    public void removeNProtocolRegBridgeListener(NProtocolRegBridgeListener listener) {
        mRegBridgeListeners.remove(listener);
    }

    public void removeAllNProtocolRegBridgeListener() {
        mRegBridgeListeners.clear();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Scanning
    //
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * The screens' scan: one at a time, a new call replaces the running one. Results whose first
     * service UUID does not parse as this product's advertising data are dropped.
     */
    public void startLeScan(List<ScanFilter> filters, ScanSettings settings, long duration) {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            for (OnScanResultListener l : mScanResultListeners) {
                l.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            }
            return;
        }
        stopLeScanInternal();

        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (mLeScanCallback == this) {
                    onLeScanResult(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                if (mLeScanCallback != this) {
                    return;
                }
                stopLeScanInternal();
                for (OnScanResultListener l : mScanResultListeners) {
                    l.onScanFailed(errorCode);
                }
            }
        };
        mLeScanCallback = callback;

        for (OnScanResultListener l : mScanResultListeners) {
            l.onStartScan(filters);
        }
        try {
            scanner.startScan(filters, settings, callback);
        } catch (Exception e) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        mHandler.postDelayed(mLeScanTimeout, duration);
    }

    private final Runnable mLeScanTimeout = new Runnable() {
        @Override
        public void run() {
            stopLeScan();
        }
    };

    private void onLeScanResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return;
        }
        List<ParcelUuid> uuids = record.getServiceUuids();
        if (uuids == null || uuids.isEmpty()) {
            return;
        }
        BleAdvertisingData adv = BleAdvertisingData.createAdvertisingData(uuids.get(0).getUuid(), record.getDeviceName());
        if (adv.mode == null || !BleDeviceConsts.BLE_ADVERTISING_DATA_SERVICE_UUID.equalsIgnoreCase(adv.uuid)) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        String deviceId = NCrypto.normalizeMacAddress(device.getAddress());
        for (OnScanResultListener l : mScanResultListeners) {
            l.onScanResult(adv.mode, adv.moduleVer, deviceId, device);
        }
    }

    private boolean stopLeScanInternal() {
        ScanCallback callback = mLeScanCallback;
        if (callback == null) {
            return false;
        }
        mLeScanCallback = null;
        mHandler.removeCallbacks(mLeScanTimeout);
        stopScanner(callback);
        return true;
    }

    private void stopScanner(ScanCallback callback) {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            try {
                scanner.stopScan(callback);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the screens' scan, reporting onStopScan if one was running.
     */
    public void stopLeScan() {
        if (stopLeScanInternal()) {
            for (OnScanResultListener l : mScanResultListeners) {
                l.onStopScan();
            }
        }
    }

    /**
     * Same as stopLeScan: the lock scans of the service and of pending taps keep running to their
     * own timeout.
     */
    public void stopScan() {
        stopLeScan();
    }

    /**
     * A scan for one address, ended by its timeout. A screen's scan (scanForLockList) reports its
     * first result and stops, and stays silent once mScanningForLock has been cleared; the
     * service's scan (scanForLock) reports every result until the service cancels it.
     */
    private class LockScan extends ScanCallback implements Runnable {
        private final OnScanForDeviceResultListener mListener;
        private final boolean mList;
        private boolean mDone = false;

        LockScan(OnScanForDeviceResultListener listener, boolean list) {
            mListener = listener;
            mList = list;
        }

        boolean start(String address, long duration) {
            BluetoothLeScanner scanner = getScanner();
            if (scanner == null || address == null) {
                return false;
            }
            try {
                List<ScanFilter> filters = new ArrayList<>();
                filters.add(new ScanFilter.Builder().setDeviceAddress(NCrypto.connMacAddress(NCrypto.normalizeMacAddress(address))).build());
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                scanner.startScan(filters, settings, this);
            } catch (Exception e) {
                return false;
            }
            mHandler.postDelayed(this, duration);
            return true;
        }

        void finish() {
            mDone = true;
            mHandler.removeCallbacks(this);
            stopScanner(this);
            if (mLockScan == this) {
                mLockScan = null;
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mDone) {
                return;
            }
            if (!mList) {
                mListener.onScanResult(result);
                return;
            }
            finish();
            if (mScanningForLock) {
                mListener.onScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (mDone) {
                return;
            }
            finish();
            mListener.onScanFailed(errorCode);
        }

        // timeout
        @Override
        public void run() {
            if (mDone) {
                return;
            }
            finish();
            if (!mList || mScanningForLock) {
                mListener.onScanTimeout();
            }
        }
    }

    /**
     * Looks for one lock or bridge; each call runs its own scan, so several screens may wait at
     * once.
     */
    public void scanForLockList(String address, long duration, OnScanForDeviceResultListener listener) {
        mScanningForLock = true;
        LockScan scan = new LockScan(listener, true);
        if (!scan.start(address, duration)) {
            listener.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
    }

    /**
     * The service's scan for the lock it is about to operate. A new call replaces the pending one,
     * and cancelScanForLock stops it without a report.
     */
    public void scanForLock(String address, int duration, OnScanForDeviceResultListener listener) {
        cancelScanForLock();
        LockScan scan = new LockScan(listener, false);
        mLockScan = scan;
        if (!scan.start(address, duration)) {
            mLockScan = null;
            listener.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
    }

    public void cancelScanForLock() {
        LockScan scan = mLockScan;
        if (scan != null) {
            scan.finish();
        }
    }

    /**
     * Collects the locks advertising around for SCAN_FOR_DEVICES_DURATION, one result per
     * address. Returns false when no scan could be started.
     */
    public boolean scanForDevices(final ScanFinishedCallback callback) {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            return false;
        }
        final Map<String, ScanResult> results = new LinkedHashMap<>();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                results.put(result.getDevice().getAddress(), result);
            }
        };
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setDeviceName(BleDeviceConsts.BLE_PERIPHERAL_PACKAGE_NAME).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(filters, settings, scanCallback);
        } catch (Exception e) {
            return false;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScanner(scanCallback);
                callback.onScanFinished(new ArrayList<>(results.values()));
            }
        }, SCAN_FOR_DEVICES_DURATION);
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Connections
    //
    //////////////////////////////////////////////////////////////////////////////////////

    public boolean connectToNormalDevice(ConnectionListener listener, String address, int moduleVersion) {
        return connectToNormalDevice(listener, address, moduleVersion, false, false);
    }

    public boolean connectToNormalDevice(ConnectionListener listener, String address, int moduleVersion, boolean force) {
        return connectToNormalDevice(listener, address, moduleVersion, force, false);
    }

    /**
     * force drops a link to the same lock that is up or under way and connects anew; without it
     * such a link is kept and the listener is attached to it. serviceConnection marks the link as
     * the smart-unlock service's own (BleDeviceInfo.mServiceConnection). Both are inferred from
     * the callers: only DFU and the service pass them, and both need a fresh link of their own.
     */
    public boolean connectToNormalDevice(ConnectionListener listener, String address, int moduleVersion, boolean force, boolean serviceConnection) {
        return connect(listener, BleAdvertisingData.Mode.ADV_MODE_NORMAL, address, moduleVersion, force, serviceConnection);
    }

    public void connectToRegPackDevice(String address, int moduleVersion) {
        connectToRegPackDevice(BleAdvertisingData.Mode.ADV_MODE_REG_PACK, address, moduleVersion);
    }

    public void connectToRegPackDevice(BleAdvertisingData.Mode mode, String address, int moduleVersion) {
        connect(null, mode, address, moduleVersion, false, false);
    }

    /**
     * The bridge speaks first in this mode: BleDeviceInfo sends no pre-message.
     */
    public void connectToRegBridgeDevice(String address, int moduleVersion) {
        connect(null, BleAdvertisingData.Mode.ADV_MODE_PHONE_REG_BY_BRIDGE, address, moduleVersion, false, false);
    }

    /**
     * False when the adapter is off or the GATT connect failed. A link in another mode is always
     * replaced; the replaced one reports onDisconnected.
     */
    private boolean connect(ConnectionListener listener, BleAdvertisingData.Mode mode, String address, int moduleVersion, boolean force, boolean serviceConnection) {
        String key = NCrypto.normalizeMacAddress(address);
        if (key == null || !checkBluetoothState()) {
            return false;
        }
        BleDeviceInfo binfo = mDevices.get(key);
        if (binfo != null) {
            if (!force && binfo.mode == mode && binfo.mState != BluetoothProfile.STATE_DISCONNECTED) {
                addDeviceListener(binfo, listener);
                // A link already up is announced to the newcomer; discovery is not repeated.
                if (listener != null && binfo.mState == BluetoothProfile.STATE_CONNECTED) {
                    listener.onConnected(binfo);
                }
                return true;
            }
            binfo.disconnect();
        }

        binfo = new BleDeviceInfo(mode, moduleVersion);
        binfo.deviceAddress = NCrypto.connMacAddress(key);
        binfo.reconnectAddress = binfo.deviceAddress;
        binfo.mServiceConnection = serviceConnection;
        binfo.mState = BluetoothProfile.STATE_CONNECTING;
        mDevices.put(key, binfo);
        addDeviceListener(binfo, listener);

        if (!connectGatt(binfo)) {
            drop(binfo);
            mDeviceListeners.remove(binfo);
            return false;
        }
        return true;
    }

    private void addDeviceListener(BleDeviceInfo binfo, ConnectionListener listener) {
        if (listener == null) {
            return;
        }
        CopyOnWriteArrayList<ConnectionListener> list = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<ConnectionListener> old = mDeviceListeners.putIfAbsent(binfo, list);
        (old != null ? old : list).addIfAbsent(listener);
    }

    private boolean connectGatt(BleDeviceInfo binfo) {
        try {
            BluetoothDevice device = getAdapter().getRemoteDevice(binfo.reconnectAddress);
            BluetoothGatt gatt = device.connectGatt(mContext, false, binfo, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                return false;
            }
            binfo.setGatt(gatt);
            return true;
        } catch (Exception e) {
            printLog("connectGatt " + e);
        }
        return false;
    }

    /**
     * Called by BleDeviceInfo for a retry after GATT error 133; a device dropped meanwhile is
     * left alone.
     */
    public void reconnect(BleDeviceInfo binfo) {
        String key = NCrypto.normalizeMacAddress(binfo.reconnectAddress);
        if (key == null || mDevices.get(key) != binfo) {
            return;
        }
        if (binfo.mGatt != null) {
            try {
                binfo.mGatt.close();
            } catch (Exception e) {}
        }
        binfo.mState = BluetoothProfile.STATE_CONNECTING;
        if (!connectGatt(binfo)) {
            onConnectionFailed(binfo, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    public void disconnectFromDevice(String address) {
        BleDeviceInfo binfo = getBleDeviceInfo(address);
        if (binfo != null) {
            binfo.disconnect();
        }
    }

    public void disconnectAll() {
        List<ConnectionListener> listeners = new ArrayList<>(mConnectionListeners);
        for (List<ConnectionListener> list : mDeviceListeners.values()) {
            for (ConnectionListener l : list) {
                if (!listeners.contains(l)) listeners.add(l);
            }
        }
        for (BleDeviceInfo binfo : mDevices.values()) {
            binfo.disconnect();
        }
        for (ConnectionListener l : listeners) {
            l.onDisconnectedAll();
        }
    }

    /**
     * Asks each connected lock to close the link (74/B8), then closes it from this side after
     * DISCONNECT_DELAY, giving the request time to go out. Devices that cannot take the request
     * are closed at once.
     */
    public void requestDisconnectAll() {
        for (Map.Entry<String, BleDeviceInfo> e : mDevices.entrySet()) {
            final String address = e.getKey();
            final BleDeviceInfo binfo = e.getValue();
            if (reqeust74B8Disconnect(address, null)) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getBleDeviceInfo(address) == binfo) {
                            binfo.disconnect();
                        }
                    }
                }, DISCONNECT_DELAY);
            } else {
                binfo.disconnect();
            }
        }
    }

    /**
     * BluetoothProfile.STATE_DISCONNECTED (0), STATE_CONNECTING (1) or STATE_CONNECTED (2).
     */
    public int getConnectionState(String address) {
        BleDeviceInfo binfo = getBleDeviceInfo(address);
        return binfo != null ? binfo.mState : BluetoothProfile.STATE_DISCONNECTED;
    }

    public BleDeviceInfo getBleDeviceInfo(String address) {
        String key = NCrypto.normalizeMacAddress(address);
        return key != null ? mDevices.get(key) : null;
    }

    /**
     * Removes the device from the map by identity, since its GATT address may already be gone.
     * Returns false when it was not there.
     */
    private boolean drop(BleDeviceInfo binfo) {
        binfo.mState = BluetoothProfile.STATE_DISCONNECTED;
        for (Map.Entry<String, BleDeviceInfo> e : mDevices.entrySet()) {
            if (e.getValue() == binfo) {
                return mDevices.remove(e.getKey(), binfo);
            }
        }
        return false;
    }

    private boolean isTracked(BleDeviceInfo binfo) {
        return mDevices.containsValue(binfo);
    }

    private List<ConnectionListener> connectionListeners(BleDeviceInfo binfo, boolean release) {
        List<ConnectionListener> res = new ArrayList<>(mConnectionListeners);
        List<ConnectionListener> own = release ? mDeviceListeners.remove(binfo) : mDeviceListeners.get(binfo);
        if (own != null) {
            for (ConnectionListener l : own) {
                if (!res.contains(l)) res.add(l);
            }
        }
        return res;
    }

    // Called by BleDeviceInfo. A device the manager has dropped reports nothing more.

    public void onConnected(BleDeviceInfo binfo) {
        if (!isTracked(binfo)) {
            return;
        }
        binfo.mState = BluetoothProfile.STATE_CONNECTED;
        for (ConnectionListener l : connectionListeners(binfo, false)) {
            l.onConnected(binfo);
        }
    }

    /**
     * The listeners find the characteristic, set deviceAddress and characteristicWrite and write
     * the CCCD; the descriptor write then sends the pre-message (BleDeviceInfo).
     */
    public void onDiscovered(BleDeviceInfo binfo) {
        if (!isTracked(binfo)) {
            return;
        }
        for (ConnectionListener l : connectionListeners(binfo, false)) {
            l.onDiscovered(binfo);
        }
    }

    public void onDisconnected(BleDeviceInfo binfo, int status, int newState) {
        if (!drop(binfo)) {
            return;
        }
        for (ConnectionListener l : connectionListeners(binfo, true)) {
            l.onDisconnected(binfo, status, newState);
        }
    }

    public void onConnectionFailed(BleDeviceInfo binfo, int status, int newState) {
        if (!drop(binfo)) {
            return;
        }
        for (ConnectionListener l : connectionListeners(binfo, true)) {
            l.onConnectionFailed(binfo, status, newState);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Protocol listeners: NProtocolManager's handlers report here
    //
    //////////////////////////////////////////////////////////////////////////////////////

    private final NProtocolNormal.NormalListener mNormalListener = new NProtocolNormal.NormalListener() {
        @Override
        public void onPreEvent(BleDeviceInfo binfo, int information, PreEventData data) {
            for (NProtocolNormalListener l : mNormalListeners) {
                l.onPreEvent(binfo, information, data);
            }
        }

        @Override
        public void onEvent(BleDeviceInfo binfo, byte event, byte subEvent, Object data) {
            for (NProtocolNormalListener l : mNormalListeners) {
                l.onEvent(binfo, event & 0xFF, subEvent & 0xFF, data);
            }
        }

        @Override
        public void onConnected(BleDeviceInfo binfo, ConnectionData data) {
            for (NProtocolNormalListener l : mNormalListeners) {
                l.onConnected(binfo, data);
            }
        }

        @Override
        public void onError(int errorCode, BleDeviceInfo binfo, byte event, byte subEvent) {
            for (NProtocolNormalListener l : mNormalListeners) {
                l.onError(errorCode, binfo, event & 0xFF, subEvent & 0xFF);
            }
        }

        @Override
        public void onDeletedKey(BleDeviceInfo binfo, String address) {
            for (NProtocolNormalListener l : mNormalListeners) {
                l.onDeletedKey(binfo, address);
            }
        }

        @Override
        public void onProgress(BleDeviceInfo binfo, byte event, byte subEvent) {
            for (NProtocolNormalListener l : mNormalListeners) {
                l.onProgress(binfo, event & 0xFF, subEvent & 0xFF);
            }
        }

        @Override
        public void onAlarmReportData(BleDeviceInfo binfo, AlarmReportData data) {
            for (NProtocolNormalListener l : mNormalListeners) {
                l.onAlarmReportData(binfo, data);
            }
        }

        @Override
        public void onCompletedBridgeProvision(BleDeviceInfo binfo, int value) {
            for (NProtocolNormalListener l : mNormalListeners) {
                l.onCompletedBridgeProvision(binfo, value);
            }
        }

        @Override
        public void onTraceData(BleDeviceInfo binfo, GetTraceData data) {
            for (NProtocolNormalListener l : mNormalListeners) {
                l.onTraceData(binfo, data);
            }
        }
    };

    private final NProtocolRegPack.RegPackListener mRegPackListener = new NProtocolRegPack.RegPackListener() {
        @Override
        public void onPreEvent(BleDeviceInfo binfo, int eventType, PreEventData preEventData) {
            for (NProtocolRegPackListener l : mRegPackListeners) {
                l.onPreEvent(binfo, eventType, preEventData);
            }
        }

        @Override
        public void onProgress(BleDeviceInfo binfo, byte event, byte subevent) {
            for (NProtocolRegPackListener l : mRegPackListeners) {
                l.onProgress(binfo, event & 0xFF, subevent & 0xFF);
            }
        }

        /** Posted: the registration pages move on to their next page from here. */
        @Override
        public void onCompleted(BleDeviceInfo binfo) {
            mHandler.post(() -> {
                for (NProtocolRegPackListener l : mRegPackListeners) {
                    l.onCompleted(binfo);
                }
            });
        }

        @Override
        public void onError(int errorType, BleDeviceInfo binfo, byte event, byte subevent) {
            for (NProtocolRegPackListener l : mRegPackListeners) {
                l.onError(errorType, binfo, event & 0xFF, subevent & 0xFF);
            }
        }
    };

    private final NProtocolRegBridge.RegBridgeListener mRegBridgeListener = new NProtocolRegBridge.RegBridgeListener() {
        @Override
        public void onProgress(BleDeviceInfo binfo, byte event, byte subEvent) {
            for (NProtocolRegBridgeListener l : mRegBridgeListeners) {
                l.onProgress(binfo, event & 0xFF, subEvent & 0xFF);
            }
        }

        @Override
        public void onBridgeProvision(BleDeviceInfo binfo, int action) {
            for (NProtocolRegBridgeListener l : mRegBridgeListeners) {
                l.onBridgeProvision(binfo, action);
            }
        }

        @Override
        public void onCompleted(BleDeviceInfo binfo) {
            for (NProtocolRegBridgeListener l : mRegBridgeListeners) {
                l.onCompleted(binfo);
            }
        }

        @Override
        public void onError(int type, BleDeviceInfo binfo, byte error, byte event) {
            for (NProtocolRegBridgeListener l : mRegBridgeListeners) {
                l.onError(type, binfo, error & 0xFF, event & 0xFF);
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Requests - payloads as DeviceCtrlHandler builds the same commands for the bridge
    //
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Queues one request to a connected device. False when the device is not connected or the
     * message maps to no command.
     */
    private boolean request(String address, int event, int subEvent, byte[] data, NEvent.OnEventListener listener) {
        BleDeviceInfo binfo = getBleDeviceInfo(address);
        if (binfo == null || binfo.mState != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        NMessageBase message = NMessageAdapter.generateNMessage(binfo.moduleVersion, binfo.mode, (byte) event, (byte) subEvent, (byte) 0xA0, data);
        return NProtocolManager.getInstance().requestNormalType(binfo, message, listener) != 0;
    }

    /**
     * FF locks and 00 unlocks; with etiquette mode set for the lock, 03 and 02.
     */
    public boolean request10LockOperation(String address, boolean isLock, NEvent.OnEventListener listener) {
        byte isLockCmd = (byte) (isLock ? 0xFF : 0x00);
        Settings settings = SmartLivingApplication.getSettings();
        if (settings != null) {
            DeviceSettings deviceSettings = settings.getDeviceSettings(NCrypto.normalizeMacAddress(address));
            if (deviceSettings != null && deviceSettings.etiquetteMode != null && deviceSettings.etiquetteMode) {
                isLockCmd = (byte) (isLock ? 0x03 : 0x02);
            }
        }
        return request(address, 0x10, 0x00, new byte[]{isLockCmd}, listener);
    }

    public boolean request11GetLockStatus(String address, NEvent.OnEventListener listener) {
        return request(address, 0x11, 0x00, new byte[]{0x00}, listener);
    }

    public boolean request12AddOneUserCode(String address, int slot, int status, String userCode, NEvent.OnEventListener listener) {
        return request(address, 0x12, 0x00, new UserCodeData(slot, status, userCode).encode(), listener);
    }

    public boolean request13DeleteUserCode(String address, int slot, NEvent.OnEventListener listener) {
        return request(address, 0x13, 0x00, new byte[]{(byte) (slot & 0xFF)}, listener);
    }

    public boolean request15GetOneUserCode(String address, int slot, NEvent.OnEventListener listener) {
        return request(address, 0x15, 0x00, new byte[]{(byte) (slot & 0xFF)}, listener);
    }

    public boolean request18SetConfigurationParam(String address, int index, int value, NEvent.OnEventListener listener) {
        return request(address, 0x18, 0x00, new byte[]{(byte) (index & 0xFF), (byte) (value & 0xFF)}, listener);
    }

    public boolean request19GetConfigurationParam(String address, int index, NEvent.OnEventListener listener) {
        return request(address, 0x19, 0x00, new byte[]{(byte) (index & 0xFF)}, listener);
    }

    public boolean request1EGetLockFunctions(String address, NEvent.OnEventListener listener) {
        return request(address, 0x1E, 0x00, null, listener);
    }

    public boolean request24SetConfigurationDefault(String address, int index, NEvent.OnEventListener listener) {
        return request(address, 0x24, 0x00, new byte[]{(byte) (index & 0xFF)}, listener);
    }

    public boolean request28SetDailyRepeatingSchedule(String address, int action, String userId, int slot, int weekdayMask, int startTime, int endTime, NEvent.OnEventListener listener) {
        SetDailyRepeatingScheduleData data = new SetDailyRepeatingScheduleData();
        data.action = action;
        data.userId = userId;
        data.slot = slot;
        data.weekdayMask = weekdayMask;
        data.startDate = startTime;
        data.endDate = endTime;
        return request(address, 0x28, 0x00, data.encode(), listener);
    }

    public boolean request29GetDailyRepeatingSchedule(String address, String userId, int slot, NEvent.OnEventListener listener) {
        GetDailyRepeatingScheduleData data = new GetDailyRepeatingScheduleData();
        data.userId = userId;
        data.slot = slot;
        return request(address, 0x29, 0x00, data.encode(), listener);
    }

    public boolean request51DeleteUserCredential(String address, int type, int slot, NEvent.OnEventListener listener) {
        return request(address, 0x51, 0x00, new byte[]{(byte) (slot & 0xFF), (byte) (type & 0xFF)}, listener);
    }

    /**
     * userIdHex is sent as the bytes it spells.
     */
    public boolean request5FGetUserScheduleStatus(String address, String userIdHex, NEvent.OnEventListener listener) {
        return request(address, 0x5F, 0x00, NCrypto.hexStringToByteArray(userIdHex), listener);
    }

    public boolean request61SetUserYearDaySchedule(String address, int action, String userId, int slot, int startDate, int endDate, NEvent.OnEventListener listener) {
        SetUserYearDayScheduleData data = new SetUserYearDayScheduleData();
        data.action = action;
        data.userId = userId;
        data.slot = slot;
        data.startDate = startDate;
        data.endDate = endDate;
        return request(address, 0x61, 0x00, data.encode(), listener);
    }

    public boolean request62GetUserYearDaySchedule(String address, String userId, int slot, NEvent.OnEventListener listener) {
        GetUserYearDayScheduleData data = new GetUserYearDayScheduleData();
        data.userId = userId;
        data.slot = slot;
        return request(address, 0x62, 0x00, data.encode(), listener);
    }

    public boolean request64GetUserSchedules(String address, NEvent.OnEventListener listener) {
        return request(address, 0x64, 0x00, new byte[1], listener);
    }

    /**
     * No payload (chosen: nothing in the tree builds this request). The listener hears only that
     * it was sent; the lock answers with its own 74/79.
     */
    public boolean request7479GetLockProtocolVersion(String address, NEvent.OnEventListener listener) {
        return request(address, 0x74, 0x79, null, listener);
    }

    /**
     * Asks for the first page [type, 1]; NProtocolNormal requests the next pages itself and builds
     * the list in binfo.extraData, which is cleared here so that a listing left unfinished does
     * not leak into this one.
     */
    public boolean request74B1GetRegisteredCredentials(String address, int type, NEvent.OnEventListener listener) {
        BleDeviceInfo binfo = getBleDeviceInfo(address);
        if (binfo != null) {
            binfo.extraData = null;
        }
        return request(address, 0x74, 0xB1, new byte[]{(byte) (type & 0xFF), 0x01}, listener);
    }

    public boolean request74B2GetSettings(String address, NEvent.OnEventListener listener) {
        return request(address, 0x74, 0xB2, null, listener);
    }

    /**
     * The PIN as ASCII digits, as user codes are sent (chosen: DeviceCtrlHandler's body is empty).
     */
    public boolean request74B3VerifyMasterPincode(String address, String pincode, NEvent.OnEventListener listener) {
        return request(address, 0x74, 0xB3, pincode.getBytes(StandardCharsets.US_ASCII), listener);
    }

    /**
     * [type, slot, mode] in the callers' order; mode 0 starts and 0xFF ends the add mode (chosen:
     * DeviceCtrlHandler's body is empty).
     */
    public boolean request74B4ChangeToAddUserCredentialMode(String address, int type, int slot, int mode, NEvent.OnEventListener listener) {
        return request(address, 0x74, 0xB4, new byte[]{(byte) (type & 0xFF), (byte) (slot & 0xFF), (byte) (mode & 0xFF)}, listener);
    }

    /**
     * One byte each in the callers' order, e.g. [04, 00, 00] for the latest record (chosen:
     * DeviceCtrlHandler's body is empty; the reply's first byte echoes the type).
     */
    public boolean request74B6GetAllTraceData(String address, int type, int offset, int filter, NEvent.OnEventListener listener) {
        return request(address, 0x74, 0xB6, new byte[]{(byte) (type & 0xFF), (byte) (offset & 0xFF), (byte) (filter & 0xFF)}, listener);
    }

    /**
     * No payload (chosen: DeviceCtrlHandler's body is empty); the lock closes the link.
     */
    public boolean reqeust74B8Disconnect(String address, NEvent.OnEventListener listener) {
        return request(address, 0x74, 0xB8, null, listener);
    }

    public boolean request74B9ApplicationMode(String address, int mode, NEvent.OnEventListener listener) {
        return request(address, 0x74, 0xB9, new byte[]{(byte) (mode & 0xFF)}, listener);
    }

    /**
     * [operation] or [operation, destination] (chosen: DeviceCtrlHandler's body is empty). The
     * callers send operation C0 or C1, destination 0 for the module or 1 for the lock.
     */
    public boolean request74BEStartOTA(String address, int operation, Integer destination, NEvent.OnEventListener listener) {
        byte[] data;
        if (destination == null) {
            data = new byte[]{(byte) (operation & 0xFF)};
        } else {
            data = new byte[]{(byte) (operation & 0xFF), (byte) (destination & 0xFF)};
        }
        return request(address, 0x74, 0xBE, data, listener);
    }

    /**
     * The older modules' form, without payload.
     */
    public boolean request74BEStartOTA(String address, NEvent.OnEventListener listener) {
        return request(address, 0x74, 0xBE, null, listener);
    }

    /**
     * The bridge's 6-byte address followed by its 8 counter-key bytes, as the 74/71 ack sends the
     * keys while a bridge is added (chosen: DeviceCtrlHandler has no such command).
     */
    public boolean request74C4ChangeToBridgeRegMode(String address, String bridgeAddress, String counterKey, NEvent.OnEventListener listener) {
        byte[] addr = NCrypto.hexStringToByteArray(NCrypto.normalizeMacAddress(bridgeAddress));
        byte[] keys = NCrypto.hexStringToByteArray(counterKey);
        byte[] data = new byte[addr.length + keys.length];
        System.arraycopy(addr, 0, data, 0, addr.length);
        System.arraycopy(keys, 0, data, addr.length, keys.length);
        return request(address, 0x74, 0xC4, data, listener);
    }

    public boolean request74C6ModuleConfiguration(String address, int configCmd, int field, int value, NEvent.OnEventListener listener) {
        return request(address, 0x74, 0xC6, new byte[]{(byte) (configCmd & 0xFF), (byte) (field & 0xFF), (byte) (value & 0xFF)}, listener);
    }
}
