package com.alneza.smartliving.ui.intro;

import static org.junit.Assert.assertNull;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;

import org.junit.Test;

/** A call answered TOKEN_EXPIRED refreshes the token and runs again. */
public class TokenRefreshTest extends AppTestBase {

    @Test
    public void anExpiredTokenIsRefreshedAndTheStartGoesOn() throws Exception {
        server.addAccount("alice", "pw1234", "Alice", "01011112222");
        signIn("alice", "pw1234");
        await(R.id.main_home_empty_device, 3000);

        // a day later: the token has expired; the start's INIT is answered TOKEN_EXPIRED
        server.expireTokens();
        restartApp();
        await(R.id.main_home_empty_device, 5000);
        assertNull(shown(R.id.login_button));
        assertNull(shownText(string(R.string.popup_error_exit_app)));
    }
}
