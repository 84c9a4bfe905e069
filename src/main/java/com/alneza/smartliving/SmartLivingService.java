/*
 * Runs the background work for geofence-triggered automatic unlocking and keeps the key, group and
 * Bluetooth state loaded while it lives. A geofence intent adds the lock address to
 * mMapAutoUnlockOperate as a PendingOp and schedules executeAutoUnlockOps through CallbackHandler.
 * Each pass scans for the lock, connects, reads its latest trace record and sends the lock
 * command. The BLE and n-protocol listener callbacks record results in the op's opst and schedule
 * the loop again. The loop repeats until each op is completed or abandoned, then removes it and
 * cancels foreground notification 8000. The op map, mOp10LockOperation and the
 * mLstConnectingDevice list are the state shared by the loop and the callbacks.
 */
package com.alneza.smartliving;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.DatabaseManager;
import com.alneza.smartliving.common.LogWrapper;
import com.alneza.smartliving.common.NotificationHelper;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.location2.DeviceLocation;
import com.alneza.smartliving.location2.SmartUnlockJobService;
import com.alneza.smartliving.location2.SmartUnlockService;
import com.alneza.smartliving.netprotocol.v2.BridgeConnectionManager;
import com.alneza.smartliving.nprotocol.BleAdvertisingData;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.pdu.ConnectionData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving.ui.main.event.EventFragment;
import com.alneza.smartliving.ui.main.event.EventHistoryData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Bound clients reach this instance through LocalBinder. Started intents are handled in
 * onStartCommand.
 */
public class SmartLivingService extends IntentService{
    private static final String TAG = SmartLivingService.class.getSimpleName();
    private static final boolean mDebug = false;
    /**
     * mShowLog can be true only when mDebug is, so with mDebug false it is false.
     */
    private static final boolean mShowLog = true && mDebug;

    /**
     * Returned from onBind so that a bound client can call LocalBinder.getService and use this
     * instance directly.
     */
    private final IBinder mBinder = new LocalBinder();

    private BleDeviceManager mBleDeviceManager;
    private BridgeConnectionManager mBridgeConnectionManager;

    /**
     * The extra carries the lock address, which becomes the key of the op map and of the key
     * lookups.
     */
    public static final String ACTION_GEOFENCE_OPERATION = "ACTION_GEOFENCE_OPERATION";
    public static final String EXTRA_GEOFENCE_ID = "ALERT_GEOFENCE_ID";

    /**
     * Partial wake lock created and acquired in acquireWakeLock with a one-hour timeout, and
     * released in onDestroy if still held.
     */
    private PowerManager.WakeLock wakeLock;

    private static boolean isRunning;
    /**
     * Static so the static helpers and listeners share it; it is set in init and posts and cancels
     * ids 8000 and 9000-1.
     */
    private static NotificationManager mNotificationManager;

    /**
     * 60 * 60 = 3600, multiplied with MILLISECONDS_IN_A_SECOND to get 3,600,000 ms for the wake
     * lock timeout.
     */
    final static int HOUR_IN_SECONDS = 60 * 60; // 1 hr in secs
    final static int MILLISECONDS_IN_A_SECOND = 1000; // milisecs in a second

    private static void printLog(String log) {
    }

    private static void printLogFile(String log) {
        // The "" + log concatenation turns a null argument into the text "null" instead of passing
        // null on.
        LogWrapper.i(TAG, "" + log);
    }

    /**
     * The intent has no action, so onStartCommand skips its branches and the call only ensures the
     * service is created. Exceptions thrown by startService, such as Android 8 background-start
     * limits, are swallowed.
     */
    public static void startService(Context context) {
        Intent serviceIntent = getServiceIntent(context);
        try {
            context.startService(serviceIntent);
        } catch (Exception e) {
        }
    }

    public static void stopService(Context context) {
    }

    public static void startService(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * On Android 8 and later startForegroundService obliges the service to call startForeground
     * soon. For ACTION_GEOFENCE_OPERATION, onStartCommand does this on those versions whatever the
     * push-alert setting.
     */
    public static void startGeofenceService(Context context, Intent intent) {
        try {
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                context.startForegroundService(intent);
            }else{
                context.startService(intent);
            }
        } catch (Exception e) {
        }
    }

    public static Intent getServiceIntent(Context context) {
        return new Intent(context, SmartLivingService.class);
    }

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    /**
     * Runs from onCreate and again from reset. BleDeviceManager is created before
     * addAutoUnlockListener because that method goes through BleDeviceManager.getInstance().
     */
    private void init() {
        isRunning = true;
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBleDeviceManager = BleDeviceManager.createInstance(getApplicationContext());
        mBridgeConnectionManager = BridgeConnectionManager.createInstance(getApplicationContext());

        // Keys and groups are loaded here because onStartCommand and executeAutoUnlockOps look up
        // keys by lock address.
        KeyManager.getInstance().load();
        GroupManager.getInstance().load();
        acquireWakeLock();

        // Registers the n-protocol listener at start, so progress and trace callbacks arrive even
        // before any op is queued.
        addAutoUnlockListener();

        SmartUnlockJobService.schedule(getApplicationContext());

        // Unregistered in onDestroy, inside a try block.
        registerReceiver(bluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void reset() {
        init();
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
            if(powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartUnlockService");
            }
        }
        // The lock is acquired only when not already held, so a second init while it is held does
        // not extend the hour.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire(1 * MILLISECONDS_IN_A_SECOND * HOUR_IN_SECONDS);
            // With reference counting off, the single release in onDestroy frees the lock however
            // often it was acquired.
            wakeLock.setReferenceCounted(false);
        }
    }

    /**
     * Reloads keys for callers outside the service, so later address lookups see changed keys.
     */
    public static void updateKeyInfo() {
        KeyManager.getInstance().load();
    }

    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Reinitialises the application object on every adapter state change before the
                // state is examined.
                SmartLivingApplication.getApp().init();
                // A missing extra yields ERROR, which matches no case and does nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Both STATE_TURNING_OFF and STATE_OFF call onBluetoothStateOff, so one
                    // power-off can reach it twice.
                    case BluetoothAdapter.STATE_OFF:
                        BleDeviceManager.getInstance().onBluetoothStateOff();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // The timestamp is skipped while the reset flag is set, and the flag is
                        // cleared on every ON. The stored time feeds the 20-second connect window
                        // in mAutoUnlockBleConnectionListener.onConnected.
                        if(!BleDeviceManager.getInstance().isResetBleAdapterFlag()) {
                            // 블루투스가 OFF되었다가 다시 ON된 시간을 기록한다.
                            CommonInfo.setBluetoothOnTimestamp(context, System.currentTimeMillis());
                        }
                        BleDeviceManager.getInstance().setResetBleAdapterFlag(false);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        BleDeviceManager.getInstance().onBluetoothStateOff();
                        break;
                }
            }
        }
    };

    /**
     * Wraps a lock address into an ACTION_GEOFENCE_OPERATION intent and starts it through
     * startGeofenceService, so it arrives in onStartCommand.
     */
    public static void operateLock(Context context, String lockAddress) {
        try {
            Intent intent = new Intent(context, SmartLivingService.class);
            intent.setAction(ACTION_GEOFENCE_OPERATION);
            intent.putExtra(EXTRA_GEOFENCE_ID, lockAddress);
            startGeofenceService(context, intent);
        } catch (Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Returning START_STICKY lets the system restart the service after it is killed and call this
     * with a null intent, which the first check handles.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // Push alerts count as enabled when no Settings object is available.
            boolean bEnablePushAlerts = true;
            Settings settings = SmartLivingApplication.getSettings();
            if (settings != null) {
                bEnablePushAlerts = settings.isPushAlertsEnabled();
            }
            if (intent.getAction().equals(ACTION_GEOFENCE_OPERATION)) {
                Bundle extras = intent.getExtras();
                String enteredLock = extras.getString(EXTRA_GEOFENCE_ID);
                // A geofence entry for a lock that is already pending starts no second pass, but
                // the service still goes foreground again under the same notification id.
                if (!hasAutoUnlock(enteredLock)) {
                    addAutoUnlock(enteredLock);
                }
                String lockName = null;
                String groupName = null;
                // lockName and groupName stay null when no key matches the address.
                KeyData key = KeyManager.getInstance().getKeyWithAddress(enteredLock);
                if (key != null) {
                    lockName = key.lock_name;
                    groupName = GroupManager.getInstance().getGroup(key.getGroupId()).name;
                }
                // The service goes foreground when push alerts are enabled, and always on
                // Android 8 and later, where a start through startForegroundService requires
                // it. Id 8000 is the same id that is cancelled when the op ends. On Android 13
                // and later the location service type is passed as well.
                if (bEnablePushAlerts || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The text comes from the notification_desc_auto_unlock resource, formatted
                    // with the lock and group names.
                    Notification notification = NotificationHelper.smartUnlockNotification(this, String.format(getString(R.string.notification_desc_auto_unlock), lockName, groupName));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        startForeground(8000, notification);
                    } else {
                        startForeground(8000, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                    }
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Unlike onStartCommand, the name lookup and foreground start happen only for a newly added
     * op, and only when push alerts are enabled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            boolean bEnablePushAlerts = true;
            Settings settings = SmartLivingApplication.getSettings();
            if (settings != null) {
                bEnablePushAlerts = settings.isPushAlertsEnabled();
            }
            if (intent.getAction().equals(ACTION_GEOFENCE_OPERATION)) {
                Bundle extras = intent.getExtras();
                String enteredLock = extras.getString(EXTRA_GEOFENCE_ID);
                if (!hasAutoUnlock(enteredLock)) {
                    addAutoUnlock(enteredLock);
                    String lockName = null;
                    String groupName = null;
                    KeyData key = KeyManager.getInstance().getKeyWithAddress(enteredLock);
                    if (key != null) {
                        lockName = key.lock_name;
                        groupName = GroupManager.getInstance().getGroup(key.getGroupId()).name;
                    }
                    if (bEnablePushAlerts) {
                        Notification notification = NotificationHelper.smartUnlockNotification(this, String.format(getString(R.string.notification_desc_auto_unlock), lockName, groupName));
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            startForeground(8000, notification);
                        } else {
                            startForeground(8000, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each step is guarded so that teardown continues. The receiver removal is in a try block, the
     * manager is finalised only if it was created, and the wake lock is released only if held.
     * Keys are saved before the superclass runs.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(bluetoothBroadcastReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
        if (mBleDeviceManager != null)
            mBleDeviceManager.finalize();

        KeyManager.getInstance().save();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * Each call uses MessageNotifId and then increments it, so successive messages get distinct
     * ids and do not replace each other.
     */
    public void sendNotification(String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = NotificationHelper.createMessageNotification(this, pendingIntent, title, message);
        mNotificationManager.notify(NotificationHelper.MessageNotifId++, notification);
    }

    /**
     * Posts the notification at most once. It is skipped while a notification with id 9000-1
     * (8999) is active, or once CommonInfo records it as shown.
     */
    public void sendStaticBle257Notification() {
        String text257 = getString(R.string.bluetooth_257_error);
        boolean bFound = false;
        StatusBarNotification[] notifs = mNotificationManager.getActiveNotifications();
        if (notifs != null && notifs.length > 0) {
            for (StatusBarNotification notif : notifs) {
                if (9000-1 == notif.getId()) {
                    bFound = true;
                    break;
                }
            }
        }
        boolean bShownNotificationAlready = CommonInfo.getShownBle257Error(this);
        if (!bFound && !bShownNotificationAlready) {
            try {
                Intent intent = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                Notification notification = NotificationHelper.createMessageNotification(this, pendingIntent, null, text257);
                mNotificationManager.notify(9000-1, notification);
                // The flag is stored only after notify returns. If posting throws, the flag stays
                // false and a later call tries again.
                CommonInfo.setShownBle257Error(this, true);
            } catch (Exception ex) {
            }
        }
    }

    public class LocalBinder extends Binder {
        public SmartLivingService getService() {
            return SmartLivingService.this;
        }

    }

    /**
     * Both constructors register the instance with the application object at construction, before
     * onCreate runs. The worker thread is named by the string passed to super.
     */
    public SmartLivingService(String name) {
        super(name);
        SmartLivingApplication.getApp().setService(this);
    }

    public SmartLivingService() {
        super(SmartLivingService.class.getSimpleName());
        SmartLivingApplication.getApp().setService(this);
    }

    /*
     * Pending Operation
     */
    public class PendingOp {
        /**
         * Deadline in milliseconds since the epoch. It is 0 until the op completes, then set to
         * now plus PENDING_CONNECTION_TIMEOUT.
         */
        long connectionTimeout;
        String id;
        /**
         * Counts loop passes that found no usable connection. The check uses the old value, so
         * passes 0 to 250 retry and the 252nd gives up. At the 9 s reschedule alone that is 252 ×
         * 9 s = 2268 s, about 38 minutes.
         */
        int connectionRetry;
        /**
         * Lifecycle of the op in the map, while opst holds the outcome of the lock command.
         */
        PendingOpState state;
        OperateState opst;

        public PendingOp(String _id) {
            opst = OperateState.NONE;
            state = PendingOpState.PENDING;
            id = _id;
            connectionRetry = 0;
        }
    }

    /**
     * PENDING while work remains, COMPLETED during the wait until connectionTimeout, FINISHED when
     * the loop may drop the op.
     */
    enum PendingOpState {
        PENDING,
        COMPLETED,
        FINISHED
    }

    /**
     * NONE before any command result, PENDING after a command error, COMPLETED after a data reply
     * or when a recent trace record or connect window counts as done.
     */
    enum OperateState {
        NONE,
        PENDING,
        COMPLETED,
    }

    /**
     * Starts the service with an action-less intent for whatever broadcast this receiver gets, so
     * it only makes sure the service exists.
     */
    public static class ServiceIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmartLivingService.startService(context, new Intent(context, SmartLivingService.class));
        }
    }

    /**
     * Delay before the next pass when no lock has a live connection with a command in progress.
     */
    long PENDING_TIMEOUT = 9000;

    /**
     * 9000 * 2 = 18,000 ms, the longer delay used when some pass set pending.
     */
    long LONG_PENDING_TIMEOUT = 9000*2;

    long PENDING_CONNECTION_TIMEOUT = 10 * 1000;
    /**
     * Incremented once per map entry that has a key, on every pass; it is static, so it counts
     * across instances.
     */
    static int mAutoUnlockOpsCallCount = 0;

    /**
     * Keyed by lock address. Every access synchronizes on the map itself. Java monitors are
     * reentrant, so the nested calls to hasAutoUnlock and getAutoUnlock inside these blocks do not
     * deadlock.
     */
    Map<String, PendingOp> mMapAutoUnlockOperate = new HashMap<String, PendingOp>();
    /**
     * Names the method that CallbackHandler runs for this callback; every runLaterOnce call below
     * schedules the loop through it, and the second callback passes one String argument.
     */
    Callback mCbExecuteOps = new Callback(this, "executeAutoUnlockOps");
    Callback mCbRequestLastEvent = new Callback(this, "requestBle74B6LatestTraceData", String.class);

    /**
     * Used by onConnected to decide whether the connecting-device list may be cleared.
     */
    public boolean hasAutoUnlock() {
        synchronized (mMapAutoUnlockOperate) {
            if (mMapAutoUnlockOperate != null) {
                return mMapAutoUnlockOperate.size() > 0;
            }
        }
        return false;
    }

    public boolean hasAutoUnlock(String id) {
        synchronized (mMapAutoUnlockOperate) {
            PendingOp op = mMapAutoUnlockOperate.get(id);
            return op != null;
        }
    }

    public PendingOp getAutoUnlock(String id) {
        synchronized (mMapAutoUnlockOperate) {
            return mMapAutoUnlockOperate.get(id);
        }
    }

    /**
     * An existing op for the same address is kept with its retry count. The listener is added
     * again and a pass is scheduled with zero delay even then.
     */
    public void addAutoUnlock(String id) {
        synchronized (mMapAutoUnlockOperate) {
            if (!hasAutoUnlock(id)) {
                PendingOp op = new PendingOp(id);
                mMapAutoUnlockOperate.put(id, op);
            }
        }

        addAutoUnlockListener();
        CallbackHandler.getInstance().runLaterOnce(mCbExecuteOps, 0);
    }

    /**
     * Once the map is empty the n-protocol listener is removed, so progress and trace callbacks
     * stop until the next addAutoUnlock.
     */
    public void removeAutoUnlock(String id) {
        synchronized (mMapAutoUnlockOperate) {
            PendingOp op = mMapAutoUnlockOperate.get(id);
            if (op != null) {
                mMapAutoUnlockOperate.remove(id);
            }

            if (mMapAutoUnlockOperate.size() == 0) {
                removeAutoUnlockListener();
            }
        }
    }

    /**
     * One pass over every queued lock. If the lock has no usable connection it is scanned for,
     * until the retry limit is reached. Otherwise it is advanced by state: the command is sent
     * when connected with fresh trace data, and the op is closed when opst is COMPLETED.
     */
    public void executeAutoUnlockOps() {
        synchronized (mMapAutoUnlockOperate) {
            // Set when a lock is fully connected and its command was sent or is waiting for trace
            // data; it selects the 18 s delay instead of 9 s.
            boolean pending = false;

            // iterate over a copy since entries are removed inside the loop
            for (String id : new ArrayList<String>(mMapAutoUnlockOperate.keySet())) {
                // An address without a key is skipped without retry counting or removal, so it
                // stays in the map.
                KeyData key = KeyManager.getInstance().getKeyWithAddress(id);
                if (key == null) continue;

                // This device address is used only for scanning; connection state is checked with
                // NCrypto.connMacAddress(id).
                String address = key.getDeviceMacAddress();

                mAutoUnlockOpsCallCount += 1;

                PendingOp op = getAutoUnlock(id);
                DeviceData item = findAutoUnlockDeviceConnectionData(id);
                // True when nothing is under way for this lock: no item, or an item that is not
                // connecting and has no binfo or neither link nor reconnect. && binds tighter than
                // ||, so item.connecting = false with bluetoothConnectionSt = true makes this
                // false and the switch runs.
                if ((item == null || !item.connecting && (item.binfo == null || !item.binfo.bluetoothConnectionSt && !item.binfo.nprotocolConnectionSt && !item.binfo.isReconnecting())) && op.opst != OperateState.COMPLETED) {
                    if (op.connectionRetry++ > 250) {
                        // On giving up the op is dropped and its notification cancelled.
                        // SmartUnlockService.init then runs with a null action.
                        removeAutoUnlock(id);
                        mOp10LockOperation = null;
                        mNotificationManager.cancel(8000);
                        SmartUnlockService.init(getApplicationContext(), null, id);
                        continue;
                    }
                    if (op.opst != OperateState.COMPLETED) {
                        scanForLock(item, address, key.module_version);
                    }
                    continue;
                }
                switch (op.state) {
                    case PENDING: {
                        if (op.opst == OperateState.NONE) {
                            if (op.opst == OperateState.COMPLETED) {
                                break;
                            }
                            int connected = 0;
                            try {
                                // A throw leaves connected at 0, the value of
                                // BluetoothProfile.STATE_DISCONNECTED, so a failed query is
                                // treated as a disconnect and the item's state is reset.
                                connected = BleDeviceManager.getInstance().getConnectionState(NCrypto.connMacAddress(id));
                            } catch (Exception ex) {
                            }
                            // 연결이 끊긴 상태로 보고되면 남아 있는 연결 정보를 초기화한다.
                            if (BluetoothProfile.STATE_DISCONNECTED == connected && item != null) {
                                item.binfo.bluetoothConnectionSt = false;
                                item.binfo.nprotocolConnectionSt = false;
                                item.binfo.clearConnectionData();
                                item.latestLog = false;
                            }
                            // Only a fully connected item whose latest trace record has been read
                            // sends the command. Without latestLog the pass just sets pending and
                            // waits for onProgress or onTraceData.
                            if (item != null && !item.connecting && item.binfo != null && item.binfo.bluetoothConnectionSt && item.binfo.nprotocolConnectionSt) {
                                // 기존의 연결상태를 사용한다.
                                if (item.latestLog) {
                                    // A failed request drops the item's connection flags and
                                    // breaks before pending is set, so the next pass runs after 9
                                    // s and starts from scanning.
                                    if (!requestBleAutoUnlockOperation(id, op)) {
                                        item.binfo.bluetoothConnectionSt = false;
                                        item.binfo.nprotocolConnectionSt = false;
                                        item.binfo.clearConnectionData();
                                        item.latestLog = false;
                                        break;
                                    }
                                }
                                pending = true;
                            }
                        } else if (op.opst == OperateState.COMPLETED) {

                            ((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);

                            // The deadline is set only once. Because the op is removed just below,
                            // the pass that sees COMPLETED here also ends it.
                            if (op.connectionTimeout == 0) {
                                op.connectionTimeout = System.currentTimeMillis() + PENDING_CONNECTION_TIMEOUT;
                            }

                            op.state = PendingOpState.COMPLETED;

                            removeAutoUnlock(id);
                            mOp10LockOperation = null;
                            if (mMapAutoUnlockOperate == null || mMapAutoUnlockOperate.size() == 0) {
                                removeAutoUnlockListener();
                            }
                            mNotificationManager.cancel(8000);
                            // Tells SmartUnlockService the op is over, with the
                            // "smartliving.service.NO_LOCK_OP" action and the lock address.
                            SmartUnlockService.init(getApplicationContext(), "smartliving.service.NO_LOCK_OP", id);
                        } else if (op.opst == OperateState.PENDING) {
                            if (op.opst == OperateState.COMPLETED) break;
                            // After a command error the command is resent on the existing
                            // connection, under the same latestLog rule as the NONE branch but
                            // without the connection-state query.
                            if (item != null && !item.connecting && item.binfo != null && item.binfo.bluetoothConnectionSt && item.binfo.nprotocolConnectionSt) {
                                if (item.latestLog) {
                                    if (!requestBleAutoUnlockOperation(id, op)) {
                                        item.binfo.bluetoothConnectionSt = false;
                                        item.binfo.nprotocolConnectionSt = false;
                                        item.binfo.clearConnectionData();
                                        item.latestLog = false;
                                        break;
                                    }
                                }
                                pending = true;
                            }
                        }
                    }
                    break;
                    case COMPLETED: {
                        // Moves to FINISHED once the 10 s deadline has passed; the next pass then
                        // removes it.
                        if (System.currentTimeMillis() > op.connectionTimeout) {
                            op.state = PendingOpState.FINISHED;
                        }
                    }
                    break;
                    case FINISHED: {
                        removeAutoUnlock(id);
                        mOp10LockOperation = null;
                    }
                    break;
                }

                if (op == null) {
                    BleDeviceManager.getInstance().disconnectFromDevice(id);
                }
            }
            // The loop reschedules itself only while ops remain; once the map is empty it stops
            // until addAutoUnlock schedules it again.
            if (mMapAutoUnlockOperate.size() > 0) {
                if (!pending) {
                    CallbackHandler.getInstance().runLaterOnce(mCbExecuteOps, PENDING_TIMEOUT);
                } else {
                    CallbackHandler.getInstance().runLaterOnce(mCbExecuteOps, LONG_PENDING_TIMEOUT);
                }
            }
        }
    }

    /**
     * Returns true when a command was accepted or a completed result for the same lock could be
     * reused. Otherwise it returns what request10LockOperation reports.
     */
    private boolean requestBleAutoUnlockOperation(String id, PendingOp op) {
        boolean bWorking = false;

        // A new command is sent unless mOp10LockOperation is the same lock (ignoring case) and
        // already COMPLETED. In that case its state and opst are copied into op without any BLE
        // traffic.
        if (mOp10LockOperation == null || !mOp10LockOperation.id.equalsIgnoreCase(id) || (mOp10LockOperation.opst != OperateState.COMPLETED)) {
            // Set before the request so that the listener's callbacks can resolve the op they
            // belong to.
            mOp10LockOperation = op;
            String address = NCrypto.connMacAddress(id);
            bWorking = BleDeviceManager.getInstance().request10LockOperation(address, false, mLsnr10LockOperation);
        } else {
            op.state = mOp10LockOperation.state;
            op.opst = mOp10LockOperation.opst;
            bWorking = true;
        }

        return bWorking;
    }

    /**
     * The op whose lock command was last sent; the listener updates it, and it is cleared whenever
     * the loop removes an op.
     */
    private PendingOp mOp10LockOperation = null;

    private NEvent.OnEventListener mLsnr10LockOperation = new NEvent.OnEventListener() {

        // Marks both the map entry and mOp10LockOperation PENDING unless already COMPLETED. If
        // mOp10LockOperation is null, reading its id throws and the catch skips both updates.
        @Override
        public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            try {
                PendingOp op = getAutoUnlock(mOp10LockOperation.id);
                if (op != null && op.opst != OperateState.COMPLETED) {
                    op.opst = OperateState.PENDING;
                }
                if (mOp10LockOperation != null && mOp10LockOperation.opst != OperateState.COMPLETED) {
                    mOp10LockOperation.opst = OperateState.PENDING;
                }
            } catch (Exception ex) {
            }

            // Only error code 10011 schedules a pass here; other errors rely on the pass already
            // scheduled.
            if (errorCode == 10011) {
                CallbackHandler.getInstance().runLaterOnce(mCbExecuteOps, PENDING_TIMEOUT);
            }
        }

        // Any data reply counts as success. Both records become COMPLETED and a pass runs at once,
        // which takes the COMPLETED branch and closes the op.
        @Override
        public void onData(String address, int cmdId, int value, String text, Object data) {
            try {
                PendingOp op = getAutoUnlock(mOp10LockOperation.id);
                if (op != null) op.opst = OperateState.COMPLETED;
                if (mOp10LockOperation != null) mOp10LockOperation.opst = OperateState.COMPLETED;
            } catch (Exception ex) {
            }
            CallbackHandler.getInstance().runLaterOnce(mCbExecuteOps, 0);
        }

    };

    /**
     * Only one scan listener exists at a time. While it is non-null, later scanForLock calls reuse
     * it with the item, address and module version captured when it was built.
     */
    BleDeviceManager.OnScanForDeviceResultListener bleScanCallback;

    /**
     * Returns at once for a null or empty address, so a key without a device address is never
     * scanned.
     */
    private void scanForLock(DeviceData item, String address, int moduleVersion) {
        if (address == null || address.isEmpty()) {
            return;
        }

        if (bleScanCallback == null) {
            bleScanCallback = new BleDeviceManager.OnScanForDeviceResultListener() {
                public void onScanResult(ScanResult scanResult) {
                    String foundAddress = NCrypto.normalizeMacAddress(scanResult.getDevice().getAddress());
                    DeviceLocation location = DeviceLocation.ofDevice(foundAddress);
                    // Only results whose normalized address has a DeviceLocation entry act; others
                    // are ignored and the scan continues.
                    if (location != null) {
                        cancelScanForLock();
                        if (item != null && item.binfo != null && item.binfo.bluetoothConnectionSt && item.binfo.nprotocolConnectionSt)
                            item.connecting = false;

                        // No new connection starts while one is in progress or exists. A fully
                        // connected lock instead gets a trace-data request 300 ms later.
                        if (item != null && (item.connecting || item.binfo != null && (item.binfo.bluetoothConnectionSt || item.binfo.nprotocolConnectionSt || item.binfo.isReconnecting()))) {
                            if (item != null && !item.connecting && item.binfo != null && item.binfo.bluetoothConnectionSt && item.binfo.nprotocolConnectionSt) {
                                CallbackHandler.getInstance().runLaterOnce(mCbRequestLastEvent, 300, address);
                            }
                            return;
                        }
                        // The Handler is bound to the Looper of the thread delivering scan
                        // results, and the connect runs 700 ms later. A connect that does not
                        // start drops the item so the next pass scans again.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                boolean connected = BleDeviceManager.getInstance().connectToNormalDevice(mAutoUnlockBleConnectionListener, address, moduleVersion, true, true);
                                if (!connected) {
                                    removeAutoUnlockDeviceConnectionData(item);
                                }
                            }
                        }, 100 * 7);
                    }
                }

                public void onScanFailed(int errorCode) {
                    cancelScanForLock();
                }

                public void onScanTimeout() {
                    cancelScanForLock();
                }
            };
        }

        BleDeviceManager.getInstance().scanForLock(address, 8000, bleScanCallback);
    }

    /**
     * Clearing the field makes the next scanForLock build a listener with fresh captured values.
     */
    private void cancelScanForLock() {
        bleScanCallback = null;
        BleDeviceManager.getInstance().cancelScanForLock();
    }

    private BleDeviceManager.ConnectionListener mAutoUnlockBleConnectionListener = new BleDeviceManager.ConnectionListener() {
        @Override
        public void onConnected(BleDeviceInfo binfo) {
            // Addresses are normalized before lookup because findAutoUnlockDeviceConnectionData
            // compares with exact string equality.
            String address = NCrypto.normalizeMacAddress(binfo.getBleAddress());

            // The list is cleared on a connect only when no auto-unlock op is pending; otherwise
            // the items of other locks are kept, and an item for this device is built from the
            // key when the lookup below finds none.
            if (mLstConnectingDevice == null) {
                mLstConnectingDevice = new ArrayList<DeviceData>();
            } else if (!hasAutoUnlock()) {
                mLstConnectingDevice.clear();
            }

            DeviceData item = findAutoUnlockDeviceConnectionData(address);
            if (item == null) {
                KeyData key = KeyManager.getInstance().getKeyWithAddress(address);
                if (key != null) {
                    item = new DeviceData(key);
                    mLstConnectingDevice.add(item);
                }
            }

            long curTS = System.currentTimeMillis();
            long bleStaticNotiTS = SmartUnlockService.EXTENSION_NOTIFICATION_TIMESTAMP;
            long bluetoothOnTS = CommonInfo.getBluetoothOnTimestamp(getApplicationContext());
            long bootCompletedTS = CommonInfo.getBootCompletedTimestamp(getApplicationContext());

            // Connections within 60 s of the extension notification time, 20 s of Bluetooth
            // turning on, or 60 s of boot are dropped. The op is marked COMPLETED without a
            // command. Example: a connect 15 s after Bluetooth on gives 15,000 < 20,000 and is
            // suppressed.
            if (curTS - bleStaticNotiTS < 1000 * 60 || curTS - bluetoothOnTS < 1000 * 20 || curTS - bootCompletedTS < 1000 * 60) {
                BleDeviceManager.getInstance().disconnectFromDevice(binfo.getBleAddress());
                mNotificationManager.cancel(8000);
                PendingOp op = getAutoUnlock(address);
                if (op != null) {
                    op.opst = OperateState.COMPLETED;
                    CallbackHandler.getInstance().runLaterOnce(mCbExecuteOps, 0);
                }
                return;
            }
            // Only the Bluetooth flag is set here; nprotocolConnectionSt becomes true in the
            // n-protocol listener's onConnected.
            if (item != null) {
                item.binfo = binfo;
                if (item.connecting) {
                    item.binfo.bluetoothConnectionSt = true;
                }
            }
        }

        // The item is removed so the next pass finds none and goes back to scanning.
        @Override
        public void onDisconnected(BleDeviceInfo binfo, int reason, int errorCode) {
            String address = NCrypto.normalizeMacAddress(binfo.getBleAddress());
            DeviceData item = findAutoUnlockDeviceConnectionData(address);
            if (item != null) {
                item.connecting = false;
                item.latestLog = false;
                binfo.bluetoothConnectionSt = false;
                binfo.nprotocolConnectionSt = false;
                removeAutoUnlockDeviceConnectionData(item);
            }
        }

        // Drops every connecting item at once, so each queued lock is scanned again on its next
        // pass.
        @Override
        public void onDisconnectedAll() {
            removeAllAutoUnlockDeviceConnectionData();
        }

        // Same cleanup as onDisconnected, so a failed connect also leads to a fresh scan.
        @Override
        public void onConnectionFailed(BleDeviceInfo binfo, int reason, int errorCode) {
            String address = NCrypto.normalizeMacAddress(binfo.getBleAddress());
            DeviceData item = findAutoUnlockDeviceConnectionData(address);
            if (item != null) {
                item.connecting = false;
                item.latestLog = false;
                binfo.bluetoothConnectionSt = false;
                binfo.nprotocolConnectionSt = false;
                removeAutoUnlockDeviceConnectionData(item);
            }
        }

        // In normal mode, finds the matching service and characteristic, stores it as the write
        // characteristic and turns on notifications. This is done locally and by writing
        // ENABLE_NOTIFICATION_VALUE to the standard client characteristic configuration descriptor
        // (0x2902).
        @Override
        public void onDiscovered(BleDeviceInfo binfo) {
            if (BleAdvertisingData.Mode.isNormalMode(binfo.mode)) {
                for (BluetoothGattService gatt : binfo.mGatt.getServices()) {
                    if ("687AFFE0-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(gatt.getUuid().toString())) {
                        for (BluetoothGattCharacteristic bch : gatt.getCharacteristics()) {
                            if ("687AFFE1-EC41-482E-87D9-D05230C28F42".equalsIgnoreCase(bch.getUuid().toString())) {
                                binfo.deviceAddress = binfo.getBleAddress();
                                binfo.characteristicWrite = bch;
                                binfo.mGatt.setCharacteristicNotification(bch, true);
                                BluetoothGattDescriptor descriptor = bch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    binfo.mGatt.writeDescriptor(descriptor);
                                    // The break leaves only the characteristic loop, and only
                                    // after a descriptor was written; if the descriptor is missing
                                    // the search goes on.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Registered by addAutoUnlockListener and removed when the op map empties.
     */
    private BleDeviceManager.NProtocolNormalListener mAutoUnlockNProtocolNormalListener = new NProtocolNormalDefaultListener() {
        // Marks the item fully connected and no longer connecting, which the loop's connection
        // checks require before sending a command.
        @Override
        public void onConnected(BleDeviceInfo binfo, ConnectionData connectionData) {
            String address = NCrypto.normalizeMacAddress(binfo.getBleAddress());
            DeviceData item = findAutoUnlockDeviceConnectionData(address);
            if (item != null) {
                item.binfo = binfo;
                item.connecting = false;
                item.binfo.bluetoothConnectionSt = true;
                item.binfo.nprotocolConnectionSt = true;
            }
        }

        @Override
        public void onProgress(BleDeviceInfo binfo, int protocolCode, int type) {
            // Only progress code 56 acts, and nothing happens when no smart-unlock location is
            // enabled.
            if (protocolCode == 56) {
                List<DeviceLocation> lst = DeviceLocation.getAllSmartUnlockEnabled();
                if (lst == null || lst.size() <= 0) {
                    return;
                }
                if (binfo.mServiceConnection) {
                    String address = NCrypto.normalizeMacAddress(binfo.deviceAddress);
                    DeviceData item = findAutoUnlockDeviceConnectionData(address);
                    // With a trace record already read, the stored event for this device and slot
                    // is checked first. An event more than 60 s old runs the loop in 600 ms
                    // instead of asking for trace data again.
                    if (item != null && item.latestLog) {
                        String device_id = item.keyData.getDeviceId();
                        int slot_index = item.keyData.keySlot;
                        Date date = new Date();
                        String date_str = EventFragment.getDate_yyyy_MM_dd_hh_mm_ss_StringFormatDate(date);

                        ContentValues cv = DatabaseManager.getInstance().selectOneEvent(device_id, slot_index, date_str);
                        if (cv != null) {
                            GetTraceData.LogData logData = GetTraceData.LogData.parse(cv.getAsString("RAW_DATA"));
                            if (logData != null) {
                                // offlineUTC is in seconds. A record 90 s old gives 90,000 >
                                // 60,000 ms and takes the early return.
                                long ts = logData.offlineUTC * 1000L;

                                Date dateA = new Date();
                                long regulartTS = dateA.getTime();

                                if (regulartTS - ts > 1000 * 60) {
                                    CallbackHandler.getInstance().runLaterOnce(mCbExecuteOps, 600);
                                    return;
                                }
                            }
                        }
                    }
                    // Otherwise the latest trace data is requested 600 ms later through
                    // mCbRequestLastEvent.
                    CallbackHandler.getInstance().runLaterOnce(mCbRequestLastEvent, 600, binfo.deviceAddress);
                }
            }
        }

        @Override
        public void onTraceData(BleDeviceInfo binfo, GetTraceData logData) {
            super.onTraceData(binfo, logData);
            String address = NCrypto.normalizeMacAddress(binfo.deviceAddress);
            DeviceData item = findAutoUnlockDeviceConnectionData(address);
            if (logData != null) {
                GetTraceData.LogData obj = GetTraceData.LogData.parse(logData.logData);
                if (obj != null) {
                    // The record is stored only when it parses to an event with a type. Setting
                    // latestLog then lets the loop send the lock command.
                    EventHistoryData eventData = EventFragment.parseLogData(getApplicationContext(), item, obj, null, null);
                    if (eventData != null && eventData.m_eEventType != null) {
                        String logStr = NCrypto.byteArrayToHexString(logData.logData);
                        String device_id = item.keyData.getDeviceId();
                        int slot_index = item.keyData.keySlot;
                        int event_code = eventData.m_eEventType.v;
                        long ts = obj.offlineUTC * 1000L;
                        long system = System.currentTimeMillis();
                        String logdesc = eventData.getLogString();
                        DatabaseManager.getInstance().insertEvent(device_id, slot_index, logStr, event_code, ts, logdesc, null, null);
                        if (item != null) item.latestLog = true;
                    }
                }
            }
        }
    };

    /**
     * Both init and addAutoUnlock call this.
     */
    private void addAutoUnlockListener() {
        BleDeviceManager.getInstance().addNProtocolNormalListener(mAutoUnlockNProtocolNormalListener);
    }

    private void removeAutoUnlockListener() {
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mAutoUnlockNProtocolNormalListener);
    }

    /**
     * Created on the first BLE connect. Items are added in onConnected and removed on disconnect,
     * failed connect or failed connect start.
     */
    private List<DeviceData> mLstConnectingDevice;

    /**
     * Returns the first item whose key's module_bdaddr equals the address exactly, or null for a
     * null address or an empty list.
     */
    private DeviceData findAutoUnlockDeviceConnectionData(String address) {
        if (address != null && mLstConnectingDevice != null && mLstConnectingDevice.size() > 0) {
            for (DeviceData tmp : mLstConnectingDevice) {
                if (tmp.keyData != null && address.equals(tmp.keyData.module_bdaddr)) {
                    return tmp;
                }
            }
        }
        return null;
    }

    /**
     * Sets binfo on the first item whose key address matches; it does nothing when none matches.
     */
    private void updateAutoUnlockDeviceConnectionData(String address, BleDeviceInfo binfo) {
        if (address != null && mLstConnectingDevice != null && mLstConnectingDevice.size() > 0) {
            for (DeviceData tmp : mLstConnectingDevice) {
                if (tmp.keyData != null && address.equals(tmp.keyData.module_bdaddr)) {
                    tmp.binfo = binfo;
                    break;
                }
            }
        }
    }

    /**
     * Any exception from the list removal is swallowed.
     */
    private void removeAutoUnlockDeviceConnectionData(DeviceData item) {
        if (item != null) {
            try {
                if (mLstConnectingDevice != null && mLstConnectingDevice.size() > 0) {
                    mLstConnectingDevice.remove(item);
                }
            } catch (Exception ex) {
            }
        }
    }

    private void removeAllAutoUnlockDeviceConnectionData() {
        if (mLstConnectingDevice != null && mLstConnectingDevice.size() > 0) {
            mLstConnectingDevice.clear();
        }
    }

    /**
     * Asks the lock for trace data and decides from the newest record whether the command is still
     * needed. An error retries the loop after 300 ms.
     */
    public void requestBle74B6LatestTraceData(String address) {
        BleDeviceManager.getInstance().request74B6GetAllTraceData(address, 4, 0, 0, new NEvent.OnEventListener() {
            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                CallbackHandler.getInstance().runLaterOnce(mCbExecuteOps, 300);
            }

            @Override
            public void onData(String dataAddress, int cmdId, int value, String text, Object data) {
                String normalizedAddress = NCrypto.normalizeMacAddress(address);
                DeviceData item = findAutoUnlockDeviceConnectionData(normalizedAddress);

                GetTraceData logData = null;
                // Replies that are not GetTraceData end the callback without scheduling a pass.
                if (data instanceof GetTraceData) {
                    logData = (GetTraceData) data;
                } else {
                    return;
                }
                if (logData != null) {
                    GetTraceData.LogData obj2 = GetTraceData.LogData.parse(logData.logData);
                    if (obj2 != null) {
                        EventHistoryData eventData = EventFragment.parseLogData(getApplicationContext(), item, obj2, null, null);
                        if (eventData != null) {
                            String device_id = item.keyData.getDeviceId();
                            int slot_index = item.keyData.keySlot;
                            long ts = obj2.offlineUTC * 1000L;
                            long system = System.currentTimeMillis();
                            // The op is looked up under the normalized address that the map uses.
                            PendingOp op = getAutoUnlock(normalizedAddress);
                            if (op != null) {
                                // A record at most 180,000 ms old counts as done: 120 s old gives
                                // 120,000 ≤ 180,000, so no command is sent and the user is told. A
                                // record 200 s old leads to the lock command.
                                if ((system - ts) <= (60 * 1000 * 3)) {
                                    op.opst = OperateState.COMPLETED;

                                    CallbackHandler.getInstance().runLaterOnce(mCbExecuteOps, 0);

                                    String title = getString(R.string.notification_title_auto_unlock);
                                    String description = getString(R.string.service_notification_3min_notice);
                                    sendNotification(title, description);
                                    return;
                                }
                                // The device id, not the address, is passed here and becomes the
                                // address through NCrypto.connMacAddress.
                                if (op.opst != OperateState.COMPLETED) {
                                    requestBleAutoUnlockOperation(device_id, op);
                                    return;
                                }
                            }
                            // Reached when no op exists or it is already completed; a pass runs
                            // after 300 ms.
                            CallbackHandler.getInstance().runLaterOnce(mCbExecuteOps, 300);
                        }
                    }
                }
            }
        });
    }
}
