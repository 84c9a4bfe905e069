/*
 * Passes info and error messages, with their tag, straight to Android's Log.
 */
package com.alneza.smartliving.common;

import android.util.Log;

public class LogWrapper {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
