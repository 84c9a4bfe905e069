/*
 * Builds the app's notifications on three Android channels: a low-importance one for unlock
 * status, a high-importance one for messages and a silent one for debugging. Each builder first
 * registers the channels, because from Android 8.0 a notification needs its channel to exist;
 * registering an existing ID again leaves its importance unchanged. smartUnlockNotification and
 * createMessageNotification only return a Notification for the caller to post, while
 * debugNotification posts its own under the ID it is given.
 */
package com.alneza.smartliving.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.TypedValue;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving3.R;

public class NotificationHelper {
    private static String TAG = "NotiHelper";

    /**
     * The unlock notification must be posted under this ID for cancelSmartUnlockNotification to
     * remove it.
     */
    public static final int NOTIFICATION_STATIC_ID = 8000;

    public static final int BASE_NOTIFICATION_ID = 1000;
    /**
     * 1001 by default; the debug ID below works out to 9001.
     */
    public static int MessageNotifId = BASE_NOTIFICATION_ID + 1;

    public static final int MessageStaticErrorNotifId = 8999;

    //
    // debug 
    //
    public static int DebugNotifId = BASE_NOTIFICATION_ID + 8001;

    public static final String NOTIFICATION_CHANNEL_ID = "CID_notification";
    public static final String NOTIFICATION_CHANNEL_Name = "Smart-Unlock Notification";
    public static final String MESSAGE_CHANNEL_ID = "CID_message";
    public static final String MESSAGE_CHANNEL_Name = "Message Service";

    public static final String DEBUG_CHANNEL_ID = "CID_debug";
    public static final String DEBUG_CHANNEL_Name = "DEBUG";

    public static final int DebugStaticNotifId = 9000;

    private static boolean mShowLog = false;

    private static Bitmap mNotificationLargeIcon = null;

    private static void printLog(String log) {
        SmartLivingApplication.printLog(TAG, log);
    }
    public static void createNotificationChannels(Context context) {
         createMessageChannel(context);
        createLockNotificationChannel(context);
    }

    public static void createLockNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound; smartUnlockNotification posts
            // to this channel.
            final int importance = NotificationManager.IMPORTANCE_LOW;

            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_Name, importance);
            channel.setDescription(NOTIFICATION_CHANNEL_Name);
            channel.enableVibration(true);
            // Alternates off and on durations in milliseconds: wait 15, vibrate 205, wait 32,
            // vibrate 220.
            channel.setVibrationPattern(new long[] { 15, 205,
                    32, 220});
            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * setPriority takes effect only below Android 8.0; from then on the channel's low importance
     * decides how the notification appears.
     */
    public static Notification smartUnlockNotification(Context context, String message) {
        createNotificationChannels(context);

        String title = context.getString(R.string.notification_title_auto_unlock);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.sml3_and_48)
                .setOngoing(false)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        return builder.build();
    }

    public static void cancelSmartUnlockNotification(Context context) {
        // Removes only the notification posted under NOTIFICATION_STATIC_ID.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if( notificationManager != null ) {
            notificationManager.cancel(NOTIFICATION_STATIC_ID);
            if (mShowLog) {
                printLog("cancelSmartUnlockNotification() " + NOTIFICATION_STATIC_ID);
            }
        }
    }

    public static void createMessageChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets message notifications make sound and appear as heads-up.
            final int importance = NotificationManager.IMPORTANCE_HIGH;
            final NotificationChannel channel = new NotificationChannel(MESSAGE_CHANNEL_ID, MESSAGE_CHANNEL_Name, importance);
            channel.setDescription(MESSAGE_CHANNEL_Name);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[] { 15, 205,
                    32, 220});
            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Decoded and scaled once, then kept in a static field for later calls; 24dp becomes 72 pixels
     * at a density of 3.0.
     */
    private static Bitmap createNotificationLargeIcon(Context context)
    {
        if( mNotificationLargeIcon == null ) {
            Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.sml3_and_48);
            int size = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 24,
                    context.getResources().getDisplayMetrics());
            // The false flag skips filtering, so the scaling is nearest-neighbour.
            mNotificationLargeIcon = Bitmap.createScaledBitmap(source, size, size, false);
        }
        return mNotificationLargeIcon;
    }

    public static Notification createMessageNotification(Context context, PendingIntent pendingIntent, String title, String bodyMessage) {
        createNotificationChannels(context);
        // Called for its side effect of filling mNotificationLargeIcon, which the builder reads
        // next.
        createNotificationLargeIcon(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MESSAGE_CHANNEL_ID);

        // The second setAutoCancel call wins, so tapping the notification leaves it in place;
        // BigTextStyle lets a long body expand past one line.
        builder.setAutoCancel(true)
                .setAutoCancel(false)
                .setCategory(Notification.CATEGORY_MESSAGE)

                .setSmallIcon(R.drawable.sml3_and_48)
                .setLargeIcon(mNotificationLargeIcon)
                .setContentText(bodyMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyMessage))
                .setContentIntent(pendingIntent);


        if (bodyMessage != null) {
            builder.setContentTitle(title);
        }
        Notification notification = builder.build();
        return notification;
    }

            
    /**
     * The debug channel's sound is set to null, so debug notifications are silent.
     */
    private static void createDevDebugNotificationChannel(Context context) {
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(DEBUG_CHANNEL_ID, DEBUG_CHANNEL_Name, importance);
            mChannel.setDescription(DEBUG_CHANNEL_Name);
            mChannel.setSound(null, null);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }
    
    /**
     * Registers every channel, builds a notification on the debug channel and posts it at once;
     * posting with an existing notifId replaces that notification.
     */
    public static void debugNotification(Context context, String message, int notifId) {
        if( mShowLog ) {
            printLog("DBG I: "+message);
        }
        createNotificationChannels(context);
        createDevDebugNotificationChannel(context);
        String title = context.getString(R.string.notification_debug);
        
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEBUG_CHANNEL_ID)
                .setAutoCancel(false)
                .setCategory(Notification.CATEGORY_STATUS)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.drawable.sml3_and_48)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        Notification notification = builder.build();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.notify(notifId, notification);
    }
}
