/*
 * Drives the app against a simulated lock to check credentials kept in it: one test walks a
 * fingerprint through enrolment, naming and deletion, checking both the screen and the lock's own
 * credential set, and the other closes the card guide with back. Both tests start at the lock's
 * settings through openSettings, which needs the lock advertising, as the @Before step arranges.
 * Waits of one to one and a half seconds let each Bluetooth exchange finish before the next
 * assertion.
 */
package com.alneza.smartliving.ui.main.deviceset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Credentials kept in the lock (here a fingerprint): enrolment (74B4 and the lock's 52), name, deletion (51). */
public class CredentialTest extends AppTestBase {

    @Before
    public void registeredLock() {
        frontDoor().advertise();
    }

    @Test
    public void aFingerprintIsEnrolledNamedAndDeletedInTheLock() throws Exception {
        openSettings();
        assertEquals("0 registered", text(R.id.device_settings_key_management_fingerprint_key_count));
        tap(R.id.device_settings_key_management_fingerprint_key);
        pass(1500);

        tap(R.id.device_set_key_management_fingerprint_add_base);
        assertEquals("Add fingerprint", text(R.id.popup_title));
        tap(R.id.popup_ok);  // Start: the lock takes the finger and reports it (52)
        pass(1500);
        // 0x02 selects the lock's fingerprint credentials; after one enrolment the set holds slot
        // 1 only.
        assertEquals(Collections.singleton(1), lock.credentials(0x02));
        assertNull("the guide stayed open", shown(R.id.popup_title));
        assertEquals("Fingerprint 1", text(R.id.device_set_credential_list_item_slot));

        tap("Key 1");
        pass(1000);
        type(R.id.ex_edittext_input, "Right thumb");
        // Emptying the name checks that Save turns off with no name; the name is then typed again
        // so the save goes through.
        type(R.id.ex_edittext_input, "");
        assertFalse("Save stays on with no name", shown(R.id.appbar_right_text).isEnabled());
        type(R.id.ex_edittext_input, "Right thumb");
        tap(R.id.appbar_right_text);
        pass(1000);
        assertEquals("Right thumb", text(R.id.device_set_credential_list_item_name));
        tap(R.id.appbar_left_back);
        pass(1500);
        // Back on the settings screen the count must have moved from 0 to 1 after the enrolment.
        assertEquals("1 registered", text(R.id.device_settings_key_management_fingerprint_key_count));

        tap(R.id.device_settings_key_management_fingerprint_key);
        pass(1500);
        assertEquals("Right thumb", text(R.id.device_set_credential_list_item_name));
        tap(R.id.appbar_right_text);  // Delete all
        tap(R.id.popup_ok);
        pass(1500);
        // After Delete all, the lock's own fingerprint set must be empty, not only the list on
        // screen.
        assertEquals(Collections.emptySet(), lock.credentials(0x02));
        assertNull(shownText("Right thumb"));
    }

    @Test
    public void theCardGuideClosedWithBackIsGoneFromTheScreen() throws Exception {
        openSettings();
        tap(R.id.device_settings_key_management_card_key);
        pass(1500);
        tap(R.id.device_set_key_management_card_add_base);
        assertEquals("Add card", text(R.id.popup_title));
        // Back is sent to the dialog itself, so no OK or cancel button handler takes part in
        // closing it.
        ShadowDialog.getLatestDialog().onBackPressed();  // the user closes the guide with back
        settle();
        assertNull(shown(R.id.popup_title));
        // A hidden popup is not enough: the guide fragment must also be gone from the fragment
        // manager, or a lookup by its tag still finds it.
        assertNull("the closed guide stayed registered",
                activity.getSupportFragmentManager().findFragmentByTag("KeyManagementGuideDialogFragment"));
    }
}
