package com.alneza.smartliving.commonui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Row of dots, one per page of a ViewPager, centred in the view. The dot of the current page is
 * filled with the selected colour, the others with the unselected colour and a ring in the stroke
 * colour.
 */
public class PageIndicator extends View {

    public enum AnimationType {
        NONE
    }

    private AnimationType mAnimationType = AnimationType.NONE;

    private ViewPager mViewPager;
    private int mSelection = 0;

    private float mRadius = 0;
    /**
     * Gap between two neighbouring dots.
     */
    private float mDotPadding = 0;

    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicator(Context context) {
        super(context);
        init();
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mUnselectedPaint.setStyle(Paint.Style.FILL);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(1);
    }

    /**
     * Only NONE exists: the selection moves straight to the new dot.
     */
    public void setmAnimationType(AnimationType type) {
        mAnimationType = type;
        invalidate();
    }

    public void setPadding(float padding) {
        mDotPadding = padding;
        invalidate();
    }

    public void setRadius(float radius) {
        mRadius = radius;
        invalidate();
    }

    public void setStrokeColor(int color) {
        mStrokePaint.setColor(color);
        invalidate();
    }

    public void setSelectedColor(int color) {
        mSelectedPaint.setColor(color);
        invalidate();
    }

    public void setUnselectedColor(int color) {
        mUnselectedPaint.setColor(color);
        invalidate();
    }

    /**
     * The dot count is read from the pager's adapter on each draw, and the selection follows the
     * pager's page changes from here on.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mSelection = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSelection(position);
            }
        });
        invalidate();
    }

    public void setSelection(int position) {
        mSelection = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mViewPager == null || mViewPager.getAdapter() == null)
            return;

        int count = mViewPager.getAdapter().getCount();
        if (count <= 0)
            return;

        float diameter = mRadius * 2;
        float total = count * diameter + (count - 1) * mDotPadding;
        float x = (getWidth() - total) / 2 + mRadius;
        float y = getHeight() / 2f;

        for (int i = 0; i < count; i++) {
            if (i == mSelection) {
                canvas.drawCircle(x, y, mRadius, mSelectedPaint);
            } else {
                canvas.drawCircle(x, y, mRadius, mUnselectedPaint);
                canvas.drawCircle(x, y, mRadius, mStrokePaint);
            }
            x += diameter + mDotPadding;
        }
    }
}
