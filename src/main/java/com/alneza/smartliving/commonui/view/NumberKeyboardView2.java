/*
 * Keypad that behaves exactly like NumberKeyboardView except that its hook inflates a different
 * layout.
 */
package com.alneza.smartliving.commonui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alneza.smartliving3.R;

public class NumberKeyboardView2 extends NumberKeyboardView {
    public NumberKeyboardView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberKeyboardView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NumberKeyboardView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * init looks up the same twelve key ids in this layout, so it must define every one of them.
     */
    @Override
    protected View getContentView(Context context) {
        return inflate(context, R.layout.number_keyboard2, null);
    }
}
