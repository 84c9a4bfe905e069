/*
 * Collects a name for a new lock location group and shows it beside the image selected in the
 * parent registration fragment; the name starts out as a default taken from GroupManager. A text
 * watcher re-runs checkEnabledNext on each edit, which stores whether Next is allowed and pushes
 * that state to the parent's indicator. On Next, the name is looked up in GroupManager. An unused
 * name creates and registers a group, and a name that matches the group this page already created
 * reuses that group; in both cases the group id goes to the parent through setNewDeviceInfoP0_2.
 */
package com.alneza.smartliving.ui.newdeivce.lock;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving3.R;

public class RegSmartLockLeverLockP0_2Fragment extends PageFragment {

    private ImageView mIvGroupImage;
    private ExEditText mEtGroupName;

    /**
     * Stays false until checkEnabledNext first runs from initUI.
     */
    private boolean mEnabledNext = false;

    /**
     * The group created on an earlier Next from this page, kept so that pressing Next again with
     * the same name reuses it rather than counting it as a duplicate.
     */
    private GroupData mCurrGroupData;


    public RegSmartLockLeverLockP0_2Fragment() {
    }

    /**
     * The parent activity and fragment are set directly on fields, while only the page index and
     * title go into the arguments bundle via getPageArgs.
     */
    public static RegSmartLockLeverLockP0_2Fragment newInstance(BaseActivity parent, RegSmartLockLeverLockFragment parentFragment, int index, String title) {
        RegSmartLockLeverLockP0_2Fragment fragment = new RegSmartLockLeverLockP0_2Fragment();
        fragment.mParentActivity = parent;
        fragment.mParentFragment = parentFragment;
        fragment.setArguments(getPageArgs(index, title));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.registration_smart_lock_lever_lock_p0_2, container, false);

        mIvGroupImage = rootView.findViewById(R.id.doorlock_location_image);

        mEtGroupName = rootView.findViewById(R.id.doorlock_location_name);
        // Every character change re-evaluates the Next flag; the before and after callbacks do
        // nothing.
        mEtGroupName.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEnabledNext();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        initUI();

        return rootView;
    }

    /**
     * Runs after both views are looked up in onCreateView, because updateGroupImage and
     * checkEnabledNext use them.
     */
    private void initUI() {
        updateGroupImage();

        String defaultGroupName = getString(R.string.default_group_name);
        // GroupManager derives the default from the localized base name.
        String newName = GroupManager.getInstance().getDefaultName(defaultGroupName);
        mEtGroupName.setInputText(newName);

        mEtGroupName.getEditTextWidget().setSelection(newName.length());    // 커서 위치 조정, 끝으로.

        // Called directly so that the flag and indicator match the pre-filled name without relying
        // on the text watcher.
        checkEnabledNext();
    }

    /**
     * Casts the inherited parent reference, which newInstance sets to a
     * RegSmartLockLeverLockFragment.
     */
    private RegSmartLockLeverLockFragment getRegSmartLockLeverLockFragment() {
        return (RegSmartLockLeverLockFragment) mParentFragment;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        // Reads the parent's selected image again each time the page is shown, so a selection
        // changed through the parent appears here.
        updateGroupImage();

        // mEtGroupName is null until onCreateView has run, so the keyboard is only requested once
        // the view exists.
        if (mEtGroupName != null) {
            mEtGroupName.showKeyboard();
        }
    }


    @Override
    public boolean isEnabledNext() {
        return mEnabledNext;
    }

    private void checkEnabledNext() {
        String name = mEtGroupName.getInputText();

        // Any non-empty text enables Next, including text made only of spaces; null or an empty
        // string disables it.
        if (name != null && name.length() > 0) {
            mEnabledNext = true;
            updateIndicator();
        } else {
            mEnabledNext = false;
            updateIndicator();
        }
    }

    @Override
    public boolean onClickedNext() {
        if (mEnabledNext) {
            if (mEtGroupName != null) {
                mEtGroupName.hideKeyboard();
            }

            String name = mEtGroupName.getInputText();
            if (name != null && name.length() > 0) {
                // A name used by another group in GroupManager shows a dialog and keeps the user
                // on this page (returns false). Only an unused name creates a group.
                GroupData existing = GroupManager.getInstance().getGroupByName(name);
                // The group created by this page on an earlier Next is reused, so going back and
                // forward again does not create a second group.
                if (existing != null && existing == mCurrGroupData) {
                    getRegSmartLockLeverLockFragment().setNewDeviceInfoP0_2(mCurrGroupData.id);
                    return true;
                }

                // The new group takes its image from the parent's mTmpSelectedGroupImage and
                // replaces mCurrGroupData; if createGroup returns null, nothing is added and the
                // method falls through to return false.
                if (existing == null) {
                    // 중복된 이름 없음

                    // 새로운 그룹 생성
                    mCurrGroupData = GroupData.createGroup(getRegSmartLockLeverLockFragment().mTmpSelectedGroupImage, name, null);
                    if (mCurrGroupData != null) {
                        GroupManager.getInstance().addGroup(mCurrGroupData);
                    }

                    if (mCurrGroupData != null) {
                        getRegSmartLockLeverLockFragment().setNewDeviceInfoP0_2(mCurrGroupData.id);
                        return true;
                    }
                } else {
                    // 중복된 이름
                    CommonUI.createOkDialog(R.string.popup_message_01, null).show(getFragmentManager(), "dinfo");
                }
            }
        }
        // Reached when Next is disabled, the name is empty, the name belongs to another group, or
        // group creation returned null.
        return false;
    }

    /**
     * Maps the parent's mTmpSelectedGroupImage to a drawable: values 1 to 4 give lock_location_2
     * to lock_location_5, and any other value, including 0, keeps lock_location_1; for example, 3
     * gives lock_location_4.
     */
    private void updateGroupImage() {
        int image = R.drawable.lock_location_1;
        switch (getRegSmartLockLeverLockFragment().mTmpSelectedGroupImage) {
            case 1:
                image = R.drawable.lock_location_2;
                break;
            case 2:
                image = R.drawable.lock_location_3;
                break;
            case 3:
                image = R.drawable.lock_location_4;
                break;
            case 4:
                image = R.drawable.lock_location_5;
                break;
        }

        mIvGroupImage.setImageResource(image);
    }

    /**
     * Passes true as the first argument (the P0_3 page passes false) and the Next flag as the
     * second; nothing is sent when no parent is set.
     */
    private void updateIndicator() {
        if (isEnabledNext()) {
            if (getRegSmartLockLeverLockFragment() != null) {
                getRegSmartLockLeverLockFragment().updateIndicatorState(true, true);
            }
        } else {
            if (getRegSmartLockLeverLockFragment() != null) {
                getRegSmartLockLeverLockFragment().updateIndicatorState(true, false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before the view is torn down so it does not stay open after the
        // page goes away.
        if (mEtGroupName != null) {
            mEtGroupName.hideKeyboard();
        }

        super.onDestroyView();
    }
}
