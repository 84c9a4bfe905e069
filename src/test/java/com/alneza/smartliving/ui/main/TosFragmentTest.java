/*
 * Brings bob, who signed up without agreeing to the terms, to the terms screen on the next start.
 * The test checks that a term's detail opens its page in SmartLivingWebViewActivity and that
 * confirm stays disabled until both required terms are checked. It also checks that the agreement
 * reaches the server, so a further restart skips the terms. row() finds a term's row by its shown
 * title, so the test works on visible text, not on list positions.
 */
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
import com.alneza.smartliving.ui.main.more.SmartLivingWebViewActivity;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The terms screen INIT asks for: the server's list, a term's page, the agreement. */
public class TosFragmentTest extends AppTestBase {

    @Test
    public void aTermOpensItsPageAndTheAgreementIsKeptByTheServer() throws Exception {
        signUpWithoutTerms("bob", "pw1234");
        signIn("bob", "pw1234");
        await(R.id.main_home_empty_device, 3000);
        restartApp();
        await(R.id.tos_confirm, 3000);

        // the detail of a term opens its page
        row("Terms of Service(Required)").findViewById(R.id.join_p1_detail).performClick();
        Intent page = started(SmartLivingWebViewActivity.class);
        assertNotNull("no page opened", page);
        // The page activity is built from the captured intent so its title and the URL its WebView
        // last loaded can be checked; it is then finished.
        SmartLivingWebViewActivity web = Robolectric.buildActivity(SmartLivingWebViewActivity.class, page).setup().get();
        assertEquals("Terms of Service", ((TextView) shown(web, R.id.appbar_center_title)).getText().toString());
        assertEquals(server.getBaseUrl() + "/docs/terms.html",
                shadowOf((WebView) shown(web, R.id.help_webview)).getLastLoadedUrl());
        web.finish();

        // the two required terms, not the optional one
        row("Terms of Service(Required)").findViewById(R.id.join_p1_check).performClick();
        // One of the two required terms is not enough to enable confirm, and the optional term is
        // never checked at all.
        assertFalse(shown(R.id.tos_confirm).isEnabled());
        row("Privacy Policy(Required)").findViewById(R.id.join_p1_check).performClick();
        tap(R.id.tos_confirm);
        await(R.id.main_home_empty_device, 3000);

        // the server kept the agreement: the next start goes straight to the main tabs
        restartApp();
        await(R.id.main_home_empty_device, 3000);
        assertNull(shown(R.id.tos_confirm));
        assertNull(shown(R.id.login_button));
    }

    private View row(String title) {
        View v = shownText(title);
        assertNotNull("\"" + title + "\" is not shown\n" + screen(), v);
        // The title TextView's parent is the row that holds the detail and check views.
        return (View) v.getParent();
    }
}
