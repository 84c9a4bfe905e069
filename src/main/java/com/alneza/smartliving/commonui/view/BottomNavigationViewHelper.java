/*
 * disableShiftMode has an empty body and leaves the given navigation view as it is.
 */
package com.alneza.smartliving.commonui.view;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewHelper {
    public static void disableShiftMode(BottomNavigationView navigationView) {
    }
}
