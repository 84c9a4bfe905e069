package standin.host;

import com.alneza.smartliving.SmartLivingFirebaseMessagingService;
import android.bluetooth.BluetoothAdapter;

import com.alneza.smartliving.SmartLivingService;
import com.alneza.smartliving.ui.MainActivity;
import com.altarel.core.network.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.keystore.AndroidKeyStore;
import standin.lock.StandInLock;
import standin.server.V2Server;

/**
 * The start command's launcher (scripts/start.sh): does the host's part and no more. It starts the
 * stand-ins, builds MainActivity through Robolectric, runs the main looper and prints what the
 * screen shows (the ids of the visible views and their texts).
 * -Dstart.ms sets how long the app runs before the screen is printed (default 5000).
 * -Dstart.lock=true also starts the stand-in lock (standin.lock.StandInLock), registered in the group
 * "Home" as "Front door", with Bluetooth on.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        V2Server server = new V2Server(0);
        server.start();
        System.setProperty(NetworkManager.SERVER_URL_PROPERTY, server.getBaseUrl());
        try {
            AndroidKeyStore.install(); // the phone's keystore
            AndroidHost.hostBoundService(SmartLivingService.class);
            AndroidHost.hostBoundService(SmartLivingFirebaseMessagingService.class);
            if (Boolean.getBoolean("start.lock")) {
                BluetoothAdapter.getDefaultAdapter().enable();
                StandInLock lock = new StandInLock("C4:7F:51:00:00:01");
                lock.storeKey("Home", "Front door");
                lock.advertise();
                System.out.println("Stand-in lock: " + lock.address);
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AndroidHost.run(Long.getLong("start.ms", 5000));
            System.out.println("V2 server stand-in: " + server.getBaseUrl());
            System.out.println(AndroidHost.screen(activity));
        } finally {
            server.stop();
        }
    }
}
