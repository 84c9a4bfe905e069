/*
 * Drives the More tab's Settings screen through one long scenario in which each step depends on
 * the ones before it. It sets Favorites as the home tab, turns off both smart-unlock
 * notifications, sets an app-lock PIN with one mismatched confirmation, toggles fingerprint
 * unlock, and changes the PIN. It then restarts the app to check that the lock screen accepts only
 * the new PIN and opens on the favorites tab. Finally it clears the PIN and checks that a restart
 * shows no lock screen. A fingerprint sensor with one enrolled finger is set up first.
 */
package com.alneza.smartliving.ui.main.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.Checkable;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** App Settings: favorites as home tab, app-lock PIN set / change / clear, fingerprint, smart-unlock notifications. */
public class AppSettingsTest extends AppTestBase {

    @Test
    public void favoritesHomeTabPinLockFingerprintAndSmartUnlockNotifications() throws Exception {
        enrolledFingerprint();
        server.addAccount("settings", "pass1234", "Settings User", "01012345678");
        signIn("settings", "pass1234");
        tap("More");
        tap("Settings");
        // The app-lock info row shows while no PIN is set. The notification info row stays hidden
        // while notifications are on.
        assertTrue(shown(R.id.more_app_settings_app_lock_info) != null);
        assertNull(shown(R.id.more_app_settings_smart_unlock_notification_info));

        tap(R.id.more_app_settings_default_home_favorite);
        assertTrue(checked(R.id.more_app_settings_default_home_favorite));

        tap(R.id.more_app_settings_smart_unlock_notification);
        // Both notification kinds start on. Turning both off makes the info row appear.
        assertTrue(checked(R.id.app_settings_smart_unlock_noti_home));
        assertTrue(checked(R.id.app_settings_smart_unlock_noti_outside));
        tap(R.id.app_settings_smart_unlock_noti_home);
        tap(R.id.app_settings_smart_unlock_noti_outside);
        tap(R.id.appbar_left_back);
        await(R.id.more_app_settings_smart_unlock_notification_info, 1000);   // no notifications

        tap(R.id.more_app_settings_app_lock);
        assertFalse(checked(R.id.app_settings_lock_pincode_switch));
        // The fingerprint switch stays disabled until a PIN exists.
        assertFalse(shown(R.id.app_settings_lock_fingerprint_switch).isEnabled());
        tap(R.id.app_settings_lock_pincode_switch);                            // set
        awaitText(string(R.string.COMPONENT_TITLE_46_10), 1000);
        pin("1234");
        awaitText(string(R.string.COMPONENT_TITLE_46_12), 1000);
        // The mismatched confirmation brings up another prompt, and the third entry, equal to the
        // first, completes the setup.
        pin("1243");
        awaitText(string(R.string.GUIDE_TEXT_46_14), 1000);
        pin("1234");
        await(R.id.app_settings_lock_pincode_switch, 1000);
        assertTrue(checked(R.id.app_settings_lock_pincode_switch));

        tap(R.id.app_settings_lock_fingerprint_switch);
        // Turning fingerprint unlock on shows a confirmation toast, read from the app's own toast
        // view.
        assertEquals(string(R.string.TOAST_POP_UP_46_16),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());
        assertTrue(checked(R.id.app_settings_lock_fingerprint_switch));
        tap(R.id.app_settings_lock_fingerprint_switch);
        assertFalse(checked(R.id.app_settings_lock_fingerprint_switch));

        tap(R.id.app_settings_lock_pincode_switch);                            // change: off, then a new PIN
        assertFalse(checked(R.id.app_settings_lock_pincode_switch));
        tap(R.id.app_settings_lock_pincode_switch);
        // The second entry confirms the new PIN.
        pin("5678");
        pin("5678");
        await(R.id.app_settings_lock_pincode_switch, 1000);
        assertTrue(checked(R.id.app_settings_lock_pincode_switch));
        tap(R.id.appbar_left_back);
        assertNull(shown(R.id.more_app_settings_app_lock_info));

        restartApp();                                                          // the lock asks for the new PIN
        await(R.id.screen_lock_keyboard, 5000);
        // The old PIN is rejected with an error message, which shows the change replaced it.
        pin("1234");
        assertEquals(string(R.string.GUIDE_TEXT_47_3), text(R.id.screen_lock_message));
        pin("5678");
        await(R.id.favorite_guide_image, 3000);                                // favorites is the home tab

        tap("More");
        tap("Settings");
        tap(R.id.more_app_settings_app_lock);
        tap(R.id.app_settings_lock_pincode_switch);                            // clear
        assertFalse(checked(R.id.app_settings_lock_pincode_switch));
        restartApp();
        await(R.id.favorite_guide_image, 5000);                                // no lock any more
        assertNull(shown(R.id.screen_lock_keyboard));
    }

    /** The phone has a fingerprint sensor with a finger enrolled. */
    private void enrolledFingerprint() {
        // Three things are set: the system feature, detected hardware and one enrolled
        // fingerprint.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager fm = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(fm);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    /**
     * shown returns null for a view that is not on screen, so calling this on such an id throws
     * NullPointerException instead of returning false.
     */
    private boolean checked(int id) {
        return ((Checkable) shown(id)).isChecked();
    }
}
