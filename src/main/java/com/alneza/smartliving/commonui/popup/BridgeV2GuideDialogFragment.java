/*
 * Shows a full-screen guide popup with an OK button and a cancel button, whose labels and click
 * handlers are set before the popup is displayed. Each setter stores either a string resource id
 * or literal text, together with a listener, and onCreateView applies them when the view is built.
 * A setter only takes effect if it is called before the view is created. Each button passes the
 * current dialog to its listener, or dismisses when no listener is set. The full-screen window and
 * the cancel and dismiss routing come from the base class.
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

public class BridgeV2GuideDialogFragment extends BaseDialogFragment
{
    /**
     * -1 means no resource id is set. When a resource id and text are both set, the resource id
     * wins.
     */
    private int mOkResId = -1;
    private int mCancelResId = -1;
    private String mOkText;
    private String mCancelText;
    private TextView mTvOk;
    private TextView mTvCancel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.popup_bridge_v20_guide, container, false);

        mTvCancel = view.findViewById(R.id.popup_cancel);
        // Resource id first, then literal text. If neither is set, the label keeps the text from
        // the layout.
        if (-1 != mCancelResId)
        {
            mTvCancel.setText(mCancelResId);
        }
        else if (null != mCancelText)
        {
            mTvCancel.setText(mCancelText);
        }
        // The listener gets which = 0, as in the base class onCancel, and is responsible for
        // dismissing. Without a listener, a tap just dismisses.
        mTvCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != mOnClickCancelListener)
                {
                    Dialog dialog = getDialog();
                    mOnClickCancelListener.onClick(dialog, 0);
                }
                else
                    dismiss();
            }
        });

        mTvOk = view.findViewById(R.id.popup_ok);
        if (-1 != mOkResId)
        {
            mTvOk.setText(mOkResId);
        }
        else if (null != mOkText)
        {
            mTvOk.setText(mOkText);
        }

        mTvOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != mOnClickOkListener)
                {
                    Dialog dialog = getDialog();
                    mOnClickOkListener.onClick(dialog, 0);
                }
                else
                    dismiss();
            }
        });


        return view;
    }

    /**
     * The int and String overloads fill separate fields. If both are called, the resource id still
     * decides the label, while the last listener passed wins.
     */
    public void setOkControl(int okResId, DialogInterface.OnClickListener onClickOkListener)
    {
        mOkResId = okResId;
        mOnClickOkListener = onClickOkListener;
    }

    public void setOkControl(String okText, DialogInterface.OnClickListener onClickOkListener)
    {
        mOkText = okText;
        mOnClickOkListener = onClickOkListener;
    }

    /**
     * Despite the parameter name, this sets the cancel label, not the OK label.
     */
    public void setCancelControl(int okResId, DialogInterface.OnClickListener onClickCancelListener)
    {
        mCancelResId = okResId;
        mOnClickCancelListener = onClickCancelListener;
    }

    public void setCancelControl(String okText, DialogInterface.OnClickListener onClickCancelListener)
    {
        mCancelText = okText;
        mOnClickCancelListener = onClickCancelListener;
    }

}
