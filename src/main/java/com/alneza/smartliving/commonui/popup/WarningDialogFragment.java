/*
 * Shows a one-button warning with a title, an optional message and an OK button, all set through
 * setters before the view is created. For both the title and the message, a resource id wins over
 * a string, and the message view is hidden when neither is given. Tapping OK passes the dialog to
 * the inherited mOnClickOkListener when one is set, and otherwise closes the dialog. An optional
 * runnable is posted to run 500 ms after the view is built.
 */
package com.alneza.smartliving.commonui.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alneza.smartliving3.R;

public class WarningDialogFragment extends BaseDialogFragment {
    private int mTitleResId = -1;
    private int mMessageResId = -1;
    private String mTitle = null;
    private String mMessage = null;
    private int mOkResId = -1;

    private TextView mTvTitle;
    private TextView mTvMessage;
    private TextView mTvOk;

    private Runnable mRunnable;

    public WarningDialogFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View viewRoot = inflater.inflate(R.layout.popup_warning, container, false);
        mTvTitle = (TextView) viewRoot.findViewById(R.id.popup_title);
        if (mTitleResId != -1) {
            mTvTitle.setText(mTitleResId);
        }
        else if (mTitle != null) {
            mTvTitle.setText(mTitle);
        }

        mTvMessage = (TextView) viewRoot.findViewById(R.id.popup_message);
        if (mMessageResId != -1) {
            mTvMessage.setText(mMessageResId);
        }
        else if (mMessage != null) {
            // A string message is parsed as HTML, so tags such as <b> are rendered, and a literal
            // "<" or "&" in plain text must be escaped.
            mTvMessage.setText(Html.fromHtml(mMessage));
        }
        else mTvMessage.setVisibility(View.GONE);

        mTvOk = (TextView) viewRoot.findViewById(R.id.popup_ok);
        if (mOkResId != -1) mTvOk.setText(mOkResId);
        mTvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickOkListener != null) {
                    final Dialog dialog = getDialog();
                    // The listener receives which = 0 and must dismiss the dialog itself, because
                    // dismiss() is called only when no listener is set.
                    mOnClickOkListener.onClick(dialog, 0);
                }
                else dismiss();
            }
        });

        // The Handler is tied to the looper of the thread creating the view, so the runnable runs
        // on that thread after the view is built. It is posted again every time the view is
        // recreated.
        if (mRunnable != null)
            new Handler().postDelayed(mRunnable, 500);

        return viewRoot;
    }

    public void setTitle(int resId) {
        mTitleResId = resId;
    }

    public void setTitle(String msg) {
        mTitle = msg;
    }

    public void setMessage(int resId) {
        mMessageResId = resId;
    }

    public void setMessage(String msg) {
        mMessage = msg;
    }

    public void setOkControl(int resId, DialogInterface.OnClickListener listener) {
        mOkResId = resId;
        // A null listener keeps any listener set earlier rather than clearing it.
        if (listener != null)
            mOnClickOkListener = listener;
    }

    public void setRunnable(Runnable runnable) {
        mRunnable = runnable;
    }
}
