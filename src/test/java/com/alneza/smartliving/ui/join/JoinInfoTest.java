package com.alneza.smartliving.ui.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class JoinInfoTest extends AppTestBase {

    @Test
    public void findIdBySmsFillsTheIdIntoTheLoginScreen() throws Exception {
        server.addAccount("olduser", "abcd1234", "Kim", "1012345678");
        toLogin();
        tap(R.id.find_id);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        JoinInfoActivity info = Robolectric.buildActivity(JoinInfoActivity.class, started.intent).setup().get();
        settle();

        typeEx(info, R.id.user_name, "Kim");
        typeEx(info, R.id.mobile_number, "01012345678");
        press(exButton(info, R.id.mobile_number));
        String code = server.lastVerificationCode("1012345678");
        assertNotNull("no code was sent", code);
        typeEx(info, R.id.verification_code, code);
        press(info, R.id.pincode_verify);

        TextView id = (TextView) shown(info, R.id.join_info_find_id_list_item_id);
        assertNotNull("no id listed", id);
        assertEquals("olduser", id.getText().toString());
        press((View) id.getParent());
        press(info, R.id.find_id_ok);
        assertTrue(info.isFinishing());

        shadowOf(activity).receiveResult(started.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        settle();
        assertEquals("olduser", text(R.id.login_id_text));
    }

    @Test
    public void resetPasswordBySmsThenLogInWithTheNewOne() throws Exception {
        server.addAccount("olduser", "abcd1234", "Kim", "1012345678");
        toLogin();
        tap(R.id.find_passwd);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        JoinInfoActivity info = Robolectric.buildActivity(JoinInfoActivity.class, started.intent).setup().get();
        settle();

        typeEx(info, R.id.user_id, "olduser");
        typeEx(info, R.id.user_name, "Kim");
        typeEx(info, R.id.mobile_number, "01012345678");
        press(exButton(info, R.id.mobile_number));
        String code = server.lastVerificationCode("1012345678");
        assertNotNull("no code was sent", code);
        typeEx(info, R.id.verification_code, code);
        press(info, R.id.pincode_verify);

        typeEx(info, R.id.reset_new_passwd, "wxyz9876");
        typeEx(info, R.id.reset_new_passwd_confirm, "wxyz9876");
        press(info, R.id.appbar_right_text);
        press(info, R.id.popup_ok);
        assertTrue(info.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        settle();

        type(R.id.login_id_text, "olduser");
        type(R.id.login_passwd_text, "wxyz9876");
        tap(R.id.login_button);
        await(R.id.main_tab, 5000);
    }
}
