/*
 * Numeric keypad view that inflates a keypad layout through an overridable hook, adds it to
 * itself, and registers itself as the click handler for ten digit keys plus delete and OK. Each
 * click becomes one integer code, which is sent to the listener set with
 * setOnKeyboardActionListener. When no listener is set, clicks are dropped.
 */
package com.alneza.smartliving.commonui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.alneza.smartliving3.R;

public class NumberKeyboardView extends FrameLayout implements View.OnClickListener {

    OnKeyboardActionListener mActionListener;

    /**
     * There is no constructor that takes only a Context, and each constructor below runs the same
     * init.
     */
    public NumberKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NumberKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public NumberKeyboardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialized and must not depend on them.
     */
    protected View getContentView(Context context) {
        // With a null root the layout is inflated detached, and init adds it to this view
        // afterwards.
        return inflate(context, R.layout.number_keyboard, null);
    }

    private void init(Context context) {
        View main = getContentView(context);
        main.findViewById(R.id.number_1).setOnClickListener(this);
        main.findViewById(R.id.number_2).setOnClickListener(this);
        main.findViewById(R.id.number_3).setOnClickListener(this);
        main.findViewById(R.id.number_4).setOnClickListener(this);
        main.findViewById(R.id.number_5).setOnClickListener(this);
        main.findViewById(R.id.number_6).setOnClickListener(this);
        main.findViewById(R.id.number_7).setOnClickListener(this);
        main.findViewById(R.id.number_8).setOnClickListener(this);
        main.findViewById(R.id.number_9).setOnClickListener(this);
        main.findViewById(R.id.number_0).setOnClickListener(this);
        main.findViewById(R.id.number_del).setOnClickListener(this);
        main.findViewById(R.id.number_ok).setOnClickListener(this);
        addView(main);
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mActionListener = listener;
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE. It works only after init has added
     * the keypad, because the lookup searches this view's children.
     */
    public void setVisibleOk(int visible) {
        findViewById(R.id.number_ok).setVisibility(visible);
    }

    @Override
    public void onClick(View v) {
        int primaryCode;
        // Digit keys map to their character codes, '0' to '9' being 48 to 57, so a listener can
        // cast a code back to char.
        switch (v.getId()) {
            case R.id.number_1:
                primaryCode = '1';
                break;
            case R.id.number_2:
                primaryCode = '2';
                break;
            case R.id.number_3:
                primaryCode = '3';
                break;
            case R.id.number_4:
                primaryCode = '4';
                break;
            case R.id.number_5:
                primaryCode = '5';
                break;
            case R.id.number_6:
                primaryCode = '6';
                break;
            case R.id.number_7:
                primaryCode = '7';
                break;
            case R.id.number_8:
                primaryCode = '8';
                break;
            case R.id.number_9:
                primaryCode = '9';
                break;
            case R.id.number_0:
                primaryCode = '0';
                break;
            case R.id.number_del:
                // delete key
                primaryCode = -5;
                break;
            // Of the views registered in init, only number_ok falls through to this branch.
            default:
                // OK key
                primaryCode = -4;
                break;
        }
        if (mActionListener != null) {
            mActionListener.onKey(primaryCode);
        }
    }

    public interface OnKeyboardActionListener {
        void onKey(int primaryCode);
    }
}
