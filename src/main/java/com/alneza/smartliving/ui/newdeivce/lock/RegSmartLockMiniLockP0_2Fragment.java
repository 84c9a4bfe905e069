/*
 * Shows the page where the user names the group for the new lock, prefilled with a default name
 * from GroupManager. Next is allowed only while the name field is not empty. When next is pressed,
 * the page reuses the group it created before, creates and adds a new one, or shows a message when
 * another group already has that name. The chosen group id goes to the host fragment, and the
 * picture follows the image index picked on the first page.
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

public class RegSmartLockMiniLockP0_2Fragment extends PageFragment {

    private ImageView mIvGroupImage;
    private ExEditText mEtGroupName;
    /**
     * Kept in step with the name field by checkEnabledNext, which runs on every text change and
     * once at startup.
     */
    private boolean mEnabledNext = false;

    /**
     * The group this page last created; it lets a return to this page with the same name reuse
     * that group instead of reporting a name clash.
     */
    private GroupData mCurrGroupData;

    public static RegSmartLockMiniLockP0_2Fragment newInstance(BaseActivity activity, RegSmartLockMiniLockFragment parentFragment,
                                                       int pageIndex, String pageTitle) {

        RegSmartLockMiniLockP0_2Fragment fragment = new RegSmartLockMiniLockP0_2Fragment();
        fragment.mParentActivity = activity;
        fragment.mParentFragment = parentFragment;
        fragment.setArguments(getPageArgs(pageIndex, pageTitle));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.registration_smart_lock_mini_lock_p0_2, container, false);

        mIvGroupImage = (ImageView) rootView.findViewById(R.id.doorlock_location_image);
        mEtGroupName = (ExEditText) rootView.findViewById(R.id.doorlock_location_name);
        // Each text change rechecks whether the field is empty, and the host's next button is
        // updated to match.
        mEtGroupName.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkEnabledNext();
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        initUI();

        return rootView;
    }


    private void initUI() {
        updateGroupImage();

        String prefix = getString(R.string.default_group_name);
        String groupName = GroupManager.getInstance().getDefaultName(prefix);
        mEtGroupName.setInputText(groupName);
        // The cursor is placed after the last character of the default name so the user can keep
        // typing.
        mEtGroupName.getEditTextWidget().setSelection(groupName.length());

        checkEnabledNext();
    }


    private RegSmartLockMiniLockFragment getRegSmartLockMiniLockFragment() {
        return (RegSmartLockMiniLockFragment) mParentFragment;
    }


    @Override
    public void onPageSelected(final int currentPage) {
        super.onPageSelected(currentPage);

        // The picture is refreshed each time the page is shown, because the first page's choice
        // may have changed since the view was created.
        updateGroupImage();

        if (mEtGroupName != null) mEtGroupName.showKeyboard();
    }


    @Override
    public boolean isEnabledNext() {
        return mEnabledNext;
    }


    private void checkEnabledNext() {
        String groupName = mEtGroupName.getInputText();

        // Only an empty or null name blocks next; a name of spaces still counts as filled in.
        if (groupName == null || groupName.length() <= 0) {
            mEnabledNext = false;
            updateIndicator();

        } else {
            mEnabledNext = true;
            updateIndicator();
        }
    }


    @Override
    public boolean onClickedNext() {
        // Also returns false, staying on the page, when another group with that name exists or
        // createGroup returns null.
        if (!mEnabledNext) return false;

        // The keyboard is hidden before the name is checked, so it is gone both when the flow
        // moves on and when the name-clash message appears.
        if (mEtGroupName != null) mEtGroupName.hideKeyboard();

        String groupName = mEtGroupName.getInputText();
        if (groupName == null || groupName.length() <= 0) {
            return false;

        } else {
            GroupData existing = GroupManager.getInstance().getGroupByName(groupName);
            // The reference comparison holds only for the group this page created earlier, so a
            // group with this name that existed before still leads to the message.
            if (existing != null && existing == mCurrGroupData) {
                getRegSmartLockMiniLockFragment().setNewDeviceInfoP0_2(mCurrGroupData.id);
                return true;
            }

            if (existing == null) {
                // The new group uses the image index from the first page, so it must be set before
                // this page's next is pressed.
                mCurrGroupData = GroupData.createGroup(getRegSmartLockMiniLockFragment().mTmpSelectedGroupImage, groupName, null);
                if (mCurrGroupData != null) GroupManager.getInstance().addGroup(mCurrGroupData);
                if (mCurrGroupData != null) {
                    getRegSmartLockMiniLockFragment().setNewDeviceInfoP0_2(mCurrGroupData.id);
                    return true;
                }

            } else {
                CommonUI.createOkDialog(R.string.popup_message_01, null).show(getFragmentManager(), "dinfo");
            }
        }

        return false;
    }


    private void updateGroupImage() {
        // A missing selection (-1), index 0 or any other unmatched value shows lock_location_1;
        // index 2, for example, shows lock_location_3.
        int group = getRegSmartLockMiniLockFragment().mTmpSelectedGroupImage;

        int defaultImage = R.drawable.lock_location_1;

        switch (group) {
            case 1:
                defaultImage = R.drawable.lock_location_2;
                break;
            case 2:
                defaultImage = R.drawable.lock_location_3;
                break;
            case 3:
                defaultImage = R.drawable.lock_location_4;
                break;
            case 4:
                defaultImage = R.drawable.lock_location_5;
                break;
        }

        mIvGroupImage.setImageResource(defaultImage);
    }


    private void updateIndicator() {
        if (isEnabledNext()) {
            // Previous stays enabled on this page, and next follows the name check.
            if (getRegSmartLockMiniLockFragment() != null) getRegSmartLockMiniLockFragment().updateIndicatorState(true, true);
        } else {
            if (getRegSmartLockMiniLockFragment() != null) getRegSmartLockMiniLockFragment().updateIndicatorState(true, false);
        }
    }


    @Override
    public void onDestroyView() {
        // The keyboard is hidden before the view is torn down, so it does not stay open after the
        // page is gone.
        if (mEtGroupName != null) mEtGroupName.hideKeyboard();

        super.onDestroyView();
    }
}
