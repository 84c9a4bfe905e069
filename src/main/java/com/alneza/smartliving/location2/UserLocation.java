/*
 * Keeps the last known coordinates and action for each device in a static, process-wide map keyed
 * by device id. The Location constructor copies latitude and longitude if given and stamps the
 * creation time. save stores the object, replacing any earlier entry for the same id;
 * latestForDevice reads it back and clearOldLocations empties the map.
 */
package com.alneza.smartliving.location2;

import android.location.Location;

import com.alneza.smartliving.common.LogWrapper;

import java.util.HashMap;
import java.util.Map;

public class UserLocation {
    private static String TAG = "Geo UserLoc";
    private static boolean mShowLog = false;

    private static void printLog(String log) {
        LogWrapper.i(TAG, "" + log);
    }

    /**
     * A plain HashMap with no locking; entries stay until clearOldLocations or the process ends.
     */
    static Map<String, UserLocation> mUserLocation = new HashMap<>();

    public UserLocation(){}
    public UserLocation(Location location) {
        this();
        if(location != null) {
            this.longitude = location.getLongitude();
            this.latitude = location.getLatitude();
        }
    }

            public long timestamp = System.currentTimeMillis();
    public double longitude;
    public double latitude;
    public String deviceId;
    public String actionTaken;


    public void save() {
        mUserLocation.put(deviceId, this);
        if(mShowLog) printLog(mUserLocation.size() + " -> " + toString());
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // With logging off this returns an empty string.
        if(mShowLog) {
            sb.append("ID: " + deviceId);
            sb.append(", Act: " + actionTaken);
        }
        return sb.toString();
    }

    public static UserLocation latestForDevice(String deviceId) {
        // An empty map returns null, as would a device id with no saved entry.
        if (mUserLocation != null && mUserLocation.size() > 0) {
            return mUserLocation.get(deviceId);
        }

        return null;
    }


    public static void clearOldLocations() {
        if (mUserLocation != null) {
            mUserLocation.clear();
        }
    }
 }
