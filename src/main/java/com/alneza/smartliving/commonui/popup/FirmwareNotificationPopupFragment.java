/*
 * Shows a full-screen popup with a title, a looping download animation and one button that
 * dismisses it. onStart sizes the window, onCreateView inflates the layout, wires the button and
 * starts the animated vector drawable, and the callback field restarts the drawable after every
 * end. A dismiss listener set beforehand is handed the dialog in onDismiss before the base class
 * runs.
 */
package com.alneza.smartliving.commonui.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving3.R;

public class FirmwareNotificationPopupFragment extends DialogFragment {
    public BaseActivity mParentActivity;

    TextView mTvTitle;
    ImageView mIvImage;

    Drawable mAnimDownload;

    TextView mTvButton;

    LinearLayout mLlButton;

    DialogInterface.OnDismissListener mOnDismissListener;

    @Override
    public void onStart() {
        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();

            window.clearFlags(0);
            // Both dimensions fill the screen and the background turns transparent before
            // super.onStart shows the dialog, so only the inflated layout is drawn.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_firmware_update_notification, container, false);
        mTvTitle = view.findViewById(R.id.popup_title);
        mIvImage = view.findViewById(R.id.popup_image);

        // The fragment's own context loads the drawable, so a popup the system restores without
        // mParentActivity still has one.
        mAnimDownload = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.avd_anim_fw_download_88);

        mTvButton = view.findViewById(R.id.popup_ok);
        mTvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Only a drawable implementing Animatable2Compat can take the end callback; otherwise the
        // image view keeps whatever the layout gave it and nothing animates.
        if (mAnimDownload != null && mAnimDownload instanceof Animatable2Compat) {
            if (!((Animatable) mAnimDownload).isRunning()) {
                mIvImage.setImageDrawable(mAnimDownload);

                ((Animatable2Compat) mAnimDownload).registerAnimationCallback(mAnimCalllback);
                ((Animatable) mAnimDownload).start();
            }
        }

        mLlButton = view.findViewById(R.id.popup_button);

        return view;
    }

    /**
     * Every end posts another start through mIvImage, so the restart runs on the UI thread and the
     * loop has no end of its own.
     */
    Animatable2Compat.AnimationCallback mAnimCalllback = new Animatable2Compat.AnimationCallback() {
        @Override
        public void onAnimationEnd(Drawable drawable) {
            super.onAnimationEnd(drawable);

            // 마지막 프레임에서 1600msec 만큼 대기 후 다시 실행
            mIvImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((Animatable) mAnimDownload).start();
                }
            }, 1600);
        }
    };

    /**
     * Kept only in this field, so it must be set on this instance before it is dismissed; a
     * fragment the system recreates starts with none.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The caller sees the dialog before super.onDismiss runs the fragment's own teardown.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }

        super.onDismiss(dialog);
    }
}
