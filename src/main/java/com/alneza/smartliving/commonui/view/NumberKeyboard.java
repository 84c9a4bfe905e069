/*
 * Pop-up numeric keyboard that keeps one shared instance, rebuilt whenever a different context
 * asks for it, and forwards key codes from its embedded NumberKeyboardView to a caller's listener.
 * The OK code reports completion and closes the pop-up, and every other code is passed on as
 * progress. Dismissing clears the shared instance, so the next create builds a fresh one.
 */
package com.alneza.smartliving.commonui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alneza.smartliving3.R;

public class NumberKeyboard extends KeyboardBase {
    static NumberKeyboard mInst;
    private final NumberKeyboardView mKeyboardView;
    private final Context mContext;
    private OnKeyboardActionListener mListener;

    /**
     * Until it is dismissed, later calls with the same context reuse the instance and only replace
     * the listener.
     */
    public static NumberKeyboard create(Context context, OnKeyboardActionListener listener) {
        // Contexts are compared by identity, so a different Activity gets a new keyboard.
        if(mInst == null || mInst.mContext != context) {
            mInst = new NumberKeyboard(context, listener);
        }
        mInst.setOnKeyboardActionListener(listener);
        return mInst;
    }

    public static void show(Activity ac, OnKeyboardActionListener listener) {
        NumberKeyboard keyboard = NumberKeyboard.create(ac, listener);
        // The root of the decor view serves only as the anchor whose window the pop-up attaches
        // to.
        final View decorView = ac.getWindow().getDecorView();
        keyboard.show(decorView.getRootView());
    }

    private NumberKeyboard(Context context, OnKeyboardActionListener listener) {
        super(context);
        mContext = context;
        View view = setContentView(R.layout.keyboard_base);
        mKeyboardView = (NumberKeyboardView) view.findViewById(R.id.keyboard_view);
        mKeyboardView.setOnKeyboardActionListener(new NumberKeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode) {
                // -4 is the OK key
                if (primaryCode == -4) {
                    if (mListener != null) {
                        mListener.onFinish(primaryCode);
                    }
                    dismiss();
                } else if (mListener != null) {
                    // Digits arrive as character codes, so key 7 arrives as 55, and the delete key
                    // arrives as -5.
                    mListener.onProcess(primaryCode);
                }
            }
        });
        mListener = listener;
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mListener = listener;
    }

    @Override
    protected View setContentView(int layoutResID) {
        return super.setContentView(layoutResID);
    }

    @Override
    public void show(View parent) {
        super.show(parent);
    }

    @Override
    protected void onShow() {
        super.onShow();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The identity check stops a dismiss on an older, replaced instance from clearing a newer
        // shared one.
        if (mInst == this) {
            mInst = null;
        }
    }

    public interface OnKeyboardActionListener {
        void onFinish(int primaryCode);

        void onProcess(int primaryCode);
    }

    @Override
    protected String getInput(TextView[] textViews) {
        return super.getInput(textViews);
    }
}
