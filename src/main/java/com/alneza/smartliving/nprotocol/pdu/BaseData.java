/*
 * Common base for the payload classes, giving them a shared log tag and a printLog that forwards
 * to the application logger; both debug flags evaluate to false.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.SmartLivingApplication;

public abstract class BaseData {
    protected static final String TAG = BaseData.class.getSimpleName();

    // Debug mode
    protected static final boolean mDebug = false;
    // Show Log  
    protected static final boolean mShowLog = mDebug || false;

    protected static void printLog(String log)  {
        SmartLivingApplication.printLog(TAG, log);
    }
}
