/*
 * Signs in a fresh account and visits each bottom tab by its label, checking the screen and which
 * tab text is selected. Then it checks the two-press exit. The first back press only shows a
 * toast, and a press counts as the second one only if it comes within 2 s of the one before.
 */
package com.alneza.smartliving.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The four bottom tabs of the main screen, and back twice to leave the app. */
public class MainTabsTest extends AppTestBase {

    @Test
    public void tabsSwitchTheScreenAndBackTwiceLeavesTheApp() throws Exception {
        server.addAccount("tabs", "pass1234", "Tab User", "01012345678");
        signIn("tabs", "pass1234");

        await(R.id.appbar_center_logo, 3000);
        tap("Favorite");
        await(R.id.favorite_guide_image, 2000);
        assertTrue(shown(R.id.bottom_tab_02_text).isSelected());
        assertFalse(shown(R.id.bottom_tab_01_text).isSelected());
        tap("Smart");
        assertEquals("Smart Unlock", text(R.id.appbar_center_title));
        await(R.id.smart_empty, 2000);
        tap("More");
        awaitText("Tab User", 2000);
        assertTrue(shown(R.id.bottom_tab_04_text).isSelected());
        tap("Home");
        await(R.id.appbar_center_logo, 2000);

        activity.onBackPressed();
        settle();
        assertEquals(string(R.string.back_button_toast_for_app_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pass(2100); // the second press must follow within 2 s
        activity.onBackPressed();
        settle();
        // The late press counts as a new first press, so the app stays open and only the prompt
        // press after it finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        settle();
        assertTrue(activity.isFinishing());
    }
}
