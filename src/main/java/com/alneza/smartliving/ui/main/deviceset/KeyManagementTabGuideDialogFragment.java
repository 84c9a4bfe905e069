/*
 * Shows a full-screen guide popup with a title, two selectable tabs that each carry a label, an
 * animated image and a message, and OK and cancel buttons. The setters store resource ids and
 * listeners that onCreateView applies once, so they must be called before the view is built, and
 * -1 leaves the layout's default. Tapping a tab header calls selectTab, which highlights that
 * header, shows only that tab's body and plays its image animation once. The first tab is selected
 * when the view is created.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alneza.smartliving3.R;

public class KeyManagementTabGuideDialogFragment extends DialogFragment {

    /**
     * -1 marks an unset resource id in each of the resource fields below.
     */
    private int mTitleResId = -1;
    private TextView mTvTitle;
    private int mTab1TextResId = -1;
    private TextView mTvTab1Text;
    private int mTab1ImageResId = -1;
    private ImageView mIvTab1Image;
    private int mTab1MessageResId = -1;
    private TextView mTvTab1Message;
    private int mTab2TextResId = -1;
    private TextView mTvTab2Text;
    private int mTab2ImageResId = -1;
    private ImageView mIvTab2Image;
    private int mTab2MessageResId = -1;
    private TextView mTvTab2Message;
    private int mOkResId = -1;
    private int mCancelResId = -1;
    private TextView mTvCancel;
    private TextView mTvOk;
    private FrameLayout mFlTab1;
    private LinearLayout mLlTab1Base;
    private FrameLayout mFlTab2;
    private LinearLayout mLlTab2Base;

    private View.OnClickListener mOkListener = null;
    private View.OnClickListener mCancelListener = null;

    private DialogInterface.OnDismissListener mOnDismissListener = null;

    /**
     * Index last passed to selectTab.
     */
    private int mSelectedTab = 0;

    @Override
    public void onStart() {
        // Uses the same full-screen, transparent-window setup as the single-image guide, so the
        // popup layout covers the whole screen.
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
        View view = inflater.inflate(R.layout.popup_key_management_tab_guide, container, false);

        mTvTitle = view.findViewById(R.id.popup_title);
        if (mTitleResId != -1) {
            mTvTitle.setText(mTitleResId);
        }

        mFlTab1 = view.findViewById(R.id.popup_tab1);
        // Both tab headers share mOnClickedListener, which tells them apart by view id.
        mFlTab1.setOnClickListener(mOnClickedListener);
        mTvTab1Text = view.findViewById(R.id.popup_tab1_text);
        if (mTab1TextResId != -1) {
            mTvTab1Text.setText(mTab1TextResId);
        }

        mLlTab1Base = view.findViewById(R.id.popup_tab1_base);

        mIvTab1Image = view.findViewById(R.id.popup_tab1_image);
        if (mTab1ImageResId != -1) {
            mIvTab1Image.setImageResource(mTab1ImageResId);
        }

        mTvTab1Message = view.findViewById(R.id.popup_tab1_message);
        if (mTab1MessageResId != -1) {
            mTvTab1Message.setText(mTab1MessageResId);
        }

        mFlTab2 = view.findViewById(R.id.popup_tab2);
        mFlTab2.setOnClickListener(mOnClickedListener);
        mTvTab2Text = view.findViewById(R.id.popup_tab2_text);
        if (mTab2TextResId != -1) {
            mTvTab2Text.setText(mTab2TextResId);
        }

        mLlTab2Base = view.findViewById(R.id.popup_tab2_base);

        mIvTab2Image = view.findViewById(R.id.popup_tab2_image);
        if (mTab2ImageResId != -1) {
            mIvTab2Image.setImageResource(mTab2ImageResId);
        }

        mTvTab2Message = view.findViewById(R.id.popup_tab2_message);
        if (mTab2MessageResId != -1) {
            mTvTab2Message.setText(mTab2MessageResId);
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

        // The caller's dismiss listener is attached to the dialog only when one was set.
        if (mOnDismissListener != null)
            getDialog().setOnDismissListener(mOnDismissListener);

        // Runs only after every view has been looked up, since updateTab uses the tab headers,
        // bodies and images. The popup opens on the first tab and starts its animation.
        selectTab(0);

        return view;
    }

    private void startAnimation(AnimationDrawable frameAnimation) {
        if (frameAnimation != null) {
            // One-shot plays each animation through once rather than looping, with 1000 ms fades
            // between frames.
            frameAnimation.setOneShot(true);
            frameAnimation.setEnterFadeDuration(1000);
            frameAnimation.setExitFadeDuration(1000);
            frameAnimation.start();
        }
    }

    private View.OnClickListener mOnClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.popup_tab1) {
                selectTab(0);
            } else if (id == R.id.popup_tab2) {
                selectTab(1);
            }
        }
    };

    /**
     * Needs the views from onCreateView; calling it earlier throws NullPointerException on the tab
     * views.
     */
    public void selectTab(int index) {
        mSelectedTab = index;
        updateTab(index);
    }

    private void updateTab(int index) {
        switch (index) {
            // Any index other than 1, including negatives, falls through to this case and shows
            // the first tab.
            default:
            case 0:
                mFlTab1.setSelected(true);
                mFlTab2.setSelected(false);

                mLlTab1Base.setVisibility(View.VISIBLE);
                mLlTab2Base.setVisibility(View.GONE);

                AnimationDrawable anim = null;
                try {
                    // A drawable that is not animated fails the cast; the error is logged and the
                    // image stays still.
                    anim = (AnimationDrawable) mIvTab1Image.getDrawable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (anim != null)
                    startAnimation(anim);
                break;
            case 1:
                mFlTab1.setSelected(false);
                mFlTab2.setSelected(true);

                mLlTab1Base.setVisibility(View.GONE);
                mLlTab2Base.setVisibility(View.VISIBLE);

                anim = null;
                try {
                    anim = (AnimationDrawable) mIvTab2Image.getDrawable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (anim != null)
                    startAnimation(anim);
                break;
        }
    }

    public void setTitle(int titleResid) { mTitleResId = titleResid; }

    /**
     * Sets the label, image and message for the first tab, which are read in onCreateView; pass -1
     * for any part to keep the layout's default.
     */
    public void setTab1(int textResid, int imageResid, int messageResId) {
        mTab1TextResId = textResid;
        mTab1ImageResId = imageResid;
        mTab1MessageResId = messageResId;
    }

    /**
     * Same as setTab1, but for the second tab's header, image and message.
     */
    public void setTab2(int textResid, int imageResid, int messageResId) {
        mTab2TextResId = textResid;
        mTab2ImageResId = imageResid;
        mTab2MessageResId = messageResId;
    }

    public void setOkControl(View.OnClickListener listener) {
        mOkListener = listener;
    }
    public void setOkControl(int textResId, View.OnClickListener listener) {
        mOkResId = textResId;
        mOkListener = listener;
    }
    /**
     * Throws NullPointerException if called before onCreateView has set mTvOk.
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

    /**
     * Must be set before onCreateView runs, since the listener is only attached there.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }
}
