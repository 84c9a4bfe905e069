package com.alneza.smartliving.ui.main;

import static org.junit.Assert.assertNull;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;

import org.junit.Test;

/** The server's error answers and a network error, shown by the app's error dialog. */
public class ErrorDialogTest extends AppTestBase {

    @Test
    public void aServerErrorShowsItsTextAndANetworkErrorItsOwnDialog() throws Exception {
        server.addAccount("alice", "pw1234", "Alice", "01011112222");
        toLogin();

        // the server answers INVALID_PASSWORD
        type(R.id.login_id_text, "alice");
        type(R.id.login_passwd_text, "wrong");
        tap(R.id.login_button);
        awaitText("The password is wrong.", 3000);
        tap(R.id.popup_ok);
        assertNull(shownText("The password is wrong."));

        // the server cannot be reached
        server.stop();
        type(R.id.login_passwd_text, "pw1234");
        tap(R.id.login_button);
        awaitText(string(R.string.excepton_str_network_error_title), 5000);
        awaitText(string(R.string.excepton_str_network_error), 100);
    }
}
