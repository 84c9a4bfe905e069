/*
 * Shows the first registration page, where the user taps one of five location images. The index of
 * the tapped image is kept locally and passed to the host fragment only when the user presses
 * next. Each tap updates which image looks selected and whether the host's next button is enabled;
 * previous stays disabled because this is the first page.
 */
package com.alneza.smartliving.ui.newdeivce.lock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving3.R;

public class RegSmartLockMiniLockP0_1Fragment extends PageFragment {

    public RegSmartLockMiniLockFragment mParentFragment;
    /**
     * -1 means no image has been tapped yet; otherwise 0 to 4, matching the order of mIvGroups.
     */
    private int mSelectedGroup = -1;
    private ImageView[] mIvGroups;

    public static RegSmartLockMiniLockP0_1Fragment newInstance(BaseActivity activity, RegSmartLockMiniLockFragment parentFragment,
                                                       int pageIndex, String pageTitle) {

        RegSmartLockMiniLockP0_1Fragment fragment = new RegSmartLockMiniLockP0_1Fragment();
        fragment.mParentActivity = activity;
        fragment.mParentFragment = parentFragment;
        // The page index and title go into the fragment arguments through getPageArgs.
        fragment.setArguments(getPageArgs(pageIndex, pageTitle));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.registration_smart_lock_mini_lock_p0_1, container, false);

        // Entry i of the array holds the image for index i, so updateButton can compare
        // mSelectedGroup with the loop counter.
        mIvGroups = new ImageView[5];
        mIvGroups[0] = (ImageView) rootView.findViewById(R.id.view_place_selector_group_1);
        mIvGroups[1] = (ImageView) rootView.findViewById(R.id.view_place_selector_group_2);
        mIvGroups[2] = (ImageView) rootView.findViewById(R.id.view_place_selector_group_3);
        mIvGroups[3] = (ImageView) rootView.findViewById(R.id.view_place_selector_group_4);
        mIvGroups[4] = (ImageView) rootView.findViewById(R.id.view_place_selector_group_5);
        for (ImageView iv : mIvGroups) {
            iv.setOnClickListener(mOnClickListener);
        }
        // Both are called here so the buttons and the host's indicator match the current selection
        // whenever the view is created again, not only after the first tap.
        updateButton();
        updateIndicator();

        return rootView;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }


    private void updateButton() {
        for (int i = 0; i < mIvGroups.length; i++) {
            ImageView iv = mIvGroups[i];
            // Exactly one image is selected when an index is set. With -1 every image is cleared,
            // for example tapping the third image sets index 2 and marks only mIvGroups[2].
            if (mSelectedGroup >= 0) {
                iv.setSelected(mSelectedGroup == i ? true : false);
            } else {
                iv.setSelected(false);
            }
        }
    }


    @Override
    public boolean isEnabledNext() {
        return mSelectedGroup != -1;
    }


    @Override
    public boolean onClickedNext() {
        if (isEnabledNext()) {
            // The index reaches the host only here, so tapping images without pressing next leaves
            // the host's value unchanged.
            mParentFragment.setNewDeviceInfoP0_1(mSelectedGroup);
            return true;
        }
        return false;
    }


    private void updateIndicator() {
        if (isEnabledNext()) {
            // Previous is passed as disabled in both cases because this page has no earlier page;
            // the null check covers a fragment created without a host.
            if (mParentFragment != null) mParentFragment.updateIndicatorState(false, true);
        } else {
            if (mParentFragment != null) mParentFragment.updateIndicatorState(false, false);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The view id is mapped to an index; a click from any other view keeps the previous
            // index, and the display is still refreshed.
            switch (view.getId()) {
                case R.id.view_place_selector_group_1:
                    mSelectedGroup = 0;
                    break;
                case R.id.view_place_selector_group_2:
                    mSelectedGroup = 1;
                    break;
                case R.id.view_place_selector_group_3:
                    mSelectedGroup = 2;
                    break;
                case R.id.view_place_selector_group_4:
                    mSelectedGroup = 3;
                    break;
                case R.id.view_place_selector_group_5:
                    mSelectedGroup = 4;
                    break;
            }

            updateButton();
            updateIndicator();
        }
    };
}
