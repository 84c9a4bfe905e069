package com.alneza.smartliving.ui.newdeivce.doorlock;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving3.R;

/**
 * Page before the registration itself. When it is selected, a popup counts down 10 seconds while
 * the lock gets ready, then the pager moves on to the registration page. Back on the popup stops
 * the count and leaves the user on this page, where Next moves on at once.
 */
public class RegSmartDoorlockP4Fragment extends PageFragment {
    private static final int COUNT_SECONDS = 10;

    private int mCount;
    /**
     * True while this page's popup is up, so only this page's popup is ever hidden here; the
     * registration page shows its own progress in the same dialog.
     */
    private boolean mCounting = false;

    /**
     * The activity is taken from the pager fragment, since the popup text is updated through it.
     */
    public static RegSmartDoorlockP4Fragment newInstance(RegSmartDoorlockFragment parentFragment, int page, String title) {
        RegSmartDoorlockP4Fragment f = new RegSmartDoorlockP4Fragment();
        f.mParentActivity = parentFragment.mParentActivity;
        f.mParentFragment = parentFragment;
        f.setArguments(getPageArgs(page, title));
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reg_smart_doorlock_guide_p4, container, false);
    }

    @Override
    public void onPageSelected(int position) {
        startCount();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopCount();
    }

    private RegSmartDoorlockFragment getOwnerFragment() {
        return (RegSmartDoorlockFragment) mParentFragment;
    }

    private void startCount() {
        stopCount();
        mCount = COUNT_SECONDS;
        mCounting = true;
        showRegProgress(R.string.reg_doorlock_p4_count, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopCount();
            }
        });
        // Posted, so the popup's view exists by the first update.
        getBackgroundHandler().post(mCountRunnable);
    }

    private void stopCount() {
        if (mCounting) {
            mCounting = false;
            getBackgroundHandler().removeCallbacks(mCountRunnable);
            hideRegProgress();
        }
    }

    /**
     * Shows the seconds left, 10 down to 1, one second apart; at 0 the popup closes and the next
     * page is selected.
     */
    private Runnable mCountRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCounting == false) {
                return;
            }
            if (mCount <= 0) {
                stopCount();
                getOwnerFragment().setNextPage(mPage - 1);
                return;
            }
            try {
                setTextRegProgress(R.string.reg_doorlock_p4_count, getString(R.string.set_second, mCount));
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCount--;
            getBackgroundHandler().postDelayed(this, 1000);
        }
    };
}
