/*
 * Shows a registration page with five selectable group images and reports the choice to the parent
 * registration fragment. Each tap records the chosen index, redraws the selection and refreshes
 * the parent's bottom buttons. The parent's next button calls onClickedNext, which saves the index
 * through setNewDeviceInfoP0_1 only once a choice exists. The parent comes from newInstance and is
 * held only in a field.
 */
package com.alneza.smartliving.ui.newdeivce.doorlock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving3.R;

public class RegSmartDoorlockP0_1Fragment extends PageFragment {

    public RegSmartDoorlockFragment mParentFragment;
    private ImageView[] mIvGroups;
    /**
     * Index 0 to 4 of the chosen image, or -1 while nothing is chosen.
     */
    private int mSelectedGroup = -1;

    public static RegSmartDoorlockP0_1Fragment newInstance(RegSmartDoorlockFragment parentFragment, int pageNumber, String fragmentID) {
        RegSmartDoorlockP0_1Fragment fragment = new RegSmartDoorlockP0_1Fragment();
        fragment.mParentFragment = parentFragment;
        // Only the page number and id go into the arguments; the parent fragment is kept in a
        // field.
        fragment.setArguments(getPageArgs(pageNumber, fragmentID));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.registration_smart_doorlock_p0_1, container, false);

        mIvGroups = new ImageView[5];
        mIvGroups[0] = (ImageView) rootView.findViewById(R.id.view_place_selector_group_1);
        mIvGroups[1] = (ImageView) rootView.findViewById(R.id.view_place_selector_group_2);
        mIvGroups[2] = (ImageView) rootView.findViewById(R.id.view_place_selector_group_3);
        mIvGroups[3] = (ImageView) rootView.findViewById(R.id.view_place_selector_group_4);
        mIvGroups[4] = (ImageView) rootView.findViewById(R.id.view_place_selector_group_5);

        // All five images share one listener that tells them apart by view id.
        for (ImageView imageView : mIvGroups) {
            imageView.setOnClickListener(mOnClickListener);
        }

        // Runs at view creation so a selection still held in the field is redrawn and the parent's
        // buttons match it.
        updateButton();

        updateIndicator();

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A click from an unknown id leaves the previous selection unchanged.
            switch (v.getId()) {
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

    private void updateButton() {
        for (int i = 0; i < mIvGroups.length; i++) {
            ImageView ivGroup = mIvGroups[i];
            // With nothing chosen, every image is cleared; otherwise only the image at the chosen
            // index is selected, so index 2 marks the third image.
            if (mSelectedGroup >= 0) {
                ivGroup.setSelected(mSelectedGroup == i);
            } else {
                ivGroup.setSelected(false);
            }
        }
    }

    @Override
    public boolean isEnabledNext() {
        // Next is allowed as soon as any image is chosen.
        return mSelectedGroup != -1;
    }

    @Override
    public boolean onClickedNext() {
        // Saves the index into the parent only when a choice exists; returning false keeps the
        // pager on this page.
        if (isEnabledNext()) {
            mParentFragment.setNewDeviceInfoP0_1(mSelectedGroup);
            return true;
        }

        return false;
    }

    private void updateIndicator() {
        // The left button is always disabled here, and the right one follows the selection; both
        // calls are skipped when no parent is set.
        if (isEnabledNext() && mParentFragment != null) {
            mParentFragment.updateIndicatorState(false, true);
        } else {
            if (mParentFragment != null) {
                mParentFragment.updateIndicatorState(false, false);
            }
        }
    }

}
