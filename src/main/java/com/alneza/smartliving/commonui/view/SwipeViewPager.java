package com.alneza.smartliving.commonui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off. setCurrentItem still changes pages while it is off.
 */
public class SwipeViewPager extends ViewPager {

    private boolean mSwipeEnable = true;

    public SwipeViewPager(Context context) {
        super(context);
    }

    public SwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnable(boolean enable) {
        mSwipeEnable = enable;
    }

    /**
     * While swiping is off the pager neither takes the touch from its pages nor drags, so taps
     * still reach the views on the page.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mSwipeEnable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwipeEnable && super.onTouchEvent(ev);
    }
}
