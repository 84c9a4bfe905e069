/*
 * Shows a full-screen guide popup with a title, an image that plays its frame animation when it is
 * an AnimationDrawable, a message, and OK and cancel buttons. Callers pass resource ids and click
 * listeners through the setters before the dialog's view is built, because onCreateView reads them
 * only once. A resource id left at -1 keeps the layout's own text or image. enableOkControl is the
 * exception: it needs the view to exist already.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alneza.smartliving3.R;

public class KeyManagementGuideDialogFragment extends DialogFragment {

    /**
     * -1 marks an unset resource id in each of the resource fields below.
     */
    private int mTitleResId = -1;
    private TextView mTvTitle;
    private int mImageResId = -1;
    private ImageView mIvImage;
    private int mMessageResId = -1;
    private TextView mTvMessage;
    private int mOkResId = -1;
    private int mCancelResId = -1;
    private TextView mTvCancel;
    private TextView mTvOk;

    /**
     * Each listener is attached to its button in onCreateView only when it is non-null.
     */
    private View.OnClickListener mOkListener = null;
    private View.OnClickListener mCancelListener = null;

    private DialogInterface.OnDismissListener mOnDismissListener = null;

    @Override
    public void onStart() {
        // The window is stretched to full screen with a transparent background so the popup layout
        // draws its own frame instead of the default dialog one.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.clearFlags(0);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_key_management_guide, container, false);

        mTvTitle = view.findViewById(R.id.popup_title);
        if (mTitleResId != -1) {
            mTvTitle.setText(mTitleResId);
        }

        mIvImage = view.findViewById(R.id.popup_image);
        if (mImageResId != -1) {
            mIvImage.setImageResource(mImageResId);

            try {
                // A drawable that is not an AnimationDrawable throws ClassCastException here; it
                // is caught and logged, and the image still shows as a still picture.
                AnimationDrawable frameAnimation = (AnimationDrawable) mIvImage.getDrawable();
                if (frameAnimation != null)
                    startAnimation(frameAnimation);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mTvMessage = view.findViewById(R.id.popup_message);
        if (mMessageResId != -1) {
            mTvMessage.setText(mMessageResId);
        }

        mTvCancel = view.findViewById(R.id.popup_cancel);
        if (mCancelResId != -1) {
            mTvCancel.setText(mCancelResId);
        }
        if(mCancelListener != null) {
            mTvCancel.setOnClickListener(mCancelListener);
        }

        mTvOk = view.findViewById(R.id.popup_ok);
        if (mOkResId != -1) {
            mTvOk.setText(mOkResId);
        }
        if(mOkListener != null) {
            mTvOk.setOnClickListener(mOkListener);
        }

        // The fragment's own onDismiss runs after the set listener, so a dialog closed by back or
        // an outside tap also removes the fragment.
        getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(dialog);
                }
                KeyManagementGuideDialogFragment.this.onDismiss(dialog);
            }
        });

        return view;
    }

    /**
     * Fades over 1000 ms between frames; whether it loops follows the drawable's own setting.
     */
    private void startAnimation(AnimationDrawable frameAnimation) {
        if (frameAnimation != null) {
            frameAnimation.setEnterFadeDuration(1000);
            frameAnimation.setExitFadeDuration(1000);
            frameAnimation.start();
        }
    }

    public void setTitle(int titleResid) { mTitleResId = titleResid; }
    public void setImage(int imageResid) { mImageResId = imageResid; }
    public void setMessage(int messageResId) { mMessageResId = messageResId; }
    public void setOkControl(View.OnClickListener listener) {
        mOkListener = listener;
    }
    public void setOkControl(int textResId, View.OnClickListener listener) {
        mOkResId = textResId;
        mOkListener = listener;
    }
    /**
     * Calls straight into mTvOk, so it throws NullPointerException if used before onCreateView has
     * run.
     */
    public void enableOkControl(boolean enable) {
        mTvOk.setEnabled(enable);
    }
    public void setCancelControl(View.OnClickListener listener) {
        mCancelListener = listener;
    }
    public void setCancelControl(int textResId, View.OnClickListener listener) {
        mCancelResId = textResId;
        mCancelListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }
}
