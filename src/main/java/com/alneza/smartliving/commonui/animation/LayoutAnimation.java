package com.alneza.smartliving.commonui.animation;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Slides a view inside a FrameLayout by animating its margins from one set of layout params to
 * another. Only the four margins move; the target's other layout values are kept.
 */
public class LayoutAnimation {
    /**
     * Same length as the door open and close drawables that run alongside it.
     */
    private static final long DURATION = 600;

    private View mTarget;
    private FrameLayout.LayoutParams mFrom;
    private FrameLayout.LayoutParams mTo;

    public LayoutAnimation() {
    }

    public void setTarget(View target, FrameLayout.LayoutParams from, FrameLayout.LayoutParams to) {
        mTarget = target;
        mFrom = from;
        mTo = to;
    }

    /**
     * The from and to margins are read when start runs, so later changes to those params do not
     * affect a running animation.
     */
    public void start() {
        final int fromLeft = mFrom.leftMargin, fromTop = mFrom.topMargin;
        final int fromRight = mFrom.rightMargin, fromBottom = mFrom.bottomMargin;
        final int toLeft = mTo.leftMargin, toTop = mTo.topMargin;
        final int toRight = mTo.rightMargin, toBottom = mTo.bottomMargin;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTarget.getLayoutParams();
                params.leftMargin = fromLeft + Math.round((toLeft - fromLeft) * f);
                params.topMargin = fromTop + Math.round((toTop - fromTop) * f);
                params.rightMargin = fromRight + Math.round((toRight - fromRight) * f);
                params.bottomMargin = fromBottom + Math.round((toBottom - fromBottom) * f);
                mTarget.setLayoutParams(params);
            }
        });
        animator.start();
    }
}
