/*
 * Shows a dialog fragment that fills the whole screen over a transparent window background and
 * lets callers attach OK, cancel and dismiss listeners. onStart sizes the window before the
 * superclass shows the dialog. onCancel sends back-press or outside-touch cancellation to the
 * cancel listener if one is set, and otherwise dismisses. onDismiss forwards to the dismiss
 * listener. Subclasses read the protected listener fields to wire their own buttons.
 */
package com.alneza.smartliving.commonui.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment
{

    /**
     * A null listener means the default path: for cancel that is a plain dismiss().
     */
    protected DialogInterface.OnClickListener mOnClickOkListener = null;
    protected DialogInterface.OnClickListener mOnClickCancelListener = null;
    protected DialogInterface.OnDismissListener mOnDismissListener = null;

    @Override
    public void onStart()
    {
        Dialog dialog = getDialog();
        if (null != dialog)
        {
            Window window = dialog.getWindow();
            window.clearFlags(0);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own
            // background is drawn over the full-screen window.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        // The window is set up before super.onStart(), because DialogFragment.onStart shows the
        // dialog; done afterwards, the dialog would briefly appear at its default size.
        super.onStart();
    }

    public boolean isShowing()
    {
        // Returns false before the dialog has been created or after it is gone, not just when it
        // is hidden.
        return (null != getDialog() && getDialog().isShowing());
    }

    public void setOnClickOkListener(final DialogInterface.OnClickListener onClickOkListener)
    {
        this.mOnClickOkListener = onClickOkListener;
    }

    public void setOnClickCancelListener(final DialogInterface.OnClickListener onClickCancelListener)
    {
        this.mOnClickCancelListener = onClickCancelListener;
    }

    public void setOnDismissListener(final DialogInterface.OnDismissListener onDismissListener)
    {
        this.mOnDismissListener = onDismissListener;
    }


    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        super.onCancel(dialog);
        if (null != mOnClickCancelListener)
        {
            // The listener gets which = 0 and must dismiss the dialog itself, because dismiss()
            // runs only when no listener is set.
            mOnClickCancelListener.onClick(dialog, 0);
        }
        else
        {
            dismiss();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (null != mOnDismissListener)
        {
            mOnDismissListener.onDismiss(dialog);
        }
    }

}
