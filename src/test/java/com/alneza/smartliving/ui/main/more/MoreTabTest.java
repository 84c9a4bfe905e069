package com.alneza.smartliving.ui.main.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Log out and in again from the More tab (V2 SIGN_OUT); the guide and notice pages. */
public class MoreTabTest extends AppTestBase {

    @Test
    public void logOutThenLogInAgainAndOpenTheGuideAndNoticePages() throws Exception {
        server.addAccount("more", "pass1234", "More User", "01012345678");
        signIn("more", "pass1234");
        String token = com.alneza.smartliving.common.CommonInfo.getAccountData(activity).signToken;
        assertEquals(200, serverCode("GET", "/app/profile", token));

        tap("More");
        tap("Guide");
        webPage("Getting Started", "https://doorlock.example/livingstart");
        tap("Notice");
        webPage("Notices", "https://doorlock.example/notice");

        tap(R.id.more_login);
        awaitText(string(R.string.app_message_03), 3000);
        tap(R.id.popup_ok);
        assertEquals(401, serverCode("GET", "/app/profile", token));   // the server ended the session
        followRestart();
        await(R.id.login_button, 5000);

        type(R.id.login_id_text, "more");
        type(R.id.login_passwd_text, "pass1234");
        tap(R.id.login_button);
        await(R.id.main_tab, 5000);
        tap("More");
        assertEquals(string(R.string.logout), text(R.id.more_login));
        awaitText("More User", 1000);
    }

    /** The web page activity the last tap started: its title, and the page its web view loads. */
    private void webPage(String title, String url) throws InterruptedException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(SmartLivingWebViewActivity.class.getName(), intent.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(SmartLivingWebViewActivity.class, intent).setup().get();
        settle();
        assertEquals(title, ((TextView) shown(page, R.id.appbar_center_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) shown(page, R.id.help_webview)).getLastLoadedUrl());
        page.finish();
    }

    /** The code the V2 server stand-in answers a request with, sent as the app would. */
    private int serverCode(String method, String path, String token) throws Exception {
        return call(method, path, token, null).get("code").getAsInt();
    }
}
