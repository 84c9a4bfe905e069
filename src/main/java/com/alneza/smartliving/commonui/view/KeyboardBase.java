/*
 * Base for pop-up keyboards anchored at the bottom of the screen and built on a single
 * PopupWindow. A subclass calls setContentView to inflate its layout and attach the enter and exit
 * transitions. Then show places the window at the bottom centre of the parent's window and calls
 * the onShow hook, while dismiss and isShowing delegate to the same window.
 */
package com.alneza.smartliving.commonui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alneza.smartliving3.R;

public class KeyboardBase {
    private final PopupWindow mPopupWindow;
    private final Context mContext;

    public KeyboardBase(Context context) {
        this.mContext = context;
        // The pop-up is full width, its height follows its content, and it is focusable so it
        // takes input focus. Touches outside it are not sent to it.
        mPopupWindow = new PopupWindow(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
    }

    protected View setContentView(int layoutResID) {

        TransitionInflater inflater = TransitionInflater.from(mContext);
        Transition transition = inflater.inflateTransition(R.transition.transition_enter);
        mPopupWindow.setEnterTransition(transition);
        transition = inflater.inflateTransition(R.transition.transition_exit);
        mPopupWindow.setExitTransition(transition);

        // The layout is inflated without a parent, so its root's own layout params are not
        // applied, and the width and height set in the constructor govern the size.
        View rootView = LayoutInflater.from(mContext).inflate(layoutResID, null);
        mPopupWindow.setContentView(rootView);
        return rootView;
    }

    public void show(View parent) {
        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mPopupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        onShow();
    }

    protected void onShow() {
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

    /**
     * Joins the text of each view in array order and skips empty ones. For views holding "1", ""
     * and "3" the result is "13", and an empty array gives "".
     */
    protected String getInput(TextView[] textViews) {
        StringBuilder sbPin = new StringBuilder(textViews.length);
        for (TextView tv : textViews) {
            String value = String.valueOf(tv.getText());
            if (!TextUtils.isEmpty(value)) {
                sbPin.append(value);
            }
        }
        return sbPin.toString();
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }
}
