/*
 * Shows five image tiles and lets the user pick one as a group's image. A tap stores that tile's
 * index, marks only that tile as selected and turns on the app bar's save text. Save writes the
 * index into the shared GroupData's type, persists it through the GroupManager singleton, reports
 * RESULT_OK to the parent fragment with its request code, then pops the back stack. Callers must
 * go through showFragment, which sets the parent fragment, request code and data that saving later
 * dereferences.
 */
package com.alneza.smartliving.ui.main.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving3.R;

public class EditGroupImageFragment extends BaseFragment {

    private ImageView[] mIvGroups;
    /**
     * Index of the chosen tile, from 0 to 4, or -1 while nothing is chosen; isEnabled and
     * updateButton both key off the -1 value.
     */
    private int mSelectedGroup = -1;

    public GroupData mGroupData;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each id maps to that tile's slot in mIvGroups, so tapping group_3 gives 2. A click
            // from any other view leaves the previous choice unchanged.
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

    private View.OnClickListener mOnClickSaveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Returns false while no tile is chosen, so the screen stays open.
            if (saveGroupImage()) {
                // Any exception from popping is ignored, so the group may already be saved while
                // the screen stays up.
                try {
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        fm.popBackStack();
                    }
                } catch (Exception e) {

                }
            }
        }
    };

    public static void showFragment(BaseActivity parentActivity, BaseFragment parentFragment, int requestCode, GroupData data) {
        FragmentManager fm = parentActivity.getSupportFragmentManager();
        // Reuses an instance the manager already holds under this tag, and only creates a new one
        // if none is found; either way, the caller's arguments overwrite its fields.
        EditGroupImageFragment fragment = (EditGroupImageFragment) fm.findFragmentByTag("EditGroupImageFragment");
        if (fragment == null) {
            fragment = new EditGroupImageFragment();
        }
        fragment.mParentActivity = parentActivity;
        fragment.mParentFragment = parentFragment;
        fragment.mRequestCode = requestCode;
        fragment.mGroupData = data;

        BaseFragment.showFragment(parentActivity, R.id.top_content_container, fragment, false);
    }

    @Override
    public View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setVisibleAppBar(true);
        setVisibleAppBarShadow(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        setAppBarRightText(R.string.save, mOnClickSaveListener);
        setAppBarTitle(getResources().getString(R.string.TOST_COMPONENT_TITLE_59_6));

        View view = inflater.inflate(R.layout.fragment_edit_group_image, container, false);
        // The slot order here must match the index values set in the click switch.
        mIvGroups = new ImageView[5];
        mIvGroups[0] = view.findViewById(R.id.view_place_selector_group_1);
        mIvGroups[1] = view.findViewById(R.id.view_place_selector_group_2);
        mIvGroups[2] = view.findViewById(R.id.view_place_selector_group_3);
        mIvGroups[3] = view.findViewById(R.id.view_place_selector_group_4);
        mIvGroups[4] = view.findViewById(R.id.view_place_selector_group_5);

        for (ImageView iv : mIvGroups) {
            iv.setOnClickListener(mOnClickListener);
        }

        // Starts with save disabled while mSelectedGroup is -1.
        updateIndicator();

        return view;
    }

    /**
     * With mSelectedGroup 2, only mIvGroups[2] is set selected and the other four are cleared;
     * with -1, every tile is cleared.
     */
    private void updateButton() {
        for (int index = 0; index < mIvGroups.length; index++) {
            ImageView iv = mIvGroups[index];

            if (mSelectedGroup >= 0) {
                iv.setSelected(mSelectedGroup == index);
            } else {
                iv.setSelected(false);
            }
        }
    }
    public boolean isEnabled() {
        if (mSelectedGroup != -1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean saveGroupImage() {
        if (isEnabled()) {
            // The tile index is stored as the group type, GroupManager saves its state, and the
            // parent receives the result with no data Intent.
            mGroupData.type = mSelectedGroup;
            GroupManager.getInstance().save();
            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
            return true;
        } else {
            return false;
        }
    }

    private void updateIndicator() {
        if (isEnabled()) {
            setAppBarRightTextEnabled(true);
        } else {
            setAppBarRightTextEnabled(false);
        }
    }

    @Override
    protected boolean isStaticFragment() {
        return true;
    }
}
