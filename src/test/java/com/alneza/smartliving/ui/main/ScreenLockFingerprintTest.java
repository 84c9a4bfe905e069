package com.alneza.smartliving.ui.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

/** Fingerprint screen lock: with fingerprint unlock on, the next start shows the lock and a finger opens the app. */
public class ScreenLockFingerprintTest extends AppTestBase {

    @Test
    public void fingerprintTurnedOnInAppSettingsOpensTheLockedApp() throws Exception {
        ShadowFingerprintManager sensor = enrolledFingerprint();
        server.addAccount("finger", "pass1234", "Finger User", "01012345678");
        signIn("finger", "pass1234");

        // More > Settings > screen lock: a PIN first (1234 twice), then fingerprint on
        tap("More");
        tap("Settings");
        tap(R.id.more_app_settings_app_lock);
        tap(R.id.app_settings_lock_pincode_switch);
        pin("1234");
        pin("1234");
        await(R.id.app_settings_lock_fingerprint_switch, 1000);
        tap(R.id.app_settings_lock_fingerprint_switch);

        // the app is closed and started again: the lock asks for a finger
        activity.finish();
        settle();
        launch();
        await(R.id.screen_lock_keyboard, 5000);
        assertNotNull("no fingerprint icon\n" + screen(), shown(R.id.screen_lock_icon_base));
        assertNull(shown(R.id.main_tab));

        sensor.authenticationSucceeds();
        await(R.id.main_tab, 3000);
    }

    /** The phone has a fingerprint sensor with a finger enrolled. */
    private static ShadowFingerprintManager enrolledFingerprint() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager fm = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(fm);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);   // granted at install
        return sensor;
    }
}
