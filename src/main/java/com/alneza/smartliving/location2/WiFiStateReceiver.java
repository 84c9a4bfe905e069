/*
 * Reacts to Wi-Fi state broadcasts by initializing the application and, when the network info is
 * missing or shows no connection, scheduling the smart-unlock job; broadcasts with any other
 * action are ignored.
 */
package com.alneza.smartliving.location2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.LogWrapper;

public class WiFiStateReceiver extends BroadcastReceiver {
    private static String TAG = "Geo WiFi";
    private static boolean mShowLog;

    public static final String WIFI_RECEIVER_FILTER = "android.net.wifi.STATE_CHANGE";

    private void printLog(String log) {
        LogWrapper.i(TAG, "" + log);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(WIFI_RECEIVER_FILTER)) {

            // 와이파이 상태변경
            SmartLivingApplication.getApp().init();

            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            // Either condition is enough to schedule; a connected network only runs the init
            // above.
            if (networkInfo == null || (networkInfo != null && !networkInfo.isConnected())) {
                /* 하나만 충족해도!! */
                if (mShowLog) printLog("onReceive() -> Job.schedule()");
                // Uses the application context, which schedule needs to build the job's component
                // and reach the job scheduler.
                SmartUnlockJobService.schedule(context.getApplicationContext());
            }
        }
    }
}
