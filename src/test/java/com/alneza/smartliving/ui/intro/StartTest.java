package com.alneza.smartliving.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.ui.main.more.SmartLivingWebViewActivity;
import com.alneza.smartliving3.R;

import org.junit.Test;

/** The app's start, signed out and signed in, through the steps INIT asks for. */
public class StartTest extends AppTestBase {

    @Test
    public void signedInStartGoesThroughTermsAndNoticeToTheMainTabs() throws Exception {
        signUpWithoutTerms("bob", "pw1234");
        server.setNotice(server.getBaseUrl() + "/docs/notice.html");

        // signed out: the guide, then the login screen
        signIn("bob", "pw1234");
        await(R.id.main_home_empty_device, 3000);

        // signed in: a new start runs INIT, which asks for the terms and has a notice
        restartApp();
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
}
