package com.alneza.smartliving.ui.intro;

import static org.junit.Assert.assertNull;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J10: a call answered TOKEN_EXPIRED refreshes the token and runs again. */
public class TokenRefreshTest extends AppTestBase {

    @Test
    public void anExpiredTokenIsRefreshedAndTheStartGoesOn() throws Exception {
        server.addAccount("alice", "pw1234", "Alice", "01011112222");
        launch();
        await(R.id.permission_ok, 3000);
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, "alice");
        type(R.id.login_passwd_text, "pw1234");
        tap(R.id.login_button);
        await(R.id.main_home_empty_device, 3000);

        // a day later: the token has expired; the start's INIT is answered TOKEN_EXPIRED
        server.expireTokens();
        activity.finish();
        settle();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(R.id.main_home_empty_device, 5000);
        assertNull(shown(R.id.login_button));
        assertNull(shownText(string(R.string.popup_error_exit_app)));
    }
}
