package com.alneza.smartliving.ui.main;

import static org.junit.Assert.assertNull;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;

import org.junit.Test;

/** Logging in, and another user logging in on the same phone. */
public class LoginFragmentTest extends AppTestBase {

    @Test
    public void logInShowsTheMainTabsAndAnotherUserStartsWithoutTheFirstOnesData() throws Exception {
        server.addAccount("alice", "pw1234", "Alice", "01011112222");
        server.addAccount("bob", "pw5678", "Bob", "01033334444");
        toLogin();

        // alice logs in with the keyboard's Done, without auto login
        type(R.id.login_id_text, "alice");
        tap(R.id.auto_login_checkbox);
        type(R.id.login_passwd_text, "pw1234");
        ((TextView) shown(R.id.login_passwd_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(R.id.main_home_empty_device, 3000);
        assertNull(shown(R.id.login_button));
        registeredLock("Alice home", "A1B2C3D4E5F6", "Front door");
        tap(R.id.bottom_tab_04_base);
        tap(R.id.bottom_tab_01_base);
        awaitText("Alice home", 3000);

        // next start: the login screen again; bob logs in on alice's phone
        restartApp();
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, "bob");
        type(R.id.login_passwd_text, "pw5678");
        tap(R.id.login_button);
        awaitText(string(R.string.app_message_05), 3000);
        tap(R.id.popup_ok);
        await(R.id.main_home_empty_device, 3000);
        assertNull(shown(R.id.login_button));
        assertNull("alice's group is still there", shownText("Alice home"));
    }
}
