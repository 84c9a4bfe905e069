package com.alneza.smartliving.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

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

/** J3: the terms screen INIT asks for: the server's list, a term's page, the agreement. */
public class TosFragmentTest extends AppTestBase {

    @Test
    public void aTermOpensItsPageAndTheAgreementIsKeptByTheServer() throws Exception {
        signUpWithoutTerms("bob", "pw1234");
        launch();
        await(R.id.permission_ok, 3000);
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, "bob");
        type(R.id.login_passwd_text, "pw1234");
        tap(R.id.login_button);
        await(R.id.main_home_empty_device, 3000);
        restart();
        await(R.id.tos_confirm, 3000);

        // the detail of a term opens its page
        row("Terms of Service(Required)").findViewById(R.id.join_p1_detail).performClick();
        Intent page = started(SmartLivingWebViewActivity.class);
        assertNotNull("no page opened", page);
        SmartLivingWebViewActivity web = Robolectric.buildActivity(SmartLivingWebViewActivity.class, page).setup().get();
        assertEquals("Terms of Service", ((TextView) shown(web, R.id.appbar_center_title)).getText().toString());
        assertEquals(server.getBaseUrl() + "/docs/terms.html",
                shadowOf((WebView) shown(web, R.id.help_webview)).getLastLoadedUrl());
        web.finish();

        // the two required terms, not the optional one
        row("Terms of Service(Required)").findViewById(R.id.join_p1_check).performClick();
        assertFalse(shown(R.id.tos_confirm).isEnabled());
        row("Privacy Policy(Required)").findViewById(R.id.join_p1_check).performClick();
        tap(R.id.tos_confirm);
        await(R.id.main_home_empty_device, 3000);

        // the server kept the agreement: the next start goes straight to the main tabs
        restart();
        await(R.id.main_home_empty_device, 3000);
        assertNull(shown(R.id.tos_confirm));
        assertNull(shown(R.id.login_button));
    }

    /** The last activity the app started of this class, or null. */
    private Intent started(Class<?> cls) {
        Intent found = null;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    private View row(String title) {
        View v = shownText(title);
        assertNotNull("\"" + title + "\" is not shown\n" + screen(), v);
        return (View) v.getParent();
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
