/*
 * Lazily creates one shared holder for a temporary profile photo path; clearData drops it so the
 * next getInstance builds a fresh, empty one.
 */
package com.alneza.smartliving.ui.newdeivce.doorlock;

public class NewDeviceCacheData {

    public String mProfileTempPhotoPath = null;

    private static NewDeviceCacheData mInstance = null;

    public static synchronized NewDeviceCacheData getInstance() {
        if (mInstance == null) {
            mInstance = new NewDeviceCacheData();
        }
        return mInstance;
    }

    public void clearData() {
        mInstance = null;
    }


}
