/*
 * Runs a periodic, persisted background job that decides whether to start the smart-unlock service
 * for saved device locations. schedule registers the job only when an account token and a
 * smart-unlock key exist. Each run loads every smart-unlock-enabled DeviceLocation and tries a
 * Bluetooth scan first: a matching device whose last geofence action is not ENTERED starts the
 * service at once. Otherwise the job falls back to a high-accuracy location request, and the first
 * precise fix is compared by distance against each saved location to start the service, register a
 * geofence or just finish. The jobStopped flag, the handler, the location client and its callback
 * are shared across these asynchronous steps, so stopping the job can cancel pending location
 * updates.
 */
package com.alneza.smartliving.location2;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.LogWrapper;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;

import java.util.List;

public class SmartUnlockJobService extends JobService {
    private static String TAG = "Geo JobSvc";
    private static boolean mShowLog = false;
    private static boolean mDebug;

    static final int SMART_UNLOCK_JOB_ID = 9791;
    static final int JOB_PERIOD_MILLIS = 1 * 60 * 60 * 1000;    // 1시간
    static final int JOB_TIMEOUT_MINS = 3;

    static final int MILLISECONDS_IN_A_SECOND = 1000;
    static final int LOCATION_UPDATE_REQ_INTERVAL = 5 * MILLISECONDS_IN_A_SECOND;
    /**
     * Number of 5-second location results that fit in the job timeout: (3 * 60) / (5000 / 1000) =
     * 180 / 5 = 36.
     */
    static final int MAX_LOCATION_RETRIES = (JOB_TIMEOUT_MINS * 60) / (LOCATION_UPDATE_REQ_INTERVAL / MILLISECONDS_IN_A_SECOND);


    private SharedPreferences mPreferences;
    public static final String SHARED_PREFERENCES = "smartliving.smartunlock.SHARED_PREFERENCES";
    /**
     * Preference key read and then reset to false in handleLocation; it picks between a full start
     * and a SUSPENDABLE start when a LEFT device is 200 to 1400 m away.
     */
    public static final String LAUNCHER_OVERRIDE = "LAUNCHER_OVERRIDE";

    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback locationCallback;
    /**
     * Set by onStopJob and cleared by onStartJob; checked before work starts, inside the location
     * callback and for each location in handleLocation, and it forces a reschedule in finishJob.
     */
    private boolean jobStopped;
    /**
     * Counts usable location results in the current request, reset in scanForLocation and compared
     * against MAX_LOCATION_RETRIES.
     */
    private int locationUpdates;
    private Handler mainLoopHandler;
    /**
     * True once any scanned MAC matched a saved device in this run; the ENTERED branch of
     * handleLocation uses it to choose the NO_LOCK_OP mode.
     */
    private boolean mDeviceScanned;


    private static void printLog(String log) {
        LogWrapper.i(TAG, "" + log);
    }

    private static void printError(String log) {
        LogWrapper.e(TAG, "" + log);
    }


    /**
     * Returns without scheduling on a null context, a missing account or sign token, or when no
     * smart-unlock key is held. Scheduling again with the same job id replaces the existing job,
     * so repeated calls keep a single hourly job.
     */
    public static void schedule(Context appContext) {
        if (mShowLog) printLog("========== schedule()");
        if (appContext == null) {
            return;
        }

        AccountData accountData = CommonInfo.getAccountData(appContext);
        if (accountData == null || accountData.signToken == null) {
            return;
        }

        KeyManager keyManager = KeyManager.getInstance();
        if (!keyManager.hasSmartUnlock()) {
            if (mShowLog) printLog("hasSmartUnlock() : false");
            return;
        }

        ComponentName componentName = new ComponentName(appContext, SmartUnlockJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(SMART_UNLOCK_JOB_ID, componentName)
                .setPeriodic(JOB_PERIOD_MILLIS)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            if (mShowLog)
                printLog("schedule() -> Job.schedule()");
            jobScheduler.schedule(builder.build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened here because handleLocation reads and writes the launcher override flag through
        // it.
        mPreferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (mShowLog) printLog("onStartJob() stopped?" + jobStopped);
        jobStopped = false;
        checkConditions(jobParameters); // 조건 체크
        // Returning true keeps the job alive for asynchronous work, so every path must end in
        // finishJob, which calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (mShowLog) printLog("onStopJob()");
        // Set before finishJob so that jobFinished is asked to reschedule and any later callbacks
        // see the job as stopped.
        jobStopped = true;
        finishJob(jobParameters, true);
        return false;
    }


    private void checkConditions(JobParameters jobParameters) {
        if (mShowLog) printLog("checkConditions()");
        // 리스트를 가져와서
        final List<DeviceLocation> deviceLocations = DeviceLocation.getAllSmartUnlockEnabled();
        // Reset on each run so a match from an earlier run cannot affect the NO_LOCK_OP choice.
        mDeviceScanned = false;

        // A null or empty list, or a stop that already arrived, ends the job at once without a
        // reschedule.
        if (jobStopped || deviceLocations == null || deviceLocations.isEmpty()) {
            // nothing to do
            finishJob(jobParameters, false);
        } else {
            // 저장된 리스트가 있다면, 메인자원 획득
            mainLoopHandler = new Handler(getMainLooper());
            // The handler must exist before scanning starts, because the scan and location
            // callbacks post their follow-up work through mainLoopHandler.
            mainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    scanForSignals(deviceLocations, jobParameters);
                }
            });
        }
    }

    /**
     * Removes location updates only when both the client and the callback were created, so it is
     * harmless to call before scanForLocation ever ran.
     */
    private void finishJob(JobParameters jobParameters, boolean wantsReschedule) {
        if (mShowLog) printLog("finishJob() " + wantsReschedule);
        if (fusedLocationProviderClient != null && locationCallback != null)
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        jobFinished(jobParameters, jobStopped || wantsReschedule);
    }


    /**
     * When scanForDevices returns false, no scan callback follows, so the location search starts
     * directly; otherwise it starts from the end of the callback unless a match already finished
     * the job.
     */
    private void scanForSignals(final List<DeviceLocation> deviceLocations, final JobParameters jobParameters) {
        if (mShowLog) printLog("- BLE 탐색 : scanForSignals()");

        BleDeviceManager deviceManager = BleDeviceManager.getInstance();
        if (!deviceManager.scanForDevices(new BleDeviceManager.ScanFinishedCallback() {
            @Override
            public void onScanFinished(List<ScanResult> scanResults) {
                // A null result list skips matching and goes straight to the location search.
                if (scanResults != null) {
                    // 리스트에 대해서
                    for (DeviceLocation loc : deviceLocations) {
                        if (mShowLog)
                            printLog("DeviceLoc: " + loc.getDeviceId() + " / " + loc.getPreviousAction() + " / " + loc.getPreviousDistance());
                        // 스캔된 결과에서
                        for (ScanResult r : scanResults) {
                            // The address is normalized before comparing it with the stored device
                            // id, which uses that normalized form.
                            String mac = NCrypto.normalizeMacAddress(r.getDevice().getAddress());
                            if (mac != null && mac.equals(loc.getDeviceId())) {
                                // 저장된 리스트와 스캔 데이터가 일치하고(ID)
                                mDeviceScanned = true;
                                if (mShowLog)
                                    printLog("ScanResult: " + loc.getDeviceId() + " / " + loc.getPreviousAction() + " / " + loc.getPreviousDistance());
                                // 만약에 Enter 지오펜스가 발동된 상태라면
                                if (loc.getPreviousAction().equals("ENTERED")) {
                                    // The break leaves only the loop over scan results; the outer
                                    // loop still checks the next saved location.
                                    break;
                                    // 추가적인 조치가 필요하지 않음
                                } else {
                                    // 스캔된 상태에서만, 서비스를 시작한다. WAKE!!
                                    mainLoopHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SmartUnlockService.init(getApplicationContext(), null /* 지오펜스, 스케쥴러로 시작하는 경우 */, loc.getDeviceId()/* DeviceID */);
                                        }
                                    });
                                    // Finishing and returning here skips the location fallback,
                                    // since the service was already started for this device.
                                    finishJob(jobParameters, false);
                                    return;
                                }
                            }
                        }
                    }
                }

                // 일치하는 기기가 스캔되지 않았는경우 위치 정보를 탐색한다.
                scanForLocation(deviceLocations, jobParameters);
            }
        })) {
            scanForLocation(deviceLocations, jobParameters);
        }
    }


    private void scanForLocation(final List<DeviceLocation> deviceLocations, final JobParameters jobParameters) {
        if (mShowLog) printLog("- 위치 탐색 : scanForLocation()");

        // Asks for a high-accuracy fix every 5 s, accepting results as often as every 1 s.
        final LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(LOCATION_UPDATE_REQ_INTERVAL);
        locationRequest.setFastestInterval(1000);


        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true).setNeedBle(true);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(getApplicationContext());
        // The returned task is not listened to; location updates are requested below whatever its
        // outcome.
        settingsClient.checkLocationSettings(locationSettingsRequest);

        // Reset before the callback is created so each location request gets a fresh retry budget.
        locationUpdates = 0;
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(final LocationResult locationResult) {
                if (mShowLog)
                    printLog("LocCallback.onLocationResult() " + locationResult.getLastLocation().getAccuracy());
                // Locks on the callback object itself, so results handled by this callback are
                // processed one at a time.
                synchronized (this) {
                    if (!jobStopped && locationResult.getLastLocation() != null) {
                        locationUpdates++;
                        // accuracy smaller is better -> smaller radius
                        if (locationResult.getLastLocation().getAccuracy() < 40) {
                            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                            mainLoopHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 위치정보에 변경이 있는것으로, 해당 위치정보가 등록된 정보에 속하는지 체크!!!!
                                    // 위치 업데이트 되는 경우에 스캔을 다시 할 필요는 없음.
                                    handleLocation(locationResult.getLastLocation(), deviceLocations, jobParameters);
                                }
                            });
                            return;
                        }
                    }

                    // Only results that reached the counter count; with the 5 s interval, the 37th
                    // result (over 36) arrives after about 185 s, and the job ends asking for a
                    // reschedule.
                    if (locationUpdates > MAX_LOCATION_RETRIES) {
                        if (mShowLog)
                            printError("Scheduled Job, Max Location Retries. " + locationUpdates);
                        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                        mainLoopHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                finishJob(jobParameters, true);
                            }
                        });
                    }
                }
            }


            @Override
            public void onLocationAvailability(LocationAvailability availability) {
                // If location becomes unavailable, or no availability is reported, the request is
                // cancelled and the job ends asking for a reschedule instead of waiting out the
                // retries.
                if (availability == null || !availability.isLocationAvailable()) {
                    fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                    if (mShowLog) printError("Scheduled Job, No Location Available.");
                    mainLoopHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finishJob(jobParameters, true);
                        }
                    });
                }
            }
        };

        try {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            // Passing the main looper delivers the callback on the main thread, the same thread
            // that mainLoopHandler posts to.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, getMainLooper());

        } catch (SecurityException securityException) {
            // Thrown when location permission is missing; the job ends without a reschedule.
            finishJob(jobParameters, false);
        }
    }


    /**
     * Compares the fix with every saved location; results[0] from distanceBetween is the distance
     * in meters. Branches that start the service usually finish and return, while geofence
     * branches continue to the next location.
     */
    private void handleLocation(Location location, final List<DeviceLocation> locations, final JobParameters jobParameters) {
        if (mShowLog) printLog("handleLocation() 변경된 위치 업데이트");
        float[] results = new float[3];

        for (final DeviceLocation loc : locations) {
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), location.getLatitude(), location.getLongitude(), results);
            float distance = results[0];
            if (mShowLog)
                printLog(loc.getDeviceId() + " / " + loc.getPreviousAction() + " / " + loc.getPreviousDistance() + " / " + distance);

            // Skips the remaining locations once a stop arrives, but still reaches the finishJob
            // call at the end.
            if (jobStopped) continue;

            // 이전에 Exit 상태인 경우
            if (loc.getPreviousAction().equals("LEFT")) {
                if (distance <= 1400 && distance > 200) {
                    // If the override flag is set, it is cleared once and the service starts in
                    // full mode; otherwise it starts as SUSPENDABLE. Either way the job finishes
                    // without a reschedule.
                    if (mPreferences.getBoolean(LAUNCHER_OVERRIDE, false)) {
                        // 서드파티 런처를 해제시키고, 서비스를 FULL로 시작한다.
                        if (mShowLog)
                            printLog("Job: [ACTION_LEFT], 200 ~ 1400 사이 -> 서비스 시작 (null), " + loc.getDeviceId());
                        mPreferences.edit().putBoolean(LAUNCHER_OVERRIDE, false).apply();

                        mainLoopHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                SmartUnlockService.init(getApplicationContext(), null /* 지오펜스, 스케쥴러로 시작하는 경우 */, loc.getDeviceId()/* DeviceID */);
                            }
                        });
                    } else {
                        // 그렇지 않으면
                        // 서비스를 SUSPEND 시킨다.
                        if (mShowLog)
                            printLog("Job: [ACTION_LEFT], 200 ~ 1400 사이 -> 서비스 시작 (SUSPEND), " + loc.getDeviceId());
                        mainLoopHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                SmartUnlockService.init(getApplicationContext(), "smartliving.service.SUSPENDABLE" /* 위치기반 */, loc.getDeviceId() /* DeviceID */);
                            }
                        });
                    }
                    finishJob(jobParameters, false);
                    return;

                } else if (distance > 1400) {
                    if (mShowLog)
                        printLog("Job: [ACTION_LEFT], 1400 이상 -> (WakeUp) 지오펜스 등록, " + loc.getDeviceId());
                    // Beyond 1400 m no service starts; the loop goes on with the next location
                    // after registering the 1400 m wake-up geofence.
                    addWakeUpGeofence(loc);

                } else if (distance <= 100) {
                    // 서비스를 FULL로 시작한다.
                    mainLoopHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmartUnlockService.init(getApplicationContext(), null /* 지오펜스, 스케쥴러로 시작하는 경우 */, loc.getDeviceId()/* DeviceID */);
                        }
                    });
                    // Within 100 m the service starts in full mode and the job ends without a
                    // reschedule.
                    finishJob(jobParameters, false);
                    return;

                } else if (distance <= 200) {
                    // Job 재실행을 위해서 true로

                    // 서비스를 FULL로 시작한다.
                    mainLoopHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmartUnlockService.init(getApplicationContext(), null /* 지오펜스, 스케쥴러로 시작하는 경우 */, loc.getDeviceId()/* DeviceID */);
                        }
                    });

                    // Between 100 and 200 m the service also starts in full mode, but the job asks
                    // to be rescheduled.
                    finishJob(jobParameters, true);
                    return;
                }

            } else if (loc.getPreviousAction().equals("ENTERED")) {
                // 이전에 Exit 상태가 아닌경우 (Enter)
                if (distance <= 100) {
                    if (mShowLog) printLog("Job: [ACTION_ENTERED], 100 이내 " + loc.getDeviceId());
                    if (mShowLog)
                        printLog("Job [ACTION_ENTERED], 100 이내 -> 스캔된 경우 (Exit) 지오펜스 등록, " + loc.getDeviceId());

                    // Exit 지오펜스를 다시 등록한다.
                    addExitGeofence(loc);
                    // Within 100 m of an ENTERED device no service starts; the exit geofence is
                    // registered again and the next location is checked.
                    continue;

                } else if (distance > 200) {
                    if (mShowLog) printLog("Job: [ACTION_ENTERED], 200 이상" + loc.getDeviceId());
                    mainLoopHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Beyond 200 m the mode depends on the Bluetooth scan: NO_LOCK_OP if a
                            // saved device was seen in this run, otherwise full mode.
                            SmartUnlockService.init(getApplicationContext(), mDeviceScanned ? "smartliving.service.NO_LOCK_OP" /* 위치기반 */ : null, loc.getDeviceId() /* DeviceID */);
                        }
                    });
                    finishJob(jobParameters, false);
                    return;

                } else {
                    // Between 100 and 200 m the service starts in full mode, but the loop
                    // continues rather than finishing, so later locations are still checked.
                    mainLoopHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmartUnlockService.init(getApplicationContext(), null /* 지오펜스, 스케쥴러로 시작하는 경우 */, loc.getDeviceId() /* DeviceID */);
                        }
                    });
                }
            }
        }

        // Reached when no branch finished the job, including after geofence registrations or a
        // stop; no reschedule is requested.
        finishJob(jobParameters, false);
    }


    /**
     * Registers a never-expiring 1400 m circle around the saved location that fires on entry. The
     * request id includes the device id, so each device has its own fence and registering it again
     * replaces it.
     */
    private void addWakeUpGeofence(final DeviceLocation deviceLocation) {
        Geofence geofence = new Geofence.Builder()
                .setRequestId("smartliving.Geofence.Enter.WakeUp_device_" + deviceLocation.getDeviceId())
                .setCircularRegion(deviceLocation.getLatitude(), deviceLocation.getLongitude(), 1400.0F)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER) // WakeUp 지오펜스는 Enter가 트리거된다.
                .build();

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);
        GeofencingRequest geofencingRequest = builder.addGeofence(geofence).build();

        Intent intent = new Intent(this, GeofenceBroadcastReceiver.class);
        // Its request code differs from the one used for the exit fence, so the two PendingIntents
        // stay separate; FLAG_MUTABLE lets the geofencing service add the event data to the
        // broadcast.
        PendingIntent geofencePendingIntent = PendingIntent.getBroadcast(this, 22673, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        try {
            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(getApplicationContext());
            geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (mShowLog) printError("지오펜스 등록됨(WAKE) " + deviceLocation.getDeviceId());
                }
            });
        } catch (SecurityException e) {
            // Registration errors are swallowed; the stack trace is printed only when mDebug is
            // set, and the job goes on either way.
            if (mDebug) e.printStackTrace();
        } catch (Exception e) {
            if (mDebug) e.printStackTrace();
        }
    }


    /**
     * Registers a never-expiring 200 m circle that fires on exit, with an initial trigger on
     * entry, using its own request id per device and a separate PendingIntent request code.
     */
    private void addExitGeofence(final DeviceLocation deviceLocation) {
        Geofence geofence = new Geofence.Builder()
                .setRequestId("smartliving.Geofence.Exit_device_" + deviceLocation.getDeviceId())
                .setCircularRegion(deviceLocation.getLatitude(), deviceLocation.getLongitude(), 200.0F)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT) // 일단 Exit이 트리거되어야 함
                .build();

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        GeofencingRequest geofencingRequest = builder.addGeofence(geofence).build();

        Intent intent = new Intent(this, GeofenceBroadcastReceiver.class);
        PendingIntent geofencePendingIntent = PendingIntent.getBroadcast(this, 11679, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        try {
            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(getApplicationContext());
            geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (mShowLog) printError("지오펜스 등록됨(EXIT) " + deviceLocation.getDeviceId());
                }
            });
        } catch (SecurityException e) {
            if (mDebug) e.printStackTrace();
        } catch (Exception e) {
            if (mDebug) e.printStackTrace();
        }
    }
}
