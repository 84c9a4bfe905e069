/*
 * On a first launch, the permission guide appears before anything else, and tapping its OK leads
 * to the login screen.
 */
package com.alneza.smartliving.ui;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving3.R;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void firstRunShowsThePermissionGuideThenTheLoginScreen() throws Exception {
        launch();
        await(R.id.permission_ok, 3000);
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
    }
}
