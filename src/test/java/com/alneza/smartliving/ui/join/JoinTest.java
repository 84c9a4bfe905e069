package com.alneza.smartliving.ui.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.awsutil.SMManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class JoinTest extends AppTestBase {

    @Test
    public void signUpWithSmsVerificationEndsOnTheMainScreen() throws Exception {
        toLogin();
        tap(R.id.join);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(JoinActivity.class.getName(), started.intent.getComponent().getClassName());
        JoinActivity join = Robolectric.buildActivity(JoinActivity.class, started.intent).setup().get();
        run(1500);

        // the mode lookup answered: sign-up verifies the phone by SMS
        assertEquals("SMS", SMManager.getInstance(join).getNewUserMode());
        assertEquals(JoinActivity.VerificationMode.SMS, JoinActivity.ID_VERIFICATION_MODE);

        // P1: terms from the server, agree to all, next
        awaitIn(join, R.id.join_p1_check_all, 3000);
        press(join, R.id.join_p1_check_all);
        press(join, R.id.join_indicator_right_next);

        // P2: id checked by the server, password twice
        typeEx(join, R.id.user_id, "newuser1");
        press(exButton(join, R.id.user_id));
        typeEx(join, R.id.user_passwd, "abcd1234");
        typeEx(join, R.id.user_passwd_confirm, "abcd1234");
        press(join, R.id.join_indicator_right_next);

        // P3: name, next signs up
        typeEx(join, R.id.user_name, "Jane");
        press(join, R.id.join_indicator_right_next);

        // P4: phone number, the code "sent" by SMS, next verifies it
        typeEx(join, R.id.mobile_number, "01012345678");
        press(exButton(join, R.id.mobile_number));
        String code = server.lastVerificationCode("1012345678");
        assertNotNull("no code was sent", code);
        typeEx(join, R.id.verification_code, code);
        press(join, R.id.join_indicator_right_next);

        // P5: the summary shows the new account
        assertEquals("Jane", ((TextView) shown(join, R.id.profile_name)).getText().toString());
        press(join, R.id.join_indicator_right_next);
        assertTrue(join.isFinishing());

        shadowOf(activity).receiveResult(started.intent, shadowOf(join).getResultCode(), shadowOf(join).getResultIntent());
        settle();
        await(R.id.main_tab, 5000);

        // the server keeps the account: password, name, verified phone, agreed terms
        String token = call("POST", "/app/signin", null, "{\"user_id\":\"newuser1\",\"password\":\"abcd1234\"}")
                .getAsJsonObject("data").get("access_token").getAsString();
        JsonObject profile = call("GET", "/app/profile", token, null).getAsJsonObject("data");
        assertEquals("Jane", profile.get("user_name").getAsString());
        assertEquals("1012345678", profile.get("mobile_number").getAsString());
        assertEquals("ACTIVE", profile.get("user_status").getAsString());
        assertEquals("N", call("POST", "/app/init", token, "{}").getAsJsonObject("data").get("needTosAgreement").getAsString());
    }

    /** Asks the stand-in server directly, as the app would, for what it recorded. */
    private JsonObject call(String method, String path, String auth, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/prod/api/v2" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-api-key", "test");
        if (auth != null) c.setRequestProperty("Authorization", auth);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private void toLogin() throws InterruptedException {
        launch();
        await(R.id.permission_ok, 3000);
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
    }

    private View awaitIn(Activity a, int id, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            View v = shown(a, id);
            if (v != null) return v;
            run(50);
        }
        throw new AssertionError("never shown: " + a.getResources().getResourceEntryName(id));
    }

    private void press(Activity a, int id) throws InterruptedException {
        View v = shown(a, id);
        assertNotNull("not shown: " + a.getResources().getResourceEntryName(id), v);
        press(v);
    }

    /** Taps a view as a user can: only when it is enabled. */
    private void press(View v) throws InterruptedException {
        assertTrue("disabled: " + v, v.isEnabled());
        v.performClick();
        settle();
    }

    private void typeEx(Activity a, int exId, String text) {
        View ex = shown(a, exId);
        assertNotNull("no field " + a.getResources().getResourceEntryName(exId), ex);
        ((TextView) ex.findViewById(R.id.ex_edittext_input)).setText(text);
    }

    private View exButton(Activity a, int exId) {
        return shown(a, exId).findViewById(R.id.ex_edittext_confirm_button);
    }
}
