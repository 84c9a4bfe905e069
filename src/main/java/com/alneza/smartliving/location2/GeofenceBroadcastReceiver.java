/*
 * Receives geofence transition broadcasts and turns matching ones into SmartUnlockService starts.
 * Each triggering geofence's request id is split on "_device_" into a category and a device id.
 * EXIT events whose category is "smartliving.Geofence.Exit" start the service with the
 * GEOFENCE_EXIT action; ENTER events whose category is "smartliving.Geofence.Enter.WakeUp" first
 * ask for that geofence to be removed and then start the service with a null action. Error events
 * return early, and other transitions or categories are ignored.
 */
package com.alneza.smartliving.location2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.alneza.smartliving.common.LogWrapper;
import com.alneza.smartliving.common.NotificationHelper;
import com.alneza.smartliving3.R;

import java.util.Collections;
import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    private static boolean mDebug;
    private static boolean mShowLog;

    private static String TAG = "Geo BroadcastReceiver";
    private static void printLog(String msg) {
        LogWrapper.i(TAG, "" + msg);
    }

    private static void printError(String msg) {
        LogWrapper.e(TAG, "" + msg);
    }

    /**
     * Asks Play services to drop a single geofence by request id; the call is asynchronous and
     * both listeners are empty, so this returns before removal finishes and its outcome is not
     * reported.
     */
    private void removeGeofence(String requestId, Context context) {
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
        geofencingClient.removeGeofences(Collections.singletonList(requestId))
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
     * Maps three geofencing status codes to localized strings; any other code yields the
     * unknown-error string.
     */
    public static String getGeofenceErrorString(Context context, int errorCode) {
        Resources mResources = context.getResources();
        switch (errorCode) {

            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.geofence_not_available);

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.geofence_too_many_geofences);

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.geofence_too_many_pending_intents);

            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Check if there was an error.
        if (geofencingEvent.hasError()) {
            // An event with an error is dropped here and no transition is processed.
            String errorMessage = getGeofenceErrorString(context, geofencingEvent.getErrorCode());
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        if (mShowLog) printLog("===== GEOFENCE onReceive() trans:" + geofenceTransition);
        // Check if enter or exit
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the Ids of each geofence that was triggered.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            for (Geofence g : triggeringGeofences) {
                String deviceId = null;
                String category = null;
                try {
                    // Example: "smartliving.Geofence.Exit_device_AB12" gives category
                    // "smartliving.Geofence.Exit" and deviceId "AB12". category is assigned before
                    // the index that can fail, so an id without the separator keeps its category
                    // while deviceId stays null.
                    String[] requestId = g.getRequestId().split("_device_"); //<category>_device_<deviceId>
                    category = requestId[0];
                    deviceId = requestId[1];
                } catch (Exception e) {
                    e.printStackTrace();
                    deviceId = null;
                }
                // TextUtils.equals accepts null, so a null category never matches.
                if(TextUtils.equals(category, "smartliving.Geofence.Exit")) {
                    if (mShowLog) printLog("EXIT(Exit) -> Svc.init(SERVICE_GEOFENCE_EXIT) " + g.getRequestId());
                    // deviceId may be null here, as parsing can leave it unset.
                    SmartUnlockService.init(context, "smartliving.service.GEOFENCE_EXIT", deviceId);
                    // Pre-increment gives each debug notification a new id so earlier ones are not
                    // replaced.
                    if (mDebug) NotificationHelper.debugNotification(context, "Geofence:나감, " + deviceId, ++NotificationHelper.DebugNotifId);

                }
            }
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

            // Get the Ids of each geofence that was triggered.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            for (Geofence g : triggeringGeofences) {
                String deviceId = null;
                String category = null;
                try {
                    // Parsed the same way as in the exit branch.
                    String[] requestId = g.getRequestId().split("_device_"); //<category>_device_<deviceId>
                    category = requestId[0];
                    deviceId = requestId[1];
                } catch (Exception e) {
                    e.printStackTrace();
                    deviceId = null;
                }
                if(TextUtils.equals(category, "smartliving.Geofence.Enter.WakeUp")) {

                    // the wake-up geofence fires only once
                    removeGeofence(g.getRequestId(), context);

                    // removeGeofence only starts the removal; the service is started without
                    // waiting for it.
                    if (mShowLog) printLog("ENTER(WakeUp) -> Svc.init(null) " + g.getRequestId());

                    // A null action, unlike the exit case, tells the service this start came from
                    // the wake-up entry.
                    SmartUnlockService.init(context, null, deviceId);

                    if (mDebug) NotificationHelper.debugNotification(context, "Geofence:들어옴, " + deviceId, ++NotificationHelper.DebugNotifId);
                }
            }
        }
    }
}
