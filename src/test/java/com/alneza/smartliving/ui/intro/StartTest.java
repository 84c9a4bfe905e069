package com.alneza.smartliving.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving.ui.main.more.SmartLivingWebViewActivity;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** J1: the app's start, signed out and signed in, through the steps INIT asks for. */
public class StartTest extends AppTestBase {

    @Test
    public void signedInStartGoesThroughTermsAndNoticeToTheMainTabs() throws Exception {
        signUpWithoutTerms("bob", "pw1234");
        server.setNotice(server.getBaseUrl() + "/docs/notice.html");

        // signed out: the guide, then the login screen
        launch();
        await(R.id.permission_ok, 3000);
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, "bob");
        type(R.id.login_passwd_text, "pw1234");
        tap(R.id.login_button);
        await(R.id.main_home_empty_device, 3000);

        // signed in: a new start runs INIT, which asks for the terms and has a notice
        restart();
        await(R.id.tos_confirm, 3000);
        assertNull(shown(R.id.main_tab));
        tap(R.id.tos_check_all);
        tap(R.id.tos_confirm);
        await(R.id.main_home_empty_device, 3000);
        assertNull(shown(R.id.tos_confirm));
        assertNull(shown(R.id.login_button));

        Intent notice = started(SmartLivingWebViewActivity.class);
        assertNotNull("no notice shown", notice);
        assertEquals(R.string.notice, notice.getIntExtra("TITLE", 0));
    }

    /** The last activity the app started of this class, or null. */
    private Intent started(Class<?> cls) {
        Intent found = null;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    /** A user who signed up on another phone and has not agreed to the terms yet. */
    private void signUpWithoutTerms(String id, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/prod/api/v2/app/signup").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("x-api-key", "test");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"user_id\":\"" + id + "\",\"password\":\"" + password + "\",\"user_name\":\"" + id + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** Closes the app and starts it again from its launcher activity. */
    private void restart() throws InterruptedException {
        activity.finish();
        settle();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }
}
