package com.alneza.smartliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.alneza.smartliving.common.NotificationHelper;
import com.alneza.smartliving3.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.host.AndroidHost;

public class PushTest extends AppTestBase {

    /**
     * A fresh install in a new process: Firebase's state is process-wide and would outlive another
     * test's app. Firebase hands tokens and messages to the app's messaging service by binding to it.
     */
    @Before
    public void freshProcess() {
        FirebaseApp.clearInstancesForTest();
        AndroidHost.hostBoundService(SmartLivingFirebaseMessagingService.class);
    }

    @After
    public void forgetFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void pushTokenReachesServerAndPushShowsNotification() throws Exception {
        server.addAccount("alice", "secret1!", "Alice", "01012345678");
        signIn("alice", "secret1!");
        String token = firebaseToken();
        assertEquals(token, server.fcmToken("alice")); // handed in with the sign-in

        // the app is opened again (signed in automatically), then Firebase renews the token
        restartApp();
        await(R.id.main_tab, 5000);
        FirebaseMessaging.getInstance().deleteToken();
        run(300);
        String renewed = firebaseToken();
        assertNotEquals(token, renewed);
        for (int i = 0; i < 40 && !renewed.equals(server.fcmToken("alice")); i++) run(50);
        assertEquals(renewed, server.fcmToken("alice")); // V2 FCM, x-fcm-token

        // a push about the lock: a notification and a trace event for NMessageHelper
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Front door");
        push.putString("gcm.n.body", "Unlocked with a PIN code");
        push.putString("evnet_code", "74010108B6010001015201020165A0B1C200");
        AndroidHost.<SmartLivingFirebaseMessagingService>service(SmartLivingFirebaseMessagingService.class.getName())
                .onMessageReceived(new RemoteMessage(push));
        run(200);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        Notification n = shown.get(shown.size() - 1);
        assertEquals(NotificationHelper.MESSAGE_CHANNEL_ID, n.getChannelId());
        assertEquals("Front door", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Unlocked with a PIN code", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private String firebaseToken() throws InterruptedException {
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        for (int i = 0; i < 40 && !task.isComplete(); i++) run(50);
        assertNotNull(task.getResult());
        run(200);
        return task.getResult();
    }
}
