/*
 * Keeps one lazily created Timer shared by all callers; cancelTimer stops it and clears the field,
 * so the next getTimer call builds a new one.
 */
package com.alneza.smartliving.common;

import java.util.Timer;

public class TimerTaskHandler {
    private static Timer mTimer;

    public static Timer getTimer(){
        if(mTimer == null){
            mTimer = new Timer();
        }
        return mTimer;
    }

    public static void cancelTimer(){
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }
}
