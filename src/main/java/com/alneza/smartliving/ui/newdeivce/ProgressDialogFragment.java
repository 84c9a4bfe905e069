/*
 * Builds a full-screen progress popup on BlurDialogFragment that the framework cannot cancel and
 * that can show an optional message. The message can be set by resource id before or after the
 * view exists, and onCreateView applies a stored id. onStart stretches the window and installs a
 * back-key handler that defers to the cancel listener when one is set. onCancel and onDismiss
 * forward to the registered listeners before the base class runs.
 */
package com.alneza.smartliving.ui.newdeivce;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.alneza.smartliving.commonui.fragment.BlurDialogFragment;
import com.alneza.smartliving3.R;

public class ProgressDialogFragment extends BlurDialogFragment {
    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    private DialogInterface.OnCancelListener mOnCancelListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    private TextView mTvText;

    /**
     * -1 means no message was requested, so the layout's own text stays.
     */
    private int mTextResId = -1;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Keeps back presses and outside touches from cancelling through the framework. The key
        // listener added in onStart handles back instead.
        setCancelable(false);
        View layout = layoutInflater.inflate(R.layout.fragment_popup_progress, viewGroup, false);
        mTvText = layout.findViewById(R.id.progress_text);
        if (mTextResId != -1) {
            mTvText.setText(mTextResId);
        }

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            // Matching the parent in both directions with a transparent background lets the layout
            // cover the whole screen.
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // When a cancel listener is set, it receives the back press, and the dialog
                    // stays open unless that listener closes it. Without a listener, the dialog
                    // dismisses. The key is consumed either way, and this path bypasses onCancel.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mOnCancelListener != null) {
                            mOnCancelListener.onCancel(dialog);
                        } else {
                            dismiss();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public void setText(int resId) {
        // Stored so that a call made before onCreateView still takes effect when the view is
        // created, and applied at once if the view already exists.
        mTextResId = resId;
        if (mTvText != null) {
            mTvText.setText(resId);
        }
    }

    public void setText(String text) {
        // The string is not stored, so this works only after onCreateView has set mTvText.
        mTvText.setText(text);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The listener runs before DialogFragment's own dismiss handling, while the fragment is
        // still attached.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    /************************************************************************************************************
     * Private Methods
     ***********************************************************************************************************/

    private static final void printLog(String msg) {
    }

}
