/*
 * Shows a full-screen progress layout with no controls and forwards cancel and dismiss events to
 * listeners a caller may set beforehand.
 */
package com.alneza.smartliving.commonui.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alneza.smartliving3.R;

public class ProgressFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_progress, container, false);

        return view;
    }

    @Override
    public void onStart() {
        // Any exception from the window setup or from super.onStart is printed and swallowed; if
        // the window setup throws, super.onStart is skipped for that call.
        try {
            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();

                window.clearFlags(0);
                // Full-screen and transparent, so only the progress layout is seen over the screen
                // beneath.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            super.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DialogInterface.OnCancelListener mOnCancelListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // A cancel is followed by a dismiss, so one cancel reaches both listeners, the cancel
        // listener first.
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }

        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The caller's listener runs before super.onDismiss does the fragment's own teardown.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }

        super.onDismiss(dialog);
    }
}
