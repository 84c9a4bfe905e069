/*
 * Checks that the launched app has created both notification channels with their importances. It
 * also checks that asking the service to operate a registered lock posts the auto-unlock notice on
 * the low-importance channel, naming the lock and its group, and that this notice is the service's
 * foreground notification.
 */
package com.alneza.smartliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alneza.smartliving.common.NotificationHelper;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.host.AndroidHost;

public class LocalNotificationsTest extends AppTestBase {

    @Test
    public void channelsExistAndSmartUnlockArrivalShowsNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice text later reads "Front door" and "Home" from this registration, which
        // operateLock finds by the same address.
        registeredLock("Home", "A0B1C2D3E4F5", "Front door");
        launch();
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(NotificationHelper.MESSAGE_CHANNEL_ID).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(NotificationHelper.NOTIFICATION_CHANNEL_ID).getImportance());

        // Smart Unlock found the user at the lock: the service goes foreground with its notice
        SmartLivingService.operateLock(app, "A0B1C2D3E4F5");
        // Lets the service start and handle the request before the notification manager is read.
        run(300);
        Notification n = shadowOf(nm).getNotification(NotificationHelper.NOTIFICATION_STATIC_ID);
        assertNotNull(n);
        assertEquals(NotificationHelper.NOTIFICATION_CHANNEL_ID, n.getChannelId());
        assertEquals(string(R.string.notification_title_auto_unlock), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(string(R.string.notification_desc_auto_unlock, "Front door", "Home"),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        SmartLivingService service = AndroidHost.service(SmartLivingService.class.getName());
        // The posted notice and the foreground one must be the same object.
        assertEquals(n, shadowOf(service).getLastForegroundNotification());
    }
}
