package com.alneza.smartliving.ui.main.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.dfu.FirmwareUpdateActivity;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.host.AndroidHost;
import standin.lock.StandInLock;
import standin.media.StandInMediaStore;

/**
 * Firmware update from App Info's firmware list: the packages the server's firmware check
 * links to are downloaded, the lock's module restarts into its DFU bootloader (74/BE) and the
 * Nordic DFU flashes them; the new version goes to the server (LOCK_KEYS_PUT).
 */
public class FirmwareUpdateTest extends AppTestBase {

    @Before
    public void phoneWithMediaStore() {
        Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
    }

    /** A registered lock in range whose Bluetooth module has this version and product id. */
    private void registeredLock(int moduleVersion, String moduleProductId) {
        lock = new StandInLock("C4:7F:51:00:00:01");
        lock.moduleVersion = lock.moduleFwVersion = moduleVersion;
        lock.moduleProductId = moduleProductId;
        lock.storeKey("Home", "Front door");
        lock.advertise();
    }

    @Test
    public void moduleFirmwareIsDownloadedAndFlashedThroughTheBootloader() throws Exception {
        registeredLock(0x32, "0020");                      // a secure module, 3.2; the server has 3.4
        logInAndAllowBackgroundRuns();
        tap("More");
        tap("App Info");
        tap(R.id.more_smartliving_app_info_02_base);
        assertEquals("Latest 3.4 / Current 3.2", text(await(R.id.firmware_list_item_version, 3000)));

        tap("Download");                                   // the bootloader package, then the application
        awaitText("Download complete", 5000);
        tap("OK");
        tap("Update");                                     // finds and connects the lock, 74/BE C0 00

        FirmwareUpdateActivity bootloaderUpdate = updateScreen(8000);
        awaitIn(bootloaderUpdate, R.id.device_name, "iRe_PK_DFU", 5000);
        tapIn(bootloaderUpdate, R.id.update_button);       // Start update: the bootloader package first
        closed(bootloaderUpdate, 20000);
        assertEquals(0x34, lock.bootloaderVersion);

        FirmwareUpdateActivity moduleUpdate = updateScreen(8000);  // then the application, after a new 74/BE
        awaitIn(moduleUpdate, R.id.device_name, "iRe_PK_DFU", 5000);
        tapIn(moduleUpdate, R.id.update_button);
        awaitIn(moduleUpdate, R.id.update_button, "OK", 20000);
        assertNotNull(shown(moduleUpdate, R.id.upload_completed));
        assertEquals(0x34, lock.moduleFwVersion);
        assertEquals("34", keyOnServer("module_fw_ver", 5000));    // LOCK_KEYS_PUT with the new version

        tapIn(moduleUpdate, R.id.update_button);
        closed(moduleUpdate, 2000);
        run(1000);
        assertEquals("Latest 3.4 / Current 3.4", text(shown(R.id.firmware_list_item_version)));
        assertNotNull(shown(R.id.firmware_list_item_latest));
        assertFalse(lock.isInBootloader());
    }

    @Test
    public void anOlderModuleStartsItsOtaOnlyAfterTheMasterPin() throws Exception {
        registeredLock(0x20, "0010");                      // module 2.0, older than 4.1: no 74/BE C0 form
        logInAndAllowBackgroundRuns();
        tap("More");
        tap("App Info");
        tap(R.id.more_smartliving_app_info_02_base);
        assertEquals("Latest 3.4 / Current 2.0", text(await(R.id.firmware_list_item_version, 3000)));
        tap("Download");
        awaitText("Download complete", 5000);
        tap("OK");

        tap("Update");                                     // finds and connects the lock, then asks for its master PIN
        awaitText(string(R.string.firmware_master_verify_message1), 5000);
        assertFalse(sent(0x74, 0xBE));
        type(R.id.ex_edittext2_input, "000000");
        tap(R.id.appbar_right_text);                       // a wrong PIN: asked again
        awaitText(string(R.string.GUIDE_TEXT_46_14), 5000);
        type(R.id.ex_edittext2_input, lock.masterPin);
        tap(R.id.appbar_right_text);                       // 74/B3 with the PIN, then 74/BE

        FirmwareUpdateActivity update = updateScreen(5000);
        awaitIn(update, R.id.device_name, "iRe_PK_DFU", 5000);
        assertTrue(lock.isInBootloader());
        List<String> commands = new ArrayList<>();
        for (NMessage m : lock.requests()) {
            if (m.event == 0x74 && (m.subEvent == (byte) 0xB3 || m.subEvent == (byte) 0xBE)) {
                commands.add(NCrypto.byteToHexString(m.subEvent) + ":" + new String(m.data == null ? new byte[0] : m.data, StandardCharsets.US_ASCII));
            }
        }
        assertEquals(Arrays.asList("B3:000000", "B3:" + lock.masterPin, "BE:"), commands);
    }

    /** A field of the account's key for the lock on the server, once the app has put it there; waits at most ms. */
    private String keyOnServer(String field, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            com.google.gson.JsonObject key = server.lockKey("kim@example.com", lock.id);
            if (key != null && key.has(field)) return key.get(field).getAsString();
            if (System.currentTimeMillis() > end) fail("the server has no " + field + " for the lock: " + key);
            run(50);
        }
    }

    private boolean sent(int event, int subEvent) {
        for (NMessage m : lock.requests()) {
            if ((m.event & 0xFF) == event && (m.subEvent & 0xFF) == subEvent) return true;
        }
        return false;
    }

    /** Logs in (logIn(int)) to the main tabs and lets the app run in the background, as the user does on its first start. */
    private void logInAndAllowBackgroundRuns() throws InterruptedException {
        server.addAccount("kim@example.com", "secret12", "Kim", "01012345678");
        logIn(R.id.main_tab);
        // the system's dialog the app opens on its first start: the user lets it ignore battery optimizations
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    private static String text(View v) {
        assertNotNull(v);
        return ((TextView) v).getText().toString();
    }

    /** The update screen the app starts, opened as the system opens it; waits at most ms for it. */
    private FirmwareUpdateActivity updateScreen(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                assertEquals(FirmwareUpdateActivity.class.getName(), started.intent.getComponent().getClassName());
                FirmwareUpdateActivity screen = Robolectric.buildActivity(FirmwareUpdateActivity.class, started.intent).setup().get();
                startedBy.put(screen, started.intent);
                settle();
                return screen;
            }
            if (System.currentTimeMillis() > end) fail("no update screen started\n" + screen());
            run(50);
        }
    }

    /** The intent each opened screen was started with, to hand its result back. */
    private final Map<Activity, Intent> startedBy = new HashMap<>();

    /** Waits until the screen finishes, then hands its result to the activity that started it. */
    private void closed(Activity screen, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!screen.isFinishing()) {
            if (System.currentTimeMillis() > end) fail("still open\n" + AndroidHost.screen(screen));
            run(50);
        }
        receiveResult(startedBy.get(screen), screen);
    }

    private void awaitIn(Activity screen, int id, String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            View v = shown(screen, id);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return;
            if (System.currentTimeMillis() > end) fail("never shown: \"" + text + "\"\n" + AndroidHost.screen(screen));
            run(50);
        }
    }
}
