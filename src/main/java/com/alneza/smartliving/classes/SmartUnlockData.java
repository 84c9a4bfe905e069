/*
 * Holds one device's smart-unlock entry: a selection flag, device and group labels, coordinates
 * and unlock distance, starting unchecked.
 */
package com.alneza.smartliving.classes;

public class SmartUnlockData {
    public boolean checked;
    public String deviceId, deviceImage, deviceName, groupId, groupName;
    public double latitude, longitude;
    public int unlockDistance;
    public SmartUnlockData() {
        checked = false;
    }

}
