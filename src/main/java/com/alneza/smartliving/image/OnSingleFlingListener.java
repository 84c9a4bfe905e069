package com.alneza.smartliving.image;

import android.view.MotionEvent;

/**
 * Fling callback with both motion events and velocities, returning a boolean.
 */
public interface OnSingleFlingListener {


    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
