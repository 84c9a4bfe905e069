/*
 * Exercises the edit-device screen for a lock already stored in KeyManager: renaming it, choosing
 * a photo from the gallery or the camera, and picking the model from the server list or a scanned
 * QR code. openEditDeviceInfo prepares the stored key and the account, signs in and opens the
 * editor. Each test then feeds results back to the activity through Robolectric's shadow, because
 * no real gallery, camera or cropper runs. Saved values are read back from the test server's copy
 * of alice's key and from KeyManager.
 */
package com.alneza.smartliving.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.camera.PhotoCropperActivity;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving3.R;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.host.AndroidHost;
import standin.host.ShadowHostCamera;

public class EditDeviceInfoTest extends AppTestBase {
    /**
     * Address of the stored lock; registeredLock, KeyManager and the server lookup all find the
     * same key by it.
     */
    private static final String LOCK = "A0B1C2D3E4F5";

    @Test
    public void newNamePhotoFromGalleryAndModelFromListAreSaved() throws Exception {
        openEditDeviceInfo();
        type(R.id.ex_edittext_input, "Back door");

        // photo: the gallery hands back a 40x30 picture, cropped square in the cropper
        tap(R.id.doorlock_photo_base);
        tapInSheet(R.id.bottom_sheet_lock_photo_menu_02);
        ShadowActivity.IntentForResult pick = started(Intent.ACTION_CHOOSER);
        // The gallery answer carries the picture as a file Uri in the intent's data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        settle();
        ShadowActivity.IntentForResult crop = started(PhotoCropperActivity.class.getName());
        // The cropper is built by hand from the intent the edit screen started, and run(500) lets
        // it load the image before its confirm button is clicked.
        ActivityController<PhotoCropperActivity> cropper = Robolectric.buildActivity(PhotoCropperActivity.class, crop.intent).setup();
        run(500);
        cropper.get().findViewById(R.id.cropImageComfrim).performClick();
        // Polls at most 100 times 50 ms, about 5 s, for the cropper to finish by itself before its
        // result is read.
        for (int i = 0; i < 100 && !cropper.get().isFinishing(); i++) run(50);
        receiveResult(crop.intent, cropper.get());
        assertNotNull(((ImageView) shown(R.id.doorlock_photo)).getDrawable());

        // model from the server's list
        tap(R.id.doorlock_register_model_info);
        tap(R.id.register_model_info_name_base);
        awaitText("GRAB100-FH", 3000);
        tap("GRAB100-FH");
        tap(R.id.appbar_left_back);
        awaitText("GRAB100-FH", 1000);

        tap(R.id.appbar_right_text);
        awaitText("Back door", 3000);
        assertNull(shownText("Edit Device"));
        JsonObject key = server.lockKey("alice", LOCK);
        assertEquals("Back door", key.get("alias").getAsString());
        assertEquals("GRAB100-FH", key.get("lock_model_product_id").getAsString());
        assertEquals("Home", key.get("location_name").getAsString());
        // Cropping the 40x30 picture square keeps the shorter side, so the stored icon must be
        // 30x30.
        Bitmap icon = BitmapFactory.decodeFile(KeyManager.getInstance().getKeyWithAddress(LOCK).keyIcon);
        assertEquals(30, icon.getWidth());
        assertEquals(30, icon.getHeight());
    }

    @Test
    public void photoFromCameraGoesToTheCropper() throws Exception {
        // Registers an app for ACTION_IMAGE_CAPTURE so that the capture intent resolves to an
        // activity in the test's package manager.
        ResolveInfo camera = new ResolveInfo(); // the phone's camera app
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        openEditDeviceInfo();

        tap(R.id.doorlock_photo_base);
        tapInSheet(R.id.bottom_sheet_lock_photo_menu_01);
        ShadowActivity.IntentForResult capture = started(MediaStore.ACTION_IMAGE_CAPTURE);
        // The app chooses where the camera writes, and the test writes the picture to that Uri
        // itself, acting as the camera app.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output);
             FileInputStream in = new FileInputStream(picture())) {
            in.transferTo(out);
        }
        // The result carries no data, so the checks below show that the cropper got the shot from
        // the EXTRA_OUTPUT Uri.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        settle();

        ShadowActivity.IntentForResult crop = started(PhotoCropperActivity.class.getName());
        Uri shot = Uri.parse(crop.intent.getStringExtra("EXTRA_PHOTO_URI_STRING"));
        assertEquals(output, shot);
        Bitmap taken = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(shot));
        // A width of 40 shows that the file is the uncropped picture written above.
        assertEquals(40, taken.getWidth());
    }

    @Test
    public void modelFromScannedQrCodeIsSaved() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo(); // the phone's back camera
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registers camera 0 as a back camera so the scanner screen has one to open.
        ShadowCamera.addCameraInfo(0, back);
        openEditDeviceInfo();
        tap(R.id.doorlock_register_model_info);
        tap(R.id.register_model_info_code_base);
        await(R.id.code_preview, 1000);
        AndroidHost.createSurfaces(activity.getWindow().getDecorView());

        // Feeds the 400x400 QR bitmap to the camera. The payload is JSON, and its modelname is the
        // value the toast and the saved key must show.
        assertTrue(ShadowHostCamera.showPicture(qrCode(
                "{\"company\":\"alneZa\",\"modelname\":\"SMART-LEVER-LOCK\",\"modelcode\":\"FFFF180A\",\"category\":\"lock\"}")));
        // Polls at most 40 times 50 ms for the scanner preview to close after the code is read.
        for (int i = 0; i < 40 && shown(R.id.code_preview) != null; i++) run(50);
        assertNull(shown(R.id.code_preview));
        // The toast text is the string resource followed directly by the model name, with nothing
        // in between.
        assertEquals(string(R.string.TOAST_POP_UP_24_7) + "SMART-LEVER-LOCK", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());

        tap(R.id.appbar_left_back);
        awaitText("SMART-LEVER-LOCK", 1000);
        tap(R.id.appbar_right_text);
        // Saving closes the editor, so the test polls at most 60 times 50 ms for its title to
        // vanish before it reads the server.
        for (int i = 0; i < 60 && shownText("Edit Device") != null; i++) run(50);
        assertEquals("SMART-LEVER-LOCK", server.lockKey("alice", LOCK).get("lock_model_product_id").getAsString());
    }

    /** A lock registered earlier, stored as the registration stores it, then the device's Edit button. */
    private void openEditDeviceInfo() throws Exception {
        // Fills in the fields that a registration stores for a lock and calls save() so that they
        // are in KeyManager before sign-in.
        KeyData key = registeredLock("Home", LOCK, "Front door");
        key.reg_count = 1;
        key.module_version = 34;
        key.lockProtocolVersion = 41;
        key.lockFwVersion = 25;
        key.lockModelCode = "A990-FH";
        KeyManager.getInstance().save();

        server.addAccount("alice", "secret1!", "Alice", "01012345678");
        // the user let the app skip battery optimization earlier, so that system prompt stays away
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        signIn("alice", "secret1!");
        await(R.id.group_item_base, 5000);
        tap(R.id.group_item_base);
        // A popup may follow the tap on the group; it is dismissed only when shown so the edit
        // button can be reached.
        if (shown(R.id.popup_ok) != null) tap(R.id.popup_ok);
        tap(R.id.home_device_item_edit);
        awaitText("Front door", 1000);
    }

    /** The last activity the app started for a result with this action or class. */
    private ShadowActivity.IntentForResult started(String actionOrClass) {
        // Drains every recorded start and keeps the last one matching either the action or the
        // component class name. The queue is empty afterwards, so a second call for the same start
        // fails.
        ShadowActivity.IntentForResult found = null, next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // && binds tighter than ||, so the class-name check runs only when the action differs,
            // and it skips intents with no component.
            if (actionOrClass.equals(next.intent.getAction()) || next.intent.getComponent() != null
                    && actionOrClass.equals(next.intent.getComponent().getClassName())) {
                found = next;
            }
        }
        assertNotNull("not started: " + actionOrClass, found);
        return found;
    }

    private File picture() throws Exception {
        File file = new File(activity.getCacheDir(), "door.png");
        // A 40x30 solid blue PNG in the cache dir; its non-square size is what makes the crop
        // visible in the icon's size.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Bitmap qrCode(String text) throws Exception {
        // Encodes at 400x400, then copies the matrix pixel by pixel, turning each set cell black
        // and every other cell white.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }
}
