/*
 * Denies four runtime permissions and launches the app. The request must come only after the
 * guide's OK and must cover all four. After they are granted through onRequestPermissionsResult,
 * the login screen appears, and after a restart the guide is skipped.
 */
package com.alneza.smartliving.ui.intro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

/** The first-run permission guide asks for the runtime permissions, once. */
public class PermissionGuideTest extends AppTestBase {

    /**
     * These are denied up front so the app has something to request. containsAll lets the request
     * list further permissions as well.
     */
    private static final String[] NOT_YET = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA};

    @Test
    public void okAsksForThePermissionsAndTheGuideIsNotShownAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(NOT_YET);

        launch();
        await(R.id.permission_ok, 3000);
        assertNull("asked before the guide's OK", shadowOf(activity).getLastRequestedPermission());
        tap(R.id.permission_ok);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no runtime permission request after OK", request);
        List<String> asked = Arrays.asList(request.requestedPermissions);
        assertTrue(asked.toString(), asked.containsAll(Arrays.asList(NOT_YET)));

        // the user allows them all in the system dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOT_YET);
        // The system dialog's answer is delivered by calling onRequestPermissionsResult directly,
        // with the request's own code and permissions and one PERMISSION_GRANTED per permission.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        await(R.id.login_button, 5000);
        // The activity moves on to the login screen without finishing itself.
        assertFalse(activity.isFinishing());

        // next start: straight on, no guide
        restartApp();
        await(R.id.login_button, 5000);
        // shown() returns null when no view with that id is on screen, so the guide's OK button is
        // absent after the restart.
        assertNull("the guide was shown again", shown(R.id.permission_ok));
    }
}
