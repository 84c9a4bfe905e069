/*
 * Shows a message dialog with one OK button on top of BaseDialogFragment, taking the title and
 * message from a resource id or a String, id first. OK calls the inherited mOnClickOkListener with
 * the dialog, or dismisses when none is set. An optional Runnable is posted half a second after
 * the view is built.
 */
package com.alneza.smartliving.commonui.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alneza.smartliving3.R;

public class OkDialogFragment extends BaseDialogFragment {
    private int mTitleResId = -1;
    private int mMessageResId = -1;
    private int mOkResId = -1;
    private String mTitle = null;
    private String mMessage = null;

    private TextView mTvTitle;
    private TextView mTvMessage;
    private TextView mTvOk;

    private Runnable mRunnable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_ok, container, false);

        // Title
        mTvTitle = view.findViewById(R.id.popup_title);
        // Unlike the message, the title is never hidden: with neither value set it keeps the
        // layout text.
        if (mTitleResId != -1) {
            mTvTitle.setText(mTitleResId);
        } else if (mTitle != null) {
            mTvTitle.setText(mTitle);
        }

        // Message
        mTvMessage = view.findViewById(R.id.popup_message);
        if (mMessageResId != -1) {
            mTvMessage.setText(mMessageResId);
        } else if (mMessage != null) {
            mTvMessage.setText(mMessage);
        } else {
            mTvMessage.setVisibility(View.GONE);
        }

        // Ok
        mTvOk = view.findViewById(R.id.popup_ok);
        if (mOkResId != -1) {
            mTvOk.setText(mOkResId);
        }
        mTvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickOkListener != null) {
                    Dialog dialog = getDialog();
                    mOnClickOkListener.onClick(dialog, 0);
                } else {
                    dismiss();
                }
            }
        });

        if (mRunnable != null) {
            // The Handler binds to the looper of the thread running onCreateView, so the Runnable
            // runs there 500 ms later, and again each time this instance builds its view anew.
            new Handler().postDelayed(mRunnable, 500);
        }

        return view;
    }

    public void setTitle(int resId) {
        mTitleResId = resId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(int resId) {
        mMessageResId = resId;
    }

    public void setMessage(String message) { mMessage = message; }

    public void setOkControl(int resId, @Nullable DialogInterface.OnClickListener listener) {
        mOkResId = resId;

        // A null listener leaves any earlier one in place, so a call like this can change only the
        // label.
        if (listener != null) {
            mOnClickOkListener = listener;
        }
    }

    /**
     * Stored only; it takes effect if set before onCreateView runs.
     */
    public void setRunnable(Runnable runnable){
        mRunnable = runnable;
    }
}
