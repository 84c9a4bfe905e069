package com.alneza.smartliving.ui.main.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

/** The profile (V2 PROFILE): name, photo, password (V2 UPDATE_PROFILE), phone number (V2 ACTIVATION + VERIFICATION), delete account. */
public class UserProfileTest extends AppTestBase {

    /** A 1x1 PNG, as the photo cropper would hand back. */
    private static final byte[] PHOTO = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @Test
    public void editNamePhotoPasswordAndPhoneThenDeleteTheAccount() throws Exception {
        // A null phone makes the account without a mobile number; the profile shows the name "Pat"
        // that openProfile gives every account.
        openProfile("profile", null);
        assertEquals("Pat", text(R.id.more_profile_username));

        // Saving the name shows a confirmation popup; only after its OK is the new name expected
        // on screen and on the server.
        tap(R.id.more_profile_username_base);                                   // name
        typeIn(R.id.profile_name, "Jane Doe");
        tap(R.id.appbar_right_text);
        awaitText(string(R.string.GUIDE_TEXT_8_1_2), 2000);
        tap(R.id.popup_ok);
        awaitText("Jane Doe", 2000);
        assertEquals("Jane Doe", profile().get("user_name").getAsString());

        // The gallery menu starts a chooser; answering it with a content URI makes the app start
        // the cropper, whose answer is a file holding PHOTO, so the uploaded image must come back
        // from the server byte for byte.
        tap(R.id.more_profile_photo_base);                                      // photo from the gallery
        tapInSheet(R.id.bottom_sheet_lock_photo_menu_02);
        answer(Intent.ACTION_CHOOSER, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        File cropped = File.createTempFile("crop", ".png");
        Files.write(cropped.toPath(), PHOTO);
        answer("PhotoCropperActivity", new Intent().putExtra("RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH", cropped.getPath()));
        // Gives the upload time to reach the server before its profile is read.
        run(1500);
        String photoUrl = profile().get("profile_img_url").getAsString();
        assertArrayEquals(PHOTO, get(photoUrl));

        tap(R.id.more_profile_passwd_base);                                     // password
        typeIn(R.id.user_cur_passwd, "pass1234");
        // The current password is verified before the new one and its confirmation are entered.
        tap(R.id.user_cur_passwd_verify);
        typeIn(R.id.user_new_passwd, "word5678");
        typeIn(R.id.user_new_passwd_confirm, "word5678");
        tap(R.id.appbar_right_text);
        await(R.id.more_profile_passwd_base, 2000);
        // The new password signs in with code 200 while the old one now gets 400.
        assertEquals(200, signInCode("profile", "word5678"));
        assertEquals(400, signInCode("profile", "pass1234"));

        tap(R.id.more_profile_phonenumber_base);                                // phone number
        // The country picker opens from the country code field's confirm button; the search
        // narrows the list so "South Korea" can be tapped.
        tapIn(R.id.country_code, R.id.ex_edittext_confirm_button);
        typeIn(R.id.country_picker_search, "Korea");
        tap("South Korea");
        assertEquals("KR +82 South Korea", inputOf(R.id.country_code).getText().toString());
        typeIn(R.id.mobile_number, "01099998888");
        // Confirming the number sends it for activation; the code is read from the server under
        // the number without its leading zero, "01099998888" becoming "1099998888".
        tapIn(R.id.mobile_number, R.id.ex_edittext_confirm_button);
        awaitText(string(R.string.app_message_07), 2000);
        tap(R.id.popup_ok);
        typeIn(R.id.verification_code, server.lastVerificationCode("1099998888"));
        tap(R.id.appbar_right_text);
        // Shown as "+82" followed by that same number without its leading zero.
        awaitText("+821099998888", 3000);
        assertEquals("82", profile().get("country_code").getAsString());
        assertEquals("1099998888", profile().get("mobile_number").getAsString());

        // After the confirm popup the app restarts to the login screen, and the account is gone:
        // signing in with its latest password gets 404.
        tap(R.id.more_profile_del_account_base);                                // delete the account
        awaitText(string(R.string.popup_08_title), 1000);
        tap(R.id.popup_ok);
        run(1500);
        followRestart();
        await(R.id.login_button, 5000);
        assertEquals(404, signInCode("profile", "word5678"));
    }

    @Test
    public void phoneNumberOfAnAccountWithoutCountryCodeOpens() throws Exception {
        // The account has a mobile number but no country code; the phone field must still open and
        // show the number unchanged.
        openProfile("nocode", "1012345678");

        tap(R.id.more_profile_phonenumber_base);
        assertEquals("1012345678", inputOf(R.id.mobile_number).getText().toString());
    }

    @Test
    public void galleryPhotoGivenAsAFileIsKeptAfterCropping() throws Exception {
        openProfile("picker", null);

        tap(R.id.more_profile_photo_base);
        tapInSheet(R.id.bottom_sheet_lock_photo_menu_02);
        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), PHOTO);
        // The picked photo is handed over as a file URI; after cropping, that file must still
        // exist.
        answer(Intent.ACTION_CHOOSER, new Intent().setData(Uri.fromFile(picked)));
        File cropped = File.createTempFile("crop", ".png");
        Files.write(cropped.toPath(), PHOTO);
        answer("PhotoCropperActivity", new Intent().putExtra("RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH", cropped.getPath()));
        run(1500);
        assertTrue("the user's picked photo was deleted", picked.exists());
    }

    /** Signs in as a new account (Pat, with this phone number) and opens its profile from the More tab. */
    private void openProfile(String id, String phone) throws InterruptedException {
        server.addAccount(id, "pass1234", "Pat", phone);
        signIn(id, "pass1234");
        tap("More");
        tap(R.id.more_profile_base);
        // Waits until the profile screen shows the account id.
        awaitText(id, 2000);
    }

    /**
     * The ids name compound fields; their text box is the inner ex_edittext_input view.
     */
    private TextView inputOf(int exEditTextId) {
        View field = shown(exEditTextId);
        assertNotNull("no field\n" + screen(), field);
        return field.findViewById(R.id.ex_edittext_input);
    }

    private void typeIn(int exEditTextId, String text) throws InterruptedException {
        // Sets the text directly, without key events, then lets the UI settle.
        inputOf(exEditTextId).setText(text);
        settle();
    }

    private void tapIn(int exEditTextId, int id) throws InterruptedException {
        // Clicks a child view inside the compound field, such as its confirm button.
        View v = shown(exEditTextId).findViewById(id);
        assertNotNull(v);
        v.performClick();
        settle();
    }

    /** The activity the app started for a result (action or class name) answers with data. */
    private void answer(String what, Intent data) throws InterruptedException {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("nothing was started for " + what, started);
        // A chooser intent has no component, so its action is compared; the cropper's has one, and
        // endsWith lets "PhotoCropperActivity" match its full class name.
        String got = started.intent.getComponent() != null ? started.intent.getComponent().getClassName() : started.intent.getAction();
        assertTrue("started " + got + " " + started.intent, got != null && got.endsWith(what));
        // Every answer here is RESULT_OK.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        settle();
    }

    /** The profile the server keeps for the signed-in account. */
    private JsonObject profile() throws Exception {
        String token = com.alneza.smartliving.common.CommonInfo.getAccountData(activity).signToken;
        return call("GET", "/app/profile", token, null).getAsJsonObject("data");
    }

    /**
     * Posts the sign-in body without a token and returns only the server's code.
     */
    private int signInCode(String id, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", id);
        body.addProperty("password", password);
        return call("POST", "/app/signin", null, body.toString()).get("code").getAsInt();
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body the URL serves.
            return in.readAllBytes();
        }
    }

    @Override
    protected void signIn(String id, String password) throws InterruptedException {
        // After signing in, the power manager reports the app as ignoring battery optimizations,
        // then the pending request is answered with no data.
        super.signIn(id, password);
        // the system asks to let the app run unrestricted in the background; the user allows it
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);
        answer(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, null);
    }
}
