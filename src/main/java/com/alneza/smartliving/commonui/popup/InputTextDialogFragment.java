/*
 * Shows a dialog with a title, one text input and OK and Cancel buttons, spanning the screen width
 * and as tall as its content. Setters only store resource ids and click listeners, and
 * onCreateView applies them, so they must be called before the view is created. Buttons run only
 * the caller's listeners. The caller reads the typed text through getInputText, which returns null
 * until the view exists.
 */
package com.alneza.smartliving.commonui.popup;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving3.R;

public class InputTextDialogFragment extends DialogFragment {
    /**
     * -1 marks a resource id as unset, and onCreateView then leaves the layout's own text in
     * place.
     */
    private int mTitleResId = -1;
    private int mOkResId = -1;
    private int mCancelResId = -1;

    private int mInputHintResId = -1;

    private View.OnClickListener mOkListener = null;
    private View.OnClickListener mCancelListener = null;

    private TextView mTvTitle;
    private ExEditText mEtInput;
    private TextView mTvOk;
    private TextView mTvCancel;

    @Override
    public void onStart() {
        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();

            window.clearFlags(0);
            // Width fills the screen while height wraps the content, so the dialog stays as tall
            // as the inflated layout.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_input, container, false);

        // Title
        mTvTitle = view.findViewById(R.id.popup_input_title);
        if (mTitleResId != -1) {
            mTvTitle.setText(mTitleResId);
        }

        // Input
        mEtInput = view.findViewById(R.id.popup_input_input);
        mEtInput.setType(ExEditText.ExType.BASIC);
        if (mInputHintResId != -1) {
            mEtInput.setInputHint(mInputHintResId);
        }

        // Cancel
        mTvCancel = view.findViewById(R.id.popup_input_cancel);
        if (mCancelResId != -1) {
            mTvCancel.setText(mCancelResId);
        }
        // Without a listener, the button gets none from this class, so a click neither dismisses
        // nor does anything else here.
        if (mCancelListener != null) {
            mTvCancel.setOnClickListener(mCancelListener);
        }

        // Ok
        mTvOk = view.findViewById(R.id.popup_input_ok);
        if (mOkResId != -1) {
            mTvOk.setText(mOkResId);
        }
        if (mOkListener != null) {
            mTvOk.setOnClickListener(mOkListener);
        }

        return view;
    }

    public void setTitle(int resId) {
        mTitleResId = resId;
    }

    /**
     * This overload sets only the listener, leaving the label at the layout default or at an id
     * set earlier by the other overload.
     */
    public void setOkControl(@NonNull View.OnClickListener listener) {
        mOkListener = listener;
    }

    public void setOkControl(int resId, @NonNull View.OnClickListener listener) {
        mOkResId = resId;
        mOkListener = listener;
    }

    public void setCancelControl(@NonNull View.OnClickListener listener) {
        mCancelListener = listener;
    }

    public void setCancelControl(int resId, @NonNull View.OnClickListener listener) {
        mCancelResId = resId;
        mCancelListener = listener;
    }

    public void setInputHint(int resId) {
        mInputHintResId = resId;
    }

    public String getInputText() {
        if (mEtInput != null) {
            return mEtInput.getInputText();
        } else {
            return null;
        }
    }
}
