/*
 * Builds a confirmation dialog with a title, message, OK and Cancel on top of BaseDialogFragment,
 * whose mOnClickOkListener and mOnClickCancelListener fields hold the button handlers. Each text
 * can come from a resource id or a String. onCreateView prefers the id, hides the title or message
 * when neither is set, and keeps the layout's button labels when neither is set. All setters only
 * store values, so they take effect only if called before the view is created.
 */
package com.alneza.smartliving.commonui.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alneza.smartliving3.R;

public class OkCancelDialogFragment extends BaseDialogFragment {
    private int mTitleResId = -1;
    private int mMessageResId = -1;
    private int mOkResId = -1;
    private int mCancelResId = -1;

    private String mTitle;
    private String mMessage;
    private String mOkText;
    private String mCancelText;

    private TextView mTvTitle;
    private TextView mTvMessage;
    private TextView mTvOk;
    private TextView mTvCancel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_ok_cancel, container, false);
        // Title
        mTvTitle = view.findViewById(R.id.popup_title);
        // Example: after both setTitle(id) and setTitle("Hi"), the id wins because it is checked
        // first; with neither, the title view is removed from the layout.
        if (mTitleResId != -1) {
            mTvTitle.setText(mTitleResId);
        } else if (mTitle != null) {
            mTvTitle.setText(mTitle);
        } else {
            mTvTitle.setVisibility(View.GONE);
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

        // Cancel
        mTvCancel = view.findViewById(R.id.popup_cancel);
        if (mCancelResId != -1) {
            mTvCancel.setText(mCancelResId);
        } else if (mCancelText != null) {
            mTvCancel.setText(mCancelText);
        }
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, the dialog and a which value of 0 go to it, and the dialog
                // stays open unless the listener closes it; only without one does the click
                // dismiss.
                if (mOnClickCancelListener != null) {
                    Dialog dialog = getDialog();
                    mOnClickCancelListener.onClick(dialog, 0);
                } else {
                    dismiss();
                }
            }
        });

        // Ok
        mTvOk = view.findViewById(R.id.popup_ok);
        if (mOkResId != -1) {
            mTvOk.setText(mOkResId);
        } else if (mOkText != null) {
            mTvOk.setText(mOkText);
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

        return view;
    }

    public void setTitle(int resId) {
        mTitleResId = resId;
    }

    public void setTitle(String title) { mTitle = title; }

    public void setMessage(int resId) {
        mMessageResId = resId;
    }

    public void setMessage(String message) { mMessage = message; }

    /**
     * Both OK setters write the same listener field, so the last call's listener wins, yet the
     * label still prefers an id set earlier over a later String.
     */
    public void setOkControl(int resId, @NonNull DialogInterface.OnClickListener listener) {
        mOkResId = resId;
        mOnClickOkListener = listener;
    }

    public void setOkControl(String okText, @NonNull DialogInterface.OnClickListener listener) {
        mOkText = okText;
        mOnClickOkListener = listener;
    }

    /**
     * Cancel setters follow the same rule: one shared listener field, with a stored id outranking
     * a stored String for the label.
     */
    public void setCancelControl(int resId, @NonNull DialogInterface.OnClickListener listener) {
        mCancelResId = resId;
        mOnClickCancelListener = listener;
    }

    public void setCancelControl(String cancelText, @NonNull DialogInterface.OnClickListener listener) {
        mCancelText = cancelText;
        mOnClickCancelListener = listener;
    }
}
