/*
 * Drives the find-id and reset-password flows that the login screen opens, against the test server
 * holding one old account. openFromLogin seeds the account, taps a login link and builds
 * JoinInfoActivity by hand from the intent the login screen started for a result. It keeps that
 * record in the started field. Each test then hands the finished activity's result back through
 * that request, and the login screen reacts by filling in the id or by accepting the new password.
 */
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
    /**
     * Set by openFromLogin and read once the flow finishes, so each test must call openFromLogin
     * first or started.intent throws a NullPointerException.
     */
    private ShadowActivity.IntentForResult started;

    @Test
    public void findIdBySmsFillsTheIdIntoTheLoginScreen() throws Exception {
        JoinInfoActivity info = openFromLogin(R.id.find_id);

        typeEx(info, R.id.user_name, "Kim");
        verifyPhone(info);

        TextView id = (TextView) shown(info, R.id.join_info_find_id_list_item_id);
        assertNotNull("no id listed", id);
        assertEquals("olduser", id.getText().toString());
        // The listed id's row is the TextView's parent, so pressing the parent selects the id
        // before find_id_ok confirms it.
        press((View) id.getParent());
        press(info, R.id.find_id_ok);
        assertTrue(info.isFinishing());

        // Hands the finished activity's result to the login activity through the original request;
        // the next line shows that this is what fills in login_id_text.
        receiveResult(started.intent, info);
        assertEquals("olduser", text(R.id.login_id_text));
    }

    @Test
    public void resetPasswordBySmsThenLogInWithTheNewOne() throws Exception {
        JoinInfoActivity info = openFromLogin(R.id.find_passwd);

        typeEx(info, R.id.user_id, "olduser");
        typeEx(info, R.id.user_name, "Kim");
        verifyPhone(info);

        typeEx(info, R.id.reset_new_passwd, "wxyz9876");
        typeEx(info, R.id.reset_new_passwd_confirm, "wxyz9876");
        press(info, R.id.appbar_right_text);
        press(info, R.id.popup_ok);
        assertTrue(info.isFinishing());
        receiveResult(started.intent, info);

        type(R.id.login_id_text, "olduser");
        type(R.id.login_passwd_text, "wxyz9876");
        tap(R.id.login_button);
        await(R.id.main_tab, 5000);
    }

    /** With the old user's account on the server, the login screen's link with this id opens JoinInfoActivity. */
    private JoinInfoActivity openFromLogin(int linkId) throws InterruptedException {
        server.addAccount("olduser", "abcd1234", "Kim", "1012345678");
        toLogin();
        tap(linkId);
        // The started activity is not launched for the test, so its intent is taken from the
        // shadow and the activity is built from it on the next line.
        started = shadowOf(activity).getNextStartedActivityForResult();
        JoinInfoActivity info = Robolectric.buildActivity(JoinInfoActivity.class, started.intent).setup().get();
        settle();
        return info;
    }

    /** The phone number verified with the code sent by SMS. */
    private void verifyPhone(JoinInfoActivity info) throws InterruptedException {
        typeSmsCode(info);
        press(info, R.id.pincode_verify);
    }
}
