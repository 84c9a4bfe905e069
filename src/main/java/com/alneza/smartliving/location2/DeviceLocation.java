/*
 * Builds geofence records from the keys held by KeyManager, keeping each device's coordinates and
 * its last enter/leave action and distance. ofDevice searches the list that
 * getAllSmartUnlockEnabled builds, so only keys with a stored position can be found. Each record
 * is a snapshot of its key: setters change only the object until save copies previousAction and
 * previousDistance back to the key and persists through KeyManager.
 */
package com.alneza.smartliving.location2;

import com.alneza.smartliving.common.LogWrapper;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeviceLocation {
    public static final String ACTION_ENTERED = "ENTERED";
    public static final String ACTION_LEFT = "LEFT";
    
    private static boolean mDebug;
    private static boolean mShowLog;

    private static String TAG = "Geo DeviceLoc";
    private static void printLog(String msg) {
        LogWrapper.i(TAG, "" + msg);
    }

    String deviceID;
    double latitude;
    double longitude;
    boolean enterStatusNotificationsEnabled;
    boolean exitStatusNotificationsEnabled;
    String previousAction;
    double previousDistance;

    /**
     * latitude and longitude are unboxed here, so the key must hold non-null values;
     * getAllSmartUnlockEnabled only passes keys that passed its null and zero check. Both
     * notification flags stay false.
     */
    public DeviceLocation(KeyData key) {
        deviceID = key.getDeviceId();
        latitude = key.latitude;
        longitude = key.longitude;
        previousAction = key.previousAction;
        previousDistance = key.previousDistance;
    }
    /**
     * Returns the first record whose id matches, or null when deviceId is null, no keys exist,
     * nothing matches, or any exception is thrown while building or searching the list.
     */
    public static DeviceLocation ofDevice(String deviceId){
        try {
            List<DeviceLocation> geofenceList = DeviceLocation.getAllSmartUnlockEnabled();
            if (deviceId != null && geofenceList != null && geofenceList.size() > 0) {
                for (DeviceLocation deviceLocation : geofenceList) {
                    if (deviceLocation != null && deviceLocation.getDeviceId().equals(deviceId)) return deviceLocation;
                }
            }
        } catch (Exception e) {
            if (mDebug) e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when KeyManager holds no keys, but may return an empty list
     * when keys exist and none has a position. Example: a key at latitude 0, longitude 127 is
     * skipped, since both must be non-zero.
     */
    public static List<DeviceLocation> getAllSmartUnlockEnabled(){
        if(KeyManager.getInstance().getKeyCount() > 0){
            List<DeviceLocation> geofenceList = new ArrayList<DeviceLocation>();
            Collection<KeyData> allKeys = KeyManager.getInstance().getKeys();
            for (KeyData key : allKeys){
                // only keys with a stored position take part in geofencing
                if(key.latitude != null && key.latitude != 0 && key.longitude != null && key.longitude != 0){
                    geofenceList.add(new DeviceLocation(key));
                }
            }
            return geofenceList;
        }
        return null;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getDeviceId() {
        return this.deviceID;
    }

    public double getPreviousDistance(){
        return previousDistance;
    }
    public void setPreviousDistance(double d){
        this.previousDistance = d;
    }

    /**
     * action must be non-null because equals is called on it; entering resets the stored distance
     * to 0 before the action is recorded.
     */
    public void setPreviousAction(String action){
        if(action.equals(ACTION_ENTERED)){
            setPreviousDistance(0);
        }
        this.previousAction = action;
    }
    public String getPreviousAction(){
        // Lazily defaults to LEFT, so the first check treats the device as outside; the field
        // itself is changed, so a later save stores LEFT.
        if(previousAction == null){
            previousAction = ACTION_LEFT; //for the initial checking.
        }
        return previousAction;
    }

    public void save(){
        //save into device info.
        KeyData keyData = KeyManager.getInstance().getKeyWithAddress(getDeviceId());
        keyData.previousAction = previousAction;
        keyData.previousDistance = previousDistance;

        KeyManager.getInstance().save();

        if(mShowLog) printLog(toString());
    }

    @Override
    public String toString() {
        // Yields an empty string unless mShowLog is set.
        StringBuilder sb = new StringBuilder();
        if (mShowLog) {
            sb.append("ID: " + this.deviceID);
            sb.append(", preAct: " + this.previousAction);
        }
        return sb.toString();
    }

}
