/*
 * Process-wide singleton that holds temporary sign-up data: a profile photo path and per-item
 * terms agreements. clearData empties the agreement map and drops the singleton, so the next
 * getInstance builds a fresh object, while callers still holding the old reference keep seeing it.
 */
package com.alneza.smartliving.ui.join;

import java.util.HashMap;
import java.util.Map;

public class JoinCacheData {
    private static JoinCacheData mInstance;
    public String mProfileTempPhotoPath = null;
    public Map<String, Boolean> mAgreeTos = null;

    public static synchronized JoinCacheData getInstance() {
        if (mInstance == null)
            mInstance = new JoinCacheData();

        return mInstance;
    }

    public void clearData() {
        if (mAgreeTos != null) {
            mAgreeTos.clear();
        }
        mInstance = null;
    }

    /**
     * The map is created on first use, and a repeated itemId overwrites its earlier answer.
     */
    public void agreeTos(String itemId, boolean isAgree) {
        if (mAgreeTos == null)
            mAgreeTos = new HashMap<>();
        mAgreeTos.put(itemId, isAgree);
    }
}
