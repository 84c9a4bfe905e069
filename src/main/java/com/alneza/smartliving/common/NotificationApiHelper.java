/*
 * Thin static wrappers around platform calls that take newer-API arguments: creating a
 * notification channel, registering a broadcast receiver with flags, and starting a foreground
 * service with a service type. Each method only forwards its arguments, so callers are responsible
 * for checking the device's API level first.
 */
package com.alneza.smartliving.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.alneza.smartliving.SmartLivingService;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.location2.SmartUnlockService;

public final class NotificationApiHelper {

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Intent registerReceiver(BaseActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * There is one overload per service class, so each call binds directly to that service's
     * startForeground with a type argument.
     */
    public static void startForeground(SmartLivingService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static void startForeground(SmartUnlockService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

}
