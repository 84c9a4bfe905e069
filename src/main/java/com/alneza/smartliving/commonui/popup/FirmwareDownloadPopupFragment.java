/*
 * Shows a full-screen popup that downloads firmware with FirmwareDownloadTask, with a looping
 * animation and a status line. The caller sets the public fields (parent activity, URLs, save
 * paths, pack type) before showing, and onCreateView builds the view and starts the download at
 * once. If a boot URL is set, the boot file is fetched first and its completion listener starts
 * the main download; otherwise only the main file is fetched. The listeners post view changes
 * through the parent activity's runOnUiThread. When the download finishes or fails, the button
 * label turns to OK.
 */
package com.alneza.smartliving.commonui.popup;

import android.app.Dialog;
import android.content.Intent;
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
import com.alneza.smartliving.dfu.FirmwareDownloadTask;
import com.alneza.smartliving3.R;

public class FirmwareDownloadPopupFragment extends DialogFragment
{
    /**
     * FirmwareDownloadTask reports through these callbacks. The listeners in this class ignore max
     * and current and only set a fixed state text.
     */
    public interface DownloadListener
    {
        void onProgress(int max, int current);

        void onCompleted(final String downloadPath);

        void onError(final int errorCode);
    }

    /**
     * This must be set before the view is created. It supplies the context for the animation and
     * the download task, and the runOnUiThread used by every listener.
     */
    public BaseActivity mParentActivity;
    public String downUrl;
    public String savedPath;
    /**
     * When this is non-null, the boot image is downloaded to savedBootPath before the main image
     * is downloaded to savedPath.
     */
    public String downBootUrl;
    public String savedBootPath;
    /**
     * 0 selects one subtitle text, and any other value selects the other.
     */
    public int mPackType = 0;
    /**
     * Null until the matching task reports completion. It is assigned on the callback's thread,
     * before the UI update is posted.
     */
    public String mDownloadedPath = null;
    public String mDownloadedBootPath = null;

    ImageView mIvImage;
    TextView mTvTitle;
    Drawable mAnimDownload;
    TextView mTvMessage;
    TextView mTvState;
    TextView mTvButton;
    LinearLayout mLlButton;

    // Restarts the download animation after a short pause so it loops
    Animatable2Compat.AnimationCallback mAnimCalllback = new Animatable2Compat.AnimationCallback()
    {
        // The restart is posted on the image view with a 1600 ms delay, so it runs on the UI
        // thread with a pause between loops.
        @Override
        public void onAnimationEnd(Drawable drawable)
        {
            super.onAnimationEnd(drawable);
            mIvImage.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ((Animatable) mAnimDownload).start();
                }
            }, 1600);
        }
    };

    @Override
    public void onStart()
    {
        Dialog dialog = getDialog();
        if (null != dialog)
        {
            Window window = dialog.getWindow();
            window.clearFlags(0);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.popup_firmware_download, container, false);

        mTvTitle = view.findViewById(R.id.popup_title);

        mIvImage = view.findViewById(R.id.popup_image);
        // If create returns null, the check below skips the animation and the image keeps its
        // layout content.
        mAnimDownload = AnimatedVectorDrawableCompat.create(mParentActivity, R.drawable.avd_anim_fw_download_88);

        mTvMessage = view.findViewById(R.id.popup_message1);
        if (mPackType == 0)
            mTvMessage.setText(R.string.popup_02_subtitle_01);
        else
            mTvMessage.setText(R.string.popup_03_subtitle_01);
        mTvState = view.findViewById(R.id.popup_state1);

        mTvButton = view.findViewById(R.id.popup_ok);
        mTvButton.setText(R.string.cancel);
        mTvButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
                // The action depends on the button label, compared ignoring case. While the label
                // reads cancel, a tap only dismisses. After completion or an error the label reads
                // OK, so a tap then also sends the "Download_Done" broadcast.
                if (mTvButton.getText().toString().equalsIgnoreCase(getString(R.string.ok)))
                {
                    Intent intent = new Intent("Download_Done");
                    getContext().sendBroadcast(intent);
                }
            }
        });

        // Starts only when the drawable supports callbacks and is not already running, so the loop
        // callback is registered once.
        if (null != mAnimDownload &&
                mAnimDownload instanceof Animatable2Compat && !((Animatable) mAnimDownload).isRunning())
        {
            mIvImage.setImageDrawable(mAnimDownload);
            ((Animatable2Compat) mAnimDownload).registerAnimationCallback(mAnimCalllback);
            ((Animatable) mAnimDownload).start();
        }

        mLlButton = view.findViewById(R.id.popup_button);
        // The container stays disabled until a completion or error listener enables it.
        mLlButton.setEnabled(false);

        initData();

        return view;
    }


    private void initData()
    {
        // The choice between the boot-first chain and a single main download is made here, once
        // per view creation.
        if (downBootUrl != null)
        {
            new FirmwareDownloadTask(mDownloadBootListener, mParentActivity.getBaseContext()).execute(downBootUrl, savedBootPath);
        }
        else
        {
            new FirmwareDownloadTask(mDownloadListener, mParentActivity.getBaseContext()).execute(downUrl, savedPath);
        }
        mTvButton.setText(R.string.cancel);
    }
    FirmwareDownloadPopupFragment.DownloadListener mDownloadListener = new FirmwareDownloadPopupFragment.DownloadListener()
    {
        @Override
        public void onProgress(final int max, final int current)
        {
            mParentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mTvState.setText(R.string.popup_02_state_01);
                }
            });
        }

        @Override
        public void onCompleted(final String downloadPath)
        {
            // The path is stored before the UI work is posted, so it can be read as soon as this
            // callback returns.
            mDownloadedPath = downloadPath;

            mParentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mTvState.setText(R.string.popup_02_state_02);
                    mTvButton.setText(R.string.ok);
                    ((Animatable) mAnimDownload).stop();
                    ((Animatable2Compat) mAnimDownload).unregisterAnimationCallback(mAnimCalllback);
                    mIvImage.setImageResource(R.drawable.s88_img2_download_done);
                    mLlButton.setEnabled(true);
                }
            });
        }

        @Override
        public void onError(int errorCode)
        {
            mParentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mTvState.setText(R.string.popup_02_state_03);
                    mTvButton.setText(R.string.ok);
                    mLlButton.setEnabled(true);
                }
            });
        }
    };
    FirmwareDownloadPopupFragment.DownloadListener mDownloadBootListener = new FirmwareDownloadPopupFragment.DownloadListener()
    {
        @Override
        public void onProgress(final int max, final int current)
        {
            mParentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mTvState.setText(R.string.popup_02_state_01);
                }
            });
        }

        @Override
        public void onCompleted(final String downloadPath)
        {
            // There is no UI update here. The state text stays at its progress value while the
            // main task runs, and this second task gets getContext() rather than the parent
            // activity's base context.
            mDownloadedBootPath = downloadPath;

            // Boot image is done; continue with the main firmware image
            new FirmwareDownloadTask(FirmwareDownloadPopupFragment.this.mDownloadListener, getContext()).execute(downUrl, savedPath);
        }

        @Override
        public void onError(int errorCode)
        {
            mParentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A boot download error ends the chain, and the main image is not fetched.
                    mTvState.setText(R.string.popup_02_state_03);
                    mTvButton.setText(R.string.ok);
                    mLlButton.setEnabled(true);
                }
            });
        }
    };
}
