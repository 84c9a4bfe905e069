/*
 * Runs a foreground location service that decides when the user has reached or left a registered
 * lock, and then operates the lock, records the event or registers a geofence. init starts the
 * service, and onStartCommand routes on the SERVICE_MESSAGE and TRIGGER_DEVICE_ID extras. A
 * GEOFENCE_EXIT start runs a short exit check (startCheckLocation, then updateLocation); a start
 * with a trigger device adds a BLE scan (checkDeviceNetworks); any other start begins plain
 * tracking (requestLocationUpdates). Each accurate fix goes to onLocationChanged, which picks the
 * nearest smart-unlock device and switches its stored previousAction between LEFT and ENTERED
 * using the 100 m and 200 m radii, while a parallel BLE scan can record an arrival first. The
 * fields serviceMessage, triggerDeviceId, mNearestLockId and latestLocation carry state between
 * these callbacks.
 */
package com.alneza.smartliving.location2;

import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.SmartLivingService;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.LogWrapper;
import com.alneza.smartliving.common.NotificationHelper;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving3.R;

import java.util.Collections;
import java.util.List;

/**
 * Started-only service with no binding; it ends itself with stopSelf once a branch has settled the
 * user's state, or when it has no account or devices.
 */
@SuppressLint("NewApi")
public class SmartUnlockService extends Service {

    /**
     * Values carried in the SERVICE_MESSAGE extra. NO_LOCK_OP records an arrival without operating
     * the lock. GEOFENCE_EXIT runs the short exit check in startCheckLocation for the trigger
     * device.
     */
    public static final String SERVICE_SUSPENDABLE      = "smartliving.service.SUSPENDABLE";
    public static final String SERVICE_NO_LOCK_OP       = "smartliving.service.NO_LOCK_OP";
    public static final String SERVICE_GEOFENCE_EXIT    = "smartliving.service.GEOFENCE_EXIT";

    /**
     * Intent extra keys read in onStartCommand. Both fields are overwritten only when the extra is
     * present, so a later start without them keeps the earlier values.
     */
    static final String SERVICE_MESSAGE         = "smartliving.SERVICE_MESSAGE";
    static final String TRIGGER_DEVICE_ID       = "smartliving.TRIGGER_DEVICE_ID";

    private static String TAG                = "Geo FgSvc";
    /**
     * Flags that gate log output and debug stack traces; as static booleans they start as false.
     */
    private static boolean mDebug;
    private static boolean mShowLog;

    /**
     * Concatenating with "" hands the logger the text "null" for a null argument instead of a null
     * reference.
     */
    private static void printLog(String string) {
        LogWrapper.i(TAG, "" + string);
    }

    private static void printError(String string) {
        LogWrapper.e(TAG, "" + string);
    }

    /**
     * Below this distance fixes are requested every 6000 ms, otherwise every 12000 ms; see the
     * interval step at the end of onLocationChanged.
     */
    static final int QUARTER_OF_A_MILE_IN_METERS    = 402;

    /**
     * States passed to updateServiceNotification; APPROACHING and any unknown value fall through
     * to the default message text.
     */
    static final int APPROACHING_NOTIFICATION_STATE = 0;
    static final int LEAVING_NOTIFICATION_STATE     = 1;
    static final int EXTENSION_NOTIFICATION_STATE   = 2;
    static final int MILLISECONDS_IN_A_SECOND       = 1000;
    /**
     * Multiplied by 1000 to give the far-range update interval of 12000 ms.
     */
    static final int TEN_SECONDS                    = 12;
    /**
     * A LEFT device closer than this counts as arrived; isSuspended also uses it as the radius of
     * the suspension sphere around the stored marker.
     */
    public static final float ENTER_DISTANCE_METERS = 100;
    /**
     * An ENTERED device beyond this distance is checked for an exit. It is also the exit geofence
     * radius, and a quarter of it (50 m) is the distance inside which an ENTERED device gets its
     * exit geofence and tracking stops.
     */
    public static final float EXIT_DISTANCE_METERS  = 200;

    /**
     * Beyond this distance from a LEFT device, tracking stops and an enter geofence of this radius
     * wakes the app up on the way back.
     */
    static final float WAKEUP_RADIUS_METERS         = 1400.0f;
    /**
     * Same value as the scan window passed literally to BleDeviceManager in scanForLock.
     */
    public static final int SCAN_TIMEOUT_IN_MILLISECONDS = 5000;

    /**
     * Joins a geofence base id and a device id, giving request ids such as EXIT_GEOFENCE_ID +
     * "_device_" + deviceId, which removeExitGeofence rebuilds.
     */
    public static final String GEOFENCE_BASE_ID_DELIMITER = "_device_";

    /**
     * Multiplied by 1000 to give the near-range and initial update interval of 6000 ms.
     */
    static final int FIVE_SECONDS                   = 6;
    /**
     * Fixes whose accuracy is worse than this radius are ignored by both location callbacks.
     */
    static final int FINE_LOCATION_ACCURACY_METERS  = 40;
    static final int HOUR_IN_SECONDS                = 3600;

    public static final String ENTER_WAKE_UP_GEOFENCE_ID = "smartliving.Geofence.Enter.WakeUp";
    public static final String EXIT_GEOFENCE_ID          = "smartliving.Geofence.Exit";

    /**
     * Separate request codes keep separate PendingIntents for the two geofence kinds. Both target
     * the same receiver class, so one shared code would make FLAG_UPDATE_CURRENT reuse a single
     * PendingIntent.
     */
    static final int EXIT_GEOFENCE_PENDING_INTENT_REQ_CODE          = 11679;
    static final int ENTER_WAKE_UP_GEOFENCE_PENDING_INTENT_REQ_CODE = 22673;

    /**
     * Logs adapter state changes and records when Bluetooth was switched on. Registered in
     * onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // While the manager's reset flag is set, the turn-on timestamp stays
                        // unchanged. The flag is cleared on the following line for every STATE_ON,
                        // so at most one turn-on is skipped per flag setting.
                        if(!BleDeviceManager.getInstance().isResetBleAdapterFlag()) {
                            CommonInfo.setBluetoothOnTimestamp(context, System.currentTimeMillis());
                        }
                        BleDeviceManager.getInstance().setResetBleAdapterFlag(false);
                        if(mShowLog) printLog("Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if(mShowLog) printLog("Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if(mShowLog) printLog("Turning Bluetooth on...");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        if(mShowLog) printLog("Bluetooth off (uls)");
                        break;
                }
            }
        }
    };

    /**
     * Static, so isRunning can be read without an instance. It is true from onCreate or
     * onStartCommand until onDestroy, in this process only.
     */
    private static boolean serviceCreated;

    /**
     * Created lazily by acquireWakeLock and kept for the life of the service.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Ongoing foreground notification, built once in onCreate and reused by every startForeground
     * call with id 8000.
     */
    private Notification mNotification;
    private Notification mMessageNotification;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Tracking callback and exit-check callback. They are registered on the same client but
     * removed separately by stopLocationUpdates and stopCheckLocation.
     */
    private LocationCallback locationCallback;
    private LocationCallback checkLocationCallback;
    /**
     * Last accurate fix passed to onLocationChanged; null until then. isSuspended and the BLE
     * arrival path read it.
     */
    private Location latestLocation;
    /**
     * Lock id from the start intent. Used as a fallback when no nearest device location or key is
     * found, and as the device for the exit check.
     */
    private String triggerDeviceId;

    /**
     * BLE address that scanForLock searches for, and the lock id that isSuspended looks up and
     * checkOtherLocks skips.
     */
    private String mNearestBLEAddress;
    private String mNearestLockId;

    /**
     * Set only by enableForegroundService. On API 26 and up onCreate sets it, so the
     * enable-if-needed branches later only run on older releases. It also decides whether the
     * Wi-Fi receiver is unregistered.
     */
    private boolean foregroundServiceEnabled;
    /**
     * Set by updateServiceNotification and reset when the latest record for the device is
     * [LEFT_AREA] or [LEFT_HOME], so the extension notice is shown once per approach.
     */
    private boolean updatedNotification;
    private String serviceMessage;
    /**
     * Current and previous update intervals. onLocationChanged recomputes the current one and
     * registers again only when it differs from the previous one.
     */
    private long requestedInterval = 1000 * FIVE_SECONDS;
    private long prevRequestedInterval = 1000 * FIVE_SECONDS;

    /**
     * Registered only through enableForegroundService.
     */
    private WiFiStateReceiver wifiBroadcastReceiver;

    private SharedPreferences mPreferences;

    /**
     * Wall-clock time in milliseconds when the last extension notification was posted.
     */
    public static long EXTENSION_NOTIFICATION_TIMESTAMP;

    public static boolean isRunning() {
        return serviceCreated;
    }

    /**
     * Starts the service only when the stored account has a sign token; otherwise nothing is
     * started. On API 26 and up startForegroundService obliges the service to call startForeground
     * promptly, which onStartCommand does first.
     */
    public static void init(Context context, String serviceMessage, String lockId) {
        if(mShowLog) printLog("init() "+serviceMessage+", "+lockId+" | "+serviceCreated+"/"+isRunning());

        // Initialises the application before the first start, while no instance is running.
        if(!isRunning()) {
            SmartLivingApplication.getApp().init();
        }

        AccountData accountInfo = CommonInfo.getAccountData(context);
        if(accountInfo != null && accountInfo.signToken != null) {
            Intent intent = new Intent(context, SmartUnlockService.class);
            if(serviceMessage != null) {
                intent.putExtra(SERVICE_MESSAGE, serviceMessage);
            }
            if(lockId != null) {
                intent.putExtra(TRIGGER_DEVICE_ID, lockId);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * Marks the service as created and builds its notification. On API 26 and up it also enables
     * the foreground state, which registers the Wi-Fi receiver. The Bluetooth receiver is
     * registered for every instance.
     */
    @Override
    public void onCreate() {
        if(mShowLog) printLog("onCreate()");
        super.onCreate();
        serviceCreated = true;
        createSmartUnlockNotification();

        wifiBroadcastReceiver = new WiFiStateReceiver();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enableForegroundService();
        }

        registerReceiver(bluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        mPreferences = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
    }

    public static final String SHARED_PREFERENCES         = "smartliving.smartunlock.SHARED_PREFERENCES";

    @SuppressLint("LaunchActivityFromNotification")
    private void createSmartUnlockNotification() {
        mNotification = NotificationHelper.smartUnlockNotification(this, getString(R.string.service_notification_pre_location));
    }

    /**
     * Runs for every start, including repeated init calls on a running service, and each time
     * re-reads the extras and re-chooses the path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mShowLog) printLog("========== onStartCommand() 스마트 문열림 서비스가 활성화됨");

        // Must come before any other work to satisfy startForegroundService. From API 33 the call
        // also declares the location service type.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                startForeground( 8000, mNotification);
            } else {
                startForeground( 8000, mNotification, FOREGROUND_SERVICE_TYPE_LOCATION);
            }
        }

        serviceCreated = true;

        // 이미 다른 스캔이 동작중일 수 있으므로 스캔을 취소
        cancelScanForLock();

        // Keeps the CPU awake for up to an hour while fixes and scans arrive. It is released in
        // onDestroy.
        acquireWakeLock();
        if (intent != null) {
            if (intent.hasExtra(SERVICE_MESSAGE)) {
                serviceMessage = intent.getStringExtra(SERVICE_MESSAGE);
            }
            if (intent.hasExtra(TRIGGER_DEVICE_ID)) {
                triggerDeviceId = intent.getStringExtra(TRIGGER_DEVICE_ID);
            }
        }
        if (mShowLog) printLog("    >> svcMsg: " + serviceMessage + ", trId: " + triggerDeviceId);
        // GEOFENCE_EXIT runs the exit check for the trigger device. Any other start with a trigger
        // device checks its networks; otherwise general tracking starts.
        if(!TextUtils.isEmpty(triggerDeviceId) && !SERVICE_GEOFENCE_EXIT.equals(serviceMessage)) {
            checkDeviceNetworks(triggerDeviceId);
        } else if(SERVICE_GEOFENCE_EXIT.equals(serviceMessage)) {
            startCheckLocation(triggerDeviceId);
        } else {
            requestLocationUpdates();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service;
        // only another init call or intent restarts it.
        return START_NOT_STICKY;
    }

    /**
     * Tracking starts whether or not the device has a stored location. A BLE scan is added only
     * when the device also has a stored location and a key, using the key's module_bdaddr and MAC
     * address as the nearest lock.
     */
    private void checkDeviceNetworks(String deviceId) {
        DeviceLocation deviceLocation = DeviceLocation.ofDevice(deviceId);
        if(deviceLocation == null) {
            requestLocationUpdates();
            return;
        }

        requestLocationUpdates();
        KeyData keyData = KeyManager.getInstance().getKeyWithAddress(deviceId);
        if(keyData != null) {
            mNearestLockId = keyData.module_bdaddr;
            mNearestBLEAddress = keyData.getDeviceMacAddress();
            scanForLock();
        }
    }

    /**
     * Tears down in reverse of setup: the scan, the tracking callback, the wake lock, then the
     * receivers. The exit-check callback is not removed here.
     */
    @Override
    public void onDestroy() {
        if(mShowLog) printLog("onDestroy()");
        serviceCreated = false;
        cancelScanForLock();
        stopLocationUpdates();
        releaseWakeLock();
        unregisterBroadcastReceivers();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Smart-unlock-enabled device locations. Refreshed on each tracking registration and on each
     * accurate fix, and read by onLocationChanged and checkOtherLocks.
     */
    private List<DeviceLocation> mLstDeviceLocations;

    /**
     * Replaces any earlier tracking callback with a new high-accuracy request whose interval and
     * fastest interval are both requestedInterval. Without location permission the
     * SecurityException is caught and no tracking starts.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        if (mShowLog) printError("requestLocationUpdates()");
        stopLocationUpdates();

        try {
            mLstDeviceLocations = DeviceLocation.getAllSmartUnlockEnabled();

            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(requestedInterval);
            mLocationRequest.setFastestInterval(requestedInterval);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest)
                    .setAlwaysShow(true)
                    .setNeedBle(true);
            LocationSettingsRequest locationSettingsRequest = builder.build();

            SettingsClient settingsClient = LocationServices.getSettingsClient(this);
            // The returned task is not observed, so the settings check has no effect on what
            // follows.
            settingsClient.checkLocationSettings(locationSettingsRequest);

            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if(mShowLog) printError("requestLocationUpdates.onLocationResult() "+ locationResult.getLastLocation().getAccuracy());
                    // Only accurate fixes are processed. Every service message except NO_LOCK_OP
                    // and SUSPENDABLE is cleared before onLocationChanged runs.
                    if (locationResult.getLastLocation().getAccuracy() <= FINE_LOCATION_ACCURACY_METERS) {
                        // Re-reads the list on every accurate fix, so devices enabled or disabled
                        // meanwhile are taken into account.
                        mLstDeviceLocations = DeviceLocation.getAllSmartUnlockEnabled();
                        if(!SERVICE_NO_LOCK_OP.equals(serviceMessage) && !SERVICE_SUSPENDABLE.equals(serviceMessage)) {
                            serviceMessage = null;
                        }
                        onLocationChanged(locationResult.getLastLocation());
                    }
                }
            };

            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback, null);

            if (mShowLog) printError("Service.requestLocationUpdates()");
        } catch (SecurityException e) {
        }
    }

    /**
     * Makes checkOtherLocks run at most once per service instance.
     */
    boolean checkedOtherLocks  = false;

    /**
     * Decision step for one accurate fix. It finds the nearest device and its key, then chooses
     * among arrival, exit check, wake-up geofence, exit geofence, suspension and approach
     * notification, and finally adjusts the update interval. Any branch that returns skips the
     * interval step.
     */
    private void onLocationChanged(android.location.Location location) {
        if(mShowLog) printLog("===== onLocationChanged() 분기처리... FG:"+foregroundServiceEnabled);
        latestLocation = location;

        AccountData accountInfo = CommonInfo.getAccountData(getApplicationContext());
        if(accountInfo != null && accountInfo.signToken != null) {
            // With no enabled devices there is nothing to track, so the service ends.
            if (mLstDeviceLocations == null || mLstDeviceLocations.size() == 0) {
                stopSelf();
                return;
            }

            // distanceBetween writes metres into index 0 and the bearings into indexes 1 and 2;
            // only index 0 is used.
            float[] distance = new float[3];

            float nearestDeviceDistance = Float.MAX_VALUE;
            DeviceLocation nearestdeviceLocation = null;

            // Strict comparison, so on equal distances the earlier entry in the list stays
            // nearest.
            for (DeviceLocation entry : mLstDeviceLocations) {
                android.location.Location.distanceBetween(entry.getLatitude(), entry.getLongitude(), location.getLatitude(), location.getLongitude(), distance);

                if (distance[0] < nearestDeviceDistance) {
                    nearestDeviceDistance = distance[0];
                    nearestdeviceLocation = entry;
                }
            }

            if (nearestdeviceLocation == null && this.triggerDeviceId != null && this.triggerDeviceId.length() > 0) {
                nearestdeviceLocation = DeviceLocation.ofDevice(this.triggerDeviceId);
            }

            KeyData nearestDeviceKey = null;
            if(nearestdeviceLocation != null) {
                nearestDeviceKey = KeyManager.getInstance().getKeyWithAddress(nearestdeviceLocation.deviceID);
            }

            // When the nearest device has no key, the trigger device's key is used, while the
            // location stays that of the nearest device.
            if (nearestDeviceKey == null && this.triggerDeviceId != null && this.triggerDeviceId.length() > 0) {
                nearestDeviceKey = KeyManager.getInstance().getKeyWithAddress(this.triggerDeviceId);
            }

            if (nearestdeviceLocation != null && nearestDeviceKey != null) {
                if(mShowLog) printLog(">>>>> NLock: "+mNearestLockId+" / NDevice: "+nearestdeviceLocation.getDeviceId());

                // Updated on every fix; the log line above prints the value it had before.
                mNearestLockId = nearestDeviceKey.getDeviceId();
                // Asked for on every fix, but scanForLock returns at once while an earlier scan
                // callback is still pending.
                if(nearestDeviceKey.getDeviceMacAddress() != null) {
                    mNearestBLEAddress = nearestDeviceKey.getDeviceMacAddress();
                    scanForLock();
                }

                if(mShowLog) printLog("Transition, ===== 분기조건: "+nearestdeviceLocation.getDeviceId()+" / "+nearestdeviceLocation.getPreviousAction()+" / "+nearestDeviceDistance);

                // Arrival example: previousAction LEFT at 80 m, so the device becomes ENTERED and
                // is saved, an [ARRIVED] record is written, and the service stops.
                if (nearestdeviceLocation.getPreviousAction().equals("LEFT") && nearestDeviceDistance < ENTER_DISTANCE_METERS) {
                    if(mShowLog) printLog("Transition, 조건) [ACT_LEFT] && 100 범위안 -> [ACT_ENTERED] " + nearestdeviceLocation.getDeviceId());
                    stopLocationUpdates();
                    cancelScanForLock();

                    nearestdeviceLocation.setPreviousAction("ENTERED");
                    nearestdeviceLocation.save();

                    if(mShowLog) {
                        printLog("Transition, ACT_ENTERED - Location");
                        printLog("Svc, message: " + serviceMessage);
                    }

                    saveUserLocation(location, "[ARRIVED]", nearestDeviceKey.getDeviceId());

                    // With NO_LOCK_OP the lock is left alone and an exit geofence is registered
                    // instead, so a later departure can be detected.
                    if(!SERVICE_NO_LOCK_OP.equals(serviceMessage)) {
                        SmartLivingService.operateLock(this, nearestDeviceKey.getDeviceId());
                    } else {
                        addExitGeofence(nearestdeviceLocation);
                    }

                    stopSelf();
                    return;
                } else if (nearestdeviceLocation.getPreviousAction().equals("ENTERED") && nearestDeviceDistance > EXIT_DISTANCE_METERS) {
                    if(mShowLog) printLog("Transition, 조건) [ENTERED], 200 범위밖");
                    String macAddress = NCrypto.connMacAddress(nearestDeviceKey.getDeviceId());

                    boolean isDisconnected = BleDeviceManager.getInstance().getConnectionState(macAddress) != BluetoothGatt.STATE_CONNECTED;

                    // With no connection, tracking and the lock scan stop, and a full BLE sweep in
                    // scanBleForExitCheck decides between an exit and resuming tracking.
                    if (isDisconnected) {
                        stopLocationUpdates();
                        cancelScanForLock();
                        scanBleForExitCheck(nearestdeviceLocation, nearestDeviceKey, location);
                        return;
                    }
                }

                // With several devices, the other ones are corrected and given geofences once per
                // instance.
                if(mLstDeviceLocations.size() > 1) {
                    checkOtherLocks(location, mNearestLockId);
                }

                // Far from a LEFT device, for example 2000 m: records [LEFT_AREA] and registers
                // the wake-up geofence, whose success stops the service.
                if (nearestdeviceLocation.getPreviousAction().equals("LEFT") && nearestDeviceDistance > WAKEUP_RADIUS_METERS) {
                    if(mShowLog) printLog("Transition, 조건) [ACTION_LEFT], 1400 밖인 경우 -> wakeup 지오펜스 추가");
                    saveUserLocation(location, "[LEFT_AREA]", nearestDeviceKey.getDeviceId());
                    addWakeUpGeofence(nearestdeviceLocation, true);
                    return;
                } else if (nearestdeviceLocation.getPreviousAction().equals("ENTERED") && nearestDeviceDistance < EXIT_DISTANCE_METERS/4) {
                    addExitGeofence(nearestdeviceLocation);
                    stopLocationUpdates();
                    stopSelf();
                    return;
                } else if (isSuspended()) {
                    cancelScanForLock();
                    stopLocationUpdates();
                    stopSelf();
                    return;
                } else if (nearestdeviceLocation.getPreviousAction().equals("LEFT") &&
                        nearestDeviceDistance <= EXIT_DISTANCE_METERS) {
                    UserLocation latestUserAction = UserLocation.latestForDevice(nearestdeviceLocation.getDeviceId());
                    if(latestUserAction != null) {
                        if (latestUserAction.actionTaken.equals("[LEFT_AREA]")
                                || latestUserAction.actionTaken.equals("[LEFT_HOME]")) {
                            updatedNotification = false; // Will trigger notification
                        }
                    }

                    if (!updatedNotification) {
                        try {
                            // If the foreground state is still off and enter notifications are on,
                            // it is enabled first so that the notice below can be posted.
                            if(!foregroundServiceEnabled && requiresEnterNotification(nearestdeviceLocation)){
                                enableForegroundService();
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                    startForeground( 8000, mNotification);
                                } else {
                                    startForeground( 8000, mNotification, FOREGROUND_SERVICE_TYPE_LOCATION);
                                }
                            }
                            if (foregroundServiceEnabled && requiresEnterNotification(nearestdeviceLocation)) {
                                updateServiceNotification(nearestDeviceKey.lock_name, EXTENSION_NOTIFICATION_STATE);
                                EXTENSION_NOTIFICATION_TIMESTAMP = System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    saveUserLocation(location, "[IN_AREA]", nearestDeviceKey.getDeviceId());
                }

                // Example: at 300 m the interval becomes 6000 ms; at 500 m it becomes 12000 ms.
                if (nearestDeviceDistance < QUARTER_OF_A_MILE_IN_METERS) {
                    this.requestedInterval = 1000 * FIVE_SECONDS;
                } else {
                    this.requestedInterval = 1000 * TEN_SECONDS;
                }

                // Re-registering only on a change avoids replacing the callback on every fix. The
                // previous value is stored before requestLocationUpdates runs.
                boolean requestUpdates = false;
                if(this.requestedInterval != prevRequestedInterval) {
                    requestUpdates = true;
                }

                prevRequestedInterval = this.requestedInterval;
                if (mShowLog) printLog("requestLocationUpdates() 조건: "+requestUpdates+", reqi:"+this.requestedInterval+"/previ:"+prevRequestedInterval);
                if(requestUpdates) {
                    requestLocationUpdates();
                }
            } else {
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    /**
     * One pass over every device except the nearest. ENTERED devices more than 200 m away are
     * reset to LEFT, and any device beyond 1400 m gets a wake-up geofence that leaves the service
     * running.
     */
    @SuppressLint("MissingPermission")
    private void checkOtherLocks(android.location.Location location, String excludeLockId) {
        if (mShowLog) printLog("checkOtherLocks() "+checkedOtherLocks);
        if (checkedOtherLocks) {
            return;
        }

        checkedOtherLocks = true;

        float[] distance = new float[3];
        for (DeviceLocation entry : mLstDeviceLocations) {
            if (entry.getDeviceId().equals(excludeLockId)) {
                continue;
            }
            android.location.Location.distanceBetween(entry.getLatitude(), entry.getLongitude(), location.getLatitude(), location.getLongitude(), distance);

            // The two checks are independent, so one device can be corrected to LEFT and also get
            // a wake-up geofence on the same pass.
            if (distance[0] > EXIT_DISTANCE_METERS && entry.getPreviousAction().equals("ENTERED")) {
                entry.setPreviousAction("LEFT");
                entry.save();
                if (mShowLog) printLog("Transition, Exited - Location Correction");
            }

            if (distance[0] > WAKEUP_RADIUS_METERS) {
                addWakeUpGeofence(entry, false);
            }
        }
    }

    /**
     * Sets the flag that unregisterBroadcastReceivers uses to decide whether the Wi-Fi receiver
     * must be removed.
     */
    private void enableForegroundService() {
        if (mShowLog) printError("enableForegroundService() true");
        foregroundServiceEnabled = true;

        registerReceiver(wifiBroadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught and printed.
     */
    private void unregisterBroadcastReceivers() {
        try {
            if(foregroundServiceEnabled) {
                unregisterReceiver(wifiBroadcastReceiver);
            }
            unregisterReceiver(bluetoothBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a separate message notification chosen by state, then calls startForeground again with
     * the ongoing notification, so the service stays in the foreground. It marks the notice as
     * shown by setting updatedNotification.
     */
    private void updateServiceNotification(String lockName, int state) {
        updatedNotification = true;
        // Html.fromHtml turns the formatted string resource into plain text, dropping its markup.
        String message = Html.fromHtml(getString(R.string.service_notification_default, lockName)).toString();
        if (state == LEAVING_NOTIFICATION_STATE) {
            message = Html.fromHtml(getString(R.string.service_notification_left, lockName)).toString();
        } else if (state == EXTENSION_NOTIFICATION_STATE) {
            message = Html.fromHtml(getString(R.string.service_notification_extension, lockName)).toString();
        }

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the message opens MainActivity. The PendingIntent is immutable because nothing
        // fills it in.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        String contentTitle = getString(R.string.notification_title_auto_unlock);

        NotificationManager mgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = NotificationHelper.createMessageNotification(this, pendingIntent, contentTitle, message);
        // Post-increment gives every message a new id, so earlier messages are not replaced.
        mgr.notify(NotificationHelper.MessageNotifId++, notification);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground( 8000, mNotification);
        } else {
            startForeground( 8000, mNotification, FOREGROUND_SERVICE_TYPE_LOCATION);
        }

        if(mShowLog) printLog("updateServiceNotification() "+NotificationHelper.MessageNotifId);
    }

    /**
     * True only for a SUSPENDABLE start whose latest record for the nearest lock is [SUSPENDED],
     * with the current fix within 100 m of that record and the record younger than four hours.
     * Example: a marker 60 m away and 3 hours old gives true; at 5 hours it gives false.
     */
    private boolean isSuspended() {
        boolean isRequired = SERVICE_SUSPENDABLE.equals(serviceMessage);

        if(isRequired) {
            UserLocation suspensionMarker = UserLocation.latestForDevice(mNearestLockId);
            if (suspensionMarker != null && suspensionMarker.actionTaken.equals("[SUSPENDED]")) {
                float[] distance = new float[3];
                android.location.Location.distanceBetween(
                        latestLocation.getLatitude(), latestLocation.getLongitude(),
                        suspensionMarker.latitude, suspensionMarker.longitude,
                        distance);
                // Within suspension sphere
                return distance[0] <= ENTER_DISTANCE_METERS && (System.currentTimeMillis() - suspensionMarker.timestamp) < SUSPEND_TIMEOUT;
            }
        }
        return false;
    }

    static final int SUSPEND_TIMEOUT_IN_HOURS = 4;
    /**
     * 4 × 1000 × 3600 = 14,400,000 ms, well within int range.
     */
    static final int SUSPEND_TIMEOUT          = SUSPEND_TIMEOUT_IN_HOURS * (MILLISECONDS_IN_A_SECOND * HOUR_IN_SECONDS);

    /**
     * Bit 0 of the notification setting enables enter notices. For example, a setting of 3 enables
     * both kinds and 2 enables only exit notices.
     */
    private boolean requiresEnterNotification(DeviceLocation deviceLocation) {
        return (SmartLivingApplication.getSettings().getSmartUnlockNotification() & 1) == 1;
    }

    /**
     * Bit 1 of the same setting enables exit notices.
     */
    private boolean requiresExitNotification(DeviceLocation deviceLocation) {
        return (SmartLivingApplication.getSettings().getSmartUnlockNotification() & 2) == 2;
    }

    /**
     * Acquires only when the lock is not already held, so repeated starts do not stack
     * acquisitions. The one-hour timeout frees it even if onDestroy never runs.
     */
    private void acquireWakeLock() {
        if(mShowLog) printLog("acquireWakeLock()");
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null)
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartUnlockService");
        }

        if (!wakeLock.isHeld()) {
            wakeLock.acquire(3600000);
            wakeLock.setReferenceCounted(false);
        }
    }

    private void releaseWakeLock() {
        if(mShowLog) printLog("releaseWakeLock()");
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * Removes only the tracking callback; the exit-check callback is removed by stopCheckLocation.
     */
    private void stopLocationUpdates() {
        if(mShowLog) printLog("stopLocationUpdates()");
        if(fusedLocationProviderClient != null && locationCallback != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Non-null while a lock scan is outstanding. scanForLock uses this to refuse a second scan,
     * and cancelScanForLock, timeout and failure clear it.
     */
    BleDeviceManager.OnScanForDeviceResultListener bleScanCallback;
    /**
     * Starts a 5000 ms scan for mNearestBLEAddress unless one is pending or the address is null or
     * empty.
     */
    private void scanForLock() {
        if(mShowLog) printLog("scanForLock() "+mNearestBLEAddress);
        if(bleScanCallback != null || mNearestBLEAddress == null || mNearestBLEAddress.isEmpty()) {
            return;
        }

        bleScanCallback = new BleDeviceManager.OnScanForDeviceResultListener() {
            @Override
            public void onScanResult(ScanResult result) {
                if(mShowLog) printLog("scanForLock.result: "+result.getDevice().getAddress());

                // A result counts as an arrival only for a device that has a stored location and
                // is currently LEFT; ENTERED devices are ignored. No distance is checked, so
                // presence over BLE alone is enough.
                DeviceLocation resultLoc = DeviceLocation.ofDevice(NCrypto.normalizeMacAddress(result.getDevice().getAddress()));
                if(resultLoc != null) {
                    // ENTERED 처리
                    if(resultLoc.getPreviousAction().equals("LEFT")) {
                        if (mShowLog) printLog("scan result LEFT -> [ENTERED] "+resultLoc.getDeviceId());
                        stopLocationUpdates();
                        cancelScanForLock();
                        resultLoc.setPreviousAction("ENTERED");
                        resultLoc.save();
                        saveUserLocation(latestLocation, "[ARRIVED]", resultLoc.getDeviceId());
                        // Unlike the location-based arrival, a NO_LOCK_OP start here just records
                        // the arrival and stops, without an exit geofence.
                        if(!SERVICE_NO_LOCK_OP.equals(serviceMessage)) {
                            SmartLivingService.operateLock(SmartUnlockService.this, resultLoc.getDeviceId());
                        }
                        stopSelf();
                    }
                }
            }

            // Clearing the callback on timeout or failure lets the next fix start a new scan.
            @Override
            public void onScanTimeout() {
                cancelScanForLock();
            }

            @Override
            public void onScanFailed(int errcode) {
                cancelScanForLock();
            }
        };

        BleDeviceManager.getInstance().scanForLock(mNearestBLEAddress, 5000, bleScanCallback);
    }

    /**
     * The field is cleared before the manager's scan is cancelled, so the next scanForLock call
     * can run.
     */
    private void cancelScanForLock() {
        if(mShowLog) printLog("cancelScanForLock()");
        bleScanCallback = null;
        BleDeviceManager.getInstance().cancelScanForLock();
    }

    /**
     * Sweeps for all nearby BLE devices. The exit is confirmed only if the device's normalised
     * address is not among the results, and a null result list also counts as an exit.
     */
    private void scanBleForExitCheck(DeviceLocation deviceLocation, KeyData deviceKey, Location location) {
        if(mShowLog) printLog("scanBleForExitCheck() "+deviceLocation.getDeviceId());
        BleDeviceManager.getInstance().scanForDevices(new BleDeviceManager.ScanFinishedCallback() {
            @Override
            public void onScanFinished(List<ScanResult> lstScanResult) {
                boolean isExited = true;

                if (lstScanResult != null) {
                    for (ScanResult result : lstScanResult) {
                        String deviceIdInRange = NCrypto.normalizeMacAddress(result.getDevice().getAddress());
                        if (deviceIdInRange != null && deviceIdInRange.equals(deviceLocation.getDeviceId())) {
                            isExited = false;
                            if(mShowLog) printLog("ExitCheck : "+isExited+", "+deviceLocation.getDeviceId());
                            break;
                        }
                    }
                }

                // Still in range: tracking resumes and the device stays ENTERED.
                if (isExited) {
                    setExitState(deviceLocation, deviceKey, location);
                } else {
                    // 위치정보 다시 요청
                    requestLocationUpdates();
                }
            }
        });
    }

    /**
     * Marks the device LEFT, posts a leaving notice when exit notifications are enabled, resumes
     * tracking and writes [LEFT_HOME]. That record later lets the approach branch show the
     * extension notice again.
     */
    private void setExitState(DeviceLocation deviceLocation, KeyData deviceKey, Location location) {
        // Exited
        deviceLocation.setPreviousAction("LEFT");
        deviceLocation.save();

        if (!foregroundServiceEnabled && requiresExitNotification(deviceLocation)) {
            enableForegroundService();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                startForeground( 8000, mNotification);
            } else {
                startForeground( 8000, mNotification, FOREGROUND_SERVICE_TYPE_LOCATION);
            }
        }
        if (foregroundServiceEnabled && requiresExitNotification(deviceLocation)) {
            if(mShowLog) printLog("NOTIFICATION 나감 상태 알림, svcMsg: " + serviceMessage);
            updateServiceNotification(deviceKey.lock_name, LEAVING_NOTIFICATION_STATE);
        }

        // Resumed tracking then leads, beyond 1400 m, to the wake-up geofence branch and the end
        // of the service.
        requestLocationUpdates();

        if(mShowLog) {
            printLog("Exited - Location, fg:" + foregroundServiceEnabled);
            printLog("Left Home");
        }
        saveUserLocation(location, "[LEFT_HOME]", deviceLocation.getDeviceId());
    }

    /**
     * Stores the fix tagged with an action and lock id. isSuspended and the approach branch read
     * the latest record for a device.
     */
    private void saveUserLocation(Location location, String action, String lockId) {
        UserLocation userLocation = new UserLocation(location);
        userLocation.actionTaken = action;
        userLocation.deviceId = lockId;
        if(mShowLog) printLog("LockId: "+lockId+", Action: "+action);
        userLocation.save();
    }

    /**
     * Registers a never-expiring 200 m exit geofence around the device. Reusing the same request
     * id replaces an earlier exit geofence for that device. On success, tracking and scanning stop
     * and the service ends.
     */
    private void addExitGeofence(DeviceLocation deviceLocation) {
        try {
            if(mShowLog) printLog("addExitGeofence() "+(deviceLocation != null?deviceLocation.getDeviceId():"null"));
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(EXIT_GEOFENCE_ID + GEOFENCE_BASE_ID_DELIMITER + deviceLocation.getDeviceId())
                    .setCircularRegion(
                            deviceLocation.getLatitude(),
                            deviceLocation.getLongitude(),
                            EXIT_DISTANCE_METERS)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();

            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

            GeofencingRequest geofenceRequest = builder
                    .addGeofence(geofence)
                    .build();

            // The geofencing client fills event data into the intent, which needs a mutable
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, EXIT_GEOFENCE_PENDING_INTENT_REQ_CODE,
                    new Intent(this, GeofenceBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            LocationServices.getGeofencingClient(this)
                    .addGeofences(geofenceRequest, pendingIntent)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if(mShowLog) printError("Set ExitGeo -> Stop " + deviceLocation.getDeviceId());
                            stopLocationUpdates();
                            cancelScanForLock();
                            stopSelf();
                        }
                    });
        } catch (SecurityException e) {

        }
    }

    /**
     * Registers a never-expiring 1400 m enter geofence around the device. stopService is true from
     * the nearest-device branch, which ends the service on success, and false from
     * checkOtherLocks, which keeps it running.
     */
    private void addWakeUpGeofence(DeviceLocation deviceLocation, boolean stopService) {
        if(mShowLog) printLog("addWakeUpGeofence() "+(deviceLocation != null?deviceLocation.getDeviceId():"null"));
        try {
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(ENTER_WAKE_UP_GEOFENCE_ID + GEOFENCE_BASE_ID_DELIMITER + deviceLocation.getDeviceId())
                    .setCircularRegion(
                            deviceLocation.getLatitude(),
                            deviceLocation.getLongitude(),
                            WAKEUP_RADIUS_METERS)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build();

            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);

            GeofencingRequest geofenceRequest = builder
                    .addGeofence(geofence)
                    .build();

            // All wake-up geofences share one request code and PendingIntent; they are told apart
            // by their request ids.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ENTER_WAKE_UP_GEOFENCE_PENDING_INTENT_REQ_CODE,
                    new Intent(this, GeofenceBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            LocationServices.getGeofencingClient(getApplicationContext())
                    .addGeofences(geofenceRequest, pendingIntent)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if(stopService) {
                                if (mShowLog) printError("Set WakeUpGeo -> Stop " + deviceLocation.getDeviceId());
                                stopLocationUpdates();
                                cancelScanForLock();
                                stopSelf();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (mShowLog) printError("(Failure) Set WakeUpGeo -> Stop " + deviceLocation.getDeviceId()+", [Exception] "+e.getMessage());
                        }
                    });
        } catch (SecurityException e) {

        } catch (Exception e) {
            if(mDebug) e.printStackTrace();
        }
    }

    /**
     * Rebuilds the exit geofence id for the lock and removes it. The outcome is ignored.
     */
    private void removeExitGeofence(String lockId) {
        String exitGeofence = EXIT_GEOFENCE_ID + GEOFENCE_BASE_ID_DELIMITER + lockId;
        LocationServices.getGeofencingClient(this)
                .removeGeofences(Collections.singletonList(exitGeofence))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /**
     * Starts the short exit check: resets the fix counter and opens a 20000 ms window measured
     * from now.
     */
    private void startCheckLocation(String lockId) {
        cntUpdateLocationReq = 0;
        startTimestamp = System.currentTimeMillis();
        updateLocation(lockId);
    }

    private void stopCheckLocation() {
        if(mShowLog) printLog("stopCheckLocation()");
        if(fusedLocationProviderClient != null && checkLocationCallback != null) {
            fusedLocationProviderClient.removeLocationUpdates(checkLocationCallback);
        }
    }

    /**
     * Fixes every 2000 ms; four accurate fixes are needed to confirm a departure, within a 20000
     * ms window.
     */
    private final int UPDATE_LOCATION_REQ_INTERVAL = 2000;
    private final int UPDATE_LOCATION_REQ_MAX_CNT = 4;
    private final long UPDATE_LOCATION_VALIDITY = 20000;

    private int cntUpdateLocationReq = 0;
    private long startTimestamp = 0;

    /**
     * Registers the exit-check callback for the one enabled device whose id matches lockId,
     * ignoring case. A null lockId matches nothing, so no callback is registered.
     */
    @SuppressLint("MissingPermission")
    private void updateLocation(String lockId) {
        if (mShowLog) printError("updateLocation()");
        stopCheckLocation();

        // When the window has already passed, the check ends and the service stops.
        if (System.currentTimeMillis() - startTimestamp > UPDATE_LOCATION_VALIDITY) {
            stopCheckLocation();
            stopSelf();
            return;
        }

        try {
            List<DeviceLocation> lstDeviceLocations = DeviceLocation.getAllSmartUnlockEnabled();
            if (lstDeviceLocations != null && lstDeviceLocations.size() > 0) {

                for(DeviceLocation deviceLoc: lstDeviceLocations) {
                    if(deviceLoc.deviceID.equalsIgnoreCase(lockId)) {
                        LocationRequest mLocationRequest = new LocationRequest();
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        mLocationRequest.setInterval(UPDATE_LOCATION_REQ_INTERVAL);
                        mLocationRequest.setFastestInterval(UPDATE_LOCATION_REQ_INTERVAL);

                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                        builder.addLocationRequest(mLocationRequest)
                                .setAlwaysShow(true)
                                .setNeedBle(true);
                        LocationSettingsRequest locationSettingsRequest = builder.build();

                        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
                        settingsClient.checkLocationSettings(locationSettingsRequest);

                        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
                        checkLocationCallback = new LocationCallback() {
                            @Override
                            public void onLocationResult(LocationResult locationResult) {
                                if(mShowLog) printError("updateLocation.onLocationResult() "+ locationResult.getLastLocation().getAccuracy());
                                // Fixes that arrive after the window stop the service, even when
                                // fewer than four have been counted.
                                if (System.currentTimeMillis() - startTimestamp > UPDATE_LOCATION_VALIDITY) {
                                    stopCheckLocation();
                                    stopSelf();
                                    return;
                                }
                                // Only accurate fixes are counted. A close fix stops the check at
                                // once, so every counted fix that keeps it running was a far one.
                                if (locationResult.getLastLocation().getAccuracy() <= FINE_LOCATION_ACCURACY_METERS) {

                                    cntUpdateLocationReq++;
                                    if(mShowLog) printError("updateLocation.onLocationResult() cnt:"+ cntUpdateLocationReq);
                                    float[] distance = new float[3];

                                    Location location = locationResult.getLastLocation();

                                    Location.distanceBetween(deviceLoc.getLatitude(), deviceLoc.getLongitude()
                                            , location.getLatitude(), location.getLongitude(), distance);

                                    float dist = distance[0];
                                    if(mShowLog) printLog("updateLocation.onLocationResult() dist: "+dist);

                                    // Example: fixes at 250, 260, 240 and 255 m. The fourth
                                    // removes the exit geofence and hands over to general
                                    // tracking, where onLocationChanged runs the ENTERED and
                                    // beyond-200 m exit path. Once tracking takes over, the 20000
                                    // ms window no longer applies.
                                    if (dist >= EXIT_DISTANCE_METERS) {

                                        if (cntUpdateLocationReq >= UPDATE_LOCATION_REQ_MAX_CNT) {
                                            // geo fence exit 삭제
                                            removeExitGeofence(lockId);
                                            stopCheckLocation();
                                            requestLocationUpdates();

                                            if(mDebug) NotificationHelper.debugNotification(SmartUnlockService.this, "Geofence:나감, " + lockId, ++NotificationHelper.DebugNotifId);
                                        }
                                    } else {
                                        // A fix within 200 m means the user has not left, so the
                                        // check and the service end.
                                        stopCheckLocation();
                                        stopSelf();
                                    }
                                }
                            }
                        };
                        fusedLocationProviderClient.requestLocationUpdates(mLocationRequest,
                                checkLocationCallback,
                                null /* Looper */);

                        if (mShowLog) printError(TAG + "updateLocation() deviceId: " + lockId);

                        // Only the first matching device is checked.
                        break;
                    }
                }

            }
        } catch (SecurityException e) {
            if(mDebug) e.printStackTrace();
        } catch (Exception e) {
            if(mDebug) e.printStackTrace();
        }
    }

}
