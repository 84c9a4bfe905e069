package com.alneza.smartliving.ui.newdeivce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.camera.PhotoCropperActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving.ui.newdeivce.doorlock.RegSmartDoorlockP5Fragment;
import com.alneza.smartliving.ui.newdeivce.lock.RegSmartLockLeverLockP1Fragment;
import com.alneza.smartliving.ui.newdeivce.lock.RegSmartLockMiniLockP1Fragment;
import com.alneza.smartliving3.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import standin.lock.StandInLock;

/** Registering a door lock, a lever lock and a mini lock from Home's "+". */
public class RegisterLockTest extends AppTestBase {
    private static final String USER = "kim@example.com";

    private RegistrationNewDeviceActivity reg;
    private ShadowActivity.IntentForResult started;

    @Before
    public void gpsOn() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Kim's account on the stand-in server, which logIn(int) logs in with. */
    @Before
    public void kimsAccount() {
        server.addAccount(USER, "secret12", "Kim", "01012345678");
    }

    /**
     * A new place, the lock's name, photo and model, the guides, then the reg pack with the
     * lock (a secure module) in registration mode; the key is saved in the new group, pre-registered on the server,
     * and the group's list on Home opens a session with the lock.
     */
    @Test
    public void doorLockIsRegisteredWithItsGroupNamePhotoAndModel() throws Exception {
        openNewDevice("C4:7F:51:00:00:02", "FFFF180C");
        lock.moduleVersion = 0x32;  // a secure module: the reg pack's keys agreed, its steps in secure frames
        tapReg(R.id.new_device_menu01);

        // P0_1 picture of the place, P0_2 its name
        tapIn(page(), R.id.view_place_selector_group_2);
        next();
        typeIn(page(), R.id.doorlock_location_name, "Home");
        next();
        // P1: place, name and photo
        assertEquals("Home", inputIn(page(), R.id.doorlock_location_name));
        typeIn(page(), R.id.doorlock_name, "Front door");
        pickPhoto(page());
        next();
        // model by hand
        tapIn(page(), R.id.code_select_model);
        awaitRegText("A990-FH", 3000);
        tapRegText("A990-FH");
        // guides P2, P3 (the lock goes into registration mode), P4 counts down to P5
        next();
        lock.enterRegistrationMode();
        next();
        passRegUntil(() -> currentPage() instanceof RegSmartDoorlockP5Fragment, 15000);
        next();
        awaitFinish(20000);

        KeyData key = KeyManager.getInstance().getKeyWithAddress(lock.id);
        assertNotNull(key);
        assertEquals("Front door", key.lock_name);
        assertEquals("A990-FH", key.lockModelCode);
        GroupData home = GroupManager.getInstance().getGroupByName("Home");
        assertEquals(home.id, key.group_id);
        assertEquals(1, home.type);
        Bitmap icon = BitmapFactory.decodeFile(key.keyIcon);
        assertEquals(30, icon.getWidth());
        JsonObject onServer = server.lockKey(USER, lock.id);
        assertNotNull("no MODULE_PRE_REG on the server", onServer);
        assertEquals("Front door", onServer.get("alias").getAsString());
        assertEquals("Home", onServer.get("location_name").getAsString());
        assertEquals("A990-FH", onServer.get("lock_model_product_id").getAsString());
        assertEquals("FFFF180C", onServer.get("lock_model_id").getAsString());
        // the lock took the key index the phone acknowledged its provisioning with
        NMessage provisioned = null;
        for (NMessage m : lock.requests()) {
            if (m.event == 0x74 && m.subEvent == 0x73 && m.source == (byte) 0xA1) provisioned = m;
        }
        assertNotNull("the phone did not acknowledge the provisioning", provisioned);
        assertArrayEquals(new byte[]{(byte) (int) key.key_index, 0x10}, provisioned.data);

        // back on Home, the group's list opens and the lock answers with the key it handed over
        backHome();
        pass(4000);
        assertEquals("Locked", stateOf("Front door"));
    }

    /** A lever lock, through its own pager, into a new place. */
    @Test
    public void leverLockIsRegisteredInANewGroup() throws Exception {
        openNewDevice("C4:7F:51:00:00:03", "FFFF180A");
        tapReg(R.id.new_device_menu02);
        tapReg(R.id.registration_smart_lock_menu01);

        tapIn(page(), R.id.view_place_selector_group_3);
        next();
        typeIn(page(), R.id.doorlock_location_name, "Garage");
        next();

        // a photo from the gallery, then the cropper closed without a picture: the lock's page stays as it was
        tapIn(page(), R.id.doorlock_photo_base);
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_lock_photo_menu_02).performClick();
        settle();
        answer(Intent.ACTION_CHOOSER, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(reg).getNextStartedActivityForResult();
        assertEquals(PhotoCropperActivity.class.getName(), crop.intent.getComponent().getClassName());
        shadowOf(reg).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertTrue(screen(reg), currentPage() instanceof RegSmartLockLeverLockP1Fragment);

        KeyData key = register("Back door", "SMART-LEVER-LOCK");
        assertEquals(10, (int) key.lock_type);
        assertEquals("SMART-LEVER-LOCK", key.lockModelCode);
        assertEquals(GroupManager.getInstance().getGroupByName("Garage").id, key.group_id);
        JsonObject onServer = server.lockKey(USER, lock.id);
        assertNotNull("no MODULE_PRE_REG on the server", onServer);
        assertEquals("Back door", onServer.get("alias").getAsString());
        assertEquals("Garage", onServer.get("location_name").getAsString());
        assertEquals("FFFF180A", onServer.get("lock_model_id").getAsString());

        backHome();
        tap("Garage");
        pass(4000);
        assertEquals("Locked", stateOf("Back door"));
    }

    /** A mini lock into a place that already holds a lock, picked from the list of places. */
    @Test
    public void miniLockIsRegisteredInAGroupPickedFromTheList() throws Exception {
        StandInLock frontDoor = new StandInLock("C4:7F:51:00:00:01");
        frontDoor.storeKey("Home", "Front door");
        frontDoor.stop();
        openNewDevice("C4:7F:51:00:00:04", "D0110111");
        tapReg(R.id.new_device_menu02);
        tapReg(R.id.registration_smart_lock_menu02);

        tapRegText("Home");
        next();
        assertEquals("Home", inputIn(page(), R.id.doorlock_location_name));
        KeyData key = register("Shed", "SMART-MINI-LOCK");
        assertEquals(20, (int) key.lock_type);
        assertEquals("SMART-MINI-LOCK", key.lockModelCode);
        GroupData home = GroupManager.getInstance().getGroupByName("Home");
        assertEquals(home.id, key.group_id);
        assertEquals(1, GroupManager.getInstance().getGroupCount());
        JsonObject onServer = server.lockKey(USER, lock.id);
        assertNotNull("no MODULE_PRE_REG on the server", onServer);
        assertEquals("Shed", onServer.get("alias").getAsString());
        assertEquals("D0110111", onServer.get("lock_model_id").getAsString());

        backHome();
        tap(R.id.group_item_base);
        pass(4000);
        assertEquals("Locked", stateOf("Shed"));
    }

    /** A mini lock's new place: back from the lock's name and on again, the place made for it is kept. */
    @Test
    public void miniLockGoesBackToItsNewPlaceAndOnAgain() throws Exception {
        openNewDevice("C4:7F:51:00:00:04", "D0110111");
        tapReg(R.id.new_device_menu02);
        tapReg(R.id.registration_smart_lock_menu02);

        tapIn(page(), R.id.view_place_selector_group_1);
        next();
        typeIn(page(), R.id.doorlock_location_name, "Shed");
        next();
        tapReg(R.id.pager_indicator_left_previous);
        assertEquals("Shed", inputIn(page(), R.id.doorlock_location_name));
        next();
        assertTrue("still on the place's name\n" + screen(reg), currentPage() instanceof RegSmartLockMiniLockP1Fragment);
        assertEquals("Shed", inputIn(page(), R.id.doorlock_location_name));
        assertEquals(1, GroupManager.getInstance().getGroupCount());

        KeyData key = register("Bike lock", "SMART-MINI-LOCK");
        assertEquals(GroupManager.getInstance().getGroupByName("Shed").id, key.group_id);
        backHome();
        tap("Shed");
        pass(4000);
        assertEquals("Locked", stateOf("Bike lock"));
    }

    /**
     * The lock's name, its model picked by hand, then the reg pack with the lock in registration
     * mode, until the registration ends: the key the phone saved.
     */
    private KeyData register(String name, String model) throws InterruptedException {
        typeIn(page(), R.id.doorlock_name, name);
        next();
        tapIn(page(), R.id.code_select_model);
        awaitRegText(model, 3000);
        tapRegText(model);
        lock.enterRegistrationMode();
        next();
        awaitFinish(20000);
        return KeyManager.getInstance().getKeyWithAddress(lock.id);
    }

    //--------------------------------------------------------------------------------------------
    // Home, and the registration activity "+" opens
    //--------------------------------------------------------------------------------------------

    /** The new lock (this address and product id) near the phone; Kim logs in and Home's "+" opens the registration activity. */
    private void openNewDevice(String address, String productId) throws InterruptedException {
        lock = new StandInLock(address);
        lock.productId = productId;
        logIn(R.id.appbar_right_add);
        tap(R.id.appbar_right_add);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        reg = Robolectric.buildActivity(RegistrationNewDeviceActivity.class, started.intent).setup().get();
        settle();
    }

    /** The registration activity has ended: Home gets its result. */
    private void backHome() throws InterruptedException {
        receiveResult(started.intent, reg);
    }

    /** The lock state shown in the device list's row of this name. */
    private String stateOf(String deviceName) {
        TextView name = shownText(deviceName);
        assertNotNull(deviceName + " is not listed\n" + screen(), name);
        View row = name;
        while (row.getId() != R.id.device_item_base) row = (View) row.getParent();
        return ((TextView) row.findViewById(R.id.home_device_item_lock_state_text)).getText().toString();
    }

    //--------------------------------------------------------------------------------------------
    // Acting on the registration activity
    //--------------------------------------------------------------------------------------------

    private void tapReg(int id) throws InterruptedException {
        View v = shown(reg, id);
        assertNotNull("not shown: " + name(id) + "\n" + screen(reg), v);
        v.performClick();
        settle();
    }

    private void tapIn(View root, int id) throws InterruptedException {
        View v = root.findViewById(id);
        assertNotNull("not shown: " + name(id) + "\n" + screen(reg), v);
        v.performClick();
        settle();
    }

    /** The pager's Next, which the page enables. */
    private void next() throws InterruptedException {
        View v = shown(reg, R.id.pager_indicator_right_next);
        assertNotNull(screen(reg), v);
        assertTrue("Next is disabled\n" + screen(reg), v.isEnabled());
        v.performClick();
        settle();
    }

    private void typeIn(View root, int id, String text) {
        ((TextView) root.findViewById(id).findViewById(R.id.ex_edittext_input)).setText(text);
    }

    private String inputIn(View root, int id) {
        return ((TextView) root.findViewById(id).findViewById(R.id.ex_edittext_input)).getText().toString();
    }

    /** The view of the pager's current page. */
    private View page() {
        Fragment f = currentPage();
        assertNotNull("no page shown\n" + screen(reg), f);
        return f.getView();
    }

    private Fragment currentPage() {
        return currentPage(reg.getSupportFragmentManager().getFragments());
    }

    @SuppressWarnings("deprecation")
    private Fragment currentPage(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof PageFragment && f.isResumed() && f.getUserVisibleHint() && f.getView() != null) {
                return f;
            }
            if (f.isAdded()) {
                Fragment p = currentPage(f.getChildFragmentManager().getFragments());
                if (p != null) return p;
            }
        }
        return null;
    }

    private void awaitRegText(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (shownText(reg, text) == null) {
            assertTrue("never shown: " + text + "\n" + screen(reg), System.currentTimeMillis() < end);
            run(50);
        }
    }

    private void tapRegText(String text) throws InterruptedException {
        View v = shownText(reg, text);
        assertNotNull(text + " is not shown\n" + screen(reg), v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    /**
     * Gallery picture and the cropper's square of it: the photo of the lock. The cropper hands
     * back its file as it would (it is driven in EditDeviceInfoTest; under this host its crop
     * completes only once per JVM).
     */
    private void pickPhoto(View root) throws Exception {
        tapIn(root, R.id.doorlock_photo_base);
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_lock_photo_menu_02).performClick();
        settle();
        answer(Intent.ACTION_CHOOSER, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        File cropped = File.createTempFile("crop", ".png");
        Bitmap square = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        answer(PhotoCropperActivity.class.getName(),
                new Intent().putExtra(PhotoCropperActivity.RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH, cropped.getPath()));
    }

    /** The registration activity started this (an action or a class) and gets its result. */
    private void answer(String actionOrClass, Intent data) throws InterruptedException {
        ShadowActivity.IntentForResult next = shadowOf(reg).getNextStartedActivityForResult();
        assertNotNull("nothing was started for " + actionOrClass, next);
        String got = next.intent.getComponent() != null ? next.intent.getComponent().getClassName() : next.intent.getAction();
        assertEquals(actionOrClass, got);
        shadowOf(reg).receiveResult(next.intent, Activity.RESULT_OK, data);
        settle();
    }

    private void awaitFinish(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!reg.isFinishing()) {
            assertTrue("registration did not end\n" + screen(reg), System.currentTimeMillis() < end);
            run(50);
        }
    }

    /**
     * Lets time pass on the main thread's clock faster than the wall clock (countdowns, delayed
     * work), drawing the windows each step so state animations run, until the condition holds.
     */
    private void passRegUntil(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        for (long t = 0; !done.getAsBoolean(); t += 100) {
            assertTrue("timed out\n" + screen(reg), t < ms);
            draw(reg);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            run(10);
        }
    }

    private static void draw(Activity a) {
        View root = a.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private static String name(int id) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }
}
