/*
 * Covers the More tab's App Info screen: how the installed version compares with the latest
 * version stored from the server, and the pages for the terms and the privacy policy. The first
 * case restarts after sign-in so that a later start fetches the latest version. It then reads the
 * version screen and checks both web pages by their last loaded URL. The second case sets the
 * stored latest version directly and checks that the summary shows the installed version instead
 * of the latest-version text.
 */
package com.alneza.smartliving.ui.main.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving3.R;

import org.junit.Test;

/** App Info: the version and its update check (V2 INIT's latest version), the terms and privacy pages. */
public class AppInfoTest extends AppTestBase {

    @Test
    public void versionIsCheckedAgainstTheLatestAndTermsAndPrivacyPagesOpen() throws Exception {
        server.addAccount("info", "pass1234", "Info User", "01012345678");
        signIn("info", "pass1234");
        restartApp();                                   // a later start asks the server for the latest version
        await(R.id.main_tab, 5000);

        tap("More");
        tap("App Info");
        assertEquals(string(R.string.latest_ver), text(R.id.more_smartliving_app_info_01_state));
        tap(R.id.more_smartliving_app_info_01_base);
        // No newer version is known here, so the version message is the up-to-date text and no
        // update button is shown.
        assertEquals("1.3.8", text(R.id.app_info_version));
        assertEquals(string(R.string.home_more_app_settings_version_state_latest), text(R.id.app_info_version_message));
        assertNull(shown(R.id.app_info_version_update));
        tap(R.id.appbar_left_back);

        tap(R.id.more_smartliving_app_info_03_base);
        assertEquals(string(R.string.COMPONENT_TITLE_50_8), text(R.id.appbar_center_title));
        // The WebView does not render under the test; its shadow's last loaded URL shows which
        // page was opened.
        assertEquals("https://app-vendor.example/smartliving_terms", shadowOf((WebView) shown(R.id.app_info_webview)).getLastLoadedUrl());
        tap(R.id.appbar_left_close);

        tap(R.id.more_smartliving_app_info_04_base);
        assertEquals(string(R.string.COMPONENT_TITLE_50_9), text(R.id.appbar_center_title));
        assertEquals("https://app-vendor.example/data_policy", shadowOf((WebView) shown(R.id.app_info_webview)).getLastLoadedUrl());
    }

    @Test
    public void aLatestVersionWithATwoDigitPartIsNewerThanTheInstalledOne() throws Exception {
        server.addAccount("info", "pass1234", "Info User", "01012345678");
        signIn("info", "pass1234");
        // Compared part by part, 10 is greater than 8, so 1.3.10 is newer; a plain string
        // comparison would sort "1.3.10" before "1.3.8".
        SmartLivingApplication.getSettings().setAppLatestVersion("1.3.10");   // as V2 INIT stores a release 1.3.10

        tap("More");
        tap("App Info");
        // Because a newer release is known, the summary shows the installed version instead of the
        // latest-version text.
        assertEquals("1.3.8", text(R.id.more_smartliving_app_info_01_state));
    }
}
