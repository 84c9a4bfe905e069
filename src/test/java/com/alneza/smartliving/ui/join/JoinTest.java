package com.alneza.smartliving.ui.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.awsutil.SMManager;
import com.google.gson.JsonObject;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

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
        await(join, R.id.join_p1_check_all, 3000);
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
        typeSmsCode(join);
        press(join, R.id.join_indicator_right_next);

        // P5: the summary shows the new account
        assertEquals("Jane", ((TextView) shown(join, R.id.profile_name)).getText().toString());
        press(join, R.id.join_indicator_right_next);
        assertTrue(join.isFinishing());

        receiveResult(started.intent, join);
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
}
